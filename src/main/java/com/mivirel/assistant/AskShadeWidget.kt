package com.mivirel.assistant

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The "Ask Orlon" home-screen widget.
 *
 * The three buttons open the app in a given bar mode (type / dictate / voice-chat)
 * by handing MainActivity a shortcut key.
 *
 * The tall size also shows the name of the model marked free today (read from the
 * /v1/models API). That name is the only thing fetched; it is cached in prefs and
 * refreshed whenever onUpdate runs.
 */
class AskShadeWidget : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    draw(context, manager, ids)   // paint instantly from the cached free model
    // Move the synchronous network call off the widget receiver so it can't breach
    // the broadcast deadline and ANR. goAsync keeps the receiver alive until we finish.
    val pending = goAsync()
    // A plain thread does the fetch. fetchFreeToday catches its own errors, so only a failing draw
    // can end this block early.
    Thread {
      try {
        val fetched = fetchFreeToday()
        // A failed fetch keeps the cached name, which the first draw already shows, so nothing is
        // redrawn.
        if (fetched != null) {
          // apply() updates the in-memory prefs at once, so the draw below already reads the new
          // name.
          prefs(context).edit().putString(KEY, fetched).apply()
          draw(context, manager, ids)
        }
      } finally {
        // This runs even if draw throws, so the receiver is always released.
        pending.finish()
      }
    }.start()
  }

  // The launcher reports a new size; redraw so the layout that fits is picked.
  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    options: Bundle,
  ) {
    draw(context, manager, intArrayOf(appWidgetId))
  }

  /**
   * Bind one RemoteViews per size, pairing each minimum size with the layout that
   * fits it, so the launcher can pick the matching one.
   */
  private fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
    val model = prefs(context).getString(KEY, null)
    val sized = mapOf(
      SizeF(180f, 56f) to build(context, model, R.layout.ask_wren_widget),
      SizeF(180f, 110f) to build(context, model, R.layout.ask_wren_widget_tall),
    )
    // Sizes are in dp. The one RemoteViews built here is sent to every id passed in.
    val views = RemoteViews(sized)
    ids.forEach { manager.updateAppWidget(it, views) }
  }

  // Every tap opens Orlon's own in-app chat, handing MainActivity a shortcut key
  // so the right bar mode is chosen.
  private fun build(context: Context, model: String?, layoutId: Int): RemoteViews {
    val views = RemoteViews(context.packageName, layoutId)
    // Each button needs its own request code. Intents that differ only in extras count as the same
    // PendingIntent, so with FLAG_UPDATE_CURRENT every button would carry the last shortcut.
    views.setOnClickPendingIntent(R.id.ask_wren_type, open(context, "ask", 1))
    views.setOnClickPendingIntent(R.id.ask_wren_mic, open(context, "dictate", 2))
    views.setOnClickPendingIntent(R.id.ask_wren_voice, open(context, "voice", 3))
    // Only the tall layout carries the free-model strip.
    if (layoutId == R.layout.ask_wren_widget_tall) {
      // Keep the layout's default text when no model name is cached.
      model?.let { views.setTextViewText(R.id.ask_wren_free_name, it) }
      views.setOnClickPendingIntent(R.id.ask_wren_free, open(context, "model", 4))
    }
    return views
  }

  private fun open(context: Context, shortcut: String, requestCode: Int): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
      .putExtra("shortcut", shortcut)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    return PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /** Name of the first model marked free today, or null if none or unreachable. */
  private fun fetchFreeToday(): String? = runCatching {
    val url = URL("${outsideUrl("https://api.service.example").trimEnd('/')}/v1/models")
    val connection = (url.openConnection() as HttpURLConnection).apply {
      connectTimeout = 8_000
      readTimeout = 8_000
    }
    try {
      // Reading responseCode sends the request. Any status other than 200 gives null and leaves
      // the cache untouched.
      if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
      val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
      val models = json.optJSONArray("models") ?: return@runCatching null
      // Entries without a true freeToday are skipped. An entry that is not an object throws, and
      // runCatching turns that into null.
      val free = (0 until models.length())
        .map { models.getJSONObject(it) }
        .firstOrNull { it.optBoolean("freeToday") }
        ?: return@runCatching null
      // optString yields an empty string for a missing name, so a blank name becomes null instead
      // of being cached.
      free.optString("name").takeIf { it.isNotBlank() }
    } finally {
      connection.disconnect()
    }
  }.getOrNull()

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("ask_widget", Context.MODE_PRIVATE)

  private companion object {
    const val KEY = "free_today"
  }
}
