/*
 * Collects streamed prompt-improver text by appending each piece to the caller's builder, which it
 * never clears.
 */
package com.mivirel.assistant

import kotlinx.coroutines.flow.FlowCollector

internal class ImprovedPromptCollector(private val result: StringBuilder) : FlowCollector<String> { override suspend fun emit(value: String) { result.append(value) } }
