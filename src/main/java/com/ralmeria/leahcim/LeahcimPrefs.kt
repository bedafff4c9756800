/*
 * The app's settings and login identity, kept in one SharedPreferences file. Every property reads
 * and writes the file directly, so a value set in Settings is what the next request uses.
 */
package com.ralmeria.leahcim

import android.content.Context

class LeahcimPrefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("leahcim", Context.MODE_PRIVATE)

    private fun str(key: String, default: String = "") = sp.getString(key, default) ?: default
    private fun put(key: String, value: String) = sp.edit().putString(key, value).apply()
    private fun put(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    /** The backend's address, e.g. http://127.0.0.1:8765. */
    var baseUrl: String
        get() = str("base_url", "http://127.0.0.1:8765")
        set(v) = put("base_url", v.trim())

    /** Bearer token sent with every request; blank sends none. */
    var token: String
        get() = str("token")
        set(v) = put("token", v.trim())

    var userToken: String
        get() = str("user_token")
        set(v) = put("user_token", v)

    var username: String
        get() = str("username")
        set(v) = put("username", v)

    var userRole: String
        get() = str("user_role")
        set(v) = put("user_role", v)

    fun clearLogin() {
        sp.edit().remove("user_token").remove("username").remove("user_role").apply()
    }

    /** Set on a phone that sends commands and acts as the delegate; blank on the owner's phone. */
    var senderDeviceId: String
        get() = str("sender_device_id")
        set(v) = put("sender_device_id", v.trim())

    var approvalWatchEnabled: Boolean
        get() = sp.getBoolean("approval_watch", true)
        set(v) = put("approval_watch", v)

    var voiceOutEnabled: Boolean
        get() = sp.getBoolean("voice_out", false)
        set(v) = put("voice_out", v)

    var lostModeActive: Boolean
        get() = sp.getBoolean("lost_mode_active", false)
        set(v) = put("lost_mode_active", v)

    /** The ComfyUI server the Photos screen generates with. */
    var comfyUrl: String
        get() = str("comfy_url", "http://127.0.0.1:8188")
        set(v) = put("comfy_url", v.trim())
}
