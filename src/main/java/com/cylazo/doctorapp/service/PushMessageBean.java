/*
 * Holds one Intent built from a push message; the nested enum pairs each constant with a lowercase
 * key, such as TAG with "tag".
 */
package com.cylazo.doctorapp.service;

import android.content.Intent;

public class PushMessageBean {

    public enum PushMessage {
        TAG("tag"), ID("id");

        public final String key;

        PushMessage(String key) {
            this.key = key;
        }
    }

    private Intent intent;

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
