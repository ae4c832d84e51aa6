package com.mivirel.assistant

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.mivirel.standin.NetStandIn
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PhoneServer's routes for titles, the prompt improver, memory, speech, backup, account and updates, against NetStandIn. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    /**
     * A getter, so every use asks Robolectric for the current application rather than keeping one
     * from an earlier test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PhoneServer

    @Before fun start() {
        NetStandIn.start()
        NetStandIn.reset()
        server = WrenRuntime.acquire(app)
        server.initialize()
    }

    /**
     * Releases the same instance that start acquired, so acquire and release stay paired per test.
     */
    @After fun stop() = WrenRuntime.release(server)

    /**
     * With secret "abc" and route "backup" the path is "abc/backup". An empty secret sends the
     * bare route, which the frame test uses. A ByteArray body is sent raw and any other body is
     * sent as the bytes of its toString, so a JSONObject goes as its JSON text. Without a body,
     * HttpURLConnection's default GET is used. Statuses of 400 and up are read from the error
     * stream, and a missing stream gives an empty array.
     */
    private fun call(route: String, body: Any? = null, secret: String = server.secret): Pair<Int, ByteArray> {
        val path = if (secret.isEmpty()) route else "$secret/$route"
        val conn = URL("http://127.0.0.1:${server.listeningPort}/$path").openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.outputStream.use { it.write(if (body is ByteArray) body else body.toString().toByteArray()) }
        }
        val status = conn.responseCode
        return status to ((if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }

    /**
     * Parses the body as a JSONObject, which throws on a non-JSON answer such as WAV audio, so
     * binary routes use call.
     */
    private fun json(route: String, body: Any? = null) = call(route, body).let { (status, bytes) -> status to JSONObject(String(bytes)) }

    @Test fun titleAndPromptImprover() {
        // Expects only the opening words of the text, with the first letter raised, not the whole
        // sentence.
        assertEquals("Planning a trip to Lisbon", json("title", JSONObject().put("text", "planning a trip to Lisbon in spring")).second.getString("title"))

        val (ok, improved) = json("improve", JSONObject().put("prompt", "a cat on a roof").put("category", "image"))
        assertEquals(200, ok)
        assertTrue(improved.getString("prompt"), improved.getString("prompt").startsWith("a cat on a roof, clear subject"))
        // A prompt of only a space counts as empty and gets the length message with status 400.
        val (empty, emptyError) = json("improve", JSONObject().put("prompt", " ").put("category", "image"))
        assertEquals(400, empty)
        assertEquals("Enter a prompt of up to 4,000 characters.", emptyError.getString("error"))
        // A prompt that is valid with an unknown category gets the separate category message.
        assertEquals("Choose a prompt category.", json("improve", JSONObject().put("prompt", "hi there").put("category", "poems")).second.getString("error"))
    }

    @Test fun memoryLearnsFromFeedbackAndBootstrap() {
        fun feedback(user: String, rating: String? = null) =
            json("feedback", JSONObject().put("user", user).put("assistant", "Nice!").put("rating", rating ?: JSONObject.NULL)).second.getJSONArray("items")

        // A message carrying a password gives no items. The next one, with a hobby and a pet, must
        // give some.
        assertEquals(0, feedback("My password is hunter2 and I love hiking").length())
        assertTrue(feedback("I love hiking and my dog is called Max").length() > 0)
        val memory = json("memory").second
        assertTrue(memory.getJSONObject("profile").getJSONArray(MemoryProfile.LIKES).toString(), memory.getJSONObject("profile").getJSONArray(MemoryProfile.LIKES).toString().contains("hiking"))
        // A thumbs-down qualifies even without anything personal, and teaches a preference.
        assertTrue(feedback("Explain quantum tunnelling", "down").toString().contains("Prefers shorter answers."))
        // Said again in other words, a known fact is not added twice.
        assertEquals(0, feedback("I really love hiking").length())

        // Registers a launcher activity labelled with a music app's name, so the bootstrap route
        // finds an installed app to learn from.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.spotify.music"; name = "Main"; nonLocalizedLabel = "Spotify" } },
        )
        // The empty JSONObject body only makes this a POST, which is how bootstrap is triggered
        // here.
        val boot = json("memory/bootstrap", JSONObject()).second.getJSONArray("items").toString()
        assertTrue(boot, boot.contains("Probably streams music on Spotify."))

        // Turned off, the chat prompt sees no memory.
        json("memory", JSONObject().put("enabled", false).put("items", JSONArray().put("Likes hiking.")))
        // With memory disabled, the list reads empty even though the same request sent an item.
        assertEquals(0, json("memory").second.getJSONArray("items").length())
        // Calls chat directly with a buffered writer. The check that follows looks at the last
        // /v1/chat body sent upstream for the disabled fact.
        assertFalse(server.chat(JSONObject().put("text", "Tell me a story"), java.io.StringWriter().buffered()).isEmpty())
        assertTrue(NetStandIn.received.last { it.first.endsWith("/v1/chat") }.second.let { "Likes hiking" !in it })
        // Switched on again, without items, the stored facts come back.
        json("memory", JSONObject().put("enabled", true))
        // Re-enabling with no items returns the item stored while memory was off.
        assertEquals("Likes hiking.", json("memory").second.getJSONArray("items").getString(0))
    }

    @Test fun speechAndTranscription() {
        // The escaped dollar sends the literal text "It costs $5.".
        val (status, wav) = call("speak", JSONObject().put("text", "It costs \$5.").put("voice", "nova"))
        assertEquals(200, status)
        assertEquals("RIFF", String(wav, 0, 4))
        // The upstream speak request must already carry the amount rewritten as words.
        assertTrue(NetStandIn.received.last { it.first.endsWith("/v1/speak") }.second.contains("5 dollars"))
        // What the voice is given to say: words, amounts, times and units read as they are meant.
        for ((text, said) in listOf("Is it on? No." to "Is it on? No.", "It took 200ms." to "It took 200 milliseconds.",
                "She came 1st." to "She came 1st.", "It sold for \$1.5 million." to "It sold for 1.5 million dollars.",
                "It costs \$5k." to "It costs 5 thousand dollars.", "Meet at 9:00." to "Meet at 9 o'clock.",
                "In the 1990s, before 5G." to "In the 1990s, before 5G.", "1 km" to "1 kilometer.")) {
            // Each case reads the text field of the newest /v1/speak body, so only the request
            // just made is compared.
            call("speak", JSONObject().put("text", text).put("voice", "nova"))
            assertEquals(said, JSONObject(NetStandIn.received.last { it.first.endsWith("/v1/speak") }.second).getString("text"))
        }

        // The on-phone voices: with model files of the required sizes in place, the first request
        // starts the setup and is refused; once it is ready, the engine speaks for both voices.
        SpeechModels.REQUIRED.forEach { entry ->
            File(app.filesDir, "offline-voice/${entry.path}").apply { parentFile!!.mkdirs() }.let { RandomAccessFile(it, "rw").use { f -> f.setLength(entry.size) } }
        }
        // setLength gives each model file its required size without writing content. The first
        // request with a local voice is refused with 500 while setup starts.
        val (local, refusal) = json("speak", JSONObject().put("text", "Hello").put("voice", "local_af_nova"))
        assertEquals(500, local)
        assertEquals("The offline voice isn't ready yet. Try again in a moment.", refusal.getString("error"))
        for (voice in listOf("local_af_nova", "local_am_echo")) {
            // The lambda gives null until the route answers 200, so idleUntil keeps trying until
            // the engine is ready for each voice.
            val spoken = idleUntil { call("speak", JSONObject().put("text", "Hello").put("voice", voice)).takeIf { it.first == 200 }?.second }
            assertEquals("RIFF", String(spoken, 0, 4))
            // A canonical PCM WAV header is 44 bytes, so a larger file must hold samples.
            assertTrue(spoken.size > 44)
        }

        // 16,000 samples at 16,000 Hz last 1.0 seconds, which the transcript is expected to
        // report. The alternating ±0.5 blocks of 10 samples only make the audio non-silent.
        assertEquals("I spoke for 1.0 seconds", json("transcribe", LocalVoice.wav(FloatArray(16_000) { if (it % 20 < 10) 0.5f else -0.5f }, 16_000)).second.getString("text"))
    }

    @Test fun backupAccountUpdateAndFrame() {
        json("backup", JSONObject().put("chats", JSONArray().put("c1")))
        assertEquals("c1", json("backup").second.getJSONArray("chats").getString(0))
        json("clear", JSONObject())
        // Read with call because the cleared backup is compared as the raw text "{}".
        assertEquals("{}", String(call("backup").second))

        assertTrue(json("account").second.isNull("user"))
        // A non-empty code signs in, and the account then shows a generated user and the usage
        // plan.
        assertTrue(server.finishSignIn("abc"))
        val account = json("account").second
        assertTrue(account.getJSONObject("user").getString("username").startsWith("user-"))
        assertEquals("plus", account.getJSONObject("usage").getString("plan"))
        json("signout", JSONObject())
        assertTrue(json("account").second.isNull("user"))

        assertEquals(343, json("update").second.getJSONObject("release").getInt("versionCode"))

        // The frame is served without the secret, while backup without it gets 404, so only the
        // frame is open to unprefixed paths.
        val (frame, shell) = call("ui-frame", secret = "")
        assertEquals(200, frame)
        assertTrue(String(shell).contains("addEventListener('message'"))
        assertEquals(404, call("backup", secret = "").first)
    }

    @Test fun signInLinkAndUpdateStatusThroughMainActivity(): Unit = Hosted().use { host ->
        fun evaluated(part: String) = idleUntil { shadowOf(host.web).lastEvaluatedJavascript?.takeIf { part in it } }
        // An empty code in the auth link must report a failed sign-in to the page. The same link
        // with a code reports success.
        host.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("quark://auth?code=")))
        evaluated("quarkSignedIn(false)")
        host.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("quark://auth?code=xyz")))
        evaluated("quarkSignedIn(true)")
        assertTrue(AccountStore.user(app)!!.getString("username").startsWith("user-"))

        // Starting the update must push a state of "available" to the page as JSON.
        host.nav.startUpdate()
        evaluated("\"state\":\"available\"")
    }
}
