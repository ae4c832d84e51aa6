package com.mivirel.assistant

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.mivirel.standin.NetStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (`mvn -q -Pstart test`): Robolectric is the app's host here. Points the app at the
 * network stand-in, creates and resumes MainActivity so its real PhoneServer runs, prints the
 * page's address and keeps serving until stopped, or for `-Dstart.seconds=N` seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun serve() {
        NetStandIn.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = shadowOf(Looper.getMainLooper())
        var url: String? = null
        val until = System.currentTimeMillis() + 60_000
        while (url == null && System.currentTimeMillis() < until) {
            main.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            url = webView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
        }
        println("Orlon is at ${url ?: error("the page did not load")}")
        val seconds = System.getProperty("orlon.start.seconds", "0").toLong()
        val stop = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (System.currentTimeMillis() < stop) {
            main.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }
}
