package com.mivirel.assistant

import android.content.Context

/**
 * Durable, on-device backup of the open pages, kept in ordinary
 * SharedPreferences so there's always a recent set to fall back to.
 * Nothing leaves the device.
 */
object PageBackup {
    private const val PREFS = "quark-page-backup"
    private const val MAX = 3_000_000   // sanity cap

    fun save(ctx: Context, json: String) {
        if (json.length !in 2..MAX) return      // ignore an empty/oversized set
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("data", json).apply()
    }

    /** The last-saved set, or `{}` if none. */
    fun load(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("data", "{}") ?: "{}"

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
