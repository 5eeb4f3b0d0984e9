/*
 * Stand-in for Umeng's push agent (com.umeng.message.PushAgent), which no registry serves; the push service
 * behind it can't be had. register() gives this install a device token of its own (random, kept in the app's
 * preferences) as the service would; messages reach the app by handing them to getMessageHandler(), as the
 * service would on delivery.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.umeng.message.api.UPushRegisterCallback;
import java.util.UUID;

public final class PushAgent {

    private static final PushAgent INSTANCE = new PushAgent();

    private Context context;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /** Reports the device token on the main thread, later, as the service's answer would come. */
    public void register(UPushRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push_stub", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }
        String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(deviceToken));
    }
}
