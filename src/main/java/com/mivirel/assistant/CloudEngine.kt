package com.mivirel.assistant

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Orlon proxy: streamed chat, the model catalogue, speech,
 * transcription, account calls and gallery downloads.
 */
class CloudEngine(
    private val baseUrl: String,
    private val deviceId: String,
    private val token: () -> String? = { null },
    private val onSignedOut: () -> Unit = {},
    initialModels: List<JSONObject>? = null
) {
    /** An event in the model's stream: words, thinking, a routing decision, or usage. */
    sealed class Piece {
        data class Text(val text: String) : Piece()
        data class Reasoning(val text: String) : Piece()
        data class Routed(val id: String, val name: String, val task: String) : Piece()
        data class Usage(val promptTokens: Int, val completionTokens: Int, val cost: Double) : Piece()
    }

    class CloudError(val code: String, message: String) : IOException(message)

    @Volatile private var system = ""
    @Volatile var model = DEFAULT_MODEL
    /** Photos are refused while this is set. */
    @Volatile var noPhotos = false
    /** Private chat: only private-safe models are used and the proxy is told. */
    @Volatile var privateOnly = false

    /** Asks the next request for a JSON object reply; spent after one use. */
    @Volatile private var json = false

    /** A non-blank grammar makes the next request ask for JSON output. */
    fun setOutputGrammar(grammar: String) { json = grammar.isNotBlank() }

    private val catalogueLock = Any()

    /** Model catalogue, fetched lazily and kept across calls. */
    @Volatile private var catalogue: List<JSONObject>? = initialModels

    suspend fun setSystemPrompt(text: String) { system = text }

    fun sendUserPrompt(prompt: String, maxTokens: Int): Flow<String> =
        stream(prompt, maxTokens).filterIsInstance<Piece.Text>().map { it.text }

    fun stream(
        prompt: String, maxTokens: Int, effort: String? = null,
        image: String? = null, level: String = "", history: JSONArray? = null
    ): Flow<Piece> = flow {
        val asJson = json // one-shot: sent this turn, then spent
        json = false
        if (noPhotos && image != null)
            throw CloudError("private", "Photos aren't available in private chat.")
        // Private chat falls back to the keyless model when the chosen one isn't private-safe.
        val chosen = if (privateOnly && !isPrivateSafe(model)) FREE_DEFAULT else model
        var selected: String? = chosen
        var effortLevel = level
        val tried = mutableListOf<String>()
        var lastErr: CloudError? = null
        while (true) {
            val attempt = selected ?: throw lastErr
                ?: CloudError("upstream", "The model did not answer. Try again in a moment.")
            tried += attempt
            var emitted = false
            try {
                streamChat(attempt, prompt, maxTokens, effort, image, asJson, effortLevel, history, chosen == "orlon/auto") {
                    // A routing notice or usage alone is no answer: an empty reply still moves on.
                    if (it !is Piece.Routed && it !is Piece.Usage) emitted = true; emit(it)
                }
                if (!emitted)
                    throw CloudError("empty", "The model returned no answer. Please try again.")
                break // completed answer
            } catch (e: CloudError) {
                if (emitted) throw e // part of an answer already shown; never restart
                // The plan doesn't allow this effort: step down a level and retry the same model.
                if (e.code == "plan_required" && effortLevel != "") {
                    effortLevel = when (effortLevel) { "max" -> "high"; "high" -> "medium"; else -> "" }
                    continue
                }
                lastErr = e
                // Only transient failures move on to a fallback model.
                selected = when {
                    e.code == "upstream_busy" || e.code == "upstream" || e.code == "paid_locked" || e.code == "empty" ->
                        if (isFree(chosen) || isFreeTier(chosen) || e.code == "paid_locked" || e.code == "empty") fallbackFor(tried, image != null) else null
                    else -> throw e
                }
            }
        }
    }.catch { e -> if (e is CloudError) emit(StreamFailure(e)) else throw e }
     .flowOn(Dispatchers.IO)
     .transform { piece -> if (piece is StreamFailure) throw piece.error else emit(piece) }

    internal data class StreamFailure(val error: CloudError) : Piece()

    private suspend fun streamChat(
        model: String, prompt: String, maxTokens: Int, effort: String?,
        image: String?, asJson: Boolean, level: String,
        history: JSONArray?, autoBudget: Boolean, out: suspend (Piece) -> Unit
    ) {
        val content: Any = if (image == null) prompt else JSONArray()
            .put(JSONObject().put("type", "text").put("text", prompt))
            .put(JSONObject().put("type", "image_url").put("image_url",
                JSONObject().put("url", "data:image/jpeg;base64,$image")))
        val messages = JSONArray()
        if (system.isNotBlank())
            messages.put(JSONObject().put("role", "system").put("content", system))
        history?.let { for (i in 0 until it.length()) messages.put(JSONObject(it.getJSONObject(i).toString())) }
        messages.put(JSONObject().put("role", "user").put("content", content))
        // Drop the oldest turns until the request fits; the system prompt and
        // the newest user message always stay.
        val keep = if (system.isNotBlank()) 1 else 0
        while (messages.length() > keep + 1 && messages.toString().length > 58000)
            messages.remove(keep)
        val body = JSONObject().put("model", model).put("messages", messages)
            .put("max_tokens", maxTokens)
        body.put("quark_effort", level)
        if (privateOnly) body.put("quark_private", true)
        if (autoBudget) body.put("quark_auto_budget", true)
        // Reasoning models get an effort entry even when none was asked for.
        val info = modelInfo(model)
        (effort ?: if (info?.optBoolean("reasoning", false) == true) "low" else null)
            ?.let { body.put("reasoning", JSONObject().put("effort", it)) }
        if (asJson) body.put("response_format", JSONObject().put("type", "json_object"))

        val conn = open("/v1/chat", "POST")
        try {
            try { conn.outputStream.use { it.write(body.toString().toByteArray()) } }
            catch (e: IOException) { throw offline() }
            val status = try { conn.responseCode } catch (e: IOException) { throw offline() }
            if (status != 200) throw errorFrom(conn, status)
            // An Auto turn names the model it was routed to before any text streams.
            val routed = conn.getHeaderField("X-Quark-Auto-Model") ?: if (autoBudget && model != "orlon/auto") model else null
            if (routed != null) {
                val name = runCatching { URLDecoder.decode(
                    conn.getHeaderField("X-Quark-Auto-Name") ?: URLEncoder.encode(modelInfo(routed)?.optString("name").orEmpty().ifBlank { CloudModels.nameFor(routed) }, "UTF-8"),
                    "UTF-8") }.getOrDefault(routed)
                val task = conn.getHeaderField("X-Quark-Auto-Task") ?: "general"
                out(Piece.Routed(routed, name, task))
            }
            conn.inputStream.bufferedReader().use { reply ->
                for (line in reply.lineSequence()) {
                    if (!line.startsWith("data:")) continue
                    val data = line.substring(5).trim()
                    if (data.isEmpty()) continue
                    if (data == "[DONE]") break
                    val event = runCatching { JSONObject(data) }.getOrNull() ?: continue
                    event.optJSONObject("error")?.let {
                        throw CloudError("upstream", it.optString("message").ifBlank { "The model stopped answering. Try again." })
                    }
                    val delta = (event.optJSONArray("choices")
                        ?.optJSONObject(0)?.optJSONObject("delta"))
                    delta?.run { optString("reasoning").takeIf { it.isNotEmpty() && it != "null" }
                        ?: optString("reasoning_content").takeIf { it.isNotEmpty() && it != "null" } }
                        ?.let { out(Piece.Reasoning(it)) }
                    delta?.optString("content")?.takeIf { it.isNotEmpty() && it != "null" }
                        ?.let { out(Piece.Text(it)) }
                    event.optJSONObject("usage")?.let {
                        out(Piece.Usage(it.optInt("prompt_tokens"), it.optInt("completion_tokens"), it.optDouble("cost", 0.0)))
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** The last known catalogue without touching the network. */
    fun cachedModels(): List<JSONObject> = catalogue ?: emptyList()

    fun models(refresh: Boolean = false): List<JSONObject> {
        if (!refresh) catalogue?.let { return it }
        synchronized(catalogueLock) {
            // A failed refresh keeps the last good list rather than erasing it.
            if (refresh || catalogue == null) try {
                val arr = getJson("/v1/models").getJSONArray("models")
                catalogue = (0 until arr.length()).map { arr.getJSONObject(it) }
            } catch (e: Exception) {
                if (catalogue == null) throw e
            }
        }
        return catalogue!!
    }

    /** Asks the proxy to speak the text and returns the audio bytes; a refusal
     *  surfaces as a CloudError. */
    fun speak(text: String, voice: String): ByteArray {
        val conn = open("/v1/speak", "POST")
        try {
            try {
                conn.outputStream.use {
                    it.write(JSONObject().put("text", text).put("voice", voice).toString().toByteArray())
                }
            } catch (e: IOException) { throw offline() }
            val status = try { conn.responseCode } catch (e: IOException) { throw offline() }
            if (status != 200) throw errorFrom(conn, status)
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /** Calls an account endpoint and returns the status with the parsed reply;
        an unreadable body gives an empty object. */
    fun account(
        path: String, method: String = "GET", body: JSONObject? = null, timeoutMillis: Int = 90_000
    ): Pair<Int, JSONObject> {
        val conn = open(path, method)
        conn.connectTimeout = minOf(10_000, timeoutMillis); conn.readTimeout = timeoutMillis
        return try {
            if (body != null) {
                conn.doOutput = true
                try { conn.outputStream.use { it.write(body.toString().toByteArray()) } }
                catch (e: IOException) { throw offline() }
            }
            val status = try { conn.responseCode } catch (e: IOException) { throw offline() }
            val text = runCatching {
                (if (status in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
            }.getOrDefault("")
            status to(runCatching { JSONObject(text) }.getOrNull() ?: JSONObject())
        } finally { conn.disconnect() }
    }

    /** One gallery image's raw bytes, capped in size and checked to be JPEG or PNG. */
    fun galleryBytes(id: String, variant: String = "image"): ByteArray {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,64}")) && (variant == "image" || variant == "thumb"))
        val conn = open("/v1/gallery/$id/$variant", "GET")
        try {
            if (conn.responseCode != 200) throw errorFrom(conn, conn.responseCode)
            val bytes = conn.inputStream.use { it.readBytesBounded(9_000_000) }
            // JPEG or PNG only, or the fetch is refused.
            require(bytes.size >= 4 && ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
                || (bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte())))
            return bytes
        } finally { conn.disconnect() }
    }

    private fun InputStream.readBytesBounded(limit: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buf = ByteArray(8192)
        while (true) {
            val n = read(buf); if (n < 0) break
            require(out.size() + n <= limit); out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    fun proxyBase(): String = baseUrl.trimEnd(*charArrayOf())

    fun transcribe(wav: ByteArray): String {
        val conn = open("/v1/transcribe", "POST")
        try {
            conn.setRequestProperty("Content-Type", "audio/wav")
            try { conn.outputStream.use { it.write(wav) } } catch (e: IOException) { throw offline() }
            val status = try { conn.responseCode } catch (e: IOException) { throw offline() }
            if (status != 200) throw errorFrom(conn, status)
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            return json.optString("text").trim()
        } finally {
            conn.disconnect()
        }
    }

    /** The account's quota status. */
    fun usage(): JSONObject = getJson("/v1/usage")

    fun modelInfo(id: String): JSONObject? =
        runCatching { models().find { it.getString("id") == id } }.getOrNull()
    fun isLocked(id: String): Boolean = modelInfo(id)?.optBoolean("locked", false) == true

    /** Auto routing and Cloudflare-hosted models are allowed in private chat. */
    fun isPrivateSafe(id: String): Boolean = id == "orlon/auto" || id.startsWith("cloudflare/")

    private fun isFreeTier(id: String): Boolean = modelInfo(id)?.optString("tier") == "free"

    private fun isFree(id: String): Boolean =
        modelInfo(id)?.optBoolean("free", id.endsWith(":free")) ?: id.endsWith(":free")

    /** Next model to try: an untried free model (vision-capable when an image
     *  was sent), else the default, or null when nothing is left. */
    private fun fallbackFor(tried: List<String>, withImage: Boolean): String? {
        val candidate = runCatching {
            models()
                .filter { !it.optBoolean("automatic", false) && it.getBoolean("free") }
                // Private: never retry outside the private roster.
                .filter { !privateOnly || isPrivateSafe(it.getString("id")) }
                .filter { it.getString("id") !in tried }
                .filter { !withImage || it.getBoolean("vision") }
                .sortedBy { it.optInt("rank") }
                .firstOrNull()?.getString("id")
        }.getOrNull()
        return candidate ?: run {
            // The default is never used twice, nor in private chat.
            if (DEFAULT_MODEL in tried || privateOnly) null else DEFAULT_MODEL
        }
    }

    private fun getJson(path: String): JSONObject {
        val conn = open(path, "GET")
        try {
            val code = try { conn.responseCode } catch (e: IOException) { throw offline() }
            if (code != 200) throw errorFrom(conn, code)
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private fun open(path: String, method: String): HttpURLConnection {
        if (baseUrl.isBlank()) throw CloudError(
            "offline", "Orlon can't connect right now. Check your internet and try again."
        )
        return (URL(baseUrl.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 90_000
            setRequestProperty("X-Quark-Device", deviceId)
            setRequestProperty("X-Orlon-Version", "2.8.160")
            setRequestProperty("Content-Type", "application/json")
            token()?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (method == "POST") doOutput = true
        }
    }

    private fun errorFrom(conn: HttpURLConnection, status: Int): CloudError {
        val err = runCatching {
            JSONObject((conn.errorStream ?: conn.inputStream).bufferedReader().use { it.readText() })
        }.getOrNull()
        // A signed-out or deleted account: let the app sign out.
        if (err?.optString("code") == "signed_out" || err?.optString("code") == "deleted") onSignedOut()
        return CloudError(
            err?.optString("code")?.takeIf { it.isNotBlank() } ?: "upstream",
            err?.optString("error")?.takeIf { it.isNotBlank() }
                ?: "The model did not answer (error $status). Try again."
        )
    }

    private fun offline() = CloudError(
        "offline", "Orlon needs an internet connection for chat. Voice commands and timers still work."
    )

    companion object {
        const val DEFAULT_MODEL = "deepseek/deepseek-v4.1-flash"

        /** The keyless model private chat falls back to. */
        const val FREE_DEFAULT = "cloudflare/@cf/meta/llama-3.3-70b-instruct-fp8-fast"
    }
}
