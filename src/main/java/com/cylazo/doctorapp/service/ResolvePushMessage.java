/*
 * Parses a JSON push payload into a PushMessageBean whose Intent carries the payload's tag and id
 * as extras.
 */
package com.cylazo.doctorapp.service;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

public class ResolvePushMessage {
    public static PushMessageBean resolve(String json) {
        PushMessageBean pushMessageBean = new PushMessageBean();
        Intent intent = new Intent();

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing tag falls back to "0", so that extra is still added; an explicitly empty
            // tag is skipped.
            String tag = jsonObject.optString(PushMessageBean.PushMessage.TAG.key, "0");
            if (!TextUtils.isEmpty(tag)) {
                intent.putExtra(PushMessageBean.PushMessage.TAG.key, tag);
            }

            // A missing or empty id adds no extra.
            String id = jsonObject.optString(PushMessageBean.PushMessage.ID.key, "");
            if (!TextUtils.isEmpty(id)) {
                intent.putExtra(PushMessageBean.PushMessage.ID.key, id);
            }

            // Invalid JSON throws before this point, so the bean is returned without an intent.
            pushMessageBean.setIntent(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return pushMessageBean;
    }
}
