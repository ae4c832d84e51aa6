package com.mivirel.assistant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the pieces of [flow] downstream, rethrowing a
 * [CloudEngine.StreamFailure] as the error it carried.
 */
class ForwardingTransform(
    private val flow: Flow<CloudEngine.Piece>,
) {
    suspend operator fun invoke(collector: FlowCollector<CloudEngine.Piece>) {
        // Pieces before a failure are already delivered when its error is thrown.
        flow.collect(PieceForwarder(collector))
    }
}
