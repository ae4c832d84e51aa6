/*
 * Runs image requests through a PhoneServer taken from WrenRuntime before each test and released
 * after. NetStandIn is started and reset each time, so its request log starts empty. chat() drives
 * the server's chat handler directly and reads its output one JSON object per line, while call()
 * and json() reach the server's HTTP routes under its secret path. draw() sends a chat message,
 * picks out the image_job it announced, and polls the images route until that job leaves the
 * queued and running states. Requests that NetStandIn received on /v1/images show which prompt and
 * image the worker sent.
 */
package com.mivirel.assistant

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.MediaStore
import com.mivirel.standin.NetStandIn
import java.io.BufferedWriter
import java.io.File
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Image requests in chat, the queue's worker and notification, and the image routes, against NetStandIn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PhoneServer

    @Before fun start() {
        NetStandIn.start()
        NetStandIn.reset()
        // Holds the runtime for the test; the After method releases this same server.
        server = WrenRuntime.acquire(app)
    }

    @After fun stop() = WrenRuntime.release(server)

    /**
     * The chat id is always c1, and output lines are parsed one by one, with blank ones skipped.
     */
    private fun chat(text: String, turns: JSONArray = JSONArray()): List<JSONObject> {
        val out = StringWriter()
        server.chat(JSONObject().put("text", text).put("chat", "c1").put("turns", turns), BufferedWriter(out))
        return out.toString().lines().filter { it.isNotBlank() }.map(::JSONObject)
    }

    /**
     * Routes sit under the server's secret path, and a body turns the request into a POST. For a
     * status of 400 or more the error stream is read, and a missing stream gives an empty array.
     */
    private fun call(route: String, body: JSONObject? = null): Pair<Int, ByteArray> {
        val conn = URL("http://127.0.0.1:${server.listeningPort}/${server.secret}/$route").openConnection() as HttpURLConnection
        if (body != null) { conn.requestMethod = "POST"; conn.doOutput = true; conn.outputStream.use { it.write(body.toString().toByteArray()) } }
        val status = conn.responseCode
        return status to ((if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }

    /**
     * nextValue gives a JSONObject or a JSONArray, whichever the route returned.
     */
    private fun json(route: String, body: JSONObject? = null): Any = JSONTokener(String(call(route, body).second)).nextValue()

    private fun jobs() = (json("images") as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), and returns the job once its state is
     * neither queued nor running.
     */
    private fun finished(id: String): JSONObject {
        repeat(300) {
            val job = jobs().single { it.getString("id") == id }
            if (job.getString("state") !in setOf("queued", "running")) return job
            Thread.sleep(100)
        }
        error("job $id did not finish")
    }

    private fun draw(text: String, turns: JSONArray = JSONArray()) =
        finished(chat(text, turns).single { it.has("image_job") }.getJSONObject("image_job").getString("id"))

    /**
     * The job's line holds an [[image:...]] marker, whose 16 lowercase hex characters are the
     * image id.
     */
    private fun imageId(job: JSONObject) = Regex("\\[\\[image:([a-f0-9]{16})]]").matchEntire(job.getString("line"))!!.groupValues[1]

    /**
     * Bodies of the requests NetStandIn received on /v1/images, in the order they arrived.
     */
    private fun sent() = NetStandIn.received.filter { it.first.endsWith("/v1/images") }.map { JSONObject(it.second) }

    /**
     * JPEG data starts with the bytes FF D8.
     */
    private fun isJpeg(bytes: ByteArray) = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    @Test fun drawingInChatIsGeneratedStoredAndServed() {
        val job = draw("Draw me a red fox in the snow.")
        // The lead-in and the final full stop are dropped, so "Draw me a red fox in the snow."
        // becomes the prompt "a red fox in the snow".
        assertEquals("a red fox in the snow", sent().single().getString("prompt"))
        assertEquals("done", job.getString("state"))
        val (status, bytes) = call("image/${imageId(job)}")
        assertEquals(200, status)
        assertTrue(isJpeg(bytes))
    }

    @Test fun editsSendTheLatestImageAndOtherRequestsAreNoImages() {
        val fox = draw("draw a red fox in the snow").getString("line")
        // The earlier turns are the request and the assistant's reply, whose text carries the
        // fox's image marker.
        val turns = JSONArray().put(JSONObject().put("role", "user").put("text", "draw a red fox in the snow"))
            .put(JSONObject().put("role", "assistant").put("text", fox))
        assertEquals("done", draw("make it blue", turns).getString("state"))
        val edit = sent().last()
        // The follow-up edit names the image as image 0 and appends the keep-unchanged
        // instruction. It also sends the earlier image itself, as a string longer than 100
        // characters.
        assertEquals("Edit image 0: make it blue. Keep the rest of the picture unchanged.", edit.getString("prompt"))
        assertTrue(edit.optString("image").length > 100)
        for ((text, prompt) in listOf("give me a picture of a blue whale" to "a blue whale", "create an image of a black cat" to "a black cat")) {
            draw(text)
            assertEquals(prompt, sent().last().getString("prompt"))
        }

        // Clears the log, so the checks below see only the list requests.
        NetStandIn.reset()
        // Requests to make a list are not taken as drawings, and they give no error.
        for (text in listOf("make a list of groceries", "Make a list.")) assertTrue(text, chat(text).none { it.has("image_job") || it.has("error") })
        // Neither an image nor the model's image decision is asked for.
        assertTrue(NetStandIn.received.none { it.first.endsWith("/v1/images") || "Decide whether the user wants an image" in it.second })
    }

    @Test fun aHiddenAppIsNotifiedAndTheChatGoesOnlyToItsOwner() {
        // With the app marked hidden, the finished job posts a notification.
        WrenRuntime.appVisible = false
        draw("draw a green frog")
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's intent opens a new activity, whose bridge offers the chat id c1 once.
        val opened = shadowOf(note.contentIntent).savedIntent
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(opened)).create()
        val bridge = screen.get().Navigation()
        assertEquals("c1", JSONObject(bridge.takeImageChat()).getString("chatId"))
        assertEquals("", bridge.takeImageChat())
        // Another account signed in on the phone is not handed the chat.
        screen.newIntent(Intent(opened))
        // The same intent is delivered again, but saving a different account afterwards makes
        // takeImageChat return nothing.
        AccountStore.save(app, "tok-user-other", JSONObject().put("username", "user-other"))
        assertEquals("", bridge.takeImageChat())
        screen.destroy()
    }

    @Test fun theQueueClosesInterruptedJobsRefusesASixthAndDiscardsAChat() {
        // Works on the job store directly, beside the running server.
        val store = ImageJobs(File(app.filesDir, "image-jobs"))
        // Enqueues a job with a random 32-character hex id, the current owner and the given chat.
        fun add(chat: String) = store.enqueue(UUID.randomUUID().toString().replace("-", ""), ImageGeneration.owner(app), chat,
            JSONObject().put("prompt", "a cat")).getString("id")
        val left = add("old")
        // The job is claimed and left with no result.
        store.claim()
        // resume finds the claimed job and marks it interrupted.
        ImageGeneration.resume(app)
        assertEquals("interrupted", jobs().single { it.getString("id") == left }.getString("state"))
        // Wait for the worker to find nothing and stop, so the jobs below stay queued.
        while (Thread.getAllStackTraces().keys.any { it.name == "orlon-images" && it.isAlive }) Thread.sleep(20)

        // Five queued jobs in c1 make the next draw request fail with the queue-full message.
        repeat(5) { add("c1") }
        val refused = chat("draw a cat").single { it.has("error") }.getJSONObject("error").getString("message")
        assertEquals("Five images are already queued. Wait for one to finish.", refused)
        // Discarding chat c1 marks all five of its jobs discarded.
        call("images/discard", JSONObject().put("chat", "c1"))
        assertEquals(List(5) { "discarded" }, jobs().filter { it.getString("chatId") == "c1" }.map { it.getString("state") })
    }

    @Test fun ownCreationsArePublishedToTheGalleryAndOthersAreRefused() {
        // Signed in as user-a, the new image is the first of that account's creations.
        AccountStore.save(app, "tok-user-a", JSONObject().put("username", "user-a"))
        val id = imageId(draw("draw a purple owl"))
        assertEquals(id, (json("creations") as JSONArray).getJSONObject(0).getString("id"))
        // Publishing returns a new id, under which the gallery lists and serves the image.
        val (status, published) = call("publish", JSONObject().put("id", id))
        assertEquals(200, status)
        val shared = JSONObject(String(published)).getString("id")
        assertEquals(shared, (json("gallery") as JSONObject).getJSONArray("items").getJSONObject(0).getString("id"))
        val (fetched, bytes) = call("gallery/$shared/image")
        assertEquals(200, fetched)
        assertTrue(isJpeg(bytes))

        // Under user-b, publishing the same image is refused with 400 and a message.
        AccountStore.save(app, "tok-user-b", JSONObject().put("username", "user-b"))
        val (refused, why) = call("publish", JSONObject().put("id", id))
        assertEquals(400, refused)
        assertEquals("Choose your own creation.", JSONObject(String(why)).getString("error"))
    }

    @Test fun savingCopiesIntoMediaStoreAndSharingOpensAChooser() {
        val id = imageId(draw("draw a yellow sun"))
        // With share set, saving inserts one MediaStore row named "Orlon-" plus the id plus
        // ".jpg", and then opens a chooser.
        assertTrue((json("image/$id/gallery", JSONObject().put("share", true)) as JSONObject).getBoolean("ok"))
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("Orlon-$id.jpg", saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }
}
