package com.mivirel.assistant

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

/**
 * Product name and the bookkeeping for the assistant's earlier names.
 *
 * The wake-word matcher still accepts the old names, and [migrate] copies settings
 * from preference files stored under an older name into the current ones.
 */
object Brand {
  const val NAME = "Orlon"

  // Current and earlier assistant names, plus common mishearings, accepted after a
  // wake greeting.
  const val WAKE_NAMES = "orlon|orlan|orlin|quark|quarks|kwark|quirk|wren|wrenn|ren|rin|shade|shaid|shayd|shaed|shady|lune|loon"

  // Text following a leading wake phrase ("hey Orlon, …"), or null when there is none.
  fun wakeText(text: String): String? =
    wake.find(text)?.let { text.substring(it.range.last + 1).trim() }

  // A greeting followed by one of the names, plus trailing punctuation and spaces.
  private val wake = Regex("""^\s*(?:hey|hi|okay|ok)[,\s]+(?:$WAKE_NAMES)\b[,.!?\s]*""", RegexOption.IGNORE_CASE)

  /**
   * Current preference file name to the older files its settings may be copied
   * from, first non-empty one wins.
   */
  private val preferenceMoves: List<Pair<String, List<String>>> = listOf(
    "wren_server" to listOf("shade_server", "lune_server"),
    "wren-notes" to listOf("shade-notes", "lune-notes"),
    "wren-location" to listOf("shade-location", "lune-location"),
    "wren-alarms" to listOf("shade-alarms", "lune-alarms", "wren-wake"),
  )

  private val oldChannels = listOf(
    "shade-downloads", "shade-wake", "shade-alarms", "lune-downloads", "lune-wake", "lune-alarms",
  )

  /**
   * One-shot copy of settings written under an old product name into the renamed
   * preference files. Only fills an EMPTY current file, so it can never clobber live
   * settings.
   */
  @Synchronized
  fun migrate(context: Context) {
    val marker = context.getSharedPreferences("brand", Context.MODE_PRIVATE)
    // The marker is written last, so an interrupted run repeats. That is harmless because only
    // empty targets are filled.
    if (marker.getBoolean("migrated-wren", false)) return

    preferenceMoves.forEach { (targetName, sourceNames) ->
      val target = context.getSharedPreferences(targetName, Context.MODE_PRIVATE)
      // Sources are tried in list order. Only the first with any entry is copied, even if a later
      // one holds other keys.
      val source = sourceNames
        .map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        .firstOrNull { it.all.isNotEmpty() }
        ?: return@forEach
      // A current file with any entry is left whole, and nothing is merged into it.
      if (target.all.isNotEmpty()) return@forEach
      target.edit().apply {
        // Only these five scalar types and string sets are copied. A set keeps just its String
        // elements.
        source.all.forEach { (key, value) ->
          when (value) {
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
          }
        }
      }.commit() // synchronous
    }

    // Drop the stale notification channels of the old names.
    runCatching {
      // Any failure here, including a null manager, is swallowed so the marker below still gets
      // written.
      val manager = context.getSystemService(NotificationManager::class.java)
      oldChannels.forEach { manager.deleteNotificationChannel(it) }
    }
    marker.edit().putBoolean("migrated-wren", true).commit()
  }
}
