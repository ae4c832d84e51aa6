/*
 * Turns a spoken app name into a launch intent and starts it, returning a sentence to say back to
 * the user. resolve cleans up the name, handles settings as a special case, and otherwise asks
 * AppMatch.best to choose among the labels of exported launcher activities from other packages.
 * open and searchYouTube both go through resolve; searchYouTube uses it only to check that YouTube
 * is installed before it sends a search intent to that package. Launch failures come back as
 * messages, but bad input fails the require checks and throws.
 */
package com.mivirel.assistant

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

class PhoneActions(private val context: Context) {
    // Maps a spoken app name to its label and a launch intent; null when nothing matches.
    fun resolve(name: String): Pair<String, Intent>? {
        // Lowercases and trims the name, then strips one leading "up " and one trailing " app", so
        // " Camera App " becomes "camera".
        val key = name.trim().lowercase().removePrefix("up ").removeSuffix(" app")
        if (key == "settings" || key == "phone settings") return "Settings" to Intent(Settings.ACTION_SETTINGS)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launchable = context.packageManager.queryIntentActivities(launcher, PackageManager.ResolveInfoFlags.of(0))
            .filter { it.activityInfo.exported && it.activityInfo.packageName != context.packageName }
            .distinctBy { it.activityInfo.packageName }
        // The index AppMatch.best returns is a position in the label list, and so also a position
        // in launchable.
        val index = AppMatch.best(key, launchable.map { it.loadLabel(context.packageManager).toString() }) ?: return null
        val app = launchable[index]
        return app.loadLabel(context.packageManager).toString() to Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app.activityInfo.packageName,app.activityInfo.name)
    }

    fun searchYouTube(query: String): String {
        // Throws IllegalArgumentException for blank or over-200-character queries instead of
        // returning a message.
        require(query.isNotBlank() && query.length <= 200) { "Invalid search" }
        // The resolved pair is thrown away; only whether any app matches "youtube" matters here.
        resolve("youtube") ?: return "YouTube isn’t installed on this phone."
        return try {
            val intent = Intent(Intent.ACTION_SEARCH)
                .setPackage("com.google.android.youtube")
                .putExtra("query",query)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            "Opening YouTube results for $query."
        } catch (_: Exception) { "Android couldn’t open YouTube search." }
    }

    fun open(name: String): String {
        require(name.length in 1..80) { "Invalid app name" }
        val target = resolve(name) ?: return "I couldn’t find an app like “$name”. Tell me what it’s called on your home screen."
        val label = target.first
        val intent = target.second
        return try {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Opening $label."
        } catch (_: Exception) { "Android couldn’t open $label." }
    }

}
