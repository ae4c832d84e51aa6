package com.mivirel.assistant

import android.content.Context
import org.json.JSONObject

/** The signed-in account, kept on the device: the proxy's session token and the user record. */
object AccountStore {
    private const val PREFS = "wren-account"

    private fun prefs(app: Context) = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The signed-in user, or null when signed out. */
    fun user(app: Context): JSONObject? =
        prefs(app).getString("user", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** The session token, or null when signed out. */
    fun token(app: Context): String? = prefs(app).getString("token", null)?.takeIf { it.isNotBlank() }

    fun save(app: Context, token: String, user: JSONObject) {
        prefs(app).edit().putString("token", token).putString("user", user.toString()).apply()
    }

    fun clear(app: Context) {
        prefs(app).edit().clear().apply()
    }
}
