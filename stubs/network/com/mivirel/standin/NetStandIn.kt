// Stand-in for the outside hosts the app calls, which can't be reached here: the Orlon proxy
// (api.service.example), the update server (api.nuvex.example) and, through DataApis, the public
// data APIs of LiveCards, and a small page for any other host. One small HTTP server on 127.0.0.1
// for the tests and the start; the `orlon.net` setting points the app at it. Every answer is
// computed from the request.
package com.mivirel.standin

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.mivirel.assistant.CloudEngine
import com.mivirel.assistant.LocalVoice
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers every request to the local test server by its first path segment, which names the host
 * the app meant. The proxy and update hosts get their own handlers here. Other hosts go to
 * DataApis first and then, for GET only, to a generated page. Unlike the real services, nothing is
 * forwarded and no model writes anything: each reply comes from the request text through fixed
 * rules. The received log, the gallery and the chat count stay in memory until reset clears them.
 */
object NetStandIn {
    private const val PROXY = "api.service.example"
    private const val UPDATES = "api.nuvex.example"
    private val I = RegexOption.IGNORE_CASE
    private var server: HttpServer? = null

    /** Path+query and body of each request, newest last. */
    val received: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())
    private val published = ConcurrentHashMap<String, Pair<String, ByteArray>>() // id -> owner, JPEG
    private val chats = AtomicInteger()

    @Synchronized fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "net-standin").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            // Started from a daemon thread so its dispatcher thread is a daemon too and never holds the JVM open.
            Thread { start() }.apply { isDaemon = true; start(); join() }
        }
        server = running
        val base = "http://127.0.0.1:${running.address.port}"
        System.setProperty("orlon.net", base)
        return base
    }

    fun reset() { received.clear(); published.clear(); chats.set(0) }

    private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private fun json(value: Any, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Reply(status, "application/json", value.toString().toByteArray(), headers)

    private fun fail(status: Int, code: String, message: String, headers: Map<String, String> = emptyMap()) =
        json(JSONObject().put("code", code).put("error", message), status, headers)

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery.orEmpty()
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            received += (path + if (query.isEmpty()) "" else "?$query") to
                (if (type.startsWith("audio/")) "[${body.size} bytes $type]" else String(body))
            val host = path.removePrefix("/").substringBefore('/')
            val rest = "/" + path.removePrefix("/").substringAfter('/', "")
            val reply = try {
                when (host) {
                    PROXY -> proxy(exchange, rest, query, body)
                    UPDATES -> updates(rest)
                    else -> DataApis.answer(host, rest, query)?.let { (status, text) ->
                        Reply(status, if (text.trimStart().startsWith("<")) "application/xml" else "application/json", text.toByteArray())
                    } ?: page(host, rest).takeIf { exchange.requestMethod == "GET" }
                } ?: fail(404, "not_found", "No such path.")
            } catch (e: Exception) {
                fail(400, "bad_request", e.message ?: "Bad request.")
            }
            reply.headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    /** Any other host: a small page that names its host and path, so a page read or a research source has text. */
    private fun page(host: String, path: String): Reply {
        val topic = URLDecoder.decode(path, "UTF-8").trim('/').replace(Regex("[-_/.+]+"), " ").replace(Regex("[<>&\"]"), "").ifBlank { "home" }
        val heading = topic.replaceFirstChar { it.uppercase() }
        return Reply(200, "text/html; charset=utf-8", ("<html><head><title>$heading - $host</title></head>" +
            "<body><h1>$heading</h1><p>This page on $host is about $topic.</p></body></html>").toByteArray())
    }

    private fun proxy(exchange: HttpExchange, path: String, query: String, body: ByteArray): Reply? {
        val method = exchange.requestMethod
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return when {
            path == "/v1/diagnostics" -> diagnostics(method, body)
            path == "/v1/models" -> json(JSONObject().put("models", JSONArray(models.map { JSONObject(it.toString()) })))
            path == "/v1/chat" -> chat(JSONObject(String(body)), token)
            path == "/v1/speak" -> speak(JSONObject(String(body)))
            path == "/v1/transcribe" -> transcribe(body)
            path == "/v1/usage" -> json(JSONObject().put("plan", if (token == null) "free" else "plus")
                .put("used", chats.get()).put("limit", if (token == null) 50 else 500).put("images", published.size))
            path == "/v1/auth/session" -> session(JSONObject(String(body)).optString("code").trim())
            path == "/v1/images" -> image(JSONObject(String(body)).optString("prompt").trim())
            path == "/v1/search" -> search(param(query, "q").trim())
            path.startsWith("/v1/gallery") -> gallery(method, path, body, token)
            else -> null
        }
    }

    private fun param(query: String, name: String) = query.split('&').map { it.split('=', limit = 2) }
        .firstOrNull { it[0] == name }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }.orEmpty()

    /** One entry per kind the app tells apart; flags are true when named ("tier" = free tier). */
    private val models = listOf(
        "orlon/auto|Orlon Auto|free vision automatic", "${CloudEngine.DEFAULT_MODEL}|DeepSeek V4.1 Flash|tier",
        "groq/llama-3.1-8b-instant:free|Llama 3.1 8B Instant|free", "${CloudEngine.FREE_DEFAULT}|Llama 3.3 70B (private)|free",
        "google/gemma-3-27b-it:free|Gemma 3 27B|free vision", "qwen/qwen3-max|Qwen3 Max|freeToday",
        "deepseek/deepseek-r2|DeepSeek R2|reasoning", "anthropic/claude-opus-5|Claude Opus 5|vision locked", "busy/always|Always Busy|tier",
    ).mapIndexed { rank, line ->
        val (id, name, flags) = line.split('|').let { Triple(it[0], it[1], it[2].split(' ')) }
        JSONObject().put("id", id).put("name", name).put("rank", rank).put("tier", if ("free" in flags || "tier" in flags) "free" else "paid")
            .apply { listOf("free", "vision", "reasoning", "locked", "freeToday", "automatic").forEach { put(it, it in flags) } }
    }

    private fun info(id: String) = models.firstOrNull { it.getString("id") == id }

    private fun chat(request: JSONObject, token: String?): Reply {
        val id = request.optString("model")
        val model = info(id) ?: return fail(400, "unknown_model", "Unknown model $id.")
        when {
            id == "busy/always" -> return fail(503, "upstream_busy", "The model is busy. Try again in a moment.")
            model.getBoolean("locked") -> return fail(402, "paid_locked", "This model needs a paid plan.")
            request.optString("quark_effort") == "max" && token == null -> return fail(403, "plan_required", "Max effort needs a paid plan.")
            request.optBoolean("quark_private") && id != "orlon/auto" && !id.startsWith("cloudflare/") ->
                return fail(400, "private", "This model is not available in private chat.")
        }
        chats.incrementAndGet()
        val messages = request.getJSONArray("messages").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        val system = messages.filter { it.optString("role") == "system" }.joinToString("\n") { it.optString("content") }
        val content = messages.last().get("content")
        val image = content is JSONArray
        val user = if (content is JSONArray) (0 until content.length()).map { content.getJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") } else content.toString()
        val headers = mutableMapOf<String, String>()
        var routed = id
        if (id == "orlon/auto") {
            val (task, to) = when {
                image -> "vision" to "google/gemma-3-27b-it:free"
                Regex("\\b(why|prove|solve|explain|step by step)\\b", I).containsMatchIn(user) -> "reasoning" to "deepseek/deepseek-r2"
                else -> "general" to CloudEngine.DEFAULT_MODEL
            }
            routed = to
            headers += mapOf("X-Quark-Auto-Model" to to, "X-Quark-Auto-Task" to task,
                "X-Quark-Auto-Name" to URLEncoder.encode(info(to)!!.getString("name"), "UTF-8"))
        }
        // The reply text comes from keyword and regex rules picked by markers in the system
        // prompt, not from a model, so the same request always gives the same text. The chosen
        // model only changes the routing headers, the reasoning events and the reported cost.
        val text = answer(system, user, image)
        val events = mutableListOf<JSONObject>()
        fun delta(key: String, value: String) = events.add(JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put(key, value)))))
        if (info(routed)!!.getBoolean("reasoning")) listOf("Weighing the question. ", "Checking the steps.").forEach { delta("reasoning", it) }
        text.split(Regex("(?<= )")).chunked(3).forEach { delta("content", it.joinToString("")) }
        // Token counts here are character counts divided by four rather than a tokenizer's count.
        // For example, a 40-character prompt reports 10 prompt tokens.
        events += JSONObject().put("choices", JSONArray()).put("usage", JSONObject().put("prompt_tokens", (system + user).length / 4)
            .put("completion_tokens", text.length / 4).put("cost", if (model.getBoolean("free")) 0.0 else text.length / 1e6))
        // Every event is built before anything is sent and goes out as one body with a known
        // length. A reader therefore sees the whole stream at once, not tokens arriving over time
        // as they would from a live event stream.
        val stream = events.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
        return Reply(200, "text/event-stream", stream.toByteArray(), headers)
    }

    /** The reply text, chosen by the call's marker (its system prompt) and built from the request. */
    private fun answer(system: String, user: String, image: Boolean): String = when {
        "You pick tools for a phone assistant" in system -> plan(user).toString()
        "Decide whether the user wants an image" in system -> imageDecision(user)
        "Write a short title" in system -> Regex("[\\p{L}\\p{N}']+").findAll(user.trim().lines().first()).take(5)
            .joinToString(" ") { it.value }.replaceFirstChar { it.uppercase() }
        "You improve prompts." in system -> user.substringAfter("Rewrite this prompt:").trim().trimEnd('.').let {
            if ("image-generation prompt" in system) "$it, clear subject and composition, soft natural light, fine detail"
            else "$it. State the goal, who it is for and the format you want, and keep it concise. [Add any context here]"
        }
        "Installed apps:" in user && "Time zone:" in user -> JSONObject().put("add", JSONArray(bootstrap(user))).toString()
        "User said:" in user -> JSONObject().put("add", JSONArray(learn(user))).toString()
        else -> reply(user, image)
    }

    private fun tool(name: String, args: JSONObject = JSONObject()) = JSONObject().put("tool", name).put("args", args)

    /** The planner's tool call: keyword rules on the `User request:` line. */
    private fun plan(prompt: String): JSONObject {
        if ("Steps already run:" in prompt) return tool("answer")
        val request = prompt.lines().lastOrNull { it.startsWith("User request:") }?.removePrefix("User request:")?.trim().orEmpty()
        val q = request.lowercase().trimEnd('.', '!', '?')
        fun has(pattern: String) = Regex(pattern, I).containsMatchIn(q)
        fun after(pattern: String) = Regex(pattern, I).find(request)?.groupValues?.get(1)?.trim()?.trimEnd('.', '!', '?')
        val day = Regex("\\b(today|tomorrow|monday|tuesday|wednesday|thursday|friday|saturday|sunday|\\d{4}-\\d{2}-\\d{2})\\b").find(q)?.value ?: "today"
        val clock = Regex("\\b(?:at|for)\\s+(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?\\b").find(q)?.groupValues?.let {
            val hour = it[1].toInt()
            JSONObject().put("hour", if (it[3] == "pm" && hour < 12) hour + 12 else if (it[3] == "am" && hour == 12) 0 else hour)
                .put("minute", it[2].ifEmpty { "0" }.toInt())
        }
        val span = Regex("(\\d+(?:\\.\\d+)?)\\s*(seconds?|secs?|minutes?|mins?|hours?|hrs?)\\b").find(q)?.groupValues?.let {
            it[1].toDouble() * (if (it[2].startsWith("h")) 3600 else if (it[2].startsWith("m")) 60 else 1)
        }
        val link = Regex("https://[^\\s\"'<>]+").find(request)?.value?.trimEnd('.', ',', '!', '?', ')')
        return when {
            link != null && has("\\b(read|summari[sz]e|what does)\\b") -> tool("read_page", JSONObject().put("url", link))
            link != null && has("\\b(visit|show|open|go to)\\b") -> tool("open_url", JSONObject().put("url", link))
            has("\\b(directions? to|navigate to|how (?:do|can) i get to)\\b") ->
                tool("directions", JSONObject().put("place", after("\\b(?:directions? to|navigate to|how (?:do|can) i get to)\\s+(.+)$").orEmpty()))
            has("\\bremind") -> {
                val args = JSONObject().put("text", (after("remind me (?:to |about )?(.+?)(?:\\s+(?:in|at|on|tomorrow|today)\\b.*)?$") ?: request)
                    .replaceFirstChar { it.uppercase() })
                if (span != null || clock == null) args.put("in_minutes", (span ?: 3600.0) / 60)
                else args.put("hour", clock.getInt("hour")).put("minute", clock.getInt("minute")).put("day", day)
                tool("reminder", args)
            }
            has("\\bnotes?\\b") && has("\\b(find|search|show|list|read|what)\\b|\\bmy notes\\b") ->
                tool("find_notes", JSONObject().put("query", after("\\b(?:about|for|on)\\s+(.+)$").orEmpty()))
            has("\\b(note|jot|write down)\\b") -> tool("save_note", JSONObject().put("text",
                request.replace(Regex("^(?:please\\s+)?(?:(?:make|take) a note(?: that)?|note(?: that| down)?|jot down|write down)[:\\s]+", I), "")
                    .trim().replaceFirstChar { it.uppercase() }))
            has("\\btimer\\b") -> tool("timer", JSONObject().put("seconds", (span ?: 60.0).toLong()))
            has("\\balarm\\b|wake me") -> tool("alarm", clock ?: JSONObject().put("hour", 7).put("minute", 0))
            has("\\b(calendar|schedule|meeting|appointment)\\b") ->
                if (has("\\b(add|put|create|book)\\b")) tool("calendar_add", (clock ?: JSONObject().put("hour", 9).put("minute", 0))
                    .put("day", day).put("title", after("\\b(?:add|put|create|book)\\s+(?:an?\\s+)?(.+?)(?:\\s+(?:to|in|on|at|for)\\b.*)?$") ?: "Event"))
                else tool("calendar_events", JSONObject().put("day", day))
            has("flash ?light|torch") -> tool("flashlight", JSONObject().put("on", (!has("\\boff\\b")).toString()))
            has("\\b(volume|mute|louder|quieter)\\b") -> tool("volume", JSONObject().put("percent",
                Regex("\\d{1,3}").find(q)?.value?.toInt() ?: if (has("mute")) 0 else 50))
            has("\\bconvert\\b|\\bhow many\\b") -> Regex("(\\d+(?:\\.\\d+)?)\\s*([a-z°]+)\\s+(?:to|in|into)\\s+([a-z°]+)").find(q)?.groupValues
                ?.let { tool("convert", JSONObject().put("value", it[1].toDouble()).put("from", it[2]).put("to", it[3])) }
                ?: Regex("how many\\s+([a-z°]+)\\s+(?:are\\s+)?in\\s+(?:an?\\s+)?([a-z°]+)").find(q)?.groupValues
                    ?.let { tool("convert", JSONObject().put("value", 1).put("from", it[2]).put("to", it[1])) } ?: tool("answer")
            has("\\bcalculate\\b|\\bcompute\\b|\\d\\s*[-+*/^x×%]\\s*\\d|\\d%\\s*of") -> tool("calculate", JSONObject().put("expression",
                Regex("[-+*/^().%x×\\d\\s]*\\d[-+*/^().%x×\\d\\s]*").findAll(q.replace(Regex("%\\s*of"), "% *"))
                    .maxByOrNull { it.value.trim().length }!!.value.replace(Regex("[x×]"), "*").trim()))
            has("^(?:open|launch|start)\\s") -> tool("open_app", JSONObject().put("name",
                after("^(?:open|launch|start)\\s+(?:the\\s+|my\\s+)?(.+?)(?:\\s+app)?$").orEmpty().replaceFirstChar { it.uppercase() }))
            has("\\b(search|look up|find out|latest|news|who won)\\b") -> tool("web_search", JSONObject().put("query",
                request.replace(Regex("^(?:please\\s+)?(?:search(?: the web)?(?: for)?|look up|find out)\\s+", I), "").trimEnd('.', '?', '!')))
            else -> tool("answer")
        }
    }

    /** A JSON decision as ImageIntent.semanticGeneration reads it. */
    private fun imageDecision(prompt: String): String {
        val text = prompt.substringAfterLast("Message:").trim()
        fun has(words: String) = Regex("\\b($words)\\b", I).containsMatchIn(text)
        val (intent, prompt) = when {
            has("make it|change|turn it|add|remove|replace|edit") && has("it|this|that|the (?:image|picture|photo)") -> "edit" to text
            has("draw|paint|sketch") || has("generate|create|make|design|render|show me|give me") &&
                has("image|picture|photo|drawing|painting|illustration|logo|poster|wallpaper|portrait|art") ->
                "generate" to (Regex("\\bof\\s+(.+)$", I).find(text.trim())?.groupValues?.get(1) ?: text)
            else -> "none" to ""
        }
        return JSONObject().put("intent", intent).put("confidence", 0.95).put("prompt", prompt.trim().trimEnd('.', '!')).toString()
    }

    private val likes = listOf(
        Regex("\\bmy name is (\\p{L}+)", I) to "Name is %s.",
        Regex("\\bi (?:really )?(?:like|love|enjoy|adore) (.+)", I) to "Likes %s.",
        Regex("\\bi (?:really )?(?:hate|dislike|can't stand|don't like) (.+)", I) to "Dislikes %s.",
        Regex("\\bi work as (.+)", I) to "Works as %s.",
        Regex("\\bi live in (.+)", I) to "Lives in %s.",
        Regex("\\bi(?:'m| am) (an? .+)", I) to "Is %s.",
    )

    /** Memory learning: lasting facts from what the user said. */
    private fun learn(prompt: String): List<String> {
        val said = prompt.substringAfter("User said:").substringBefore("Assistant replied:")
        val facts = said.split(Regex("[.!;\\n]+|,?\\s+but\\s+|,?\\s+and\\s+(?=i\\b)", I)).flatMap { part ->
            likes.mapNotNull { (regex, form) -> regex.find(part.trim())?.let { form.format(it.groupValues[1].trim()) } }
        }
        return (facts + if ("thumbs DOWN" in prompt) listOf("Prefers shorter answers.") else emptyList()).distinct().take(3)
    }

    /** Get to know me: hedged facts from the city, time zone and installed apps. */
    private fun bootstrap(prompt: String): List<String> {
        fun line(key: String) = prompt.lines().firstOrNull { it.startsWith(key) }?.removePrefix(key)?.trim().orEmpty()
        val apps = line("Installed apps:").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val out = mutableListOf(line("City:").takeIf { it.isNotEmpty() && it != "unknown" }
            ?.let { "Seems to be based near $it." } ?: "Likely lives in the ${line("Time zone:")} time zone.")
        apps.firstOrNull { Regex("spotify|music", I).containsMatchIn(it) }?.let { out += "Probably streams music on $it." }
        apps.filter { app -> out.none { app in it } && !Regex("settings|camera|clock|calculator|files|phone|messages|contacts|system", I)
            .containsMatchIn(app) }.take(2).forEach { out += "Seems to use $it often." }
        return out
    }

    private val STOP = setOf("the", "and", "what", "are", "how", "why", "who", "can", "you", "your", "for", "with", "about",
        "tell", "please", "this", "that", "does", "when", "where", "which", "give", "some", "have", "there", "from")

    /** Any other chat: a short reply about the last user message that does not repeat it. */
    private fun reply(user: String, image: Boolean): String {
        if (Regex("^(hi|hello|hey)\\b", I).containsMatchIn(user.trim())) return "Hello! How can I help you today?"
        val words = Regex("[\\p{L}\\p{N}']+").findAll(user).map { it.value }.toList()
        val topic = words.filter { it.length > 2 && it.lowercase() !in STOP }.distinct().sortedByDescending { it.length }.take(2)
        return buildString {
            if (image) append("The photo shows a clear scene. ")
            append(if (topic.isEmpty()) "Here is a short answer." else "Here is a short answer about ${topic.joinToString(" and ")}.")
            Regex("= (\\S+) \\(exact (?:calculation|conversion)\\)").find(user)?.let { append(" The result is ${it.groupValues[1]}.") }
            Regex("https://[^\\s\"')\\]]+").find(user)?.let { append(" Source: [${it.value.substringAfter("//").substringBefore('/')}](${it.value}).") }
        }
    }

    private fun speak(request: JSONObject): Reply {
        val text = request.optString("text").trim()
        if (text.isEmpty()) return fail(400, "empty", "Nothing to say.")
        val audio = OfflineTts(OfflineTtsConfig()).generate(text, Math.floorMod(request.optString("voice").hashCode(), 5), 1f)
        return Reply(200, "audio/wav", LocalVoice.wav(audio.samples, audio.sampleRate))
    }

    /** Text from the audio: how long it lasts, or nothing when it is silent. */
    private fun transcribe(wav: ByteArray): Reply {
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF") return fail(400, "bad_audio", "Send a WAV recording.")
        val data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val count = (wav.size - 44) / 2
        val peak = (0 until count).maxOfOrNull { Math.abs(data.getShort(44 + it * 2).toInt()) } ?: 0
        val seconds = count.toDouble() / data.getInt(24).coerceAtLeast(1)
        return json(JSONObject().put("text", if (peak < 300) "" else "I spoke for %.1f seconds".format(Locale.US, seconds)))
    }

    private fun session(code: String): Reply {
        if (code.isEmpty()) return fail(400, "bad_code", "The sign-in code is missing.")
        val name = "user-" + sha256Hex(code).take(8)
        return json(JSONObject().put("token", "tok-$name").put("user", JSONObject().put("username", name).put("email", "$name@example.com")))
    }

    private val COLOURS = mapOf("red" to 0xD03030, "yellow" to 0xF0D020, "green" to 0x30A040, "blue" to 0x3050D0, "black" to 0x101010, "white" to 0xF8F8F8)

    /** A small solid JPEG whose colour comes from the prompt, and a proof the gallery checks. */
    private fun image(prompt: String): Reply {
        if (prompt.isEmpty()) return fail(400, "empty_prompt", "Describe the image.")
        // Every picture is a 64 by 64 square of one colour, taken from the first colour word found
        // in map order, or else from the prompt's hash. Two prompts with no colour words therefore
        // differ only in shade. For example, "a red and blue kite" is red.
        val rgb = COLOURS.entries.firstOrNull { Regex("\\b${it.key}\\b", I).containsMatchIn(prompt) }?.value ?: (prompt.hashCode() and 0xFFFFFF)
        val picture = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) picture.setRGB(x, y, rgb)
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
        val base64 = Base64.getEncoder().encodeToString(jpeg)
        return json(JSONObject().put("image", base64).put("proof", proof(base64)))
    }

    private fun proof(base64: String) = sha256Hex("proof:$base64").take(32)

    private fun gallery(method: String, path: String, body: ByteArray, token: String?): Reply? {
        val parts = path.removePrefix("/v1/gallery").split('/').filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() && method == "GET" -> json(JSONObject().put("items", JSONArray(published.map { (id, item) ->
                JSONObject().put("id", id).put("owner", item.first) })))
            parts.isEmpty() && method == "POST" -> {
                val owner = token?.removePrefix("tok-") ?: return fail(401, "sign_in", "Sign in to publish.")
                val request = JSONObject(String(body))
                val image = request.optString("image")
                if (image.isEmpty() || request.optString("proof") != proof(image)) return fail(403, "bad_proof", "Only images made in Orlon can be published.")
                val id = sha256Hex(image).take(16)
                published[id] = owner to Base64.getMimeDecoder().decode(image)
                json(JSONObject().put("id", id).put("owner", owner))
            }
            parts.size == 2 && method == "GET" && parts[1] in setOf("image", "thumb") ->
                published[parts[0]]?.let { Reply(200, "image/jpeg", it.second) }
            else -> null
        }
    }

    private fun search(query: String): Reply {
        if (query.isEmpty()) return fail(400, "empty_query", "Type something to search for.")
        // Search gives two made-up results on example hosts rather than real ones. Their URL slug
        // is the first six words of the query, lowercased and joined by hyphens. For example,
        // "Best Pizza, Rome!" gives the slug best-pizza-rome.
        val slug = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.take(6).joinToString("-")
        return json(JSONObject().put("results", JSONArray(listOf("www.example.com" to "Overview", "news.example.org" to "Latest news")
            .map { (site, kind) -> JSONObject().put("title", "$kind: $query").put("url", "https://$site/$slug").put("snippet", "$kind of $query.") })))
    }

    private fun diagnostics(method: String, body: ByteArray): Reply {
        val cors = mapOf("Access-Control-Allow-Origin" to "*", "Access-Control-Allow-Methods" to "POST, OPTIONS",
            "Access-Control-Allow-Headers" to "Content-Type, X-Quark-Device")
        return when {
            method == "OPTIONS" -> Reply(204, "text/plain", ByteArray(0), cors)
            method != "POST" || runCatching { JSONObject(String(body)) }.isFailure -> fail(400, "bad_report", "POST a JSON report.", cors)
            else -> json(JSONObject().put("ok", true).put("id", sha256Hex(String(body)).take(12)), 200, cors)
        }
    }

    private val APK = "Orlon 2.8.161 stand-in package\n".toByteArray()

    private fun updates(path: String): Reply? = when (path) {
        "/v1/releases/latest" -> json(JSONObject().put("release", JSONObject().put("versionName", "2.8.161").put("versionCode", 343)
            .put("apkPath", "/v1/releases/343/orlon.apk").put("size", APK.size).put("sha256", sha256Hex(APK))))
        "/v1/releases/343/orlon.apk" -> Reply(200, "application/vnd.android.package-archive", APK)
        else -> null
    }

    private fun sha256Hex(text: String) = sha256Hex(text.toByteArray())
    private fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
