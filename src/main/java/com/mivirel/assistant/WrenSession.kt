package com.mivirel.assistant

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import java.io.BufferedWriter
import java.io.File
import java.io.StringWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The assistant overlay: the Orb listens through LuneRecognitionService, thinks with the chat
 * pipeline, speaks the reply, then hides. Any failure ends the session with nothing spoken.
 */
class WrenSession(context: Context) : VoiceInteractionSession(context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val orb by lazy { OrbView(context) }
    private var recognizer: SpeechRecognizer? = null
    private var turn: Job? = null
    private var player: MediaPlayer? = null
    private var clip: File? = null

    override fun onCreateContentView(): View = orb

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        stop()
        orb.mood = OrbView.Mood.LISTENING
        recognizer = SpeechRecognizer.createSpeechRecognizer(
            context, ComponentName(context, LuneRecognitionService::class.java)
        ).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle) {
                    val words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    // A bare wake phrase leaves nothing to answer.
                    if (words == null || (Brand.wakeText(words) ?: words).isBlank()) end() else answer(words)
                }
                override fun onError(error: Int) = end()
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
        }
    }

    // Runs the chat pipeline on the words, then speaks the reply.
    private fun answer(words: String) {
        orb.mood = OrbView.Mood.THINKING
        turn = scope.launch {
            try {
                val audio = withContext(Dispatchers.IO) {
                    var server: PhoneServer? = null
                    try {
                        server = WrenRuntime.acquire(context)
                        server.initialize()
                        val events = StringWriter()
                        val reply = BufferedWriter(events).use {
                            server.chat(JSONObject().put("text", words).put("voice", true), it)
                        }
                        // The pipeline reports failures as an error event rather than throwing.
                        check(events.toString().lines().none { it.isNotBlank() && JSONObject(it).has("error") })
                        check(reply.isNotBlank())
                        server.speech(reply, VOICE, words)
                    } finally {
                        WrenRuntime.release(server)
                    }
                }
                speak(audio)
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                end()
            }
        }
    }

    private fun speak(audio: ByteArray) {
        val file = File.createTempFile("wren", ".wav", context.cacheDir).also { clip = it }
        file.writeBytes(audio)
        orb.mood = OrbView.Mood.SPEAKING
        player = MediaPlayer().apply {
            setOnCompletionListener { end() }
            setOnErrorListener { _, _, _ -> end(); true }
            setDataSource(file.path)
            prepare()
            start()
        }
    }

    private fun end() {
        stop()
        hide()
    }

    // Drops the recogniser, the running turn and the playback; safe to call repeatedly.
    private fun stop() {
        recognizer?.destroy()
        recognizer = null
        turn?.cancel()
        turn = null
        player?.release()
        player = null
        clip?.delete()
        clip = null
        orb.mood = OrbView.Mood.IDLE
    }

    override fun onHide() {
        stop()
        super.onHide()
    }

    override fun onDestroy() {
        stop()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val VOICE = "nova"
    }
}
