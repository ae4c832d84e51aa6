package com.mivirel.assistant

/** Study helpers for the live answers: plain arithmetic questions worked out exactly with [Calc]. */
object StudySupport {
    private val ASK = Regex("^(?:what(?:'s| is)|calculate|compute|how much is|solve)\\s+", RegexOption.IGNORE_CASE)
    private val OPERATOR = Regex("[-+*/^%×÷]|\\d\\s*x\\s*\\d|\\b(?:sqrt|ln|log|sin|cos|tan|abs)\\b", RegexOption.IGNORE_CASE)

    /** "what is 12 * 4" → "12 * 4 = 48"; null when the question is not plain arithmetic. */
    fun arithmetic(question: String): String? {
        val expr = question.trim().replace(ASK, "").trimEnd('?', '!', '.', ' ', '=').trim()
        if (!expr.any { it.isDigit() } || !OPERATOR.containsMatchIn(expr) || expr.toDoubleOrNull() != null) return null
        val value = runCatching { Calc.evaluate(expr) }.getOrNull() ?: return null
        return "$expr = ${Calc.format(value)}"
    }
}
