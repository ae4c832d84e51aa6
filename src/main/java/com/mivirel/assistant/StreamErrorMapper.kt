package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

/** Emits a cloud error as a [CloudEngine.StreamFailure] piece; anything else is rethrown unchanged. */
internal class StreamErrorMapper {
    suspend operator fun invoke(
        collector: FlowCollector<CloudEngine.Piece>,
        e: Throwable,
    ) {
        // Only cloud errors become a failure piece; every other throwable propagates unchanged.
        if (e !is CloudEngine.CloudError) throw e
        collector.emit(CloudEngine.StreamFailure(e))
    }
}
