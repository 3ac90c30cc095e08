/*
 * Static helpers over Android system services and one private preferences file: a connectivity
 * check, the device id from the telephony service, and string reads and writes under shared keys
 * such as the token and patient id. Reads and writes use the same preferences name, so a value
 * stored by setSharedString is what getSharedString later returns, and a missing key reads back as
 * the empty string.
 */
package com.cylazo.doctorapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Utils {

	private static final String SHARED_NAME = "doctorapp";

	public static final String STRING_TOKEN = "token";
	public static final String STRING_PATIENT_ID = "patient_id";

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as disconnected, and so does a network that is not yet
		// connected.
		return info != null && info.isConnected();
	}

	public static String getIMEI(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	public static String getSharedString(Context context, String key) {
		return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setSharedString(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored before this method returns.
		context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
