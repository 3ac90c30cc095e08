/*
 * Drives the app's launch under Robolectric and prints the outcome instead of asserting it. It
 * gives the device an id, starts SplashActivity, and pumps the main looper until either a next
 * activity starts or a toast appears; a toast ends the run. Otherwise it builds MainActivity from
 * the started intent, reports which view shows and the loaded URL, and replays page start and
 * finish callbacks for each listed page. After each page it waits for the HTTP helper's running
 * calls to finish.
 */
package com.cylazo.doctorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylazo.doctorapp.network.OkHttpHelper;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on Robolectric, which plays the Android host and no more: the device's IMEI
 * (setting imei), the launcher SplashActivity, then MainActivity, and the WebView's part for each
 * page URL in the setting pages (comma-separated). Run by the README's start command; the test
 * suite's patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone-state permission is granted first so that the app's device-id read is allowed.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		String imei = System.getProperty("imei", "860000000000001");
		// An empty imei property leaves the device id unset.
		if (!imei.isEmpty()) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		}

		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent next = null;
		// Polls at most 200 times at 50 ms, about 10 s, and stops early once an activity start or
		// any toast is seen.
		for (int i = 0; i < 200 && next == null && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("Start: SplashActivity toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}

		// MainActivity is built from the splash's own intent, so it gets whatever extras that
		// intent carried.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		WebView webview = main.findViewById(R.id.webview);
		System.out.println("Start: MainActivity shows " + (webview.getVisibility() == View.VISIBLE ? "the WebView" : "the no-network text")
				+ ", loaded " + shadowOf(webview).getLastLoadedUrl());
		WebViewClient client = shadowOf(webview).getWebViewClient();
		for (String page : System.getProperty("pages", "").split(",")) {
			// Empty entries are skipped, including the single empty string that an unset pages
			// property yields after split.
			if (client == null || page.isEmpty()) {
				continue;
			}
			client.onPageStarted(webview, page, null);
			client.onPageFinished(webview, page);
			awaitRequests();
		}
	}

	private static void awaitRequests() throws Exception {
		// The helper's client field is private, so reflection reaches it to watch its dispatcher.
		Field field = OkHttpHelper.class.getDeclaredField("client");
		field.setAccessible(true);
		OkHttpClient client = (OkHttpClient) field.get(OkHttpHelper.getInstance());
		// Waits up to about 10 s for the running-call count to reach zero and returns quietly if
		// it never does.
		for (int i = 0; i < 200 && client.getDispatcher().getRunningCallCount() > 0; i++) {
			Thread.sleep(50);
		}
	}
}
