/*
 * Stand-in for Umeng push's message (com.umeng.message.entity.UMessage), which no registry serves. Only the
 * members the app calls. A message is a JSON object {"title", "text", "builder_id", "extra": {key: value}}; the
 * stand-in push service (PushAgent) and its click target (UmengNotifyClick) carry it in that form.
 */
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class UMessage {

    public String title;
    public String text;
    public int builder_id;
    public Map<String, String> extra;

    private final JSONObject raw;

    public UMessage(JSONObject json) {
        raw = json;
        title = json.optString("title");
        text = json.optString("text");
        builder_id = json.optInt("builder_id");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
