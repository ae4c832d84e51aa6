package com.mivirel.assistant

/**
 * MemoryProfile — turns the flat list of remembered facts into a grouped
 * "what the assistant knows about you": About them, Likes, Dislikes,
 * Goals, How they like answers. Categories are heuristic, but every fact
 * lands in exactly one, so the profile view never drops or duplicates anything.
 */
object MemoryProfile {
    const val ABOUT = "About them"
    const val LIKES = "Likes"
    const val DISLIKES = "Dislikes"
    const val GOALS = "Goals"
    const val STYLE = "How they like answers"

    private val DISLIKE = Regex(
        "^(dislikes|hates|avoids|can[’']?t stand|cannot stand|is not a fan|isn[’']?t a fan|doesn[’']?t like|does not like|is allergic|never )",
        RegexOption.IGNORE_CASE,
    )
    private val STYLE_WORDS = Regex(
        "\\b(answers?|repl(?:y|ies)|responses?|explanations?|tone|wording|replies)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val LIKE = Regex("^(likes|loves|enjoys|is into|adores|is a fan|favou?rite|has a soft spot|prefers)", RegexOption.IGNORE_CASE)
    private val GOAL = Regex("^(wants|plans|is planning|is learning|is saving|is training|is preparing|aims|hopes|is trying|goal|dreams)", RegexOption.IGNORE_CASE)

    /** The single category a fact belongs to (order matters: dislikes before likes). */
    fun categoryOf(fact: String): String = when {
        // About how the assistant should TALK: a wish + an answer-shaped noun.
        STYLE_WORDS.containsMatchIn(fact) &&
            Regex("^(prefers|wants|likes|dislikes|hates)", RegexOption.IGNORE_CASE).containsMatchIn(fact) -> STYLE
        DISLIKE.containsMatchIn(fact) -> DISLIKES
        LIKE.containsMatchIn(fact) -> LIKES
        GOAL.containsMatchIn(fact) -> GOALS
        else -> ABOUT
    }

    /**
     * Group facts by category in display order, dropping empty sections. Every
     * input fact appears in exactly one group.
     */
    fun group(items: List<String>): Map<String, List<String>> {
        val order = listOf(ABOUT, LIKES, DISLIKES, GOALS, STYLE)
        val byCat = order.associateWith { category -> items.filter { categoryOf(it) == category } }
        return byCat.filterValues { it.isNotEmpty() }
    }

    /** One newline-separated summary block, a line per category. */
    fun describe(items: List<String>): String =
        group(items).entries.joinToString("\n") { (cat, facts) -> "$cat: ${facts.joinToString(" ")}" }
}
