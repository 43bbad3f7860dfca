package com.elladex.airraid.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them.
 */
public class SkuDetails
{
	String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		mPrice = new JSONObject(json).getString("price");
	}

	public String getPrice()
	{
		return mPrice;
	}
}
