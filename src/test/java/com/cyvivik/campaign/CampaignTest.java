/*
 * Drives the install-referrer path end to end: broadcast sends the Play INSTALL_REFERRER intent,
 * drains the main looper so the receiver runs, then waits until CampaignServer has recorded a
 * posted JSON referral. Each test gets a fresh server, created before and stopped after, so
 * recorded referrals never carry from one test to the next. The last test calls HttpTool directly
 * to see what a post returns.
 */
package com.cyvivik.campaign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import example.campaign.CampaignServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install referrer reaches the campaign server (stood in on this machine) through HttpTool. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
	CampaignServer server;

	@Before
	public void startServer() throws Exception {
		server = new CampaignServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	void broadcast(String referrer) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Idling the main looper delivers the broadcast; the loop then waits up to 50 × 100 ms,
		// about 5 s, in case the post lands later. It returns as soon as one referral is recorded
		// and returns quietly on timeout, leaving the assertions to fail.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 50 && server.referrals.isEmpty(); i++)
			Thread.sleep(100);
	}

	@Test
	public void referrerIsPostedWithAppIdAndUtmFields() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The referrer is URL-encoded once (%3D is '=', %26 is '&'), so it decodes to
		// utm_source=google&utm_medium=cpc&utm_campaign=spring, and each pair is expected back as
		// its own JSON field.
		broadcast("utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring");
		assertEquals(1, server.referrals.size());
		JSONObject posted = server.referrals.get(0);
		// app_id is a fixed key, not taken from the referrer.
		assertEquals("loh-campaign-key", posted.getString("app_id"));
		assertEquals("google", posted.getString("utm_source"));
		assertEquals("cpc", posted.getString("utm_medium"));
		assertEquals("spring", posted.getString("utm_campaign"));
		assertEquals("a1b2c3", posted.getString("device_id"));
	}

	@Test
	public void referrerWithPartWithoutValueIsStillSent() throws Exception {
		// utm_term has no '=', and it is expected to be posted with an empty value rather than
		// dropped.
		broadcast("utm_source%3Dgoogle%26utm_term");
		assertEquals("google", server.referrals.get(0).getString("utm_source"));
		assertEquals("", server.referrals.get(0).getString("utm_term"));
	}

	@Test
	public void postAnswersBodyOf200Only() {
		// A 200 answer yields its body "ok"; the server's 400 for a non-JSON body and the failed
		// connection after stop both yield the empty string.
		assertEquals("ok", new HttpTool().sendPostData2Internet("{\"app_id\":\"k\"}"));
		assertEquals("", new HttpTool().sendPostData2Internet("not json"));
		server.stop();
		assertEquals("", new HttpTool().sendPostData2Internet("{}"));
	}
}
