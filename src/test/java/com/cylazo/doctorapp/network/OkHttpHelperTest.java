/*
 * Exercises the OkHttpHelper singleton against a local MockWebServer: a blocking get, a callback
 * get, a JSON post and a multipart upload. Asynchronous results reach the test through a Delegate
 * that pushes each response body or error text onto a blocking queue, which the test polls with a
 * timeout. Every request is expected to carry the token stored in preferences as X-Token-Header.
 * An upload of an unsupported file type is expected to send nothing and call back nothing.
 */
package com.cylazo.doctorapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylazo.doctorapp.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttpHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MockWebServer server = new MockWebServer();
	private final OkHttpHelper helper = OkHttpHelper.getInstance();
	/**
	 * Callbacks run off the test thread, so results pass through a thread-safe queue, and poll
	 * waits up to 5 s for them.
	 */
	private final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
	private final Delegate delegate = new Delegate() {
		@Override
		public void onSuccess(Response response) {
			try {
				bodies.add(response.body().string());
			} catch (IOException e) {
				// A failed body read is queued as text too, so the waiting poll still receives a
				// value to compare.
				bodies.add(e.toString());
			}
		}

		@Override
		public void onFailure(Request request, IOException e) {
			bodies.add(e.toString());
		}
	};

	@Before
	public void setUp() throws IOException {
		server.start();
		// Stored before each test so that every request is expected to send t1 as its token
		// header.
		Utils.setSharedString(RuntimeEnvironment.getApplication(), Utils.STRING_TOKEN, "t1");
	}

	@After
	public void tearDown() throws IOException {
		server.shutdown();
	}

	/**
	 * Built after start, because the server's port is known only once it is running.
	 */
	private String url() {
		return server.url("/api").toString();
	}

	@Test
	public void getSendsTokenHeaderSyncAndAsync() throws Exception {
		server.enqueue(new MockResponse().setBody("sync"));
		server.enqueue(new MockResponse().setBody("async"));

		// Responses are served in the order they were enqueued, so the blocking get receives sync
		// and the later callback get receives async.
		assertEquals("sync", helper.get(url()));
		assertEquals("t1", server.takeRequest().getHeader("X-Token-Header"));

		helper.get(url(), delegate);
		assertEquals("async", bodies.poll(5, TimeUnit.SECONDS));
		assertEquals("t1", server.takeRequest().getHeader("X-Token-Header"));
	}

	@Test
	public void jsonPostSendsJsonWithToken() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));

		helper.post(url(), "{\"a\":1}", delegate);
		assertEquals("ok", bodies.poll(5, TimeUnit.SECONDS));
		RecordedRequest request = server.takeRequest();
		// Content type and charset are compared exactly, so any change to how the helper labels
		// the JSON body fails here.
		assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
		assertEquals("{\"a\":1}", request.getBody().readUtf8());
		assertEquals("t1", request.getHeader("X-Token-Header"));
	}

	@Test
	public void uploadSendsSupportedFilesAndNothingForOthers() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		File jpg = folder.newFile("photo.jpg");
		Files.write(jpg.toPath(), "JPEGDATA".getBytes("UTF-8"));
		Map<String, String> fields = Collections.singletonMap("user_id", "42");

		// Posted with field name file; the body must contain that part with the file's name, an
		// image/jpg type, the file's bytes and the extra user_id field.
		helper.post(url(), 1, "file", Collections.singletonList(jpg), fields, delegate);
		assertEquals("ok", bodies.poll(5, TimeUnit.SECONDS));
		RecordedRequest request = server.takeRequest();
		assertEquals("t1", request.getHeader("X-Token-Header"));
		String body = request.getBody().readUtf8();
		assertTrue(body.contains("name=\"file\"; filename=\"photo.jpg\""));
		assertTrue(body.contains("Content-Type: image/jpg"));
		assertTrue(body.contains("JPEGDATA"));
		assertTrue(body.contains("name=\"user_id\""));

		// A .txt file is expected to produce no request within 500 ms and no callback.
		helper.post(url(), 1, "file", Collections.singletonList(folder.newFile("notes.txt")), fields, delegate);
		assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
		// poll without a timeout returns at once, and null shows that nothing was queued.
		assertNull(bodies.poll());
	}
}
