/*
 * Stand-in for Umeng push's message handler (com.umeng.message.UmengMessageHandler), which no registry serves.
 * The push service hands each notification message to dealWithNotificationMessage; the app overrides it. The
 * SDK's own default notification is not rebuilt: the default shows nothing.
 */
package com.umeng.message;

import android.content.Context;
import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void dealWithNotificationMessage(Context context, UMessage msg) {
    }
}
