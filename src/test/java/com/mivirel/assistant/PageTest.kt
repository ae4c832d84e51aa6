/*
 * Fetches the page from a live PhoneServer at its secret path and checks it by plain text search.
 * Required element ids, functions and the voice globals must all be present. Each bridge('name'
 * call must match a @JavascriptInterface method on MainActivity.Navigation.
 */
package com.mivirel.assistant

import android.webkit.JavascriptInterface
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The page the server hands MainActivity holds what MainActivity calls on it, and calls only the bridge it has. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Test fun servesThePageMainActivityDrives() {
        val server = WrenRuntime.acquire(RuntimeEnvironment.getApplication())
        // The server is released in finally, so a failed fetch still gives its hold back.
        val page = try {
            URL("http://127.0.0.1:${server.listeningPort}/${server.secret}/").readText()
        } finally {
            WrenRuntime.release(server)
        }
        val needed = listOf(
            "id=\"model\"", "<dialog id=\"conversation-panel\"", "<dialog id=\"account-panel\"",
            "function quarkUpdateStatus(", "function quarkSignedIn(", "var imageQueue = {", "openNotification() {",
            "function quarkShortcut(", "function takeShared(", "function pause(", "function stopCamera(", "function enableVoice(",
        )
        needed.forEach { assertTrue("page lacks $it", it in page) }
        // The four voice globals must be declared together in one var statement, each with a
        // single-word initial value.
        val globals = Regex("var ready = \\w+, enabled = \\w+, starting = \\w+, chatMode = \\w+;")
        assertTrue("page lacks the voice globals", globals.containsMatchIn(page))
        // Every bridge call the page makes names a method MainActivity exposes.
        val exposed = MainActivity.Navigation::class.java.methods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map { it.name }.toSet()
        // Only calls written as bridge('name' are collected; a call written any other way is not
        // seen.
        val called = Regex("bridge\\('(\\w+)'").findAll(page).map { it.groupValues[1] }.toSet()
        // Requiring more than ten names makes an empty match set fail instead of passing
        // trivially.
        assertTrue(called.size > 10)
        assertEquals(emptySet<String>(), called - exposed)
    }
}
