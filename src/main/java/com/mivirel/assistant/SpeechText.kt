/*
 * Prepares assistant replies for speech: tone picks a pitch and volume pair from keyword matches,
 * and normalize rewrites written text into words. normalize runs its regex passes in a fixed
 * order, each on the previous pass's output, so moving one pass can change what later passes see.
 * Markup, links and emoji go first, then abbreviations, money, degrees, percents, units, dates,
 * times and symbols, and punctuation and spacing are tidied last.
 */
package com.mivirel.assistant

import java.util.Locale

/** Context-aware emotion tone and text normalization for speech output. */
object SpeechText {
    /**
     * The neutral tone uses 1.0 for both values, and the other tones sit slightly above or below
     * it.
     */
    data class Tone(val name: String, val pitch: Float, val volume: Float)

    private val months = listOf("January","February","March","April","May","June","July","August","September","October","November","December")
    /**
     * Keys are lowercase because matches are lowercased before lookup; the pattern built from them
     * tries longer keys first, so "km/h" wins over "km" and "m".
     */
    private val units = linkedMapOf(
        "km/h" to "kilometers per hour", "mph" to "miles per hour", "m/s" to "meters per second",
        "km" to "kilometers", "mi" to "miles", "m" to "meters", "cm" to "centimeters", "mm" to "millimeters", "ft" to "feet",
        "kg" to "kilograms", "g" to "grams", "lb" to "pounds", "lbs" to "pounds", "oz" to "ounces",
        "ml" to "milliliters", "l" to "liters", "gal" to "gallons",
        "kb" to "kilobytes", "mb" to "megabytes", "gb" to "gigabytes", "tb" to "terabytes",
        "ms" to "milliseconds", "s" to "seconds", "sec" to "seconds", "min" to "minutes", "mins" to "minutes",
        "hr" to "hours", "hrs" to "hours", "kcal" to "calories", "cal" to "calories", "kwh" to "kilowatt hours",
        "w" to "watts", "v" to "volts", "hz" to "hertz",
    )
    private val abbreviations = listOf("e.g." to "for example", "i.e." to "that is", "etc." to "and so on", "vs." to "versus",
        "approx." to "about", "Dr." to "Doctor", "Mr." to "Mister", "Mrs." to "Missus", "Ms." to "Miz", "St." to "Saint",
        "Jr." to "Junior", "Sr." to "Senior", "a.m." to "AM", "p.m." to "PM", "No." to "number")

    /** Choose a tone for a reply, given what the user said. */
    fun tone(reply: String, user: String = ""): Tone {
        val r = reply.lowercase(); val u = user.lowercase()
        return when {
            // Cases are checked top to bottom and the first match wins, so a distressed user gets
            // "gentle" even when the reply is celebratory.
            Regex("\\b(sad|upset|worried|lonely|scared|hurt|anxious|stressed|sick)\\b").containsMatchIn(u) ||
                Regex("\\b(i'm sorry|i’m sorry|sorry to hear|that sounds (hard|difficult|tough))\\b").containsMatchIn(r) ->
                Tone("gentle", 0.95f, 0.88f)
            // A reply ending in "!" is cheerful before the serious check runs, so "Be careful!"
            // comes out cheerful.
            Regex("\\b(congratulations|awesome|great news|amazing|fantastic|well done)\\b").containsMatchIn("$r $u") || r.trim().endsWith("!") ->
                Tone("cheerful", 1.06f, 1.0f)
            Regex("\\b(warning|be careful|dangerous|important|unfortunately|emergency|call 911)\\b").containsMatchIn(r) ->
                Tone("serious", 0.97f, 0.98f)
            r.trim().endsWith("?") -> Tone("curious", 1.03f, 1.0f)
            else -> Tone("neutral", 1.0f, 1.0f)
        }
    }

