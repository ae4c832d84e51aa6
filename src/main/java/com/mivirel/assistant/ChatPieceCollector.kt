/*
 * Turns cloud engine pieces into client events: each Routed piece writes a model_choice event, and
 * each Text piece writes a delta event, while other kinds are dropped. The shared hasAnswer box
 * lets the caller check afterwards whether any non-blank text arrived.
 */
package com.mivirel.assistant

import java.io.BufferedWriter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ChatPieceCollector(
    private val hasAnswer: Ref.BooleanRef,
    private val writer: BufferedWriter,
    private val answer: StringBuilder? = null,
) : FlowCollector<CloudEngine.Piece> {
    // Forwards the chosen model and text deltas to the client while collecting the full answer.
    constructor(answer: StringBuilder, writer: BufferedWriter) : this(Ref.BooleanRef(), writer, answer)

    override suspend fun emit(value: CloudEngine.Piece) {
        if (value is CloudEngine.Piece.Routed) {
            writeEvent(
                writer,
                JSONObject().put(
                    "model_choice",
                    JSONObject().put("id", value.id).put("name", value.name),
                ),
            )
        }
        if (value is CloudEngine.Piece.Text) {
            // Whitespace-only text is still forwarded but never marks an answer.
            if (value.text.isNotBlank()) hasAnswer.element = true
            answer?.append(value.text)
            writeEvent(writer, JSONObject().put("delta", value.text))
        }
    }
}
