package com.mivirel.assistant

import android.content.Context
import android.content.Intent
import java.util.TimeZone
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * PhoneServer's routes for titles, the prompt improver, memory, speech, backup, the account and
 * updates. Each joins a request to the existing code; null when the route is not one of these.
 */
internal fun PhoneServer.otherRoute(method: String, route: String, body: ByteArray): Reply? {
    val data = if (method == "POST" && route != "transcribe" && route != "backup") runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject()) else JSONObject()
    return try {
        when ("$method $route") {
            "POST title" -> Reply.json(JSONObject().put("title", title(data.optString("text"))))
            "POST improve" -> Reply.json(JSONObject().put("prompt", improve(data)))
            "GET memory" -> StoredMemory.load(app).let { items ->
                Reply.json(JSONObject().put("enabled", memoryOn(app)).put("items", items).put("profile", JSONObject(MemoryProfile.group(items.strings()))))
            }
            "POST memory" -> {
                // Without items (memory switched on or off) the stored facts stay as they are.
                val items = data.optJSONArray("items") ?: JSONArray(memoryPrefs(app).getString("items", "[]"))
                StoredMemory.save(app, data.optBoolean("enabled", true), items)
                Reply.json(JSONObject().put("items", StoredMemory.load(app)))
            }
            "POST memory/bootstrap" -> Reply.json(JSONObject().put("items", JSONArray(bootstrapMemory())))
            "POST feedback" -> Reply.json(JSONObject().put("items", JSONArray(learn(data))))
            "POST speak" -> Reply(200, "audio/wav", speech(data.optString("text"), data.optString("voice"), data.optString("user")))
            "POST transcribe" -> Reply.json(JSONObject().put("text", engine.transcribe(body)))
            "GET backup" -> Reply(200, "application/json; charset=utf-8", PageBackup.load(app).toByteArray())
            "POST backup" -> { PageBackup.save(app, String(body)); Reply.json(JSONObject().put("ok", true)) }
            "POST clear" -> { PageBackup.clear(app); ImageStore.clear(app); Reply.json(JSONObject().put("ok", true)) }
            "GET account" -> {
                val user = AccountStore.user(app)
                val usage = if (user == null) null else runCatching { engine.usage() }.getOrNull()
                Reply.json(JSONObject().put("user", user ?: JSONObject.NULL).put("usage", usage ?: JSONObject.NULL))
            }
            "POST signout" -> { AccountStore.clear(app); Reply.json(JSONObject().put("ok", true)) }
            "GET update" -> Reply.json(AppUpdates.info())
            else -> null
        }
    } catch (refused: IllegalArgumentException) {
        Reply.json(JSONObject().put("error", refused.message), 400)
    }
}

internal fun JSONArray.strings() = (0 until length()).map { optString(it) }

private fun PhoneServer.title(text: String): String {
    require(text.isNotBlank()) { "Nothing to title." }
    val raw = StringBuilder()
    val side = sideEngine()
    runBlocking {
        side.setSystemPrompt("Write a short title (at most six words) for a chat that starts with this message. Reply with the title only.")
        side.sendUserPrompt(text.take(600), 24).collect(TitleCollector(raw))
    }
    return raw.toString().trim().trim('"', '“', '”', '.').take(60)
}

private fun PhoneServer.improve(data: JSONObject): String {
    val prompt = data.optString("prompt")
    val category = data.optString("category", "general")
    val input = PromptImprover.input(prompt)
    val system = PromptImprover.system(category)
    val improver = sideEngine()
    improver.model = PromptImprover.model(improver.models(), engine.privateOnly)
    val result = StringBuilder()
    runBlocking { runPromptImprover(improver, system, input, JSONObject().put("prompt", prompt).put("category", category), result) }
    return result.toString().trim()
}

// StoredMemory's preferences: load() hides the facts while memory is off.
private fun memoryPrefs(app: Context) = app.getSharedPreferences("quark-memory", Context.MODE_PRIVATE)

private fun memoryOn(app: Context) = memoryPrefs(app).getBoolean("enabled", true)

// One memory call on a side engine: the facts its JSON answer adds are kept, the newest MemoryExtract.MAX_FACTS in all.
private fun PhoneServer.extract(system: String, known: List<String>, tokens: Int, prompt: String, collector: (StringBuilder) -> FlowCollector<String>): List<String> {
    val raw = StringBuilder()
    val side = sideEngine()
    runBlocking {
        side.setSystemPrompt(system)
        side.setOutputGrammar("json")
        side.sendUserPrompt(prompt, tokens).collect(collector(raw))
    }
    val added = MemoryExtract.parse(raw.toString(), known)
    if (added.isNotEmpty()) StoredMemory.save(app, true, JSONArray((known + added).takeLast(MemoryExtract.MAX_FACTS)))
    return added
}

private fun PhoneServer.learn(data: JSONObject): List<String> {
    val user = data.optString("user")
    val rating = data.optString("rating").takeIf { it.isNotBlank() && !data.isNull("rating") }
    if (!memoryOn(app) || !MemoryExtract.shouldTry(user, rating)) return emptyList()
    val known = StoredMemory.load(app).strings()
    return extract(MemoryExtract.SYSTEM, known, 200, MemoryExtract.prompt(user, data.optString("assistant"), known, rating)) { LearnMemoryCollector(it) }
}

private fun PhoneServer.bootstrapMemory(): List<String> {
    if (!memoryOn(app)) return emptyList()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val apps = app.packageManager.queryIntentActivities(launcher, 0)
        .map { it.loadLabel(app.packageManager).toString() }.distinct().sorted()
    val known = StoredMemory.load(app).strings()
    val prompt = GetToKnow.bootstrapPrompt(apps, WrenLocation.current(app)?.label, TimeZone.getDefault().id, known)
    return extract(GetToKnow.BOOTSTRAP_SYSTEM, known, 300, prompt) { BootstrapMemoryCollector(it) }
}
