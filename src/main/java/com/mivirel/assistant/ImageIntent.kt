package com.mivirel.assistant

import org.json.JSONObject

object ImageIntent {
    private val LEAD = Regex(
        "^(?:(?:hey|hi|hello|yo|ok|okay)[,!]?\\s+(?:(?:${Brand.WAKE_NAMES}|bro|dude|man|mate)[,!]?\\s+)?)?" +
            "(?:(?:please|pls|plz|can you|could you|would you|will you|can u|could u|go ahead and|just|i want you to|i need you to|i'd like you to)\\s+)*"
    )
    // Verbs that ask for a picture ("draw a cat", "draw me a robot"), unless an idiom follows.
    private val ALWAYS = Regex("^(draw|paint|sketch|illustrate|doodle|render)\\b\\s*(?:me|us)?\\s*(.*)$")
    // "image generator" / "image gen" names the task explicitly.
    private val GEN_PHRASE = Regex("^(?:image|img|picture|pic|photo|art)\\s*gen(?:erate|erator)?\\b\\s*(?:me|us)?\\s*(.*)$")
    // Ambiguous verbs: the words after them decide whether a picture is meant.
    private val MAKE = Regex("^(make|create|generate|gen|design|produce|imagine|conjure|whip up|give)\\b\\s*(?:me|us)?\\s*(.*)$")
    // Image noun first: "image of ..." / "picture of ..." always means a picture.
    private val NOUN_FIRST = Regex("^(?:an?|the|some)?\\s*(?:image|picture|pic|drawing|illustration)s?\\s+of\\s+(.+)$")
    private val IMAGE_NOUNS = setOf("image", "images", "img", "picture", "pictures", "pic", "pics", "photo", "photos", "photograph", "drawing", "drawings", "illustration", "illustrations", "logo", "logos", "wallpaper", "wallpapers", "artwork", "painting", "portrait", "icon", "icons", "poster", "sticker", "stickers", "avatar", "cartoon", "sketch", "render", "mockup", "banner", "thumbnail", "meme", "memes", "emoji", "comic", "watercolor", "watercolour")
    // "draw a conclusion", "draw attention to", "draw the line"... - idioms.
    private val IDIOM_AFTER_DRAW = Regex("^(?:a\\s+)?(?:conclusions?|attention|blood|breath|inspiration|from|on|up|out|near|back|a\\s+bath|lots|straws?|the\\s+curtains?|the\\s+line\\s+at)\\b.*")
    // Words that mark a request for something other than an image.
    private val DENY = setOf("list", "lists", "plan", "plans", "schedule", "poem", "poems", "story", "stories", "essay", "summary", "email", "emails", "message", "messages", "letter", "song", "songs", "joke", "jokes", "recipe", "code", "script", "program", "app", "apps", "website", "site", "page", "game", "table", "outline", "resume", "cv", "speech", "report", "note", "notes", "quiz", "playlist", "budget", "workout", "meal", "itinerary", "name", "names", "idea", "ideas", "title", "titles", "caption", "captions", "tweet", "post", "article", "document", "doc", "sentence", "paragraph", "response", "reply", "template", "function", "class", "test", "tests", "spreadsheet", "sheet", "chart", "graph", "presentation", "slide", "slides", "deck", "timeline", "routine", "strategy", "pitch", "proposal", "contract", "invoice", "agenda", "checklist", "tutorial", "guide", "lesson", "review", "haiku", "lyrics", "sonnet", "limerick", "sql", "query", "regex", "formula", "tool", "command", "file", "folder", "account", "reminder", "timer", "alarm", "appointment", "reservation", "decision", "difference", "sense", "money", "time", "progress", "sure", "mistake", "wish", "choice", "deal", "point", "fun", "it", "that", "this", "them", "him", "her", "you", "out", "up", "sentences", "question", "questions", "answer", "answers", "comparison", "translation", "explanation", "example", "examples", "step", "steps", "rules", "rule", "prompt", "prompts")

