package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

/** Passes pieces through, and turns a [CloudEngine.StreamFailure] back into the error it carried. */
class PieceForwarder(
    private val downstream: FlowCollector<CloudEngine.Piece>,
) : FlowCollector<CloudEngine.Piece> {
    override suspend fun emit(value: CloudEngine.Piece) {
        // The failure piece never goes downstream; collection ends with its carried error instead.
        if (value is CloudEngine.StreamFailure) {
            throw value.error
        }
        downstream.emit(value)
    }
}
