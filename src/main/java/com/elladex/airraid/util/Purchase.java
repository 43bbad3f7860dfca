/*
 * Parses the store's purchase JSON into SKU, developer payload and purchase token, and keeps the
 * raw JSON and the signature as given so they can be passed on unchanged.
 */
package com.elladex.airraid.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, made from the store's purchase JSON and its signature.
 */
public class Purchase
{
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// getString throws JSONException when productId or purchaseToken is absent, while
		// optString gives an empty string for a missing developerPayload.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
