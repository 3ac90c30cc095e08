/*
 * Holds the running Application in a static field that onCreate sets, so getInstance returns null
 * until Android has created the application; addActivity appends each given activity to a private
 * list.
 */
package com.cylazo.doctorapp;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ApplicationEx extends Application {

	private static ApplicationEx instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static ApplicationEx getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}
}
