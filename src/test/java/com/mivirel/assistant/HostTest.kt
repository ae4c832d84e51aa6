/*
 * Starts MainActivity through Hosted, which waits until its WebView has loaded the local server's
 * page. The tests then drive it as the page and the user would: through the WrenNavigation bridge,
 * new intents, the web chrome client's file chooser and permission callbacks, and the widget's
 * RemoteViews. NetStandIn is started before each test, and its base URL is kept for routes that
 * are read directly. Runtime permissions are first granted on the shadow application and then
 * reported to the activity with onRequestPermissionsResult. Waits go through idleUntil, which
 * turns the main looper while background threads run.
 */
package com.mivirel.assistant

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.SizeF
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.mivirel.standin.NetStandIn
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

/** MainActivity's own jobs and the widget, run in the app's host (Robolectric), as the page and the user meet them. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    /**
     * Base URL returned by NetStandIn.start(), used to build the models and diagnostics addresses.
     */
    private lateinit var base: String
    private val app get() = RuntimeEnvironment.getApplication()
    @Before fun net() { base = NetStandIn.start() }

    // Start and stop

    @Test fun loadsItsServersPage() = Hosted().use { host ->
        assertTrue(host.url, Regex("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{16,}/").matches(host.url))
        // A plain HTTP fetch of the URL the WebView loaded must return 200 with HTML, so the
        // server also answers outside the WebView.
        val page = URL(host.url).openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertTrue(page.inputStream.reader().readText().contains("<html", ignoreCase = true))
    }

    /**
     * After close(), idleUntil keeps probing until opening the URL throws. The probe returns that
     * exception, so the test passes only once the server stops answering, and it times out after
     * 30 s otherwise.
     */
    @Test fun destroyReleasesTheServer() {
        val host = Hosted()
        val page = URL(host.url)
        host.close()
        idleUntil { runCatching { page.openConnection().getInputStream().close() }.exceptionOrNull() }
    }

    @Test fun destroyedWhileStartingStillReleasesItsHold() {
        // The test holds its own WrenRuntime reference, so the count stays above zero and can be
        // compared before and after. It releases that reference at the end.
        val mine = WrenRuntime.acquire(app)
        // Reads the private static holders count by reflection.
        fun holders() = ReflectionHelpers.getStaticField<Int>(WrenRuntime::class.java, "holders")
        val held = holders()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The start's acquire waits for this lock, so the activity is gone before it has a server.
        synchronized(WrenRuntime) { controller.create(); shadowOf(Looper.getMainLooper()).idle(); controller.destroy() }
        // The activity's scope is read by reflection; its Job's children are the start work that
        // is still running.
        val start = ReflectionHelpers.getField<CoroutineScope>(controller.get(), "scope").coroutineContext[Job]!!
        // takeIf turns false into null, so idleUntil waits until no child job remains.
        idleUntil { start.children.none().takeIf { it } }
        // The activity's hold must be gone again, even though the activity was destroyed before
        // its start finished.
        assertEquals(held, holders())
        WrenRuntime.release(mine)
    }

    @Test fun copiesOldNameSettingsOnceIntoEmptyFiles() {
        fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
        // lune_server and shade-location are old-named files, while wren-location already holds a
        // value.
        prefs("lune_server").edit().putString("model", "old/model").commit()
        prefs("shade-location").edit().putBoolean("enabled", true).commit()
        prefs("wren-location").edit().putBoolean("enabled", false).commit()
        // Starting and closing the activity runs the copy.
        Hosted().close()
        // lune_server's model moves to wren_server. wren-location keeps only its own
        // enabled=false, so a file that already has contents is not overwritten.
        assertEquals("old/model", prefs("wren_server").getString("model", null))
        assertEquals(mapOf("enabled" to false), prefs("wren-location").all)
        // Emptying wren_server and migrating again copies nothing, so the copy happens once even
        // when the target is empty again.
        prefs("wren_server").edit().clear().commit()
        Brand.migrate(app)
        assertEquals(emptyMap<String, Any>(), prefs("wren_server").all)
    }

    /** An app whose private files can't be had, so its server can't be made. */
    class NoStorage : Application() {
        /**
         * Every request for the files directory throws, carrying the message the activity is
         * expected to show.
         */
        override fun getFilesDir(): File = throw IllegalStateException("no storage")
    }

    @Test @Config(application = NoStorage::class)
    fun failedStartSaysSoAndFinishes() {
        // setup() runs the whole lifecycle, but the failure is reported afterwards, so the test
        // waits for isFinishing to turn true.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.isFinishing.takeIf { it } }
        // The toast joins a fixed lead with the exception's message.
        assertEquals("Orlon couldn’t start: no storage", ShadowToast.getTextOfLatestToast())
    }

    // Shares

    private fun send(type: String) = Intent(Intent.ACTION_SEND).setType(type)

    @Test fun sharedTextIsTakenOnce() = Hosted(send("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).use { host ->
        assertEquals(JSONObject().put("text", "look at this").toString(), host.nav.takeShared())
        // A second read finds nothing, because the value is cleared when it is taken.
        assertEquals("", host.nav.takeShared())
        host.deliver(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "selected words"))
        // A new intent to the running activity also makes it call the page's takeShared, so the
        // page pulls the text.
        assertEquals("window.takeShared&&takeShared()", shadowOf(host.web).lastEvaluatedJavascript)
        assertEquals("selected words", JSONObject(host.nav.takeShared()).getString("text"))
        // Text that is only whitespace gives no shared value.
        host.deliver(send("text/plain").putExtra(Intent.EXTRA_TEXT, "  "))
        assertEquals("", host.nav.takeShared())
    }

    @Test fun sharedImageIsCarriedUnlessTooLarge() = Hosted().use { host ->
        val (photo, huge) = Uri.parse("content://photos/1") to Uri.parse("content://photos/2")
        shadowOf(host.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(host.activity.contentResolver).registerInputStream(huge, ByteArrayInputStream(ByteArray(6_000_001)))
        host.deliver(send("image/png").putExtra(Intent.EXTRA_STREAM, photo))
        val shared = JSONObject(host.nav.takeShared())
        assertArrayEquals(byteArrayOf(1, 2, 3), Base64.decode(shared.getString("image"), Base64.NO_WRAP))
        // The mime is reported as image/jpeg, although the intent declared image/png.
        assertEquals("image/jpeg", shared.getString("mime"))
        // The 6,000,001-byte image is left out, and only the caption is carried.
        host.deliver(send("image/png").putExtra(Intent.EXTRA_STREAM, huge).putExtra(Intent.EXTRA_TEXT, "caption"))
        assertEquals(JSONObject().put("text", "caption").toString(), host.nav.takeShared())
    }

    // Shortcuts and the widget

    @Test fun widgetDrawsBothSizesAndOpensShortcuts() {
        // The shadow manager makes a widget id for AskShadeWidget, and the update broadcast has
        // the provider draw it.
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(AskShadeWidget::class.java, R.layout.ask_wren_widget)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, AskShadeWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The name shown on the tall widget must be the first model marked freeToday in the model
        // list read from NetStandIn.
        val models = JSONObject(URL("$base/api.service.example/v1/models").readText()).getJSONArray("models")
        val freeToday = (0 until models.length()).map { models.getJSONObject(it) }.first { it.optBoolean("freeToday") }.getString("name")
        // Robolectric keeps the widget's last RemoteViews; each size is drawn as a launcher of that size would.
        fun drawn(size: SizeF) = ReflectionHelpers.getField<RemoteViews>(
            ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id], "lastRemoteViews",
        ).apply(app, FrameLayout(app), null, size)
        // The free-model name is filled in later, so the 180×110 view is redrawn until it shows
        // that name.
        val tall = idleUntil { drawn(SizeF(180f, 110f)).takeIf { it.findViewById<TextView>(R.id.ask_wren_free_name).text == freeToday } }
        val small = drawn(SizeF(180f, 56f))
        // At 180×56 the free-model button is absent.
        assertNull(small.findViewById(R.id.ask_wren_free))
        // Each button is clicked in turn, and the activity it starts is collected.
        val opened = listOf(small to R.id.ask_wren_type, small to R.id.ask_wren_mic, small to R.id.ask_wren_voice, tall to R.id.ask_wren_free)
            .map { (view, button) -> view.findViewById<View>(button).performClick(); shadowOf(app).nextStartedActivity }
        assertEquals(listOf("ask", "dictate", "voice", "model"), opened.map { it.getStringExtra("shortcut") })
        // The ask intent, handed to a new activity, reaches the page once.
        Hosted(opened.first()).use { host ->
            assertEquals("ask", host.nav.takeShortcut())
            assertEquals("", host.nav.takeShortcut())
        }
    }

    @Test fun laterShortcutsAndModelRequestsReachThePage() = Hosted().use { host ->
        host.deliver(Intent(host.activity, MainActivity::class.java).putExtra("shortcut", "voice"))
        assertEquals("voice", host.nav.takeShortcut())
        host.deliver(Intent(host.activity, MainActivity::class.java).putExtra("chooseModel", true))
        assertTrue(shadowOf(host.web).lastEvaluatedJavascript.contains("getElementById('model')?.click()"))
    }

    // Photos

    private class Capture : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = true
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test fun capturedPhotoReachesThePage() = Hosted().use { host ->
        val activity = shadowOf(host.activity)
        val answers = mutableListOf<List<Uri>?>()
        // Each answer the chrome client gives the file callback is recorded, and a null answer is
        // kept as null.
        fun capture() = shadowOf(host.web).webChromeClient.onShowFileChooser(host.web, { answers += it?.toList() }, Capture())
        capture()
        // Without CAMERA, the first capture asks for it. The test expects request code 43 and
        // reports the grant back under that same code.
        assertEquals(43, activity.nextStartedActivityForResult.requestCode)
        assertArrayEquals(arrayOf(CAMERA), activity.lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(CAMERA)
        host.activity.onRequestPermissionsResult(43, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        // Once the permission is granted, the camera is started for result with code 44. It writes
        // to a content URI under the app's camera authority, and write access is granted both
        // through the clip data and through the flag.
        val camera = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 44, camera.intent.action to camera.requestCode)
        val photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content://com.mivirel.assistant.camera/camera", photo.toString().substringBeforeLast('/'))
        assertEquals(photo, camera.intent.clipData!!.getItemAt(0).uri)
        assertTrue(camera.intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        // Fills the cache file the URI names, as a camera would, so the result is read as a real
        // photo.
        File(host.activity.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(byteArrayOf(1, 2, 3))
        // A RESULT_OK with no data intent still answers with the output URI.
        activity.receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), answers)
        // With the permission held the camera opens at once; a photo left empty counts as cancelled.
        capture()
        // This result comes back without anything being written to the new capture's file.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo), null), answers)
    }

    // Page permissions

    @Test fun pageAsksOnlyForListedPermissions() = Hosted().use { host ->
        val activity = shadowOf(host.activity)
        // Malformed JSON, and a list holding only CAMERA, both lead to no request.
        host.nav.requestPermissions("[not json")
        host.nav.requestPermissions("""["android.permission.CAMERA"]""")
        assertNull(activity.lastRequestedPermission)
        // Of READ_CALENDAR and RECORD_AUDIO, only READ_CALENDAR is requested, under code 74, so
        // RECORD_AUDIO is not among what this route asks for.
        host.nav.requestPermissions("""["android.permission.READ_CALENDAR","android.permission.RECORD_AUDIO"]""")
        assertEquals(74, activity.lastRequestedPermission.requestCode)
        assertEquals(listOf(READ_CALENDAR), activity.lastRequestedPermission.requestedPermissions.toList())
    }

    /**
     * A WebView permission request for audio capture from a given origin, which records whether it
     * was granted or denied.
     */
    private class PageRequest(val from: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test fun microphoneOnlyForTheOwnPageOncePermitted() = Hosted().use { host ->
        val chrome = shadowOf(host.web).webChromeClient
        // The page's origin is the scheme and host:port of the loaded URL, followed by a slash.
        val origin = Uri.parse(host.url).let { "${it.scheme}://${it.authority}/" }
        // The first request from the page's own origin makes the activity ask for RECORD_AUDIO
        // under code 1, and it leaves the web request pending.
        val own = PageRequest(origin).also { chrome.onPermissionRequest(it) }
        assertEquals(1, shadowOf(host.activity).lastRequestedPermission.requestCode)
        assertNull(own.granted)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Reporting the grant completes the pending request with audio capture.
        host.activity.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), own.granted)
        // With the permission held, a new request from the same origin is granted at once.
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), PageRequest(origin).also { chrome.onPermissionRequest(it) }.granted)
        // Any other origin is denied and never granted.
        val other = PageRequest("https://elsewhere.example/").also { chrome.onPermissionRequest(it) }
        assertTrue(other.denied && other.granted == null)
    }

    // Bridge odds and ends

    @Test fun bridgeReportsDeviceStateAndOpensOnlyWhatItMay() = Hosted().use { host ->
        val nav = host.nav
        val res = host.activity.resources
        // systemDark follows the resources' night mode: it is off by default and on after uiMode
        // is set to night.
        assertFalse(nav.systemDark())
        @Suppress("DEPRECATION")
        res.updateConfiguration(Configuration(res.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL }, res.displayMetrics)
        assertTrue(nav.systemDark())
        assertFalse(nav.hasMicPermission())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertTrue(nav.hasMicPermission())
        // voiceActive(true) sets WrenRuntime's frontendListening flag.
        nav.voiceActive(true)
        assertTrue(WrenRuntime.frontendListening)
        // Robolectric keeps the last predefined effect's segments in ShadowVibrator.
        val felt = { ReflectionHelpers.getStaticField<List<PrebakedSegment>>(ShadowVibrator::class.java, "vibrationEffectSegments").single().effectId }
        // The haptic name click maps to EFFECT_CLICK, and select maps to EFFECT_TICK.
        nav.haptic("click")
        assertEquals(VibrationEffect.EFFECT_CLICK, felt())
        nav.haptic("select")
        assertEquals(VibrationEffect.EFFECT_TICK, felt())
        val started = { shadowOf(host.activity).nextStartedActivity }
        nav.openAppSettings()
        // Opens the app's details page for this package.
        started().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.mivirel.assistant", it.action to it.dataString) }
        // Text of 25,000 characters reaches the share chooser's inner intent cut to 20,000.
        nav.shareText("x".repeat(25_000))
        assertEquals(20_000, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.length)
        // An http URL and an https URL on another host both start nothing; only https on
        // api.signin.example opens a view intent.
        nav.openSignIn("http://api.signin.example/login")
        nav.openSignIn("https://elsewhere.example/login")
        assertNull(started())
        nav.openSignIn("https://api.signin.example/login?app=orlon")
        started().let { assertEquals(Intent.ACTION_VIEW to "https://api.signin.example/login?app=orlon", it.action to it.dataString) }
    }

    @Test fun diagnostics() = Hosted().use { host ->
        val nav = host.nav
        // Diagnostics start off, and the bridge turns them on. The endpoint is the diagnostics
        // route under NetStandIn's base, and the device id is the one stored in wren_server.
        assertFalse(JSONObject(nav.diagnosticsInfo()).getBoolean("enabled"))
        nav.setDiagnosticsEnabled(true)
        assertTrue(JSONObject(nav.diagnosticsInfo()).getBoolean("enabled"))
        assertEquals("$base/api.service.example/v1/diagnostics", nav.diagnosticsEndpoint())
        assertEquals(app.getSharedPreferences("wren_server", Context.MODE_PRIVATE).getString("device_id", null), nav.diagnosticsDevice())
    }
}