    // Extracts the image description from a request for a picture, or null
    // when the message does not ask for one.
    fun prompt(message: String): String? {
        val original = message.trim()
        if (original.isEmpty() || original.length > 400 || original.contains("```")) return null
        if (original.count { it == '\n' } > 2) return null
        val lower = original.lowercase().trimEnd('.', '!', '?')
        val lead = LEAD.find(lower)?.value?.length ?: 0
        val body = lower.substring(lead)
        val bodyOriginal = original.substring(lead.coerceAtMost(original.length)).trimEnd('.', '!', '?')
        ALWAYS.find(body)?.let { match ->
            val rest = match.groupValues[2]
            if (rest.isBlank() || IDIOM_AFTER_DRAW.matches(rest)) return null
            return promptClean(bodyOriginal.drop(match.groupValues[1].length).trimStart().removePrefix("me ").removePrefix("us "))
        }
        GEN_PHRASE.find(body)?.let { match ->
            if (match.groupValues[1].isBlank()) return null
            // group 1 ends the match, so its length locates it from the right —
            // this keeps the user's own capitalisation.
            return promptClean(bodyOriginal.drop(body.length - match.groupValues[1].length))
        }
        NOUN_FIRST.find(body)?.let { match ->
            // NOUN_FIRST's first/only group is the tail after "X of ".
            return promptClean(bodyOriginal.drop(body.length - match.groupValues[1].length))
        }
        MAKE.find(body)?.let { match ->
            val verb = match.groupValues[1]
            val rest = match.groupValues[2].removePrefix("a ").removePrefix("an ").removePrefix("the ").removePrefix("some ").removePrefix("my ").trim()
            if (rest.isBlank()) return null
            val words = rest.split(Regex("\\s+")).filter { it.isNotBlank() }
            if (words.isEmpty() || words.first() in DENY) return null
            val imageNoun = words.any { it in IMAGE_NOUNS }
            // "give" only counts together with an image noun.
            if (verb == "give") {
                if (!imageNoun || !Regex("\\b(?:images?|pictures?|pics?|photos?|photographs?|drawings?|illustrations?|paintings?|portraits?|sketch(?:es)?|renders?)\\s+of\\s").containsMatchIn(rest)) return null
                val from = bodyOriginal.lowercase().indexOf(" of ") + 4
                return promptClean(bodyOriginal.substring(from))
            }
            if (imageNoun) {
                val imageOf = Regex("\\b(?:images?|pictures?|pics?|photos?|photographs?|drawings?|illustrations?|paintings?|portraits?|sketch(?:es)?|renders?)\\s+of\\s").find(rest)
                val target = if (imageOf != null) {
                    val from = bodyOriginal.lowercase().indexOf(" of ") + 4
                    bodyOriginal.substring(from)
                } else {
                    bodyOriginal.drop(body.length - match.groupValues[2].length)
                }
                return promptClean(target)
            }
            // No artifact noun: only a short phrase without task words is taken
            // as an image description.
            if (words.size > 8) return null
            if (words.any { it in DENY }) return null
            return promptClean(bodyOriginal.drop(body.length - match.groupValues[2].length))
        }
        return null
    }

    // Result of image-mode detection: the prompt to send, the image it is
    // based on, and whether it edits an existing image.
    data class Generation(
        val prompt: String,
        val source: Source?,
        val editing: Boolean,
        // Previously-generated image to edit (16-hex id), when the request
        // modifies an image from earlier in the chat.
        val referenceId: String? = null
    )

    enum class Source { ATTACHMENT, PREVIOUS }

    fun generation(
        message: String,
        hasAttachment: Boolean,
        hasPrevious: Boolean,
        privateMode: Boolean = false,
        hasDocument: Boolean = false,
        turns: List<Pair<String, String>> = emptyList()
    ): Generation? {
        // No image generation in private mode or while a document is open.
        if (privateMode || hasDocument) return null
        // A location follow-up to an earlier image request continues that edit.
        val clarification = if (hasPrevious && !hasAttachment) clarification(message, turns) else null
        val edited = clarification?.first ?: editPrompt(message, hasAttachment || hasPrevious)
        val prompt = edited ?: prompt(message) ?: return null
        val source = when {
            hasAttachment -> Source.ATTACHMENT
            edited != null -> Source.PREVIOUS
            else -> null
        }
        val finalPrompt = when {
            edited != null -> "Edit image 0: $edited. Keep the rest of the picture unchanged."
            hasAttachment -> "Use image 0 as a visual reference to create this image: $prompt"
            else -> prompt
        }
        return Generation(finalPrompt, source, editing = edited != null, referenceId = clarification?.second)
    }

    // Whether the message is worth a model-based image intent check: it needs
    // image vocabulary in the message or the last two turns, or a reference image.
    fun needsSmartDetection(message: String, hasReference: Boolean, turns: List<Pair<String, String>>): Boolean {
        if (message.isBlank() || message.length > 700 || message.contains("```")) return false
        val vocab = Regex("(?i)\\b(?:imag(?:e|es|ine|ining)|pic(?:s|ture|tures)?|photos?|draw(?:ing)?|paint(?:ing)?|illustrat\\w*|render\\w*|logos?|wallpapers?|artwork|posters?|avatars?|stickers?|visuali[sz]\\w*|show|see|looks? like|creat\\w*|generat\\w*|design\\w*)\\b")
        if (!hasReference && message.lowercase().split(Regex("\\s+")).any { it in IMAGE_NOUNS }) return true
        if (vocab.containsMatchIn(message) || hasReference) return true
        return turns.takeLast(2).any { vocab.containsMatchIn(it.second) }
    }

