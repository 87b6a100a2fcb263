/*
 * Takes one activity through create, start, resume and pause, then checks that both analytics SDKs
 * left their marks in shared preferences: Umeng's session start and end times and Facebook's
 * anonymous device id. The Umeng end time can appear later, so the loop sleeps and drains the main
 * looper up to 100 times, about 10 s, before asserting.
 */
package com.taltatia.loh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Umeng keeps its context in static state, as it may in a real process: this class runs in its own JVM (surefire reuseForks=false). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void resumeAndPauseReachUmengAndFacebook() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(Loheroes.class).create().start().resume().pause();
		SharedPreferences umeng = app.getSharedPreferences("umeng_general_config", 0);
		for (int i = 0; i < 100 && !umeng.contains("session_end_time"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(umeng.contains("session_start_time") && umeng.contains("session_end_time"));
		assertTrue(app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).contains("anonymousAppDeviceGUID"));
	}
}
