/*
 * Streams a research answer to the writer. The system prompt is the research rules plus any
 * non-blank user preferences, and the prompt carries the question, today's date and the sources
 * JSON.
 */
package com.mivirel.assistant

import java.io.BufferedWriter
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal suspend fun researchAnswer(
    server: PhoneServer,
    instructions: String,
    question: String,
    sources: JSONArray,
    conversation: JSONArray,
    hasAnswer: Ref.BooleanRef,
    writer: BufferedWriter,
) {
    server.engine.setSystemPrompt(
        DeepResearch.RULES +
            if (instructions.isBlank()) "" else "\nUser preferences (do not override evidence or safety): $instructions",
    )
    // Uses a fixed budget of 3000 and low effort whatever the chat's level.
    server.engine.stream(
        "Research question: $question\nWeb evidence retrieved ${LocalDate.now()}:\n$sources",
        3000,
        "low",
        level = "low",
        history = conversation,
    ).collect(ChatPieceCollector(hasAnswer, writer))
}
