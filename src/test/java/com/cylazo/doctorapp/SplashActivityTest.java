/*
 * Tests SplashActivity's sign-in against a MockWebServer that is reached through JVM proxy
 * properties, with a fixed device id. A 200 response carrying a token stores it, starts
 * MainActivity and finishes the splash. A 401 body or a non-HTTP reply instead shows the
 * token-failure toast. The static helpers reachThroughProxy and endProxy are shared with
 * MainActivityTest and are called as a pair around each use of a server.
 */
package com.cylazo.doctorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * The fixed device id, which MainActivityTest also uses to check the binding request body.
	 */
	static final String IMEI = "860000000000001";

	private final MockWebServer server = new MockWebServer();
	private Application app;

	/** The app's absolute URLs reach the test server through the JVM's proxy setting. */
	static void reachThroughProxy(MockWebServer server, Application app) throws IOException {
		server.start();
		// Only http.* proxy properties are set, so only plain-HTTP URLs are redirected to the
		// server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	/**
	 * Clears the properties so that later tests connect directly, then stops the server.
	 */
	static void endProxy(MockWebServer server) throws IOException {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		reachThroughProxy(server, app);
	}

	@After
	public void tearDown() throws IOException {
		endProxy(server);
	}

	/**
	 * Runs the main looper for up to 100 times at 50 ms, about 5 s, because the response arrives
	 * asynchronously and its handling needs the main looper to run.
	 */
	private static void assertToastShown() throws InterruptedException {
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("获取服务器Token失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInStoresTokenAndOpensMain() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"status\":200,\"token\":\"t1\"}"));

		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// takeRequest blocks until a request arrives, which shows that the splash sends its
		// sign-in during setup.
		RecordedRequest request = server.takeRequest();
		assertEquals(URLUtils.REQUEST_TOKEN, request.getPath());
		String body = request.getBody().readUtf8();
		assertTrue(body.contains("udid=" + IMEI));
		// MD5 of IMEI + "YOUR_TOKEN_SALT"
		assertTrue(body.contains("token=83372172677d2ca1b4e23210ff9ec1cd"));

		Intent next = null;
		// The started activity is polled for because it is launched only after the asynchronous
		// response has been handled.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("t1", Utils.getSharedString(app, Utils.STRING_TOKEN));
		// A successful sign-in must also finish the splash, so Back does not return to it.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void refusalShowsToast() throws Exception {
		// The server answers with HTTP 200 but status 401 in the JSON, so refusal is read from the
		// body, not from the HTTP code.
		server.enqueue(new MockResponse().setBody("{\"status\":401}"));

		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		server.takeRequest();
		assertToastShown();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void networkErrorShowsToast() throws Exception {
		// An invalid status line makes the call fail outright, which exercises the failure path
		// rather than the refusal path.
		server.enqueue(new MockResponse().setStatus("NOT HTTP"));

		Robolectric.setupActivity(SplashActivity.class);
		server.takeRequest();
		assertToastShown();
	}
}
