/*
 * Streams one chat reply with at most two attempts, and the second attempt adds a system-prompt
 * note asking for a direct answer. Each attempt collects through ChatStreamCollector, which may
 * hold text back, and any unreleased text that is not an echo of the question is flushed
 * afterwards. hasAnswer decides whether to stop early and whether first-attempt errors propagate.
 */
package com.mivirel.assistant

import java.io.BufferedWriter
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun chatReply(
    server: PhoneServer,
    fullSystemPrompt: String,
    smartUi: String,
    prompt: String,
    replyBudget: Int,
    question: String,
    voiceMode: Boolean,
    level: String?,
    conversation: JSONArray,
    hasAnswer: Ref.BooleanRef,
    reasoningChars: Ref.IntRef,
    allowEmoji: Boolean,
    writer: BufferedWriter,
) {
    server.engine.model = CloudModels.selected(server.app)
    repeat(2) { attempt ->
        server.engine.setSystemPrompt(
            fullSystemPrompt +
                smartUi +
                if (attempt == 0) {
                    ""
                } else {
                    "\nYour previous attempt returned no useful answer. Use the conversation to answer the latest message directly. " +
                        "If it is a brief topic selection, continue with useful information about that topic instead of repeating it."
                },
        )
        try {
            val accumulated = StringBuilder()
            val released = Ref.BooleanRef()
            val thinkStart = System.currentTimeMillis()
            val thoughtReported = Ref.BooleanRef()
            // For a model whose info marks it as reasoning, 900 is added to the stream budget, so
            // a replyBudget of 600 becomes 1500.
            val reasoning = server.engine.modelInfo(server.engine.model)?.optBoolean("reasoning") == true
            server.engine.stream(
                prompt,
                replyBudget + if (reasoning) 900 else 0,
                if (Thinking.isBuild(question)) {
                    Thinking.effort("low", voiceMode)
                } else {
                    // level must be non-null unless the question is a build. A null throws inside
                    // the try, so it is retried once and then rethrown.
                    Thinking.effort(level!!, voiceMode)
                },
                level = if (Thinking.isBuild(question)) "low" else if (voiceMode && level != "low") "medium" else level!!,
                history = conversation,
            ).collect(
                ChatStreamCollector(
                    reasoningChars,
                    thoughtReported,
                    thinkStart,
                    allowEmoji,
                    released,
                    hasAnswer,
                    accumulated,
                    question,
                    writer,
                ),
            )
            // released stays false when held text never hit the release threshold or was judged an
            // echo. That leftover is sent here unless it echoes the question.
            val echoedQuestion = !released.element &&
                accumulated.isNotEmpty() &&
                ChatPrompt.isEcho(accumulated.toString(), question)
            if (!echoedQuestion && !released.element && accumulated.isNotEmpty()) {
                if (accumulated.isNotBlank()) hasAnswer.element = true
                writeEvent(writer, JSONObject().put("delta", accumulated.toString()))
            }
            if (echoedQuestion && attempt == 1) {
                throw IllegalStateException("The model repeated your message instead of answering. Please try again.")
            }
        } catch (error: Exception) {
            // Errors are swallowed only on the first attempt with nothing answered yet. After any
            // answer, or on the second attempt, they propagate.
            if (hasAnswer.element || attempt == 1) throw error
        }
        if (hasAnswer.element) return
    }
}
