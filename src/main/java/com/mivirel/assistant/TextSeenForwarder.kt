package com.mivirel.assistant

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Records that a text piece arrived, then passes every piece through unchanged. */
internal class TextSeenForwarder(
    private val gotText: Ref.BooleanRef,
    private val downstream: FlowCollector<CloudEngine.Piece>,
) {
    suspend fun forward(piece: CloudEngine.Piece) {
        // The flag is set before emitting, so it stays true even if downstream throws.
        if (piece is CloudEngine.Piece.Text) gotText.element = true
        downstream.emit(piece)
    }
}
