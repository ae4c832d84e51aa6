/*
 * Implements an Android speech recognizer that records 16 kHz mono audio and hands the samples to
 * a PhoneServer for transcription. A turn ends on silence, on a stop request or at a length cap.
 * onStartListening launches one job on an IO scope, and onStopListening and onCancel end it from
 * outside through finishTurn and the job. The finally block frees the recorder and passes the
 * server back to WrenRuntime.
 */
package com.mivirel.assistant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sqrt

class LuneRecognitionService : RecognitionService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var recorder: AudioRecord? = null
    /**
     * onStopListening writes this on another thread while the recording loop reads it, hence
     * volatile.
     */
    @Volatile private var finishTurn = false

    override fun onStartListening(intent: Intent, callback: Callback) {
        // Only one turn runs at a time; a start while the job is active is rejected.
        if (job?.isActive == true) return callback.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return callback.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        }
        finishTurn = false
        job = scope.launch {
            var server: PhoneServer? = null
            try {
                server = WrenRuntime.acquire(applicationContext)
            server.initialize()
                val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val r = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(16_000, min)
                ).also { recorder = it }
                check(r.state == AudioRecord.STATE_INITIALIZED)
                r.startRecording()
                callback.readyForSpeech(Bundle())
                val samples = ArrayList<Float>()
                // Each chunk of 1600 samples is 0.1 s, and the loop caps capture at 240000
                // samples, or 15 s.
                val buffer = ShortArray(1_600)
                var spoke = false
                var quiet = 0
                while (isActive && !finishTurn && samples.size < 4 * 60_000) {
                    val n = r.read(buffer, 0, buffer.size)
                    if (n <= 0) break
                    // RMS level of this chunk decides speech vs. silence
                    var energy = 0.0
                    for (i in 0 until n) {
                        val f = buffer[i] / 32768.0
                        energy += f * f
                    }
                    // A steady amplitude of 600 gives an RMS of about 0.0183 and counts as speech;
                    // 500, at about 0.0153, does not.
                    if (sqrt(energy / n) > 0.018) {
                        if (!spoke) callback.beginningOfSpeech()
                        spoke = true
                        quiet = 0
                    } else quiet += n
                    for (i in 0 until n) samples.add(buffer[i] / 32768f)
                    // End the turn after 0.8 s of silence following speech
                    if (spoke && quiet > 16_000 * 4 / 5) break
                }
                r.stop()
                callback.endOfSpeech()
                // Silence before and after speech is included, and after a stop request the audio
                // captured so far is still transcribed.
                val text = server.transcribe(samples.toFloatArray())
                if (text.isBlank()) {
                    callback.error(SpeechRecognizer.ERROR_NO_MATCH)
                } else {
                    callback.results(Bundle().apply {
                        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
                    })
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // Cancellation reports nothing. Any other failure, including a recorder failing
                // the state check, reports ERROR_AUDIO, guarded in case the callback itself
                // throws.
                runCatching { callback.error(SpeechRecognizer.ERROR_AUDIO) }
            } finally {
                recorder?.release()
                recorder = null
                WrenRuntime.release(server)
            }
        }
    }

    override fun onStopListening(callback: Callback) {
        finishTurn = true
    }

    override fun onCancel(callback: Callback) {
        job?.cancel()
        // The recorder is stopped as well as cancelled, since the loop only notices cancellation
        // between reads.
        runCatching { recorder?.stop() }
    }

    override fun onDestroy() {
        job?.cancel()
        runCatching { recorder?.stop() }
        scope.cancel()
        super.onDestroy()
    }
}
