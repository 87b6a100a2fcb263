/*
 * Walks one whole session and prints the results instead of asserting them. It binds a
 * PlayBillingService selling gem1 and gem5 to the billing bind intent and launches Loheroes. It
 * then makes the native game's calls through The9: role login, a purchase the user cancels, and an
 * open-URL event. Last, it tears the activity down and prints what GameInterface received and the
 * activity started for the URL.
 */
package com.taltatia.loh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.T4.The9.The9;
import com.android.vending.billing.PlayBillingService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import the9_cli.ShadowGameInterface;

/** The start: the hosts' part (Play billing, Android) and the native game's calls. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LoheroesStart {
	@Test
	public void start() throws Exception {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"),
				new PlayBillingService(RuntimeEnvironment.getApplication(), Map.of("gem1", "$0.99", "gem5", "$4.99")));
		// With direct connection, onServiceConnected runs inside bindService rather than being
		// queued on the looper, so billing is connected while the activity is being created.
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		ActivityController<Loheroes> controller = Robolectric.buildActivity(Loheroes.class).create().start().resume();
		ShadowActivity activity = shadowOf(controller.get());

		The9.getInstance().onRoleLogin("42", "hero");
		The9.getInstance().doBilling("gem1", 99, "");
		ShadowActivity.IntentSenderRequest purchase = activity.getLastIntentSenderRequest();
		// Cancelling the purchase screen that doBilling opened reaches the native game as an
		// answer, with nothing owned.
		activity.callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
		The9.getInstance().onSendEvent("openurl", "https://example.com/news");
		controller.pause().stop().destroy();

		System.out.println("native game received: " + ShadowGameInterface.calls);
		// The purchase screen was only requested as an IntentSender and never sent, so the next
		// started activity is the one for the URL.
		Intent view = activity.getNextStartedActivity();
		System.out.println("started for the URL: " + view.getAction() + " " + view.getData());
	}
}
