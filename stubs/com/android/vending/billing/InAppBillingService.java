package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store app's in-app billing service and its purchase screen, which cannot be had
 * here. It sells what its catalogue lists and keeps the owned purchases. It has no store key: it
 * signs with a key of its own, which the app's key does not verify.
 */
public class InAppBillingService
{
	/** The store on this device, which the app's helper connects to. */
	public static InAppBillingService store = new InAppBillingService();

	/** SKU to price text, filled by whoever plays the store's console. */
	public final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	/** Owned purchases: token to the purchase's JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean paid = false;
	private final KeyPair key;

	public InAppBillingService()
	{
		try
		{
			key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The purchase screen answers unpaid until a test's own call sets it to paid. */
	public void setPaid(boolean paid)
	{
		this.paid = paid;
	}

	public boolean isBillingSupported(String type)
	{
		return "inapp".equals(type);
	}

	/** The SKU's details as JSON, or null when the store does not sell it. */
	public String getSkuDetails(String sku)
	{
		String price = catalogue.get(sku);
		return price == null ? null : "{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(price) + "}";
	}

	/** Each owned purchase's JSON and its signature. */
	public Map<String, String> getPurchases()
	{
		Map<String, String> purchases = new LinkedHashMap<String, String>();
		for (String json : owned.values())
		{
			purchases.put(json, sign(json));
		}
		return purchases;
	}

	/** The purchase screen for the SKU, or null when the store does not sell it. */
	public Intent getBuyIntent(String sku, String payload)
	{
		if (!catalogue.containsKey(sku)) return null;
		return new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", payload);
	}

	/** What the purchase screen started with this intent answers. A paid purchase becomes owned. */
	public ActivityResult answer(Intent screen)
	{
		if (!paid) return new ActivityResult(Activity.RESULT_CANCELED, null);

		String token = UUID.randomUUID().toString();
		String json = "{\"productId\":" + JSONObject.quote(screen.getStringExtra("sku"))
			+ ",\"developerPayload\":" + JSONObject.quote(screen.getStringExtra("payload"))
			+ ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
		owned.put(token, json);
		return new ActivityResult(Activity.RESULT_OK,
			new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json)));
	}

	/** Removes the owned purchase with this token; false for an unknown token. */
	public boolean consumePurchase(String token)
	{
		return owned.remove(token) != null;
	}

	private String sign(String json)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key.getPrivate());
			signature.update(json.getBytes());
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
