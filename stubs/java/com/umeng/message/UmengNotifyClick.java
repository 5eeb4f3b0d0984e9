/*
 * Stand-in for Umeng push's vendor-channel click helper (com.umeng.message.UmengNotifyClick), which no registry
 * serves. The activity a notification click opens passes its intent in; the message the push service put there as
 * JSON under the extra "body" (see UMessage) comes back through onMessage. An intent without one gives nothing.
 */
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import com.umeng.message.entity.UMessage;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {

    public static final String EXTRA_BODY = "body";

    public abstract void onMessage(UMessage msg);

    public void onCreate(Activity activity, Intent intent) {
        onNewIntent(intent);
    }

    public void onNewIntent(Intent intent) {
        String body = intent == null ? null : intent.getStringExtra(EXTRA_BODY);
        if (body == null || body.isEmpty()) return;
        try {
            onMessage(new UMessage(new JSONObject(body)));
        } catch (JSONException e) {
            // not a message: nothing to hand on
        }
    }
}
