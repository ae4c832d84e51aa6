package com.mivirel.assistant

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.io.Closeable
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/** MainActivity started under Robolectric, once its WebView has loaded the page; close() destroys it. */
class Hosted(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) : Closeable {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val web: WebView = idleUntil { webIn(activity.window.decorView)?.takeIf { shadowOf(it).lastLoadedUrl != null } }
    val url: String get() = shadowOf(web).lastLoadedUrl
    val nav get() = shadowOf(web).getJavascriptInterface("WrenNavigation") as MainActivity.Navigation

    /** Hands the running activity a new intent, as a tap on a notification, widget or share does. */
    fun deliver(intent: Intent) = ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent)

    override fun close() { controller.pause().stop().destroy() }

    private fun webIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webIn(view.getChildAt(it)) }
        else -> null
    }
}

/** Runs the main looper (the IO threads run meanwhile) until probe gives a value, for at most 30 s. */
fun <T : Any> idleUntil(probe: () -> T?): T {
    val until = System.currentTimeMillis() + 30_000
    while (true) {
        probe()?.let { return it }
        check(System.currentTimeMillis() < until) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}
