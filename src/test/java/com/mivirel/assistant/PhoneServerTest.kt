/*
 * Runs the chat pipeline over HTTP against a PhoneServer from WrenRuntime, with NetStandIn
 * answering every outbound call and logging each request's path and body. post() sends JSON to a
 * route under the server's secret path. A chat reply is read as one JSON object per line: delta
 * lines carry text, and keys such as thinking, action, card, confirm, permission, model_choice and
 * error carry events. chatBodies() pulls the model requests out of NetStandIn's log, so tests can
 * check the model, prompt or reasoning effort that was sent. start() runs NetStandIn before
 * obtaining and initializing the server, and stop() releases the server the test holds.
 */
package com.mivirel.assistant

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import com.mivirel.standin.NetStandIn
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The chat pipeline and the server's members, through the PhoneServer WrenRuntime hands out, against NetStandIn. */
@RunWith(RobolectricTestRunner::class)
class PhoneServerTest {
    /**
     * A getter, so each read returns the current test's Application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PhoneServer

    @Before fun start() {
        NetStandIn.start()
        NetStandIn.reset()
        server = fresh()
        server.initialize()
    }

    /** This Application's server: holds other test classes left on a server of an earlier Application are dropped. */
    private fun fresh(): PhoneServer {
        // Keeps acquiring until the runtime hands out a server built for this Application.
        while (true) {
            val running = WrenRuntime.acquire(app)
            // An identity comparison: a server tied to an earlier test's Application is not
            // reused.
            if (running.app === app) return running
            // 1,000 releases is taken as more than any leftover hold count, so the stale server
            // has none left before the next acquire.
            repeat(1000) { WrenRuntime.release(running) }
        }
    }

    @After fun stop() = WrenRuntime.release(server)

    /**
     * The server's secret is the first path segment. The 120-second read timeout leaves room for
     * long streamed replies.
     */
    private fun post(route: String, body: JSONObject) =
        (URL("http://127.0.0.1:${server.listeningPort}/${server.secret}/$route").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; readTimeout = 120_000
            // Writing the body sends the request; callers then read the response from inputStream.
            outputStream.use { it.write(body.toString().toByteArray()) }
        }

    /**
     * Each chat is sent as chat c1 with an empty turns history; extra can add fields such as
     * research, image or private.
     */
    private fun open(text: String, extra: JSONObject.() -> Unit = {}): BufferedReader =
        post("chat", JSONObject().put("text", text).put("chat", "c1").put("turns", JSONArray()).apply(extra)).inputStream.bufferedReader()

    /**
     * Reads the stream to its end and parses each line as one JSON event.
     */
    private fun chat(text: String, extra: JSONObject.() -> Unit = {}) = open(text, extra).useLines { it.map(::JSONObject).toList() }

    /**
     * Concatenates the delta fields in order, which gives the full reply text.
     */
    private fun List<JSONObject>.text() = filter { it.has("delta") }.joinToString("") { it.getString("delta") }
    private fun List<JSONObject>.of(kind: String) = filter { it.has(kind) }.map { it.getJSONObject(kind) }
    /**
     * Model requests are the logged ones whose path ends in /v1/chat; their bodies are parsed as
     * JSON.
     */
    private fun chatBodies() = NetStandIn.received.filter { it.first.endsWith("/v1/chat") }.map { JSONObject(it.second) }

    @Test fun chatStreamsTheStandInsReplyWithThinkingAndRouting() {
        val plain = chat("Why do volcanoes erupt")
        assertTrue(plain.text(), plain.text().contains("volcanoes"))
        // On the starting model, the stream carries neither thinking events nor errors.
        assertFalse(plain.any { it.has("error") || it.has("thinking") })

        assertTrue(server.activateModel("deepseek/deepseek-r2"))
        val reasoned = chat("Why do glaciers move")
        // After switching to a reasoning model, the stream carries thinking text and a thought_ms
        // timing.
        assertTrue(reasoned.any { it.has("thinking") } && reasoned.any { it.has("thought_ms") })
        assertTrue(reasoned.text().contains("glaciers"))
        // A planner call on a reasoning model asks for low effort when none is given.
        NetStandIn.reset()
        chat("calculate 6*7")
        // The planner request is found by its "You pick tools" prompt; with no effort given, it is
        // sent with reasoning.effort set to low.
        assertEquals("low", chatBodies().first { "You pick tools" in it.toString() }.getJSONObject("reasoning").getString("effort"))

        assertTrue(server.activateModel("orlon/auto"))
        val routed = chat("Tell me something nice").of("model_choice").single()
        // With orlon/auto, the reply reports a model_choice event, and for this prompt the choice
        // is CloudEngine.DEFAULT_MODEL.
        assertEquals(CloudEngine.DEFAULT_MODEL, routed.getString("id"))
    }

