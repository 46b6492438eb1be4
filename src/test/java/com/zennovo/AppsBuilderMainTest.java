/*
 * Robolectric tests that launch the real AppsBuilderMain and read its log tag to see which mode
 * the application chose. A normal launch runs in RELEASE against the server at localhost:18080,
 * registers the device and follows the startup chain to its end. A launch carrying the push extra
 * stops after choosing PUSH.
 */
package com.zennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	private static boolean logged(String message) {
		// True when any line logged under the AppsBuilderMain tag equals message exactly;
		// ShadowLog holds the log calls made during the test.
		return ShadowLog.getLogsForTag("AppsBuilderMain").stream().anyMatch(log -> log.msg.equals(message));
	}

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void launchStartsReleaseRegistersTheDeviceAndRunsTheStartupChain() throws Exception {
		TestSupport.activity(null);
		// setup() drives the activity through onCreate to resumed, so init and the startup chain
		// begin here.
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertTrue(logged("mode RELEASE"));
		assertEquals(1234, AppsBuilderApplication.getAppId());
		assertEquals("http://localhost:18080/", settings().getString("server", null));
		// Device registration answers on another thread, so the test polls until the stored id
		// carries the server's ab- prefix.
		TestSupport.waitFor(() -> AppsBuilderApplication.getAppsBuilderId(main).startsWith("ab-"));
		// the shipped app has a promo message on the server stand-in; its OK lets the chain go on
		TestSupport.waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
		// Clicking the bar's button hides the popup and lets the chain go on to beacons, which
		// logs startup done.
		main.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.promopopupContainer).getVisibility());
		assertTrue(logged("startup done"));
	}

	@Test
	public void pushLaunchSkipsTheSetup() throws Exception {
		TestSupport.activity(null);
		// Cleared preferences show that a push launch never writes the server setting.
		settings().edit().clear().commit();
		Intent push = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class)
				.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "message");
		Robolectric.buildActivity(AppsBuilderMain.class, push).setup();
		assertTrue(logged("mode PUSH"));
		assertFalse(settings().contains("server"));
	}
}
