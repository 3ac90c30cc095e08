/*
 * Stand-in for the push service's SDK (cn.jpush.android.api.JPushInterface), which no registry
 * serves: only the members that the app calls. The registration id is this install's own, made
 * once and kept in its preferences; onResume and onPause do nothing.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	private static final String KEY = "registration_id";

	public static String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		String id = prefs.getString(KEY, "");
		if (id.equals("")) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
			prefs.edit().putString(KEY, id).commit();
		}
		return id;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
