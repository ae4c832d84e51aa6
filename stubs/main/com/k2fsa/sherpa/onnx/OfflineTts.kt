// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx), which no registry here
// serves. It holds only the members LocalVoice calls; generate() makes a short tone per character
// of the text instead of speech, so the audio length follows the text.
package com.k2fsa.sherpa.onnx

import kotlin.math.PI
import kotlin.math.sin

data class OfflineTtsKokoroModelConfig(
    val model: String = "",
    val voices: String = "",
    val tokens: String = "",
    val dataDir: String = "",
    val lexicon: String = "",
    val lang: String = "",
)

data class OfflineTtsModelConfig(
    val kokoro: OfflineTtsKokoroModelConfig = OfflineTtsKokoroModelConfig(),
    val numThreads: Int = 1,
)

data class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(val config: OfflineTtsConfig) {
    /** 60 ms of tone per character (scaled by speed), pitched by the character and the speaker. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val rate = 24_000
        val each = (rate * 0.06f / speed.coerceIn(0.25f, 4f)).toInt()
        val samples = FloatArray(each * text.length)
        text.forEachIndexed { index, char ->
            val pitch = if (char.isWhitespace()) 0.0 else 180.0 + (char.code % 40) * 12 + sid * 20
            for (i in 0 until each)
                samples[index * each + i] = (0.3 * sin(2 * PI * pitch * i / rate)).toFloat()
        }
        return GeneratedAudio(samples, rate)
    }

    fun release() {}
}
