/*
 * Runs a prompt improver, setting its system prompt before streaming the reply into result. The
 * token cap comes from the data's prompt and category.
 */
package com.mivirel.assistant

import org.json.JSONObject

internal suspend fun PhoneServer.runPromptImprover(improver: CloudEngine, system: String, prompt: String, data: JSONObject, result: StringBuilder) {
    improver.setSystemPrompt(system)
    improver.sendUserPrompt(prompt = prompt, maxTokens = PromptImprover.outputTokens(data.getString("prompt"), data.getString("category"))).collect(ImprovedPromptCollector(result))
}
