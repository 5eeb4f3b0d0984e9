/*
 * Stand-in for Umeng push's registration callback (com.umeng.message.api.UPushRegisterCallback), which no
 * registry serves: PushAgent.register reports the device token or the failure through it.
 */
package com.umeng.message.api;

public interface UPushRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
