/*
 * Builds a newline-separated text summary of the device's current state: time, model, battery,
 * network, sound, location, the next calendar events and, optionally, the launchable apps. Each
 * source is guarded on its own, so a failure, a missing permission or a null result drops only
 * that line and the others still appear. Lines always come in the same order. installedApps is
 * public as well and can be called without building the summary.
 */
package com.mivirel.assistant

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.CalendarContract
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PhoneContext {
    fun facts(app: Context, withApps: Boolean = false): String {
        val lines = mutableListOf<String>()
        val zone = TimeZone.getDefault()
        // The pattern gives weekday, month name, day, year and 12-hour time in the default locale,
        // and the default zone id is appended in parentheses.
        lines += "Now: " + SimpleDateFormat("EEEE, MMMM d yyyy, h:mm a", Locale.getDefault()).format(Date()) + " (" + zone.id + ")"
        lines += "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "; language " + Locale.getDefault().toLanguageTag()
        try {
            // With a null receiver this only returns the sticky battery intent and registers
            // nothing.
            val battery = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (battery != null) {
                // Integer percent of level over scale, for example level 2 of scale 3 gives 200 /
                // 3 = 66.
                val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery also counts as charging.
                lines += "Battery: $level%" + if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) " (charging)" else ""
            }
        } catch (_: Throwable) {}
        try {
            val manager = app.getSystemService(ConnectivityManager::class.java)
            // Null capabilities, such as when there is no active network, are reported as offline.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            lines += "Network: " + when {
                capabilities == null -> "offline"
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
                // reports Wi-Fi.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
                else -> "connected"
            }
        } catch (_: Throwable) {}
        try {
            val audio = app.getSystemService(AudioManager::class.java)
            val mode = when (audio.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "normal"
            }
            // maxOf keeps the divisor at least 1; for example, volume 7 of 15 gives 700 / 15 =
            // 46%.
            lines += "Sound: ringer $mode, media volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxOf(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))}%"
        } catch (_: Throwable) {}
        // Latitude and longitude are rounded to three decimals, and a null location adds no line.
        WrenLocation.current(app)?.let {
            lines += "Location: ${it.label} (about ${"%.3f".format(it.latitude)}, ${"%.3f".format(it.longitude)})"
        }
        upcomingEvents(app)?.let { lines += "Coming up: $it" }
        // An empty app list adds no line.
        if (withApps) installedApps(app).takeIf { it.isNotEmpty() }?.let { lines += "Installed apps: " + it.joinToString(", ") }
        return lines.joinToString("\n")
    }

    private fun upcomingEvents(app: Context): String? {
        // Without calendar permission this returns null, so no events line is added.
        if (app.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return null
        return try {
            val start = System.currentTimeMillis()
            // The window is the next two days, 172,800,000 ms.
            val end = start + 2L * 24 * 60 * 60 * 1000
            // The Instances URI takes the window begin and end as two path segments.
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(start.toString()).appendPath(end.toString()).build()
            val events = mutableListOf<String>()
            app.contentResolver.query(uri, arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN), null, null, CalendarContract.Instances.BEGIN + " ASC")?.use { cursor ->
                val formatter = SimpleDateFormat("EEE h:mm a", Locale.getDefault())
                // Rows are sorted by start time, so this keeps at most the four earliest
                // instances.
                while (cursor.moveToNext() && events.size < 4) {
                    // A null title becomes empty, and long titles are cut to 50 characters.
                    val title = cursor.getString(0)?.take(50).orEmpty()
                    val at = formatter.format(Date(cursor.getLong(1)))
                    events += "$title ($at)"
                }
            }
            // No rows gives an empty string, which ifBlank turns into null.
            events.joinToString("; ").ifBlank { null }
        } catch (_: Throwable) { null }
    }

    /**
     * Lists unique launcher labels other than this app's own, sorted case-insensitively and capped
     * at limit (220 by default), and returns an empty list on any error. Unlike resolve in
     * PhoneActions, it does not filter on exported.
     */
    fun installedApps(app: Context, limit: Int = 220): List<String> = try {
        val pm = app.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0)).asSequence()
            .filter { it.activityInfo.packageName != app.packageName }
            .map { it.loadLabel(pm).toString() }
            .distinct()
            .sortedBy { it.lowercase() }
            .take(limit)
            .toList()
    } catch (_: Throwable) { emptyList() }
}
