/*
 * Shows a WrenSession under Robolectric and feeds it one spoken turn through the shadow speech
 * recognizer. The orb's mood is sampled four times: after show, after the results, after the wait
 * for THINKING to end, and after one more second. The texts sent to /v1/speak are then collected
 * from NetStandIn. Every MediaPlayer is faked with a 400 ms duration, so the reply finishes
 * playing within that last second. The tests cover a timer command, a chat question, and a turn
 * whose upstream cannot be reached.
 */
package com.mivirel.assistant

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import com.mivirel.standin.NetStandIn
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WrenSessionTest {
    @Before fun setUp() {
        NetStandIn.start()
        NetStandIn.reset()
        // MediaInfo takes a duration and a preparation delay, here 400 ms and 0, so playback of
        // any reply ends inside the one-second idle.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
    }

    // Shows a session, hands it the recognised words, and records the orb's moods until the
    // reply has played; returns the moods and the texts sent to be spoken.
    private fun converse(words: String): Pair<List<OrbView.Mood>, List<String>> {
        val looper = shadowOf(Looper.getMainLooper())
        val session = WrenSession(RuntimeEnvironment.getApplication())
        shadowOf(session).create()
        session.show(null, 0)
        // Idling lets the posted show work run, so the window is up before the recognizer result
        // arrives.
        looper.idle()
        assertTrue(shadowOf(session).isWindowShowing)
        val orb = session.onCreateContentView() as OrbView
        // The first sample is the mood right after showing, which the tests expect to be
        // LISTENING.
        val moods = mutableListOf(orb.mood)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        looper.idle()
        moods += orb.mood
        // The turn completes in real time while the main looper is only advanced by hand. The loop
        // therefore sleeps and idles until the mood leaves THINKING, giving up after 20 seconds.
        val until = System.currentTimeMillis() + 20_000
        while (orb.mood == OrbView.Mood.THINKING && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            looper.idle()
        }
        moods += orb.mood
        // One second of looper time passes the 400 ms playback, after which the window must be
        // gone.
        looper.idleFor(Duration.ofSeconds(1))
        moods += orb.mood
        assertFalse(shadowOf(session).isWindowShowing)
        val spoken = NetStandIn.received.filter { it.first.endsWith("/v1/speak") }.map { JSONObject(it.second).getString("text") }
        return moods to spoken
    }

    @Test fun aWakeCommandRunsTheTimerAndSpeaksItsReply() {
        val (moods, spoken) = converse("hey Orlon, set a timer for 5 minutes")
        assertEquals(listOf(OrbView.Mood.LISTENING, OrbView.Mood.THINKING, OrbView.Mood.SPEAKING, OrbView.Mood.IDLE), moods)
        assertEquals(listOf("Timer for 5 minutes started."), spoken)
    }

    @Test fun aQuestionSpeaksTheChatAnswer() {
        val (moods, spoken) = converse("why is the sky blue")
        assertEquals(OrbView.Mood.SPEAKING, moods[2])
        assertEquals(listOf("Here is a short answer about blue and sky."), spoken)
    }

    @Test fun aFailedTurnEndsTheSessionWithNothingSpoken() {
        // Points upstream calls at port 1 on loopback, where nothing is expected to listen, so the
        // turn fails.
        System.setProperty("orlon.net", "http://127.0.0.1:1")
        try {
            val (moods, _) = converse("why is the sky blue")
            // The third sample is IDLE instead of SPEAKING, since nothing is spoken after the
            // failure.
            assertEquals(listOf(OrbView.Mood.LISTENING, OrbView.Mood.THINKING, OrbView.Mood.IDLE, OrbView.Mood.IDLE), moods)
        } finally {
            NetStandIn.start()
        }
    }
}
