package com.mivirel.assistant

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * Opt-in crash reports: while enabled, an uncaught exception is saved on the device so the user
 * can look at it and choose to share it. Nothing is sent from here.
 */
object CrashDiag {
    private const val PREFS = "crash-diag"

    @Volatile private var app: Context? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Saves a report of any uncaught exception while enabled, then hands it on. The handler is set once per process. */
    fun install(ctx: Context) {
        app = ctx.applicationContext
        val next = Thread.getDefaultUncaughtExceptionHandler()
        if (next is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(next))
    }

    private class Handler(val next: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            runCatching {
                val app = app
                if (app != null && enabled(app)) {
                    val report = device(app)
                        .put("time", System.currentTimeMillis())
                        .put("thread", thread.name)
                        .put("error", error.toString().take(1000))
                        .put("stack", error.stackTraceToString().take(16_000))
                    // commit, not apply: the process is about to end.
                    prefs(app).edit().putString("crash", report.toString()).commit()
                }
            }
            next?.uncaughtException(thread, error)
        }
    }

    private fun enabled(ctx: Context) = prefs(ctx).getBoolean("enabled", false)

    private fun device(ctx: Context): JSONObject = JSONObject()
        .put("app", runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "")
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")

    /** The device and app details a report carries, and whether reports are on, as JSON. */
    fun info(ctx: Context): String = device(ctx).put("enabled", enabled(ctx)).toString()

    /** The saved report as JSON, or "" when there is none. */
    fun latest(ctx: Context): String = prefs(ctx).getString("crash", null).orEmpty()

    fun pending(ctx: Context): Boolean = prefs(ctx).contains("crash")

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove("crash").apply()
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("enabled", on).apply()
    }
}
