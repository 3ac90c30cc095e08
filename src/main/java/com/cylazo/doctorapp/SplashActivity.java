/*
 * Requests an API token at startup, keyed on the device ID. On success it saves the token and
 * moves on to MainActivity. Every kind of failure shows a short toast through the handler, and the
 * splash screen stays open.
 */
package com.cylazo.doctorapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.cylazo.doctorapp.network.Delegate;
import com.cylazo.doctorapp.network.MD5Util;
import com.cylazo.doctorapp.network.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private final static int REQUEST_TOKEN_FAILED = 3;
    
	/**
	 * Created on the main thread, so messages sent from OkHttp's background callbacks show the
	 * toast on the UI thread.
	 */
	private Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		switch(msg.what){
    			case REQUEST_TOKEN_FAILED:
   			 		Toast.makeText(SplashActivity.this, "获取服务器Token失败", Toast.LENGTH_SHORT).show(); 
    				break;
    		}
    	};
    }; 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ApplicationEx.getInstance().addActivity(this);
		
		requestToken();
	}
	
	@Override
	protected void onResume() {
		  super.onResume();
		  JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		  super.onPause();
		  JPushInterface.onPause(this);
	}

	private void requestToken(){
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("udid", Utils.getIMEI(this));
		// The token field is an MD5 of the device ID joined with a fixed suffix; postLogin drops
		// either field if its value is empty.
		maps.put("token", MD5Util.MD5(Utils.getIMEI(this) + "YOUR_TOKEN_SALT"));
		
		System.out.println("maps = " + maps.keySet().toString());
		
		// postLogin sends the form without the X-Token-Header.
		OkHttpHelper.getInstance().postLogin(URLUtils.REQUEST_TOKEN, maps, new Delegate() {
			@Override
			public void onSuccess(Response response) {
				try {
					String resultStr = response.body().string();
					JSONObject resultJson = new JSONObject(resultStr);
					int status = resultJson.optInt("status");
					// Success depends on the JSON status field, not the HTTP code; optInt returns
					// 0 when the field is missing, which counts as failure.
					if(status == 200){
						// OkHttpHelper reads this saved token for the X-Token-Header on later
						// requests. finish() removes the splash screen from the back stack.
						Utils.setSharedString(SplashActivity.this, Utils.STRING_TOKEN, resultJson.optString("token"));
						Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}else{
						handler.sendEmptyMessage(REQUEST_TOKEN_FAILED);
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REQUEST_TOKEN_FAILED);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REQUEST_TOKEN_FAILED);
				} 
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(REQUEST_TOKEN_FAILED);
			}
		});
	}
	
}