    @Test fun quickCommandsRunTheirToolsWithoutThePlanner() {
        // A shadow camera whose characteristics report a flash unit, so the flashlight command has
        // a torch to switch.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = "Spotify"
                activityInfo = ActivityInfo().apply { packageName = "com.spotify.music"; name = "com.spotify.music.Main"; exported = true }
            })

        // Durations are shown in the largest units that fit: 90 seconds becomes 1 min 30 sec and 2
        // hours becomes 2 h.
        assertEquals("Timer for 5 min started.", chat("Set a timer for 5 minutes.").text())
        assertEquals("Timer for 1 min 30 sec started.", chat("90 seconds timer").text())
        assertEquals("Timer for 2 h started.", chat("timer for 2 hours").text())
        assertEquals("Timer for 5 min started.", chat("start a timer for 5 minutes").text())
        assertEquals("Flashlight turned on.", chat("Turn on the flashlight").text())
        assertTrue(shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
        assertEquals("Media volume set to 40%.", chat("set volume to 40").text())
        val audio = app.getSystemService(AudioManager::class.java)
        // The volume is 40% of the music stream's maximum, rounded; a maximum of 15 would give 6.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val opened = chat("open spotify")
        assertEquals("Opening Spotify.", opened.text())
        // Opening an app still emits an action event naming the open_app tool.
        assertEquals("open_app", opened.of("action").single().getString("tool"))
        assertEquals("com.spotify.music", shadowOf(app).nextStartedActivity.component?.packageName)
        // None of the quick commands above produced a planner request.
        assertTrue(chatBodies().none { it.toString().contains("You pick tools") })

        // Not a quick command: the planner's {"on":"false"} turns it off.
        val planned = chat("could you switch the torch off")
        // The planned step carries its own label, and the torch really goes off.
        assertEquals("Turn off the flashlight", planned.of("action").single().getString("label"))
        assertEquals("Flashlight turned off.", planned.text())
        assertFalse(shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
    }

    @Test fun plannedToolsRunAndAreAnswered() {
        val saved = chat("note that the wifi password is sunflower")
        assertEquals("Saved the note: The wifi password is sunflower.", saved.text())
        chat("note that the gate code is 4321")
        val found = chat("find my notes about wifi").of("action").single()
        // Only one note, the one mentioning wifi, is found; the gate-code note is left out.
        assertEquals("find_notes" to "1 notes", found.getString("tool") to found.getString("summary"))

        assertTrue(chat("calculate 12*7").text().contains("The result is 84."))
        // A planned alarm with a relative time becomes a timer.
        assertEquals("Timer for 10 min started.", chat("set an alarm in 10 minutes").text())
        val converted = chat("convert 5 km to miles").of("action").single()
        // 5 / 1.609344 = 3.1069, so the summary starts with "5 km = 3.10".
        assertTrue(converted.toString(), converted.getString("summary").startsWith("5 km = 3.10"))
        val read = chat("read https://www.example.com/guide/tea and summarize it")
        assertEquals("read_page" to "done", read.of("action").single().let { it.getString("tool") to it.getString("status") })
        // The page fetch reaches NetStandIn under the host-prefixed path.
        assertTrue(NetStandIn.received.any { it.first == "/www.example.com/guide/tea" })
        assertTrue(read.text().isNotBlank())
    }

    @Test fun aStepThatNeedsConfirmationWaitsForTheAnswer() {
        // Opens the chat stream and reads until the confirm event. It answers that event on the
        // confirm route, then reads the rest of the same stream. It returns the confirm title
        // together with the remaining events.
        fun answered(request: String, yes: Boolean): Pair<String, List<JSONObject>> {
            val reader = open(request)
            val confirm = generateSequence { reader.readLine() }.map(::JSONObject).first { it.has("confirm") }.getJSONObject("confirm")
            // The confirm route replies with ok true for both a yes and a no answer.
            assertTrue(JSONObject(post("confirm", JSONObject().put("id", confirm.getString("id")).put("yes", yes))
                .inputStream.bufferedReader().readText()).getBoolean("ok"))
            return confirm.getString("title") to reader.useLines { it.map(::JSONObject).toList() }
        }
        for (yes in listOf(true, false)) {
            val (title, rest) = answered("wake me up at 7:30", yes)
            assertEquals("Set an alarm for 7:30", title)
            // Declining leaves the action cancelled and the reply text empty.
            assertEquals(if (yes) "done" else "cancelled", rest.of("action").single().getString("status"))
            assertEquals(if (yes) "Alarm set for 7:30." else "", rest.text())
        }
        // A link and directions open as VIEW intents once confirmed.
        for ((request, opened) in listOf("visit https://www.example.com/shop" to "https://www.example.com/shop",
                "get directions to the Louvre" to "destination=the%20Louvre")) {
            assertEquals("done", answered(request, true).second.of("action").single().getString("status"))
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The directions destination is URL-encoded, so its space appears as %20.
            assertTrue(view.dataString, view.dataString!!.endsWith(opened))
        }
    }

    @Test fun actionRepliesEndWithOneFullStop() {
        // actionReply must not add a second full stop when the result text already ends with one.
        val step = Agent.Step("directions", JSONObject().put("place", "Paris"))
        assertEquals("Opened directions to Paris in maps.",
            Agent.actionReply(step, Agent.Result("Maps opened", "Opened directions to Paris in maps."), "done"))
    }

    @Test fun calendarAsksForPermissionThenReadsADay() {
        val events = chat("what's on my calendar tomorrow")
        // Without calendar permission, the stream asks for READ_CALENDAR alone, the action fails,
        // and the reply ends with "ask again."
        assertEquals(listOf(Manifest.permission.READ_CALENDAR),
            events.of("permission").single().getJSONArray("permissions").let { a -> (0 until a.length()).map(a::getString) })
        assertEquals("failed", events.of("action").single().getString("status"))
        assertTrue(events.text(), events.text().endsWith("ask again."))

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // An explicit ISO date is accepted; with nothing on the calendar for that day, the summary
        // is 0 events.
        val day = chat("what's on my calendar 2030-01-15").of("action").single()
        assertEquals("done" to "0 events", day.getString("status") to day.getString("summary"))
    }

    @Test fun liveCardResearchAndPhoto() {
        val weather = chat("weather in Paris")
        assertEquals("weather", weather.of("card").single().getString("type"))
        // A live card reaches the chat stream as a card event, alongside the spoken text.
        assertTrue(weather.text(), weather.text().contains("Paris"))

        val research = chat("best hiking boots for winter") { put("research", true) }
        // Research mode sends the question to /v1/search form-encoded, with spaces as +.
        assertTrue(NetStandIn.received.any { it.first.contains("/v1/search?q=best+hiking+boots") })
        val asked = chatBodies().last().toString()
        // The last model request frames a research question and includes both the overview and a
        // summary of a page found by the search.
        assertTrue(asked.contains("research question") && asked.contains("Overview: best hiking boots for winter"))
        assertTrue(asked.contains("This page on www.example.com is about best hiking boots for winter"))
        assertTrue(research.text().isNotBlank())

        val photo = chat("what is in this picture?") { put("image", "/9j/4AAQSkZJRg==") }
        assertTrue(photo.text(), photo.text().startsWith("The photo shows"))
    }

    @Test fun researchKeepsPagesThatDifferOnlyByQuery() = runBlocking {
        val hits = JSONArray(listOf("?id=1&utm_source=ad", "?id=2").map {
            JSONObject().put("title", "Item").put("url", "https://shop.example.com/item$it")
        })
        // The search lambda returns the two hits directly, and the trailing lambda returns null
        // for every call.
        val sources = DeepResearch.prepare("boots", search = { hits }) { null }
        // The utm_source parameter is dropped but id stays, so the two URLs remain separate
        // sources.
        assertEquals(listOf("https://shop.example.com/item?id=1", "https://shop.example.com/item?id=2"),
            (0 until sources.length()).map { sources.getJSONObject(it).getString("url") })
    }

    @Test fun anUnreachableProxyEndsWithAnError() {
        // The hold from start() is dropped before orlon.net changes, so fresh() can obtain a
        // server that sees the new value.
        WrenRuntime.release(server)
        // Port 1 normally has no listener, so outbound calls fail.
        System.setProperty("orlon.net", "http://127.0.0.1:1")
        try {
            server = fresh()
            val events = chat("hello there")
            // The stream ends with an error event whose message mentions the internet.
            assertTrue(events.last().getJSONObject("error").getString("message").contains("internet"))
        } finally {
            NetStandIn.start()
        }
    }

    @Test fun bridgeListsAndSelectsModelsForTheNextChat() {
        // Building the activity makes it take its own hold on a server, which the release at the
        // end of the test gives back.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.Navigation()
        val until = System.currentTimeMillis() + 30_000
        // Models load in the background, so this polls for up to 30 seconds, advancing the main
        // looper and sleeping 50 ms each round until the list is non-empty.
        while (bridge.installedModels() == "[]" && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50)
        }
        val models = JSONArray(bridge.installedModels()).let { a -> (0 until a.length()).map(a::getJSONObject) }
        // At first exactly one model is selected, and it is CloudEngine.DEFAULT_MODEL.
        assertEquals(listOf(CloudEngine.DEFAULT_MODEL), models.filter { it.getBoolean("selected") }.map { it.getString("id") })
        // Once the first :free id appears, every later id is also :free, so the free models come
        // last.
        assertTrue(models.dropWhile { !it.getString("id").endsWith(":free") }.all { it.getString("id").endsWith(":free") })
        // One id is refused and another accepted; the accepted one then becomes the only selected
        // entry.
        assertFalse(bridge.selectModel("anthropic/claude-opus-5"))
        assertTrue(bridge.selectModel("qwen/qwen3-max"))
        assertTrue(JSONArray(bridge.installedModels()).let { a -> (0 until a.length()).map(a::getJSONObject) }
            .single { it.getBoolean("selected") }.getString("id") == "qwen/qwen3-max")
        chat("Say something kind")
        // The next chat sends the newly selected model.
        assertEquals("qwen/qwen3-max", chatBodies().last().getString("model"))
        WrenRuntime.release(server) // the activity's hold, so the next test gets a fresh server
    }

    @Test fun privateChatAndBusyFallback() {
        val reply = chat("Say something kind") { put("private", true) }
        assertTrue(reply.text().isNotBlank())
        val body = chatBodies().last()
        // A private chat is sent on CloudEngine.FREE_DEFAULT with quark_private set.
        assertEquals(CloudEngine.FREE_DEFAULT to true, body.getString("model") to body.getBoolean("quark_private"))
        assertTrue(server.activateModel("qwen/qwen3-max"))
        val photo = chat("what is in this picture?") { put("private", true); put("image", "/9j/4AAQ") }
        // A photo in private chat is refused with an error, even after another model has been
        // activated.
        assertEquals("Photos aren't available in private chat.", photo.last().getJSONObject("error").getString("message"))
        // The refused photo leaves the selected model in place for the next turn's planner.
        NetStandIn.reset()
        chat("calculate 6*7")
        // The planner's first request still uses the model activated before the refused photo.
        assertEquals("qwen/qwen3-max", chatBodies().first().getString("model"))

        assertTrue(server.activateModel("busy/always"))
        NetStandIn.reset()
        assertTrue(chat("Say something kind").text().isNotBlank())
        // The reply still arrives with busy/always active; the last two model requests show
        // busy/always followed by the free fallback.
        assertEquals(listOf("busy/always", "groq/llama-3.1-8b-instant:free"), chatBodies().map { it.getString("model") }.takeLast(2))
    }
}
