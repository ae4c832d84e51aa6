/*
 * Gathers research sources for a question through DeepResearch.prepare, searching with the server
 * and reading each URL via the agent's read_page step.
 */
package com.mivirel.assistant

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PhoneServer.fetchSources(question: String, reader: Agent): JSONArray = DeepResearch.prepare(question, search = { search(it) }) { url -> reader.run(Agent.Step("read_page", JSONObject().put("url", url))).forModel }
