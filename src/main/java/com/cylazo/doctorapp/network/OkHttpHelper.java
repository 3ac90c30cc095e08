/*
 * Wraps one shared OkHttpClient with 4-second connect, write and read timeouts, and sends GET,
 * form, JSON and multipart requests. Every request except those from postLogin carries the
 * X-Token-Header, read from shared preferences when the request is built. Asynchronous calls run
 * on OkHttp's threads. A socket timeout is retried at most maxLoadTimes times by re-queuing the
 * same request with the same callback. Any other error, or a timeout after the retries, goes to
 * Delegate.onFailure. Every HTTP response, whatever its code, goes to Delegate.onSuccess on
 * OkHttp's thread.
 */
package com.cylazo.doctorapp.network;

import com.cylazo.doctorapp.ApplicationEx;
import com.cylazo.doctorapp.Utils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OkHttpHelper {

    public static final String USF = "UnSupportedFormat";
    /**
     * 超时后最多重新发起请求的次数
     */
    private int maxLoadTimes = 1;
    /**
     * Created once in the constructor and shared by all calls, so the timeouts apply to every
     * request.
     */
    private OkHttpClient client = null;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_AMR = MediaType.parse("audio/amr");
    /**
     * OkHttpHelper
     */
    private static OkHttpHelper helper = null;

    /**
     * 静态获取实例方法
     *
     * @return OkHttpHelper的实例
     */
    public static OkHttpHelper getInstance() {
        // Creates the single instance on the first call; later calls return the same helper and
        // the same client.
        if (helper == null) {
            helper = new OkHttpHelper();
        }
        return helper;
    }

    /**
     * 单例构造
     */
    private OkHttpHelper() {
        client = new OkHttpClient();
        // Each attempt waits at most 4 seconds in each phase before a SocketTimeoutException,
        // which the async callbacks retry.
        client.setConnectTimeout(4, TimeUnit.SECONDS);
        client.setWriteTimeout(4, TimeUnit.SECONDS);
        client.setReadTimeout(4, TimeUnit.SECONDS);
    }

    /**
     * get方法(同步)
     */
    public String get(String url) throws IOException {
        // Blocks the calling thread and has no retry; a timeout or any other I/O error is thrown
        // to the caller. The body is read into a string whatever the HTTP code.
        Request request = new Request.Builder().addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN)).url(url).build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * get方法(异步)
     */
    public void get(String url, final Delegate mDelegate) {
        final Request request = new Request.Builder().addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN)).url(url).build();
        client.newCall(request).enqueue(new Callback() {
            // Lives in the callback object, which is re-queued as this, so the count carries over
            // between attempts. Example: on the first timeout, 0 < 1, so the count becomes 1 and
            // the call is queued again; a second timeout finds 1 < 1 false and reports failure.
            private int serversLoadTimes = 0;

            @Override
            public void onFailure(Request request, IOException e) {
                if (e instanceof SocketTimeoutException && serversLoadTimes < maxLoadTimes) {
                    serversLoadTimes++;
                    // Re-queues the request passed to onFailure, which is the one that failed,
                    // with this same callback.
                    client.newCall(request).enqueue(this);
                } else {
                    e.printStackTrace();
                    System.out.println("OkHttp Error");
                    mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The delegate reads the body, which OkHttp allows only once.
                mDelegate.onSuccess(response);
            }
        });
    }

    /**
     * 表单提交方式
     *
     * @param mDelegate 终端返回的内容就追加这一个参数就行了
     */
    public void postLogin(String url, Map<String, String> map, final Delegate mDelegate) {
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            // Entries whose value is null or empty are left out of the form. Example: {udid: "",
            // token: "ab"} sends only token=ab.
            if (e.getValue() != null && !e.getValue().equals("")) {
                formBodyBuilder.add(e.getKey(), e.getValue());
            }
        }
        RequestBody body = formBodyBuilder.build();
        // No X-Token-Header here, unlike post; this is the call used to obtain the token.
        final Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            // Same retry counter as in get: one re-queue on a timeout, then onFailure.
            private int serversLoadTimes = 0;

            @Override
            public void onFailure(Request request, IOException e) {
                if (e instanceof SocketTimeoutException && serversLoadTimes < maxLoadTimes) {
                    serversLoadTimes++;
                    System.out.println("OkHttp => 数据上传超时" + serversLoadTimes);
                    client.newCall(request).enqueue(this);
                } else {
                    e.printStackTrace();
                    System.out.println("OkHttp Error");
                    mDelegate.onFailure(request, e);
                }

            }

            @Override
            public void onResponse(Response response) throws IOException {
                System.out.println("OkHttp => 数据上传成功");
                mDelegate.onSuccess(response);
            }

        });
    }

    /**
     * 表单提交方式(包含header)
     *
     * @param mDelegate 终端返回的内容就追加这一个参数就行了
     */
    public void post(String url, Map<String, String> map, final Delegate mDelegate) {
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue() != null && !e.getValue().equals("")) {
                formBodyBuilder.add(e.getKey(), e.getValue());
            }
        }
        RequestBody body = formBodyBuilder.build();
        // The header value is read when the request is built, so a token saved after this point is
        // not used by this call or by its retry.
        final Request request = new Request.Builder().addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN)).url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            private int serversLoadTimes = 0;

            @Override
            public void onFailure(Request request, IOException e) {
                if (e instanceof SocketTimeoutException && serversLoadTimes < maxLoadTimes) {
                    serversLoadTimes++;
                    System.out.println("OkHttp => 数据上传超时" + serversLoadTimes);
                    client.newCall(request).enqueue(this);
                } else {
                    e.printStackTrace();
                    System.out.println("OkHttp Error");
                    mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                System.out.println("OkHttp => 数据上传成功");
                mDelegate.onSuccess(response);
            }

        });

    }

    /**
     * post方法(异步)，提交json
     */
    public void post(String url, String json, final Delegate mDelegate) {
        // The JSON string is sent unchanged, with content type application/json; charset=utf-8.
        RequestBody body = RequestBody.create(JSON, json);
        final Request request = new Request.Builder().addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN)).url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            private int serversLoadTimes = 0;

            @Override
            public void onFailure(Request request, IOException e) {
                if (e instanceof SocketTimeoutException && serversLoadTimes < maxLoadTimes) {
                    serversLoadTimes++;
                    client.newCall(request).enqueue(this);
                } else {
                    e.printStackTrace();
                    System.out.println("OkHttp Error");
                    mDelegate.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mDelegate.onSuccess(response);
            }

        });
    }

    /**
     * 上传文件(异步)
     *
     * @param mDelegate 终端返回的内容就追加这一个参数就行了
     */
    public void post(String url, int hasImage, String fileName, List<File> filePart, Map<String, String> stringPart, final Delegate mDelegate) {
        // When buildBody returns null, nothing is sent and neither delegate method is called.
        RequestBody body = buildBody(hasImage, fileName, filePart, stringPart);
        if (body != null) {
            final Request request = new Request.Builder().addHeader("X-Token-Header", Utils.getSharedString(ApplicationEx.getInstance().getApplicationContext(), Utils.STRING_TOKEN)).url(url).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                private int serversLoadTimes = 0;

                @Override
                public void onFailure(Request request, IOException e) {
                    if (e instanceof SocketTimeoutException && serversLoadTimes < maxLoadTimes) {
                        serversLoadTimes++;
                        client.newCall(request).enqueue(this);
                    } else {
                        e.printStackTrace();
                        System.out.println("OkHttp Error");
                        mDelegate.onFailure(request, e);
                    }

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    mDelegate.onSuccess(response);
                }
            });
        }
    }

    /**
     * Builds a multipart form: first the files from filePart, all under the one field name
     * fileName, then every entry of stringPart. Unlike the form methods, empty string values are
     * kept.
     */
    public RequestBody buildBody(int hasImage, String fileName, List<File> filePart, Map<String, String> stringPart) {
        MultipartBuilder builder = new MultipartBuilder();
        builder.type(MultipartBuilder.FORM);
        // Files are attached only when hasImage is exactly 1; any other value sends only the
        // string parts.
        if (1 == hasImage) {
            for (Iterator<File> fileIter = filePart.iterator(); fileIter.hasNext(); ) {
                File imageFile = fileIter.next(); // 获得文件
                // The type comes from the text after the last '.' in the whole path, compared in
                // lower case. Example: "/sdcard/a.PNG" gives "png" and image/png; "/data.d/file"
                // gives "d/file", which matches no type.
                String[] filePathArr = imageFile.getPath().split("\\.");
                if (filePathArr[filePathArr.length - 1].toLowerCase().equals("jpg")) {
                    builder.addFormDataPart(fileName, imageFile.getName(), RequestBody.create(MEDIA_TYPE_JPG, imageFile));
                } else if (filePathArr[filePathArr.length - 1].toLowerCase().equals("png")) {
                    builder.addFormDataPart(fileName, imageFile.getName(), RequestBody.create(MEDIA_TYPE_PNG, imageFile));
                } else if (filePathArr[filePathArr.length - 1].toLowerCase().equals("amr")) {
                    builder.addFormDataPart(fileName, imageFile.getName(), RequestBody.create(MEDIA_TYPE_AMR, imageFile));
                } else {
                    // A single file of any other type aborts the whole body, even when earlier
                    // files were already added.
                    return null;
                }
            }
        }
        for (Iterator<String> stringIter = stringPart.keySet().iterator(); stringIter
                .hasNext(); ) {
            String key = stringIter.next();
            builder.addFormDataPart(key, stringPart.get(key));
        }
        return builder.build();
    }
}
