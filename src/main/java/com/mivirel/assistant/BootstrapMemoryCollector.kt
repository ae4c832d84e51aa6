/*
 * Appends every string the flow emits, in order, to the caller-owned builder.
 */
package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

internal class BootstrapMemoryCollector(
    private val raw: StringBuilder,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        raw.append(value)
    }
}
