/*
 * Checks Loheroes as the native game sees it. Each test gets a fresh PlayBillingService selling
 * only gem1, bound directly, and a resumed activity, then calls The9's entry points and reads the
 * last GameInterface call the shadow recorded. A purchase is simulated in three steps: read the
 * developer payload off the purchase screen for request 1001, put a purchase carrying that payload
 * into billing.owned, and feed the activity a result. Answers seen are 0 for paid, 1 for an
 * unlisted sku or no billing, and 4 for cancelled or rejected.
 */
package com.taltatia.loh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.T4.The9.The9;
import com.android.vending.billing.PlayBillingService;

import java.security.Permission;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import the9_cli.ShadowGameInterface;

/** Loheroes as the native game drives it through The9, with Play billing stood in. */
@RunWith(RobolectricTestRunner.class)
public class LoheroesTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow's list is static, shared by every activity in the JVM, so launch clears it before
	 * creating the activity; game.get(0) is then this test's first call.
	 */
	final List<String> game = ShadowGameInterface.calls;
	PlayBillingService billing;
	ActivityController<Loheroes> controller;
	ShadowActivity activity;

	@Before
	public void launch() {
		game.clear();
		billing = new PlayBillingService(app, Map.of("gem1", "$0.99"));
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		controller = Robolectric.buildActivity(Loheroes.class).create().start().resume();
		activity = shadowOf(controller.get());
	}

	String last() {
		// Throws IndexOutOfBoundsException if nothing has been received yet.
		return game.get(game.size() - 1);
	}

	/** The payload of the purchase screen that doBilling started for request 1001. */
	String payload() {
		// doBilling must have run first, or there is no request to read.
		ShadowActivity.IntentSenderRequest request = activity.getLastIntentSenderRequest();
		assertEquals(1001, request.requestCode);
		// Sending the request starts the purchase screen's intent, so it becomes the next started
		// activity and its developerPayload extra can be read.
		request.send();
		return activity.getNextStartedActivity().getStringExtra("developerPayload");
	}

	String ownPurchase(String payload) throws Exception {
		// Every purchase built here has token t1, which is what consumePurchase matches on.
		String purchase = new JSONObject().put("productId", "gem1").put("developerPayload", payload).put("purchaseToken", "t1").toString();
		billing.owned.put(purchase, "sig1");
		return purchase;
	}

	/** What the native game is told for a consumed purchase. */
	static String paidAnswer(String purchase) throws Exception {
		// The comparison is of whole strings, so this JSON must serialise exactly as the one
		// Loheroes passes to the game.
		JSONObject transaction = new JSONObject().put("partner", "googleplay-v3").put("data", purchase).put("signature", "sig1");
		return "onTransactionResponse(0, gem1, " + transaction + ")";
	}

	@Test
	public void startGivesApkPathAndDeviceId() {
		// On create the game first gets the APK path and, since no device id is set on the
		// telephony shadow, the text unknown.
		assertEquals("setAndroidApk(" + app.getApplicationInfo().publicSourceDir + ", unknown)", game.get(0));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		// A second activity created after setting the id reports it, so the id is read at create
		// time.
		Robolectric.buildActivity(Loheroes.class).create();
		assertEquals("setAndroidApk(" + app.getApplicationInfo().publicSourceDir + ", 358240051111110)", last());
	}

	@Test
	public void buyStartsPurchaseScreenWithSkuAndRole() {
		The9.getInstance().onRoleLogin("42", "hero");
		The9.getInstance().doBilling("gem1", 99, "");
		// The payload is the upper-cased sku, x, the role id, x, then more; after logout the role
		// id is empty, giving GEM1xx.
		assertTrue(payload().startsWith("GEM1x42x"));
		The9.getInstance().onRoleLogout();
		The9.getInstance().doBilling("gem1", 99, "");
		assertTrue(payload().startsWith("GEM1xx"));
	}

	@Test
	public void buyFailsForUnlistedSkuOrWithoutBilling() {
		The9.getInstance().doBilling("gem9", 99, "");
		// gem9 is not among the products, so getBuyIntent answers 4 and the game gets state 1 with
		// an empty transaction.
		assertEquals("onTransactionResponse(1, gem9, )", last());
		// Once the connection reports a disconnect, even the listed gem1 fails with 1.
		controller.get().mServiceConn.onServiceDisconnected(null);
		The9.getInstance().doBilling("gem1", 99, "");
		assertEquals("onTransactionResponse(1, gem1, )", last());
	}

	@Test
	public void cancelledPurchaseAnswers4() {
		The9.getInstance().doBilling("gem1", 99, "");
		// 1001 is the request code doBilling used.
		activity.callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals("onTransactionResponse(4, gem1, )", last());
	}

	@Test
	public void paidPurchaseIsConsumedAndAnswers0() throws Exception {
		The9.getInstance().doBilling("gem1", 99, "");
		// The purchase echoes the issued payload, so it is accepted, consumed (owned ends empty)
		// and answered with state 0 and the transaction.
		String purchase = ownPurchase(payload());
		activity.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "sig1"));
		assertEquals(paidAnswer(purchase), last());
		assertTrue(billing.owned.isEmpty());
	}

	@Test
	public void mismatchedPayloadOrRefusedConsumeAnswers4() throws Exception {
		The9.getInstance().doBilling("gem1", 99, "");
		String payload = payload();
		// Payload other does not match the one issued, so the game gets 4 even though the purchase
		// is owned.
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", ownPurchase("other")).putExtra("INAPP_DATA_SIGNATURE", "sig1");
		activity.callOnActivityResult(1001, Activity.RESULT_OK, paid);
		assertEquals("onTransactionResponse(4, gem1, )", last());
		paid.putExtra("INAPP_PURCHASE_DATA", ownPurchase(payload));
		// With owned cleared, consumePurchase finds no purchase with token t1 and refuses, so even
		// a matching payload answers 4.
		billing.owned.clear();
		activity.callOnActivityResult(1001, Activity.RESULT_OK, paid);
		assertEquals("onTransactionResponse(4, gem1, )", last());
	}

	@Test
	public void retryConsumesOwnedPurchase() throws Exception {
		// No doBilling here: retryBilling alone finds this already owned gem1 purchase and
		// consumes it.
		String purchase = ownPurchase("GEM1x42x2026121607000000");
		The9.getInstance().retryBilling("gem1", 99, "");
		assertEquals(paidAnswer(purchase), last());
		assertTrue(billing.owned.isEmpty());
	}

	@Test
	public void openUrlStartsViewIntentOnlyForOpenurl() {
		// Only the event name openurl starts a view intent; share starts nothing.
		The9.getInstance().onSendEvent("share", "https://example.com/news");
		assertNull(activity.getNextStartedActivity());
		The9.getInstance().onSendEvent("openurl", "https://example.com/news");
		Intent view = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());
	}

	@Test
	public void promptExitFinishesAndExitsWith0() {
		SecurityManager before = System.getSecurityManager();
		// Stays -1 if exit is never reached; an array lets the anonymous manager write it.
		int[] status = { -1 };
		// checkExit records the code and throws, so System.exit cannot end the JVM and promptExit
		// cannot return normally; the empty checkPermission lets every other check, including
		// restoring the old manager, pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			The9.getInstance().promptExit();
			fail("promptExit returned");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		// Finishing must come before exit, since checkExit throws and nothing after exit runs.
		assertTrue(controller.get().isFinishing());
	}
}
