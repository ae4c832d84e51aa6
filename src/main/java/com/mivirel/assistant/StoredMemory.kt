/*
 * Keeps the memory flag and its JSON item list in private shared preferences, and save writes both
 * in one apply. load treats a missing flag as enabled and returns an empty array when the flag is
 * off or the stored text fails to parse.
 */
package com.mivirel.assistant

import android.content.Context
import org.json.JSONArray

/** Small persistence bridge for the optional memory setting. */
object StoredMemory {
    private const val PREFS = "quark-memory"

    fun save(c: Context, enabled: Boolean, items: JSONArray) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putString("items", items.toString())
            .apply()
    }

    fun load(c: Context): JSONArray {
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", true)) return JSONArray()
        return runCatching { JSONArray(prefs.getString("items", "[]")) }.getOrDefault(JSONArray())
    }
}
