/*
 * Runs an on-device Kokoro text-to-speech engine that turns text into WAV bytes. prepare copies
 * bundled model files into app storage once, on a background thread, and then sets ready. speak
 * loads the engine lazily under lock and encodes its output. Each speak restarts an idle timer
 * whose release frees the engine, and the next speak rebuilds it.
 */
package com.mivirel.assistant

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask

class LocalVoice(private val app: Context) {
    private val dir = File(app.filesDir, "offline-voice")
    private val lock = Any()
    private var tts: OfflineTts? = null
    private var speakers: Map<String, Int> = emptyMap()
    private var downloading = false
    private var idle: Timer? = null

    @Volatile var ready = false
        private set

    fun prepare() {
        synchronized(lock) {
            // The flag is checked and set under one lock, so concurrent calls start at most one
            // setup thread.
            if (downloading || ready) return
            downloading = true
        }
        Thread {
            try {
                copySupportFiles()
                if (SpeechModels.missing(dir).isNotEmpty()) SpeechModels.ensure(dir) { }
                // ready stays false if anything is still missing or an exception is thrown;
                // clearing downloading in finally lets a later prepare retry.
                ready = SpeechModels.missing(dir).isEmpty()
            } catch (e: Exception) {
                Log.w("Orlon", "Offline voice setup", e)
            } finally {
                synchronized(lock) { downloading = false }
            }
        }.start()
    }

    private fun copySupportFiles() {
        // Marker file: bundled assets are copied only once
        val support = File(dir, "support-1")
        if (support.exists()) return
        copyAssets("models/kokoro", File(dir, "kokoro"))
        support.parentFile?.mkdirs()
        // The marker is written only after the copy succeeds, so a failed copy repeats on the next
        // prepare.
        support.writeText("ok")
    }

    private fun copyAssets(path: String, target: File) {
        // An empty listing is copied as a single file; otherwise the folder is walked recursively.
        val names = app.assets.list(path).orEmpty()
        if (names.isNotEmpty()) {
            target.mkdirs()
            names.forEach { copyAssets("$path/$it", File(target, it)) }
            return
        }
        target.parentFile?.mkdirs()
        app.assets.open(path).use { input -> target.outputStream().use { output -> input.copyTo(output) } }
    }

    private fun load(): OfflineTts {
        tts?.let { return it }
        val model = File(dir, "kokoro")
        // A speaker id is the zero-based line number in voices.txt, so af_nova on the third line
        // gets id 2.
        speakers = File(model, "voices.txt").readLines().mapIndexed { index, name -> name.trim() to index }.toMap()
        val config = OfflineTtsConfig(model = OfflineTtsModelConfig(
            kokoro = OfflineTtsKokoroModelConfig(
                model = File(model, "model.onnx").path,
                voices = File(model, "voices.bin").path,
                tokens = File(model, "tokens.txt").path,
                dataDir = File(model, "espeak-ng-data").path,
                lexicon = File(model, "lexicon-us-en.txt").path,
                lang = "en-us"
            ),
            numThreads = 2
        ))
        return OfflineTts(config = config).also { tts = it }
    }

    fun speak(text: String, voiceId: String, speed: Float): ByteArray? {
        // Returns null for an unknown voiceId, before ready is set, or when the name is absent
        // from voices.txt.
        val speaker = SPEAKERS[voiceId] ?: return null
        if (!ready) return null
        return synchronized(lock) {
            val engine = load()
            speakers[speaker]?.let { id ->
                val audio = engine.generate(text, id, speed)
                scheduleRelease()
                wav(audio.samples, audio.sampleRate)
            }
        }
    }

    // Frees the engine after a period without speech requests
    private fun scheduleRelease() {
        idle?.cancel()
        // Replacing the previous timer makes release fire three minutes after the last request;
        // the daemon timer does not keep the process alive.
        idle = Timer(true).also { it.schedule(object : TimerTask() { override fun run() = release() }, IDLE_MS) }
    }

    fun release() = synchronized(lock) {
        runCatching { tts?.release() }
        tts = null
    }

    companion object {
        private const val IDLE_MS = 3L * 60 * 1000
        val SPEAKERS = mapOf("local_af_nova" to "af_nova", "local_am_echo" to "am_echo")

        fun isLocal(id: String) = SPEAKERS.containsKey(id)

        // 16-bit mono PCM WAV
        fun wav(samples: FloatArray, rate: Int): ByteArray {
            // The output is 44 header bytes plus two per sample, so 24000 samples give 48044 bytes
            // and a RIFF size field of 48036.
            val data = ByteBuffer.allocate(samples.size * 2 + 44).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + samples.size * 2)
            data.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            data.put("data".toByteArray()).putInt(samples.size * 2)
            // Samples are clamped to -1..1 and then scaled, so 0.5 becomes 16383 and 2.0 becomes
            // 32767.
            samples.forEach { data.putShort((it.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()) }
            return data.array()
        }
    }
}
