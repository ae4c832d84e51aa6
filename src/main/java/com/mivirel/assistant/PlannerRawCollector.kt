/*
 * Collects streamed planner output by appending each piece to the caller's builder, which it never
 * clears.
 */
package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

internal class PlannerRawCollector(private val raw: StringBuilder) : FlowCollector<String> {
    override suspend fun emit(value: String) { raw.append(value) }
}
