/*
 * Persists whether the privacy policy was accepted as one boolean in PropertyStorage under a fixed
 * key.
 */
package com.velnonex.smartdict.splash

import com.velnonex.smartdict.storage.PropertyStorage

object PrivacyConsentStore {
    private const val KEY = "privacy_consent_v1"

    val hasAccepted get() = PropertyStorage.getBoolean(KEY)

    fun setAccepted(value: Boolean) {
        PropertyStorage.putBoolean(KEY, value)
    }
}
