package com.mivirel.assistant

/**
 * Exact unit conversion for the agent's convert tool: length, mass, volume, speed, temperature,
 * data size and time. Unknown or mismatched units throw with a short message.
 */
object Units {
    private class Measure(val kind: String, val factor: Double)

    // Each unit as a multiple of its kind's base: metre, kilogram, litre, metre per second,
    // byte and second. Temperature is handled apart.
    private val units = HashMap<String, Measure>().apply {
        fun add(kind: String, factor: Double, vararg names: String) = names.forEach { put(it, Measure(kind, factor)) }
        add("length", 0.001, "mm", "millimeter", "millimetre")
        add("length", 0.01, "cm", "centimeter", "centimetre")
        add("length", 1.0, "m", "meter", "metre")
        add("length", 1000.0, "km", "kilometer", "kilometre")
        add("length", 0.0254, "in", "inch", "inches")
        add("length", 0.3048, "ft", "foot", "feet")
        add("length", 0.9144, "yd", "yard")
        add("length", 1609.344, "mi", "mile")
        add("length", 1852.0, "nmi", "nautical mile")
        add("mass", 0.000001, "mg", "milligram")
        add("mass", 0.001, "g", "gram")
        add("mass", 1.0, "kg", "kilogram", "kilo")
        add("mass", 1000.0, "t", "tonne", "metric ton")
        add("mass", 0.028349523125, "oz", "ounce")
        add("mass", 0.45359237, "lb", "lbs", "pound")
        add("mass", 6.35029318, "st", "stone")
        add("volume", 0.001, "ml", "milliliter", "millilitre")
        add("volume", 1.0, "l", "liter", "litre")
        add("volume", 0.00492892159375, "tsp", "teaspoon")
        add("volume", 0.01478676478125, "tbsp", "tablespoon")
        add("volume", 0.0295735295625, "fl oz", "floz", "fluid ounce")
        add("volume", 0.2365882365, "cup")
        add("volume", 0.473176473, "pt", "pint")
        add("volume", 0.946352946, "qt", "quart")
        add("volume", 3.785411784, "gal", "gallon")
        add("speed", 1.0, "m/s", "mps", "meter per second", "metre per second")
        add("speed", 1000.0 / 3600, "km/h", "kmh", "kph", "kilometer per hour", "kilometre per hour")
        add("speed", 0.44704, "mph", "mile per hour")
        add("speed", 1852.0 / 3600, "kn", "knot")
        add("speed", 0.3048, "ft/s", "fps", "foot per second")
        add("data", 0.125, "bit")
        add("data", 1.0, "b", "byte")
        add("data", 1e3, "kb", "kilobyte")
        add("data", 1e6, "mb", "megabyte")
        add("data", 1e9, "gb", "gigabyte")
        add("data", 1e12, "tb", "terabyte")
        add("data", 1024.0, "kib", "kibibyte")
        add("data", 1048576.0, "mib", "mebibyte")
        add("data", 1073741824.0, "gib", "gibibyte")
        add("data", 1099511627776.0, "tib", "tebibyte")
        add("time", 0.001, "ms", "millisecond")
        add("time", 1.0, "s", "sec", "second")
        add("time", 60.0, "min", "minute")
        add("time", 3600.0, "h", "hr", "hour")
        add("time", 86400.0, "d", "day")
        add("time", 604800.0, "wk", "week")
        add("time", 31557600.0, "yr", "year")
    }

    private val temperatures = mapOf(
        "c" to "c", "°c" to "c", "celsius" to "c", "centigrade" to "c",
        "f" to "f", "°f" to "f", "fahrenheit" to "f",
        "k" to "k", "kelvin" to "k",
    )

    // "Miles", "litres", "degrees Fahrenheit" and "kilometers per hour" find their entries.
    private fun key(name: String) =
        name.trim().lowercase().replace(Regex("\\s+"), " ").removePrefix("degrees ").removePrefix("degree ")

    private fun <T> find(table: Map<String, T>, name: String): T? {
        val n = key(name)
        return table[n] ?: table[n.removeSuffix("s")] ?: table[n.removeSuffix("es")]
            ?: table[n.replace("s per ", " per ")]
    }

    fun convert(value: Double, from: String, to: String): Double {
        require(from.isNotBlank() && to.isNotBlank()) { "Say which units to convert between" }
        val fromTemp = find(temperatures, from)
        val toTemp = find(temperatures, to)
        if (fromTemp != null || toTemp != null) {
            require(fromTemp != null && toTemp != null) { "Can't convert $from to $to" }
            val kelvin = when (fromTemp) { "c" -> value + 273.15; "f" -> (value - 32) * 5 / 9 + 273.15; else -> value }
            return when (toTemp) { "c" -> kelvin - 273.15; "f" -> (kelvin - 273.15) * 9 / 5 + 32; else -> kelvin }
        }
        val a = find(units, from) ?: throw IllegalArgumentException("Unknown unit: $from")
        val b = find(units, to) ?: throw IllegalArgumentException("Unknown unit: $to")
        require(a.kind == b.kind) { "Can't convert ${a.kind} ($from) to ${b.kind} ($to)" }
        return value * a.factor / b.factor
    }
}
