/*
 * Connects the game's purchase code to a billing service object. startSetup binds to
 * InAppBillingService.store and reports support at once. queryInventoryAsync and consumeAsync do
 * their work on the calling thread but deliver results through a main-looper Handler. The purchase
 * flow spans launchPurchaseFlow, which remembers one request code and listener, and
 * handleActivityResult, which ends it. Each purchase received from the service passes
 * verifyPurchase against the base64 RSA public key given at construction before a Purchase is
 * built, and startSetup must run first because every call uses mService.
 */
package com.elladex.airraid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

/**
 * Talks to the store's in-app billing service: setup, inventory, the purchase flow and consume.
 * Each purchase's signature over its JSON is verified with the app's public key; a purchase that
 * fails is not handed on. Listeners are called on the main thread.
 */
public class IabHelper
{
	/**
	 * These are the response codes an IabResult carries. IabResult.isSuccess treats only 0 as
	 * success, and the negative codes belong to the helper, for data it could not parse or verify.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	String mSignatureBase64;
	boolean mDebugLog = false;
	InAppBillingService mService;
	/**
	 * The handler is bound to the main looper, so posted listeners run only when that looper
	 * processes its queue, which under Robolectric means after an idle.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());

	// The purchase flow in progress: its request code and listener.
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// The static store is read once, here, so replacing InAppBillingService.store afterwards
		// does not reach this helper.
		mService = InAppBillingService.store;
		// The listener is called directly, not posted, so it runs before startSetup returns.
		if (mService.isBillingSupported("inapp"))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		else
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing not supported."));
	}

	public void dispose()
	{
		mService = null;
		// With the listener cleared, a later handleActivityResult returns false.
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		try
		{
			// getPurchases maps each owned purchase's JSON to its signature. Purchases that fail
			// verification are dropped, and when two verified purchases share a SKU, only the
			// later one stays in the map.
			for (Map.Entry<String, String> owned : mService.getPurchases().entrySet())
			{
				if (verifyPurchase(owned.getKey(), owned.getValue()))
				{
					Purchase purchase = new Purchase(owned.getKey(), owned.getValue());
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			// When querySkuDetails is false, the condition stops before moreSkus.size(), so
			// moreSkus may then be null. SKUs the store does not sell get no entry.
			for (int i = 0; querySkuDetails && i < moreSkus.size(); i++)
			{
				String json = mService.getSkuDetails(moreSkus.get(i));
				if (json != null) inv.mSkuMap.put(moreSkus.get(i), new SkuDetails(json));
			}
		}
		catch (JSONException e)
		{
			// A JSON error ends the whole query, but the purchases and details gathered before it
			// stay in the inventory handed to the listener.
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad response from the store: " + e.getMessage());
		}
		final IabResult finalResult = result;
		// Delivery is posted even though the work is already done, so the listener runs on the
		// main thread after this method returns.
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(finalResult, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		Intent buyIntent = mService.getBuyIntent(sku, extraData);
		// An unsold SKU fails at once and synchronously, and leaves any earlier flow's request
		// code and listener in place.
		if (buyIntent == null)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item not sold: " + sku), null);
			return;
		}
		// Only one flow is tracked, so launching again before a result replaces the earlier flow's
		// listener.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(buyIntent, requestCode);
	}

	/** Ends the purchase flow with the purchase screen's answer; false when the answer is not its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A different request code, or no pending flow, leaves the result to the caller. For
		// example, code 5 during a flow on 10001 returns false and keeps the flow open.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it runs, so a repeated delivery of the same result is
		// refused, and a listener that starts a new flow keeps its own registration.
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Any result code other than RESULT_OK, null data, or missing purchase data is reported as
		// a user cancel.
		if (resultCode != Activity.RESULT_OK || json == null)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
		}
		else if (!verifyPurchase(json, signature))
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		}
		else
		{
			try
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(json, signature));
			}
			catch (JSONException e)
			{
				// This covers a valid signature over JSON that lacks productId or purchaseToken,
				// both of which Purchase requires.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// The consume runs on the calling thread, and an unknown or already consumed token yields
		// ITEM_NOT_OWNED.
		final IabResult result = mService.consumePurchase(purchase.getToken())
			? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku())
			: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku());
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** True when the signature is the app key's SHA1withRSA signature over the JSON. */
	boolean verifyPurchase(String json, String signature)
	{
		try
		{
			// Any exception while decoding the key or signature, building the key or verifying
			// lands in the catch below and counts as not verified.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(json.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			if (mDebugLog) Log.d(TAG, "Purchase not verified: " + e);
			return false;
		}
	}
}
