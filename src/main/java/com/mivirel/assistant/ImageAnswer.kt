/*
 * Streams a short answer about an attached image into answer and writer, passing the recent
 * conversation as history.
 */
package com.mivirel.assistant

import java.io.BufferedWriter

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PhoneServer.answerImage(seeing: Boolean, question: String, data: JSONObject, conversation: JSONArray, answer: StringBuilder, writer: BufferedWriter) {
    // The selected model is used only when the image has to be seen; it is restored afterwards.
    engine.model = if (seeing) CloudModels.selected(app) else CloudEngine.DEFAULT_MODEL
    // The server's base systemPrompt is extended with follow-up rules and an instruction to keep
    // image answers brief.
    engine.setSystemPrompt(
        systemPrompt + "\nUse these recent turns and the earlier notes for follow-ups like it, that, the second option or make it shorter. Prefer the most recent relevant subject, respect corrections and topic changes, and ask one short clarification if a reference is genuinely unclear. Never invent missing earlier content. For attachments, only claim to have read original contents when they were supplied; otherwise use the earlier discussion or ask again.\nDescribe or answer about the image briefly and plainly."
    )
    // A blank question becomes "What is this?" and longer ones are cut to 1000 characters. A model
    // whose info flags reasoning gets 1400 tokens rather than 500, and missing info counts as
    // non-reasoning.
    val prompt = question.take(1000).ifBlank { "What is this?" }; val maxTokens = if (engine.modelInfo(engine.model)?.optBoolean("reasoning") == true) 1400 else 500
    // Newlines are stripped from the image string before it is sent. If the image key is missing,
    // getString throws inside the try, so the finally still resets the model.
    try { engine.stream(prompt, maxTokens, image = data.getString("image").replace("\n", ""), history = conversation).collect(ChatPieceCollector(answer, writer)) }
    finally { engine.model = CloudModels.selected(app) }
}
