/*
 * Robolectric tests of pricing and purchasing through the game-facing entry points. Each test
 * installs a new InAppBillingService with five priced SKUs as the static store, then builds
 * AirRaid. buy() walks one purchase from javaInAppInfo and javaInAppPurchase through the purchase
 * screen's answer and back via receiveResult. The game's messages are read with
 * AirRaidTest.game(), so index 0 is the price message and index 1 the purchase outcome.
 */
package com.elladex.airraid;

import static com.elladex.airraid.AirRaidTest.game;
import static com.elladex.airraid.AirRaidTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;

import com.android.vending.billing.InAppBillingService;
import com.elladex.airraid.util.IabResult;
import com.elladex.airraid.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Prices and purchases through the store stand-in, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	AirRaid airRaid;
	InAppBillingService store;

	@Before
	public void start()
	{
		// The new store must be in place before anything sets up the helper, because
		// IabHelper.startSetup copies the static reference when it runs.
		store = InAppBillingService.store = new InAppBillingService();
		// Items 0 to 4 get the prices $0.99 to $4.99.
		for (int i = 0; i < 5; i++) store.catalogue.put(AirRaid.SKU_CREDITS[i], "$" + i + ".99");
		airRaid = Robolectric.buildActivity(AirRaid.class).setup().get();
	}

	/** Starts the purchase of the item and hands back its purchase screen's answer. */
	ActivityResult buy(int item)
	{
		airRaid.javaInAppInfo("user7");
		airRaid.javaInAppPurchase(item);
		idle();
		IntentForResult screen = shadowOf(airRaid).getNextStartedActivityForResult();
		// 10001 is the code the purchase screen was started with, and handleActivityResult takes
		// only results that carry the remembered code.
		assertEquals(10001, screen.requestCode);
		assertEquals(AirRaid.SKU_CREDITS[item], screen.intent.getStringExtra("sku"));
		assertEquals("user7", screen.intent.getStringExtra("payload"));
		ActivityResult answer = store.answer(screen.intent);
		shadowOf(airRaid).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
		idle();
		return answer;
	}

	@Test
	public void inAppInfoSendsPricesEachCall()
	{
		airRaid.javaInAppInfo("user7");
		idle();
		airRaid.javaInAppInfo("user7");
		idle();
		assertEquals("InAppVC.unityInAppInfo(0` $0.99` $1.99` $2.99` $3.99` $4.99)", game().get(0));
		assertEquals(game().get(0), game().get(1));
	}

	@Test
	public void inAppInfoFailsWhenAnItemIsMissing()
	{
		store.catalogue.remove(AirRaid.SKU_CREDITS[3]);
		airRaid.javaInAppInfo("user7");
		idle();
		// With one SKU missing, the game gets only the failure message and no prices.
		assertEquals("[InAppVC.unityInAppInfoFail()]", game().toString());
	}

	@Test
	public void unpaidPurchaseFails()
	{
		buy(2);
		assertEquals("InAppVC.unityInAppPurchaseFail()", game().get(1));
	}

	@Test
	public void paidPurchaseWithoutValidSignatureIsRefused()
	{
		store.setPaid(true);
		// The store signs with its own key, which the app's public key does not verify, so even a
		// paid answer ends in failure.
		assertEquals(Activity.RESULT_OK, buy(1).getResultCode());
		assertEquals("InAppVC.unityInAppPurchaseFail()", game().get(1));

		// The inventory leaves the unverified purchase out: prices, no consume.
		airRaid.javaInAppInfo("user7");
		idle();
		// The third message equals the first because the unverified purchase was left out of the
		// inventory, so nothing about it reached the game.
		assertEquals(game().get(0), game().get(2));
	}

	@Test
	public void otherRequestCodeIsNotTheHelpers()
	{
		airRaid.javaInAppInfo("user7");
		airRaid.javaInAppPurchase(0);
		idle();
		// Code 5 is not the flow's, so nothing new reaches the game. Then 10001 with null data
		// ends the flow as a cancel.
		shadowOf(airRaid).callOnActivityResult(5, Activity.RESULT_CANCELED, null);
		assertEquals(1, game().size());
		shadowOf(airRaid).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertEquals("InAppVC.unityInAppPurchaseFail()", game().get(1));
	}

	@Test
	public void purchaseListenerConsumesOnlyCurrentPayload() throws Exception
	{
		store.setPaid(true);
		ActivityResult answer = buy(4);
		String json = answer.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
		String signature = answer.getResultData().getStringExtra("INAPP_DATA_SIGNATURE");
		IabResult ok = new IabResult(0, "verified");

		// Calling the listener directly skips signature verification, so this checks the consume
		// and the message format: signature, JSON and payload joined by a backtick and a space.
		airRaid.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(json, signature));
		idle();
		assertEquals("InAppVC.unityInAppPurchase(" + signature + "` " + json + "` user7)", game().get(2));

		// Consumed already: the store no longer owns it.
		airRaid.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(json, signature));
		idle();
		assertEquals("InAppVC.unityInAppPurchaseFail()", game().get(3));

		airRaid.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(json.replace("user7", "user8"), signature));
		idle();
		assertEquals("InAppVC.unityInAppPurchaseFail()", game().get(4));
		// Five messages in all: the price list, the refused purchase and the three outcomes above.
		assertEquals(5, game().size());
	}
}
