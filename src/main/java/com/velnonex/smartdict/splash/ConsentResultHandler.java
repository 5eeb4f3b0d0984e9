/*
 * Acts on the consent answer for SplashActivity. Declining reports a process kill to analytics and
 * finishes the activity's affinity stack. Accepting stores the consent flag and continues startup
 * in a coroutine.
 */
package com.velnonex.smartdict.splash;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.Unit;

import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker;
import com.velnonex.smartdict.storage.PropertyStorage;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ConsentResultHandler implements Function1<Object, Object> {
   public final SplashActivity activity;

   public ConsentResultHandler(SplashActivity activity) {
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object value) {
      boolean accepted = ((Boolean)value).booleanValue();
      SplashActivity activity = this.activity;
      if (!accepted) {
         AnalyticsTracker.onKillProcess();
         activity.finishAffinity();
      } else {
         // The flag is stored before the coroutine starts, so it persists even if the lifecycle
         // scope cancels initialization.
         PropertyStorage.putBoolean("privacy_consent_v1", true);
         BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> activity.initializeAndNavigate(cont));
      }

      // Unit satisfies Function1's Object return.
      return Unit.INSTANCE;
   }
}
