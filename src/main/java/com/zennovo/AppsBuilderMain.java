/*
 * Launcher activity that hands itself to the application's init and acts on the mode passed back
 * through the callback. On any mode but PUSH it runs the startup chain. The chain first stops with
 * an error bar if the app data fails its integrity check, then checks auth. It then runs the
 * mailing list, promo popup and beacons jobs strictly one after another, each started from the
 * previous job's completion callback.
 */
package com.zennovo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zennovo.AppsBuilderApplication.ABMode;
import com.zennovo.AppsBuilderApplication.ABResult;
import com.zennovo.AppsBuilderApplication.OnJobCompleteListener;

/**
 * The launcher activity: starts the application and, on DEMO and RELEASE, its startup chain.
 */
public class AppsBuilderMain extends Activity {
	private static final String TAG = "AppsBuilderMain";

	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				Log.i(TAG, "mode " + mode);
				// A launch from a push notification skips the whole chain.
				if (mode != ABMode.PUSH) {
					startupChain(app);
				}
			}
		});
	}

	private void startupChain(final AppsBuilderApplication app) {
		final Activity activity = this;
		// Returning here leaves every later job unstarted, so none of them run on damaged data.
		if (app.checkForIntegrity(this, AppsBuilderApplication.getJsonApp(this)) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app's data is damaged", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.mailingList(this, new OnJobCompleteListener() {
			public void callback(ABResult response) {
				app.promoPopup(activity, new OnJobCompleteListener() {
					public void callback(ABResult response) {
						app.beacons(activity, new OnJobCompleteListener() {
							public void callback(ABResult response) {
								Log.i(TAG, "startup done");
							}
						});
					}
				});
			}
		});
	}
}
