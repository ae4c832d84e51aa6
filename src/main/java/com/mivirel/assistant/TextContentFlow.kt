package com.mivirel.assistant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each text piece of [source] to its text. */
class TextContentFlow(
    private val source: Flow<CloudEngine.Piece>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Source must yield only text pieces, or collection ends with a cast exception.
        source.collect(TextContentCollector(collector))
    }
}
