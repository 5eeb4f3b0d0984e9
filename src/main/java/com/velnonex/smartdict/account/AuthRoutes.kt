/*
 * Builds intents that open the login or main screen by class name, each in a new task that clears
 * the current one. They can also carry over data, action and categories from another intent.
 */
package com.velnonex.smartdict.account

import android.app.Activity
import android.content.Context
import android.content.Intent

object AuthRoutes {
    private const val LOGIN_ACTIVITY = "com.velnonex.smartdict.account.LoginActivity"
    private const val MAIN_ACTIVITY = "com.velnonex.smartdict.MainActivity"

    fun loginIntent(context: Context, source: Intent? = null): Intent {
        return Intent().apply {
            setClassName(context, LOGIN_ACTIVITY)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            source?.let { copyIntentData(this, it) }
        }
    }

    fun mainIntent(context: Context, source: Intent? = null): Intent {
        return Intent().apply {
            setClassName(context, MAIN_ACTIVITY)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            source?.let { copyIntentData(this, it) }
        }
    }

    fun startLogin(context: Context, source: Intent? = null) {
        val activity = context as? Activity
        // With no source given, the calling activity's own intent is forwarded, and a context that
        // is not an activity forwards nothing.
        context.startActivity(loginIntent(context, source ?: activity?.intent))
        activity?.finish()
    }

    fun copyIntentData(target: Intent, source: Intent) {
        // The action is copied only together with a data URI, so a source without data leaves the
        // target with no action.
        source.data?.let {
            target.data = it
            target.action = source.action
        }
        source.categories?.forEach(target::addCategory)
    }
}
