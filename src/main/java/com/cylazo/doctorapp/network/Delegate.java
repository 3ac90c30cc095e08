/*
 * Receives the outcome of an OkHttpHelper request: any HTTP response, or the final I/O failure.
 */
package com.cylazo.doctorapp.network;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public interface Delegate {
    public void onSuccess(Response response);

    public void onFailure(Request request, IOException e);
}
