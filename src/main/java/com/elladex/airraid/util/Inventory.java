package com.elladex.airraid.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the details of each SKU that the store sells, and the owned
 * purchases whose signatures verified.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** The SKU's details, or null when the store does not sell it. */
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	/** The owned purchase of the SKU, or null. */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
