/*
 * Checks MainActivity under Robolectric. With a network it shows the WebView on the site root and
 * a dialog that the client's onPageFinished closes; without one it shows a text view whose taps
 * retry only once connectivity returns. It also checks that finishing a patient list page stores
 * the patient id and posts one push binding carrying the saved token, device id and registration
 * id. Finally it checks that the page bridge exposes an annotated showInfoFromJs that prints its
 * argument.
 */
package com.cylazo.doctorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The root URL the activity is expected to load; page URLs in the tests are built by appending
	 * paths to it.
	 */
	private static final String SITE = "http://doctor.service.example/";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void withNetworkShowsSiteUntilPageFinishes() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView webview = activity.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, webview.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
		assertEquals(SITE, shadowOf(webview).getLastLoadedUrl());

		// The latest dialog is taken as the one the activity shows while the page loads.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(webview).getWebViewClient().onPageFinished(webview, SITE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withoutNetworkShowsTextAndTapRetries() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// The original network info is kept so that the test can restore it halfway through.
		shadowOf(manager).setActiveNetworkInfo(null);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View textView = activity.findViewById(R.id.textView);
		WebView webview = activity.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, textView.getVisibility());
		assertEquals(View.GONE, webview.getVisibility());

		// A tap while still offline must leave the WebView hidden and load nothing.
		textView.performClick();
		assertEquals(View.GONE, webview.getVisibility());
		assertNull(shadowOf(webview).getLastLoadedUrl());

		// With the network restored, the same tap swaps the views and loads the site root.
		shadowOf(manager).setActiveNetworkInfo(network);
		textView.performClick();
		assertEquals(View.GONE, textView.getVisibility());
		assertEquals(View.VISIBLE, webview.getVisibility());
		assertEquals(SITE, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void listPageBindsPushRegistrationOnce() throws Exception {
		MockWebServer server = new MockWebServer();
		// Absolute app URLs reach this server through the JVM proxy properties, which is why the
		// recorded path is a full URL.
		SplashActivityTest.reachThroughProxy(server, app);
		server.enqueue(new MockResponse().setBody("{\"status\":200}"));
		// The token stored here is the value the binding request must send as X-Token-Header.
		Utils.setSharedString(app, Utils.STRING_TOKEN, "t1");
		try {
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			WebView webview = activity.findViewById(R.id.webview);
			WebViewClient client = shadowOf(webview).getWebViewClient();

			// A page outside patient/list stores no patient id, so the preference stays at its
			// empty default.
			client.onPageFinished(webview, SITE + "patient/home");
			assertEquals("", Utils.getSharedString(app, Utils.STRING_PATIENT_ID));

			// For patient/list/42, the trailing 42 becomes both the stored patient id and the
			// user_id form field.
			client.onPageFinished(webview, SITE + "patient/list/42");
			assertEquals("42", Utils.getSharedString(app, Utils.STRING_PATIENT_ID));
			RecordedRequest request = server.takeRequest();
			assertEquals("http://api.service.example/index.php/v2/Push/bindRegistrationId", request.getPath());
			assertEquals("t1", request.getHeader("X-Token-Header"));
			String body = request.getBody().readUtf8();
			assertTrue(body.contains("device_token=" + SplashActivityTest.IMEI));
			assertTrue(body.contains("registration_id=" + JPushInterface.getRegistrationID(app)));
			assertTrue(body.contains("user_id=42"));
			assertTrue(body.contains("type=1"));

			// A second list page must neither change the stored id nor send another request; the
			// 500 ms wait returning null shows that no second request arrived.
			client.onPageFinished(webview, SITE + "patient/list/43");
			assertEquals("42", Utils.getSharedString(app, Utils.STRING_PATIENT_ID));
			assertNull(server.takeRequest(500, java.util.concurrent.TimeUnit.MILLISECONDS));
		} finally {
			// Runs in finally so that the proxy properties are cleared even when an assertion
			// fails.
			SplashActivityTest.endProxy(server);
		}
	}

	@Test
	public void pageCallReachesJsInterface() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView webview = activity.findViewById(R.id.webview);
		// The bridge is looked up by the name it was registered under in the WebView.
		Object js = shadowOf(webview).getJavascriptInterface("JsInterface");
		Method show = js.getClass().getMethod("showInfoFromJs", String.class);
		// On newer Android versions, page script can call only methods annotated with
		// @JavascriptInterface, so the annotation is asserted.
		assertTrue(show.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets invoke work even if the bridge class itself is not public.
		show.setAccessible(true);

		// System.out is swapped for a buffer and restored in finally, so the printed line can be
		// matched without the redirect affecting other tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			show.invoke(js, "A1");
		} finally {
			System.setOut(out);
		}
		// The expected text includes a space after "code=".
		assertTrue(printed.toString("UTF-8").contains("JsInterface code= A1"));
	}
}