    fun normalize(input: String): String {
        var t = input
        t = t.replace(Regex("```[\\s\\S]*?```"), " Here is the code. ")
        // A Markdown link keeps only its label text.
        t = t.replace(Regex("\\[([^\\]]+)\\]\\([^)]*\\)"), "$1")
        t = t.replace(Regex("https?://\\S+|www\\.\\S+"), "the link")
        t = t.replace(Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}]"), "")
        // (?m) lets ^ match at each line start, so every bullet or numbered marker goes, not just
        // the first.
        t = t.replace(Regex("(?m)^\\s*(?:[-*+•]|\\d+[.)])\\s+"), "")
        // "#" and "~" are kept before a digit so that later passes can read them as "number" and
        // "about".
        t = t.replace(Regex("[*_`>|]+|[#~]+(?!\\d)"), " ")
        // Matches only where no letter precedes; case is ignored only for lowercase keys, and "No." only
        // stands for "number" before a digit.
        for ((a, b) in abbreviations) { val q = Regex.escape(a) + if (a == "No.") "(?=\\s?\\d)" else ""; t = t.replace(Regex("(?<![A-Za-z])$q", if (a[0].isLowerCase()) setOf(RegexOption.IGNORE_CASE) else emptySet()), b) }
        // "$1,250.5" gives "1250 dollars and 50 cents", "$1.50" gives "1 dollar and 50 cents",
        // "$2.5k" gives "2.5 thousand dollars", and "$3.00" has zero cents and gives "3 dollars".
        t = t.replace(Regex("([\$€£])\\s?(\\d[\\d,]*)(?:\\.(\\d{1,2}))?(?:\\b|(?=k\\b))(\\s?(?:million|billion|thousand|k)\\b)?")) { m ->
            val cur = when (m.groupValues[1]) { "$" -> "dollars"; "€" -> "euros"; else -> "pounds" }
            val whole = m.groupValues[2].replace(",", ""); val cents = m.groupValues[3].padEnd(2,'0').takeIf { m.groupValues[3].isNotEmpty() }?.toInt()
            val scaleWord = m.groupValues[4].trim()
            val scale = if (scaleWord.equals("k", true)) " thousand" else if (scaleWord.isNotEmpty()) " $scaleWord" else ""
            var c = cur; if (whole == "1" && scale.isEmpty()) c = c.removeSuffix("s")
            if (cents != null && cents > 0 && scale.isEmpty()) "$whole $c and $cents cent${if (cents==1) "" else "s"}"
            // "$1.5 million" keeps its decimal: "1.5 million dollars".
            else "$whole${if (scale.isEmpty() || m.groupValues[3].isEmpty()) "" else "." + m.groupValues[3]}$scale $c"
        }
        // The Fahrenheit and Celsius passes must come before the bare-degree pass, which would
        // otherwise consume the symbol.
        t = t.replace(Regex("(\\d)\\s?°\\s?F\\b"), "$1 degrees Fahrenheit")
        t = t.replace(Regex("(\\d)\\s?°\\s?C\\b"), "$1 degrees Celsius")
        t = t.replace(Regex("(\\d)\\s?°"), "$1 degrees")
        t = t.replace(Regex("(\\d)\\s?%"), "$1 percent")
        val unitAlt = units.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        // The lookahead skips a unit followed by "." or "/" and a word character, such as the "mb"
        // in "2mb.txt".
        t = t.replace(Regex("(\\d)\\s?($unitAlt)\\b(?![./]\\w)", RegexOption.IGNORE_CASE)) { m ->
            var unit = units[m.groupValues[2].lowercase()] ?: m.groupValues[2]
            val num = m.groupValues[1]
            // "5G" is a network generation and "1990s" a decade, not grams or seconds.
            if (m.groupValues[2] == "G" || Regex("\\b\\d{3}0s$").containsMatchIn(t.substring(0, m.range.last + 1))) return@replace m.value
            // This reads the text as it was before this pass. The unit becomes singular only when
            // the number is exactly 1.
            if (num == "1" && (m.range.first == 0 || t[m.range.first - 1] !in "0123456789.,")) unit = unit.removeSuffix("s")
            "$num $unit"
        }
        // toInt drops the day's leading zero, and months outside 1..12 are left as written; this
        // runs before the dash-to-"to" pass, which would otherwise turn the dashes into "to".
        t = t.replace(Regex("\\b(\\d{4})-(\\d{2})-(\\d{2})\\b")) { m ->
            val mo = m.groupValues[2].toInt(); if (mo in 1..12) "${months[mo-1]} ${m.groupValues[3].toInt()}, ${m.groupValues[1]}" else m.value
        }
        // "7:00 pm" becomes "7 PM"; this must come before the o'clock pass.
        t = t.replace(Regex("\\b(\\d{1,2}):00\\s?([AaPp])\\.?[Mm]\\b")) { "${it.groupValues[1]} ${it.groupValues[2].uppercase()}M" }
        // "9:05" becomes "9 oh 5" and "10:30" becomes "10 30".
        t = t.replace(Regex("\\b(\\d{1,2}):(0[1-9])\\b")) { "${it.groupValues[1]} oh ${it.groupValues[2].last()}" }
        t = t.replace(Regex("\\b(\\d{1,2}):([1-5]\\d)\\b")) { "${it.groupValues[1]} ${it.groupValues[2]}" }
        t = t.replace(Regex("\\b(\\d{1,2}):00\\b"), "$1 o'clock")
        t = t.replace(Regex("(\\d)\\s?([ap])m\\b", RegexOption.IGNORE_CASE)) { "${it.groupValues[1]} ${it.groupValues[2].uppercase()}M" }
        t = t.replace(Regex("(\\d)\\s?[–—-]\\s?(\\d)"), "$1 to $2")
        t = t.replace(Regex("(\\d)\\s?[x×]\\s?(\\d)"), "$1 times $2")
        t = t.replace(Regex("(\\d)\\s?\\+\\s?(\\d)"), "$1 plus $2")
        t = t.replace(Regex("(\\d)\\s?=\\s?(\\d)"), "$1 equals $2")
        // The pass runs twice because matches cannot overlap: "1,234,567" becomes "1234,567" after
        // one pass and "1234567" after the second.
        t = t.replace(Regex("(\\d),(\\d{3})"), "$1$2"); t = t.replace(Regex("(\\d),(\\d{3})"), "$1$2")
        t = t.replace("&", " and ").replace("~", "about ").replace(Regex("#(\\d)"), "number $1")
        // This runs after the unit pass, so a unit such as "km/h" has already been spelled out.
        t = t.replace("/", " or ")
        // Line breaks become sentence breaks.
        t = t.replace(Regex("\\s*\\n+\\s*"), ". ")
        t = t.replace(Regex("\\.{2,}|…"), ".")
        t = t.replace(Regex("\\s{2,}"), " ").replace(Regex("\\s+([,.!?])"), "$1").replace(Regex("([.!?])\\.+"), "$1").trim()
        // The result always ends in ".", "!" or "?", and empty input yields "Okay.".
        if (t.isNotEmpty() && t.last() !in ".!?") t += "."
        return if (t.isEmpty()) "Okay." else t
    }
}
