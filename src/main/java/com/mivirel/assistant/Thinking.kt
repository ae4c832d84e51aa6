package com.mivirel.assistant

/** How much the model should reason for a reply. */
object Thinking {
    private val build = Regex(
        "\\b(?:build|make|create|code|write|design|program|develop|generate)\\b.*\\b(?:app|apps|game|games|page|web ?page|website|site|tool|widget|calculator|quiz|timer|tracker|dashboard|ui)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** The question asks to build an app, game, page or tool. */
    fun isBuild(question: String) = build.containsMatchIn(question)

    /** Reasoning effort for the chosen level; voice replies think one step lighter. Null for an unknown level. */
    fun effort(level: String, voiceMode: Boolean): String? = when (level) {
        "low" -> "low"
        "medium" -> if (voiceMode) "low" else "medium"
        "high", "max" -> if (voiceMode) "medium" else "high"
        else -> null
    }
}