    // Accepts a model decision only when its confidence is between 0.9 and 1.0.
    fun semanticGeneration(
        decision: JSONObject,
        hasAttachment: Boolean,
        hasPrevious: Boolean,
        privateMode: Boolean = false,
        hasDocument: Boolean = false
    ): Generation? {
        if (privateMode || hasDocument) return null
        val intent = decision.optString("intent")
        val confidence = decision.optDouble("confidence", 0.0)
        val prompt = decision.optString("prompt").trim()
        if (intent !in listOf("generate", "edit")) return null
        if (!confidence.isFinite() || confidence < 0.9 || confidence > 1.0) return null
        if (prompt.length !in 2..600) return null
        val editing = intent == "edit"
        if (editing && !hasAttachment && !hasPrevious) return null
        val source = when {
            hasAttachment -> Source.ATTACHMENT
            editing -> Source.PREVIOUS
            else -> null
        }
        val finalPrompt = when {
            editing -> "Edit image 0: $prompt. Keep the rest of the picture unchanged."
            hasAttachment -> "Use image 0 as a visual reference to create this image: $prompt"
            else -> prompt
        }
        return Generation(finalPrompt, source, editing = editing)
    }

    // A short single-line follow-up naming a location within the previous
    // scene ("behind the monster on the tower"). Questions and code blocks
    // never count.
    private fun clarificationLocation(s: String): Boolean {
        if (s.length > 120 || '\n' in s || '?' in s || "```" in s) return false
        val cleaned = s.trim().lowercase().replace(Regex("^(?:no[, ]+|i mean\\s+|not that[, ]+|actually[, ]+)+"), "")
        // Days and other time words describe when, not where.
        val time = Regex("\\b(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday|today|tomorrow|yesterday|week|month|year)\\b")
        if (time.containsMatchIn(cleaned)) return false
        val location = Regex("^(?:(?:on|in|at|behind|inside|outside|above|below|under|near)\\s+.+|the\\s+.{1,50}\\s+(?:on|in|at|behind|above|below)\\s+.+)$")
        return location.matches(cleaned)
    }

    // A location follow-up reuses the previous generation's input. Returns the
    // edit prompt and the source image id, or null to fall back to plain text.
    private fun clarification(message: String, turns: List<Pair<String, String>>): Pair<String, String?>? {
        if (!clarificationLocation(message)) return null
        val recent = turns.filter { it.first == "user" || it.first == "assistant" }
        val assistantIndex = recent.indexOfLast { it.first == "assistant" && latestImage(listOf(it)) != null }
        if (assistantIndex < 1 || recent.size - assistantIndex > 7) return null
        for (later in recent.drop(assistantIndex + 1)) {
            if (later.first == "user" && !clarificationLocation(later.second)) return null
        }
        val previous = recent[assistantIndex - 1]
        if (previous.first != "user") return null
        val basePrompt = editPrompt(previous.second, true) ?: return null
        val amended = "$basePrompt. Specifically: ${message.trim()}"
        val editPrompt = editPrompt(amended, true) ?: return null
        return editPrompt to latestImage(recent.take(assistantIndex - 1))
    }

    // 16-hex id of the most recent assistant [[image:id]] marker.
    fun latestImage(turns: List<Pair<String, String>>): String? =
        turns.asReversed().firstNotNullOfOrNull { (role, text) ->
            if (role != "assistant") null
            else Regex("\\[\\[image:([a-f0-9]{16})\\]\\]").findAll(text).lastOrNull()?.groupValues?.get(1)
        }

    // "make it neon" / "add a hat" only edit when there is an image to edit —
    // they return the instruction itself as the edit prompt.
    fun editPrompt(message: String, hasImage: Boolean): String? {
        if (!hasImage || message.length > 400 || message.contains("```")) return null
        if (message.count { it == '\n' } > 2) return null
        val stripped = message.trim().replace(Regex("(?i)^(?:also|now|and|then)\\s+"), "")
        val lead = LEAD.find(stripped.lowercase())?.value?.length ?: 0
        val body = stripped.drop(lead).trim()
        val lower = body.lowercase()
        // Tool/domain requests are never edit instructions — "remove brightness
        // control lol" must fall through to plain chat, not rewrite an image.
        if (Regex("\\b(alarm|timer|reminder|calendar|notes?|account|password|email|playlist|code|function|list|schedule|memory|volume|brightness|settings|contacts?|apps?)\\b").containsMatchIn(lower)) return null
        val editVerb = Regex("^(?:(?:add|put|include|insert|remove|erase|delete|replace|change|edit|adjust|brighten|darken|crop|rotate|flip)\\b|get\\s+rid\\s+of\\b|(?:make|turn|set)\\s+(?:it|this|that|the)\\b)")
        if (!editVerb.containsMatchIn(lower)) return null
        val words = body.split(Regex("\\s+"))
        return if (words.size >= 2) body else null
    }

    fun refersToImage(message: String): Boolean =
        Regex("(?i)\\b(?:in|about|describe|explain|look at)\\s+(?:it|this|that|the (?:image|picture|photo|drawing))\\b|\\b(?:this|that|the) (?:image|picture|photo|drawing)\\b")
            .containsMatchIn(message)

    private fun promptClean(raw: String): String? {
        var s = raw.trim()
        s = s.removePrefix("").removeSuffix(" for me").removeSuffix(" please").trim()
        return s.takeIf { it.length >= 2 }
    }
}
