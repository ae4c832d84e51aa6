/*
 * Drives LuneRecognitionService the way the platform would. start() builds a
 * RecognitionService.Callback by reflection and invokes the protected onStartListening, and a
 * proxy listener collects what the service reports. Audio comes from a ShadowAudioRecord source
 * and permission is set on the shadow application. next() pumps the main looper until an onResults
 * or onError arrives. The busy check depends on order: the audio source blocks on a latch, so the
 * first session is still open when the second start is refused.
 */
package com.mivirel.assistant

import android.Manifest
import android.content.AttributionSource
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.mivirel.standin.NetStandIn
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class LuneRecognitionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(LuneRecognitionService::class.java)
    /**
     * Each entry is the callback's name with its first argument: an error code for onError, or the
     * results Bundle for onResults.
     */
    private val heard = LinkedBlockingQueue<Pair<String, Any?>>()

    @Before fun setUp() {
        NetStandIn.start()
        NetStandIn.reset()
    }

    /**
     * Clears the audio source so it cannot carry over into another test.
     */
    @After fun tearDown() = ShadowAudioRecord.clearSource()

    // The Callback the platform hands to onStartListening, reporting to a listener as a client would.
    private fun start() {
        // A dynamic proxy implements the listener interface; only onResults and onError are
        // queued, and every other callback returns null.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
            if (m.name == "onResults" || m.name == "onError") heard.add(m.name to args[0]); null
        } as IRecognitionListener
        // The Callback constructor is not public, so it is opened by reflection and given the
        // service's own attribution source.
        val callback = RecognitionService.Callback::class.java
            .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, listener, service.attributionSource)
        val onStart = RecognitionService::class.java.getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
        onStart.isAccessible = true
        onStart.invoke(service, Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback)
    }

    private fun next(): Pair<String, Any?> {
        // Waits up to 20 seconds, idling the main looper between 50 ms polls so that callbacks
        // posted to it get delivered.
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            heard.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("no result")
    }

    @Test fun transcribesRecordedSpeechAndRefusesASecondStart() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val go = CountDownLatch(1)
        var sent = 0
        // Half a second of a loud tone, then the microphone stops giving audio.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Every read waits for the latch, which keeps the first session open while the
                // second start is made.
                go.await(20, TimeUnit.SECONDS)
                // After 8,000 samples the source returns 0, which ends the audio; the expected
                // transcript reports this as 0.5 seconds.
                if (sent >= 8_000) return 0
                // A sine advancing 0.2 radians per sample with amplitude 12,000, well inside the
                // 16-bit range.
                for (i in 0 until size) audioData[offset + i] = (sin((sent + i) * 0.2) * 12_000).toInt().toShort()
                sent += size
                return size
            }
        })
        start()
        start()
        // The second start is refused with ERROR_RECOGNIZER_BUSY before any audio has been read.
        assertEquals("onError" to SpeechRecognizer.ERROR_RECOGNIZER_BUSY, next())
        go.countDown()
        val (kind, result) = next()
        assertEquals("onResults", kind)
        val text = (result as Bundle).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!!.single()
        assertEquals("I spoke for 0.5 seconds", text)
    }

    @Test fun withoutTheMicrophonePermissionItReportsInsufficientPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        assertEquals("onError" to SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, next())
    }
}
