/*
 * Routes each streamed piece: reasoning is counted and sent as thinking, routing is sent as
 * model_choice, usage is dropped, and answer text is filtered and forwarded. If reasoning came
 * first, the first text piece triggers one thought_ms event. Opening text is buffered in held
 * until an echo check passes, and after that released switches to direct streaming.
 */
package com.mivirel.assistant

import java.io.BufferedWriter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ChatStreamCollector(
    private val reasoningChars: Ref.IntRef,
    private val thoughtReported: Ref.BooleanRef,
    private val thinkStart: Long,
    private val allowEmoji: Boolean,
    private val released: Ref.BooleanRef,
    private val hasAnswer: Ref.BooleanRef,
    private val held: StringBuilder,
    private val question: String,
    private val writer: BufferedWriter,
) : FlowCollector<CloudEngine.Piece> {
    override suspend fun emit(value: CloudEngine.Piece) {
        if (value is CloudEngine.Piece.Reasoning) {
            reasoningChars.element += value.text.length
            writeEvent(writer, JSONObject().put("thinking", value.text))
            return
        }
        if (value is CloudEngine.Piece.Routed) {
            writeEvent(
                writer,
                JSONObject().put(
                    "model_choice",
                    JSONObject().put("id", value.id).put("name", value.name).put("task", value.task),
                ),
            )
            return
        }
        if (value is CloudEngine.Piece.Usage) return
        var piece = (value as CloudEngine.Piece.Text).text
        if (!thoughtReported.element && reasoningChars.element > 0) {
            thoughtReported.element = true
            writeEvent(writer, JSONObject().put("thought_ms", System.currentTimeMillis() - thinkStart))
        }
        if (!allowEmoji) {
            // Removes code points in U+1F000–U+1FAFF and U+2600–U+27BF, ranges holding most emoji
            // and pictographic symbols.
            piece = piece.replace(
                Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}]"),
                "",
            )
        }
        if (released.element) {
            if (piece.isNotBlank()) hasAnswer.element = true
            writeEvent(writer, JSONObject().put("delta", piece))
            return
        }
        // Hold the start of the reply back until it is clear the model is not just echoing the question.
        held.append(piece)
        // For a 20-character question, held is checked once it reaches 32 characters, or earlier
        // if a sentence mark followed by whitespace appears after its first 10 characters.
        val finished = held.length >= question.length + 12 ||
            Regex("[.!?]\\s").containsMatchIn(held.drop(question.length / 2))
        if (!finished) return
        val complete = held.toString()
        // An echo leaves released false, so later pieces keep accumulating in held for chatReply
        // to inspect after the stream.
        if (ChatPrompt.isEcho(complete, question)) return
        released.element = true
        if (held.isNotBlank()) hasAnswer.element = true
        writeEvent(writer, JSONObject().put("delta", held.toString()))
    }
}
