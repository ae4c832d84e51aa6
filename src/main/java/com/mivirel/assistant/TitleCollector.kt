/*
 * Collects a streamed title by appending each piece to the caller's builder.
 */
package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

internal class TitleCollector(private val raw: StringBuilder) : FlowCollector<String> { override suspend fun emit(value: String) { raw.append(value) } }
