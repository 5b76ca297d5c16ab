/*
 * Stores one key as unwrapped Base64 text under a single preference entry and decodes it on read.
 */
package com.priritix.agent.runtime.adb

import android.content.SharedPreferences
import android.util.Base64

class PreferenceAdbKeyStore(private val preference: SharedPreferences) : AdbKeyStore {

    private val preferenceKey: String = "adbkey"

    override fun put(bytes: ByteArray) = preference.edit().putString(preferenceKey, Base64.encode(bytes, Base64.NO_WRAP).toString(Charsets.UTF_8)).apply()

    override fun get(): ByteArray? {
        // A missing entry gives null instead of decoding.
        if (!preference.contains(preferenceKey)) return null
        return Base64.decode(preference.getString(preferenceKey, null), Base64.NO_WRAP)
    }
}
