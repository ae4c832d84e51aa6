package com.mivirel.assistant

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * On-device arithmetic evaluator for the bar.
 *
 * A recursive descent parser for + - * / ^ % (postfix percent), unary signs,
 * parentheses, decimals with an optional exponent, the constants pi and e, and the
 * functions sqrt, ln, log, sin, cos, tan and abs. Anything else throws.
 */
object Calc {
  /**
   * Evaluate an arithmetic expression. Throws IllegalArgumentException for
   * malformed input or division by zero, IllegalStateException for an unknown term.
   */
  fun evaluate(input: String): Double {
    // Lowercasing lets PI and Sqrt match the names below.
    val s = input
      .lowercase()
      .replace("×", "*")
      .replace("÷", "/")
      // Only an x between digits is read as multiplication ("4 x 20").
      .replace(Regex("(?<=\\d)\\s*x\\s*(?=\\d)"), "*")
      .replace(",", "") // thousands separators: 1,000 + 1

    var pos = 0
    // Declared ahead so parentheses in primary() can recurse into a full expression.
    lateinit var expr: () -> Double

    fun skip() {
      // Only plain spaces are skipped, so a tab makes the input fail.
      while (pos < s.length && s[pos] == ' ') pos++
    }
    fun peek(c: Char): Boolean {
      skip()
      return pos < s.length && s[pos] == c
    }

    fun primary(): Double {
      skip()
      when {
        peek('(') -> {
          pos++
          val v = expr()
          require(peek(')')) { "Missing )" }
          pos++
          return v
        }
        // Signs bind tighter than ^, so -2^2 gives 4.
        peek('-') -> {
          pos++; return -primary()
        }
        peek('+') -> {
          pos++; return primary()
        }
      }
      val start = pos
      // number: digits, optional fraction and exponent
      if (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) {
        while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
        if (pos < s.length && s[pos] == 'e' && pos + 1 < s.length
          && (s[pos + 1].isDigit() || s[pos + 1] == '-')
        ) {
          // 1e5 reads as 100000. An e not followed by a digit or minus stays in the input.
          pos++
          if (s[pos] == '-') pos++
          while (pos < s.length && s[pos].isDigit()) pos++
        }
        return s.substring(start, pos).toDouble()
      }
      // word: the constants pi / e or a named function
      while (pos < s.length && s[pos].isLetter()) pos++
      when (val name = s.substring(start, pos)) {
        "pi" -> return PI
        "e" ->
          // 'e' directly before a digit-ish number is exponent style; standalone → Euler's number
          return E
        "sqrt", "ln", "log", "sin", "cos", "tan", "abs" -> {
          // The argument is one primary, so sqrt 16 + 9 gives 13 and sqrt 2^2 gives (sqrt 2)^2.
          // Trig functions take radians.
          val arg = primary()
          return when (name) {
            "sqrt" -> sqrt(arg)
            "ln" -> ln(arg)
            "log" -> log10(arg)
            "sin" -> sin(arg)
            "cos" -> cos(arg)
            "tan" -> tan(arg)
            else -> kotlin.math.abs(arg)
          }
        }
        else -> error("Unknown term: ${name.ifEmpty { s.getOrNull(pos) ?: "end" }}")
      }
    }

    fun power(): Double {
      val base = primary()
      return when {
        peek('^') -> {
          pos++; base.pow(power()) // right-assoc: 2^3^2 == 512
        }
        peek('%') -> {
          // Percent is plain division by 100, so 200 + 10% gives 200.1.
          pos++; // postfix percent: 25% = 0.25, 100 * 25% = 25
          base / 100.0
        }
        else -> base
      }
    }

    fun term(): Double {
      var value = power()
      while (true) {
        when {
          peek('*') -> {
            pos++; value *= power()
          }
          peek('/') -> {
            pos++
            val d = power()
            // Only a zero divisor is checked here. Results like sqrt(-1) or 0^-1 are caught by the
            // finiteness check after parsing.
            require(d != 0.0) { "Division by zero" }
            value /= d
          }
          else -> return value
        }
      }
    }

    expr = {
      var value = term()
      while (true) {
        when {
          peek('+') -> {
            pos++; value += term()
          }
          peek('-') -> {
            pos++; value -= term()
          }
          else -> break
        }
      }
      value
    }

    val result = expr()
    skip()
    // Leftover text fails, so 2 3 is rejected instead of giving 2.
    require(pos == s.length) { "Could not read the expression" }
    require(result.isFinite()) { "The result is not a finite number" }
    return result
  }

  /** Pretty-print like a calculator: drop a trailing ".0", round noisy doubles. */
  fun format(v: Double): String {
    // Whole values under 1e15 print without a fraction, so 3.0 becomes 3. Larger values go through
    // BigDecimal.
    if (v == kotlin.math.round(v) && kotlin.math.abs(v) < 1e15) {
      return v.toLong().toString()
    }
    // 12 significant digits hides binary float noise (0.1+0.2 → 0.3)
    return BigDecimal(v)
      .round(MathContext(12))
      .stripTrailingZeros()
      .toPlainString()
  }
}
