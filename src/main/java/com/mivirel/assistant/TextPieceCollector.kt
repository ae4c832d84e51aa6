/*
 * Acts as a filtering collector that hands text pieces on to a downstream collector.
 */
package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

/** Forwards just the [CloudEngine.Piece.Text] pieces. */
class TextPieceCollector(
    private val downstream: FlowCollector<CloudEngine.Piece.Text>,
) : FlowCollector<CloudEngine.Piece> {
    override suspend fun emit(value: CloudEngine.Piece) {
        // Other pieces are dropped without error.
        if (value is CloudEngine.Piece.Text) downstream.emit(value)
    }
}
