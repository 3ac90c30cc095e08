/*
 * Shows the doctor web site in a WebView, or a tap-to-retry text when there is no network. loadUrl
 * installs a WebViewClient that keeps link clicks inside the WebView and shows a progress dialog
 * while each page loads. It also checks each finished URL for the patient ID. The first time a
 * finished URL has a "list" segment, its last segment is saved to shared preferences, and
 * bindJPush then posts it together with the device ID and push registration ID.
 */
package com.cylazo.doctorapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.cylazo.doctorapp.network.Delegate;
import com.cylazo.doctorapp.network.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener{

	ProgressDialog dialog = null;
	private WebView webview;
	private TextView textView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ApplicationEx.getInstance().addActivity(this);
		
		textView = this.findViewById(R.id.textView);
		webview = this.findViewById(R.id.webview);
		textView.setOnClickListener(this);
		WebSettings webSettings = webview.getSettings();  
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setDefaultTextEncodingName("GBK");
		webSettings.setDomStorageEnabled(true);
		// Pages can call showInfoFromJs through the JavaScript object named "JsInterface"; the
		// method only logs the value it is given.
		webview.addJavascriptInterface(new JsInterface(this), "JsInterface");
		
		// Only one of textView and webview is visible at a time; the text also acts as the retry
		// control that onClick handles.
		if(Utils.isNetworkConnected(MainActivity.this)){
			textView.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			loadUrl();
		}else{
			textView.setVisibility(View.VISIBLE);
			webview.setVisibility(View.GONE);
		}
	}

	private void loadUrl() {
		// Each call installs a new client and creates a new progress dialog, so a retry from
		// onClick replaces the earlier ones.
		webview.setWebViewClient(new WebViewClient(){
			//重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//如果不需要其他对点击链接事件的处理返回true，否则返回false
				view.loadUrl(url);
				System.out.println("JsInterface = shouldOverrideUrlLoading" + url);
				return true; 
			} 
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				System.out.println("JsInterface onPageFinished= " + url);
				// Runs only while no patient ID is stored, so binding happens once per stored ID.
				// Example: a URL ending in /list/42 splits into segments that include "list" and
				// "42", so "42" is saved. split drops trailing empty strings, so a URL ending in
				// /list/ would save "list".
				if(Utils.getSharedString(MainActivity.this, Utils.STRING_PATIENT_ID).equals("")){
					String[] arrays = url.split("\\/");
					for(int i = 0; i < arrays.length; i++){
						if(arrays[i].equals("list")){
							// Saved before bindJPush because bindJPush reads the ID back from
							// shared preferences.
							Utils.setSharedString(MainActivity.this, Utils.STRING_PATIENT_ID, arrays[arrays.length - 1]);
							bindJPush();
							System.out.println("JsInterface onPageFinished= " + arrays[arrays.length - 1]);
							break;
						}
					}
				}
				// Pairs with dialog.show() in onPageStarted, so the dialog is hidden after every
				// page finishes.
				dialog.dismiss(); 
			}
			// 在开始加载网页时会回调
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				System.out.println("JsInterface = onPageStarted" + url);
				dialog.show(); 
			}
		});
		webview.loadUrl("http://doctor.service.example/");
		dialog = ProgressDialog.show(this, null, "页面加载中，请稍后.."); 
		webview.reload();
	}
	
	private void bindJPush(){
		// Sends the device ID, the push registration ID, the stored patient ID and type "1"; post
		// leaves out any value that is empty.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("device_token", Utils.getIMEI(this));
		maps.put("registration_id", JPushInterface.getRegistrationID(this));
		maps.put("user_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
		maps.put("type", "1");
		
		OkHttpHelper.getInstance().post(URLUtils.BIND_JPUSH_ID, maps, new Delegate() {
			@Override
			public void onSuccess(Response response) {
				try {
					String resultStr = response.body().string();
					JSONObject resultJson = new JSONObject(resultStr);
					int status = resultJson.getInt("status");
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
	}

	private class JsInterface {   
        private Context mContext;  
        public JsInterface(Context context) {   
            System.out.println("JsInterface = 初始化");
        	mContext = context;   
        }   
        @JavascriptInterface
        public void showInfoFromJs(String code) { 
        	System.out.println("JsInterface code= " + code);
        }   
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.textView:
				// Retries only once the network is back; otherwise the text stays on screen.
				if(Utils.isNetworkConnected(MainActivity.this)){
					textView.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);
					loadUrl();
				}
				break;
		}
	}
}
