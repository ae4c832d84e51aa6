package com.mivirel.assistant

import android.content.Context

/** The chat model the user picked, kept on the device, and readable names for model ids. */
object CloudModels {
    private const val PREFS = "wren_server"
    private const val KEY = "model"

    /** The selected model id, or the default model when none was picked. */
    fun selected(app: Context): String =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.takeIf { it.isNotBlank() } ?: CloudEngine.DEFAULT_MODEL

    fun select(app: Context, id: String) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).apply()
    }

    /** "deepseek/deepseek-v4.1-flash" reads "Deepseek V4.1 Flash". */
    fun nameFor(id: String): String =
        id.substringAfterLast('/').substringBefore(':')
            .split('-', '_', ' ').filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
            .ifBlank { id }
}
