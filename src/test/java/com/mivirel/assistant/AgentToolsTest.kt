/*
 * Drives Agent's tools one step at a time under Robolectric and checks what each returns or
 * schedules. It covers the convert tool's exact results and its refusal across quantities, and
 * read_page on a page that a local HttpServer sends in two writes 300 ms apart. It also covers the
 * reminder tool, whose alarm is fired and must post a notification. Each call builds a fresh Agent
 * whose lambda supplies an empty JSONArray, then runs one Agent.Step built from the tool name and
 * its parsed JSON arguments.
 */
package com.mivirel.assistant

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentToolsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun run(tool: String, args: String) = Agent(app) { JSONArray() }.run(Agent.Step(tool, JSONObject(args)))

    @Test
    fun convertToolConvertsExactlyAndRefusesMismatchedUnits() {
        // 5 km divided by 1.609344 km per mile gives 3.10685596119 mi. forModel carries that exact
        // figure, while summary holds only the short equation.
        assertEquals("5 km = 3.10685596119 mi (exact conversion).", run("convert", """{"value":5,"from":"km","to":"mi"}""").forModel)
        assertEquals("100 celsius = 212 fahrenheit", run("convert", """{"value":100,"from":"celsius","to":"fahrenheit"}""").summary)
        // Converting mass to length is refused by throwing, not by returning a result.
        val refused = assertThrows(IllegalArgumentException::class.java) { run("convert", """{"value":5,"from":"kg","to":"km"}""") }
        assertTrue(refused.message!!, refused.message!!.startsWith("Can't convert mass"))
    }

    @Test
    fun readPageKeepsAPageThatArrivesInParts() {
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/www.example.com/guide") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                out.write("<html><body><p>The first part.</p>".toByteArray()); out.flush()
                Thread.sleep(300)
                out.write("<p>The second part.</p></body></html>".toByteArray())
            }
        }
        page.start()
        val net = System.getProperty("orlon.net")
        System.setProperty("orlon.net", "http://127.0.0.1:${page.address.port}")
        try {
            assertTrue(run("read_page", """{"url":"https://www.example.com/guide"}""").forModel.endsWith("The first part. The second part."))
        } finally {
            page.stop(0)
            // Puts back or clears the property, so later tests see it as it was before.
            if (net == null) System.clearProperty("orlon.net") else System.setProperty("orlon.net", net)
        }
    }

    @Test
    fun reminderSchedulesAnAlarmWhoseBroadcastPostsANotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("Reminder set", run("reminder", """{"text":"Call the bank","in_minutes":10}""").summary)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // 10 minutes is 600,000 ms; the range allows up to 10 s between scheduling the alarm and
        // this check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 590_000L..600_000L)
        alarms.fireAlarm(alarm)
        // Running the main looper delivers the fired broadcast, which then posts the notification.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(WrenAlarms.CHANNEL, posted.channelId)
        assertEquals("Call the bank", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
