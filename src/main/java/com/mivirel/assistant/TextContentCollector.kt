package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

/** Forwards just the text content of each [CloudEngine.Piece.Text] piece. */
class TextContentCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<CloudEngine.Piece> {
    override suspend fun emit(value: CloudEngine.Piece) {
        // This cast throws on any non-text piece, so upstream must pass only text pieces.
        downstream.emit((value as CloudEngine.Piece.Text).text)
    }
}
