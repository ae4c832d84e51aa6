package com.mivirel.assistant

import java.io.BufferedWriter

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

// Forwards the chosen model and text deltas to the client while collecting the full answer.
class ChatPieceCollector(private val answer: StringBuilder, private val writer: BufferedWriter) :
    FlowCollector<CloudEngine.Piece> {
    override suspend fun emit(value: CloudEngine.Piece) {
        // Only Routed and Text pieces reach the client; any other piece kind is dropped without an
        // event.
        if (value is CloudEngine.Piece.Routed) writer.emitEvent(JSONObject().put(
            "model_choice",
            JSONObject().put("id", value.id).put("name", value.name)
        ))
        if (value is CloudEngine.Piece.Text) {
            // Each text delta is kept for the full answer before it is forwarded.
            answer.append(value.text); writer.emitEvent(JSONObject().put("delta", value.text))
        }
    }
}
