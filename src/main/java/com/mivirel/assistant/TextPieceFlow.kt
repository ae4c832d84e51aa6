/*
 * Exposes only the text pieces of a source flow, filtering lazily when collected.
 */
package com.mivirel.assistant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Drops every piece but the text pieces. */
class TextPieceFlow(
    private val source: Flow<CloudEngine.Piece>,
) : Flow<CloudEngine.Piece.Text> {
    override suspend fun collect(collector: FlowCollector<CloudEngine.Piece.Text>) {
        // Every call collects source again through a fresh filter.
        source.collect(TextPieceCollector(collector))
    }
}
