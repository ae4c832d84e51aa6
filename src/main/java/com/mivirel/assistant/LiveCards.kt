/*
 * Turns a spoken or typed question into a small JSON display card plus one spoken sentence,
 * covering weather, air quality, sun times, world time, unit, currency, crypto and stock
 * conversions, dice and random numbers, date countdowns, news, encyclopedia summaries and word
 * definitions. `answer` is the single entry point. It tries each recognizer in a fixed order, and
 * the first one that matches decides the reply. Network access goes only through the
 * caller-supplied `get` function, which maps a URL to a response body. The `...Card` builders
 * parse that body and assemble the card, so they can also be called directly with prepared JSON.
 * Any exception during a lookup ends in a null result, except for weather questions, which get a
 * fixed "unavailable" sentence.
 */
package com.mivirel.assistant

import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.util.Locale
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live, glanceable answers: weather, local time, currency and unit conversions, crypto and stock
 * prices, air quality, sunrise/sunset, dates, news, definitions and short encyclopedia summaries.
 * Real-time data comes from public data APIs and is returned as a small card plus a spoken line.
 */
object LiveCards {

    // currency words and symbols → the codes used in rate lookups, for conversions like "100 dollars to euros".
    private val CODES = mapOf(
        "usd" to "USD", "dollar" to "USD", "dollars" to "USD", "bucks" to "USD", "$" to "USD",
        "eur" to "EUR", "euro" to "EUR", "euros" to "EUR",
        "gbp" to "GBP", "£" to "GBP", "pound" to "GBP", "pounds" to "GBP",
        "jpy" to "JPY", "yen" to "JPY", "¥" to "JPY", "cad" to "CAD", "aud" to "AUD", "nzd" to "NZD", "chf" to "CHF",
        "franc" to "CHF", "francs" to "CHF",
        "cny" to "CNY", "yuan" to "CNY",
        "inr" to "INR", "₹" to "INR", "rupee" to "INR", "rupees" to "INR",
        "mxn" to "MXN", "peso" to "MXN", "pesos" to "MXN",
        "brl" to "BRL", "real" to "BRL",
        "krw" to "KRW", "won" to "KRW", "sek" to "SEK", "nok" to "NOK", "sgd" to "SGD", "hkd" to "HKD", "try" to "TRY",
        "lira" to "TRY", "zar" to "ZAR", "rand" to "ZAR", "pln" to "PLN", "zloty" to "PLN")
    /**
     * Captures the amount (digits with optional thousands commas and decimals), the source
     * currency word or symbol, and the target after "to", "in" or "into", anchored at the end of
     * the question. For example, "100 dollars to euros?" gives groups "100", "dollars" and
     * "euros", which CODES then maps to USD and EUR.
     */
    private val CONVERT = Regex("(\\d[\\d,]*(?:\\.\\d+)?)\\s*([a-z\$€£¥₹]+)\\s+(?:to|in|into)\\s+([a-z\$€£¥₹]+)\\s*[?.!]*\$", RegexOption.IGNORE_CASE)

    // common cryptocurrency names → CoinGecko coin ids: "bitcoin price" / "how much is ethereum".
    private val COINS = mapOf("bitcoin" to ("bitcoin" to "Bitcoin"), "btc" to ("bitcoin" to "Bitcoin"),
        "ethereum" to ("ethereum" to "Ethereum"), "eth" to ("ethereum" to "Ethereum"),
        "solana" to ("solana" to "Solana"), "sol" to ("solana" to "Solana"),
        "dogecoin" to ("dogecoin" to "Dogecoin"), "doge" to ("dogecoin" to "Dogecoin"),
        "xrp" to ("ripple" to "XRP"), "cardano" to ("cardano" to "Cardano"),
        "litecoin" to ("litecoin" to "Litecoin"))
    /**
     * A coin name alone is not enough: `coin` first requires one of these price words, so "tell me
     * about bitcoin" does not trigger a price lookup.
     */
    private val PRICE = Regex("\\b(price|worth|cost|value|trading|how much)\\b", RegexOption.IGNORE_CASE)
    // dictionary: "define serendipity" / "what does ephemeral mean" / "meaning of loquacious".
    private val DEFINE = Regex(
        "^(?:define|definition of|meaning of|what does ([A-Za-z-]+) mean|what'?s the meaning of|what is the definition of)\\s*([A-Za-z-]*)\\s*[?.!]*\$",
        RegexOption.IGNORE_CASE)

    /**
     * Unit conversion, computed offline. Each unit carries a factor to a base unit of its kind;
     * temperatures are converted separately through kelvin.
     */
    private data class MeasureUnit(val factor: Double, val kind: String, val label: String)
    /**
     * Keys are stored lowercase because `unitConversion` lowercases both captured unit names
     * before looking them up. Units convert only within the same kind string, so the volume
     * entries, whose kind is empty, still match one another. The temperature factor of 0.0 is
     * never used, because `convertCard` branches on the "temp" kind before any factor arithmetic.
     */
    private val UNITS: Map<String, MeasureUnit> = buildMap {
        // Registers every alias in the list against one shared MeasureUnit, so "km" and
        // "kilometres" yield the same factor and label.
        fun add(names: List<String>, factor: Double, kind: String, label: String) =
            names.forEach { put(it, MeasureUnit(factor, kind, label)) }
        // length, factors in metres
        add(listOf("km", "kilometer", "kilometers", "kilometre", "kilometres"), 1000.0, "len", "km")
        add(listOf("m", "meter", "meters", "metre", "metres"), 1.0, "len", "m")
        add(listOf("cm", "centimeter", "centimeters"), 0.01, "len", "cm")
        add(listOf("mm", "millimeter", "millimeters"), 0.001, "len", "mm")
        add(listOf("mi", "mile", "miles"), 1609.344, "len", "mi")
        add(listOf("ft", "foot", "feet"), 0.3048, "len", "ft")
        add(listOf("in", "inch", "inches"), 0.0254, "len", "in")
        add(listOf("yd", "yard", "yards"), 0.9144, "len", "yd")
        // mass, factors in grams
        add(listOf("kg", "kilogram", "kilograms", "kilo", "kilos"), 1000.0, "mass", "kg")
        add(listOf("g", "gram", "grams"), 1.0, "mass", "g")
        add(listOf("lb", "lbs", "pound", "pounds"), 453.59237, "mass", "lb")
        add(listOf("oz", "ounce", "ounces"), 28.349523, "mass", "oz")
        // volume, factors in litres
        add(listOf("l", "liter", "liters", "litre", "litres"), 1.0, "", "L")
        add(listOf("ml", "milliliter", "milliliters"), 0.001, "", "mL")
        add(listOf("gal", "gallon", "gallons"), 3.785411784, "", "gal")
        add(listOf("cup", "cups"), 0.2365882365, "", "cups")
        add(listOf("floz", "fl oz"), 0.0295735, "", "fl oz")
        // speed, factors in metres per second
        add(listOf("mph"), 0.44704, "speed", "mph")
        add(listOf("kph", "kmh", "km/h"), 0.2777778, "speed", "km/h")
        add(listOf("m/s", "mps"), 1.0, "speed", "m/s")
        // temperature — affine, handled specially
        put("c", MeasureUnit(0.0, "temp", "°C")); put("celsius", MeasureUnit(0.0, "temp", "°C")); put("f", MeasureUnit(0.0, "temp", "°F"))
        put("fahrenheit", MeasureUnit(0.0, "temp", "°F")); put("k", MeasureUnit(0.0, "temp", "K")); put("kelvin", MeasureUnit(0.0, "temp", "K"))
    }
    /**
     * The unit groups are lazy and allow spaces and slashes, so two-word or compound units such as
     * "fl oz" and "km/h" can be captured while trailing spaces and punctuation are left outside. A
     * leading minus is allowed so that negative temperatures parse. For example, "-40 c to f"
     * gives "-40", "c" and "f".
     */
    private val UNIT_Q = Regex("(-?\\d[\\d,]*(?:\\.\\d+)?)\\s*([a-z][a-z/ ]*?)\\s+(?:to|in|into)\\s+([a-z][a-z/ ]*?)\\s*[?.!]*\$", RegexOption.IGNORE_CASE)
    /**
     * `from` and `to` hold the lowercase UNITS keys, not the display labels. `convertCard` relies
     * on this, because it looks them up with `getValue`, which throws for a key that is not in the
     * map.
     */
    data class UnitConversion(val amount: Double, val from: String, val to: String)
    /**
     * Formats with grouping and the given number of decimals, then strips trailing zeros and a
     * dangling point. For example, 1234.50 becomes "1,234.50" and then "1,234.5", and 1000.0
     * becomes "1,000.00" and then "1,000". With zero digits no trimming happens, so "100" keeps
     * its zeros.
     */
    private fun trimNum(v: Double, digits: Int = 2) = ("%,." + digits + "f").format(v).let { if (digits > 0) it.trimEnd('0').trimEnd('.') else it }

    /** Recognizes "50 miles to meters", "72 fahrenheit to celsius" — null when it doesn't. */
    fun unitConversion(q: String): UnitConversion? {
        // Trimming first lets the end anchor in UNIT_Q sit right after the last word or
        // punctuation mark.
        val m = UNIT_Q.find(q.trim()) ?: return null
        val from = UNITS[m.groupValues[2].trim().lowercase()] ?: return null
        val to = UNITS[m.groupValues[3].trim().lowercase()] ?: return null
        // Mixing kinds (miles to grams) is rejected, and so is a unit converted to the identical
        // key. Different aliases of one unit, such as "km" to "kilometers", still pass and give a
        // 1:1 result.
        if (from.kind != to.kind || m.groupValues[2].trim().lowercase() == m.groupValues[3].trim().lowercase()) return null
        // Thousands commas are removed before parsing, so "1,500" parses as 1500.0.
        val amount = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return null
        return UnitConversion(amount, m.groupValues[2].trim().lowercase(), m.groupValues[3].trim().lowercase())
    }

    /** Converts and renders a card. */
    fun convertCard(c: UnitConversion): Result {
        // The precondition is that both keys exist in UNITS; `unitConversion` guarantees this for
        // anything it returns.
        val from = UNITS.getValue(c.from); val to = UNITS.getValue(c.to)
        val result: Double
        if (from.kind == "temp") {
            // Temperatures are normalised to kelvin first, so each of the nine unit pairs needs
            // only one formula in and one formula out. For example, 72 °F gives (72-32)*5/9+273.15
            // ≈ 295.37 K.
            val inKelvin = when (from.label) { "°C" -> c.amount + 273.15; "°F" -> (c.amount - 32) * 5 / 9 + 273.15; else -> c.amount }
            // Continuing the example, 295.37 K minus 273.15 gives about 22.22 °C. When the target
            // is kelvin, the kelvin value is used unchanged.
            result = when (to.label) { "°C" -> inKelvin - 273.15; "°F" -> (inKelvin - 273.15) * 9 / 5 + 32; else -> inKelvin }
        } else {
            // Linear units go through the base unit: multiplying by the source factor and dividing
            // by the target factor. For example, 50 mi to m is 50*1609.344/1 = 80467.2, shown as
            // "80,467.2 m".
            result = c.amount * from.factor / to.factor
        }
        val fromStr = "${trimNum(c.amount)} ${from.label}"
        val toStr = "${trimNum(result)} ${to.label}"
        val card = JSONObject().put("type", "convert").put("from", fromStr).put("to", toStr).put("kind", from.kind)
        return Result(card, "$fromStr is about $toStr.")
    }

    /** Wraps a finished, self-checked calculation (StudySupport.arithmetic output) as a display card. */
    fun calcCard(arith: String): Result? {
        // The input must contain exactly one " = " separator. Any other split count returns null
        // rather than a malformed card.
        val parts = arith.split(" = ")
        if (parts.size != 2) return null
        // Only the expression half is prettified with × and ÷; the result half and the spoken text
        // stay as given.
        return Result(JSONObject().put("type", "calc").put("expr", parts[0].replace("*", "×").replace("/", "÷")).put("result", parts[1]), arith)
    }

    // well-known company names → ticker symbols ("apple stock" / "how is tesla"); raw tickers also work ("AAPL stock").
    private val TICKERS = mapOf("apple" to "AAPL", "tesla" to "TSLA", "microsoft" to "MSFT",
        "google" to "GOOGL", "alphabet" to "GOOGL", "amazon" to "AMZN", "nvidia" to "NVDA",
        "meta" to "META", "facebook" to "META", "netflix" to "NFLX", "amd" to "AMD", "intel" to "INTC",
        "disney" to "DIS", "nike" to "NKE", "walmart" to "WMT", "ford" to "F", "gamestop" to "GME",
        "starbucks" to "SBUX", "coca cola" to "KO", "spotify" to "SPOT", "uber" to "UBER",
        "palantir" to "PLTR", "boeing" to "BA", "paypal" to "PYPL", "coinbase" to "COIN",
        "nasdaq" to "^IXIC", "dow jones" to "^DJI", "s&p 500" to "^GSPC")
    /**
     * Matches either an explicit stock word, or a price or "how is" phrase followed later by
     * "stock" or "shares". Examples are "apple stock" and "how is tesla stock doing".
     */
    private val STOCK_WORDS = Regex("\\b(stock|share price|shares|ticker|trading at)\\b|\\b(price|how is|how's|how are)\\b.*\\b(stock|shares)\\b", RegexOption.IGNORE_CASE)

    /**
     * `isWeather` uses this test to send a question down the weather path in `answer`; it also
     * picks the fallback message in the catch block there.
     */
    private val WEATHER = Regex("\\b(weather|forecast|temperature|how (hot|cold|warm) is it|is it (raining|snowing|sunny|cold|hot))\\b", RegexOption.IGNORE_CASE)
    /**
     * Takes the last "in/for/at/near X" phrase at the end of the question. A trailing time word is
     * dropped by keeping the place group lazy. For example, "weather in Paris tomorrow?" captures
     * "Paris".
     */
    private val PLACE = Regex("\\b(?:in|for|at|near)\\s+([A-Za-z][A-Za-z .'-]{1,40}?)(?:\\s+(?:today|tonight|tomorrow|now|right now|this week|this weekend))?\\s*[?.!]*$", RegexOption.IGNORE_CASE)
    /**
     * Requires an explicit time question followed by "in <place>", for example "what time is it in
     * Tokyo". The place can be up to about 40 letters, spaces and simple punctuation.
     */
    private val TIME = Regex("\\b(?:what(?:'s| is) the time|what time is it|current time|time now)\\s+(?:right now\\s+)?in\\s+([A-Za-z][A-Za-z .'-]{1,40})", RegexOption.IGNORE_CASE)
    /**
     * Removes one trailing "now", "today" or similar word, or trailing dots, from the captured
     * city. Without it, "current time in Berlin now" would geocode "Berlin now".
     */
    private val clean = Regex("\\s+(?:right now|now|today|currently)\$|\\.+\$", RegexOption.IGNORE_CASE)

    fun isWeather(q: String) = WEATHER.containsMatchIn(q)

    // the place named in the question, unless it only refers to the user's own area
    fun placeIn(q: String): String? {
        // Returns null when the question names no place, so the caller falls back to the device
        // location.
        val p = PLACE.find(q.trim())?.groupValues?.get(1)?.trim() ?: return null
        // "my area", "me" and "here" are treated as meaning the current location, so they return
        // null instead of being geocoded as place names.
        return p.takeIf { it.isNotBlank() && !it.equals("my area", true) && !it.equals("me", true) && !it.equals("here", true) }
    }

    // Open-Meteo weather code → display text and icon key
    fun condition(code: Int): Pair<String, String> = when (code) {
        0 -> "Clear" to "clear"
        1 -> "Mostly clear" to "clear"
        2 -> "Partly cloudy" to "partly"
        3 -> "Cloudy" to "cloud"
        45, 48 -> "Foggy" to "fog"
        51, 53, 55, 56, 57 -> "Drizzle" to "rain"
        61, 63, 65, 66, 67, 80, 81, 82 -> "Rain" to "rain"
        71, 73, 75, 77, 85, 86 -> "Snow" to "snow"
        95, 96, 99 -> "Thunderstorm" to "storm"
        else -> "Cloudy" to "cloud"
    }

    /**
     * Precondition: `forecast` must contain the `current`, `hourly` and `daily` objects, with at
     * least one daily entry, since index 0 is read unconditionally. Missing keys throw, and
     * `answer` catches the exception.
     */
    fun weatherCard(place: String, forecast: JSONObject, imperial: Boolean): Result {
        val cur = forecast.getJSONObject("current")
        val hourly = forecast.getJSONObject("hourly")
        val daily = forecast.getJSONObject("daily")
        val (cond, icon) = condition(cur.getInt("weather_code"))
        val unit = if (imperial) "°F" else "°C"
        val hours = JSONArray()
        val hTime = hourly.getJSONArray("time")
        val hTemp = hourly.getJSONArray("temperature_2m")
        val hCode = hourly.getJSONArray("weather_code")
        // At most 7 hourly slots are shown, matching the `forecast_hours=7` request in `answer`.
        // Each slot's ISO local time is reformatted, for example "2025-01-01T15:00" becomes "3
        // PM".
        for (i in 0 until minOf(hTime.length(), 7)) {
            hours.put(JSONObject()
                .put("time", LocalDateTime.parse(hTime.getString(i)).format(DateTimeFormatter.ofPattern("h a", Locale.US)))
                .put("temp", Math.round(hTemp.getDouble(i)).toInt())
                .put("icon", condition(hCode.getInt(i)).second))
        }
        val days = JSONArray()
        val dTime = daily.getJSONArray("time")
        val dMax = daily.getJSONArray("temperature_2m_max")
        val dMin = daily.getJSONArray("temperature_2m_min")
        val dCode = daily.getJSONArray("weather_code")
        // At most 6 days are shown, matching `forecast_days=6`. The first entry is labelled
        // "Today" and the others get a short weekday name such as "Mon".
        for (i in 0 until minOf(dTime.length(), 6)) {
            val day = if (i == 0) "Today"
                      else LocalDate.parse(dTime.getString(i)).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)
            days.put(JSONObject().put("day", day).put("high", Math.round(dMax.getDouble(i)).toInt())
                .put("low", Math.round(dMin.getDouble(i)).toInt())
                .put("icon", condition(dCode.getInt(i)).second))
        }
        // All temperatures are rounded to whole degrees. The unit (°F or °C) comes from the
        // request, not from the response.
        val temp = Math.round(cur.getDouble("temperature_2m")).toInt()
        val high = Math.round(dMax.getDouble(0)).toInt()
        val low = Math.round(dMin.getDouble(0)).toInt()
        val card = JSONObject().put("type", "weather").put("place", place).put("temp", temp).put("unit", unit)
            .put("condition", cond).put("icon", icon).put("high", high).put("low", low)
            .put("feels", Math.round(cur.getDouble("apparent_temperature")).toInt())
            .put("humidity", cur.getInt("relative_humidity_2m"))
            .put("wind", "${Math.round(cur.getDouble("wind_speed_10m")).toInt()}" + (if (imperial) " mph" else " km/h"))
            .put("hours", hours).put("days", days).put("source", "Open-Meteo")
        // Only the text before the first comma of the label is spoken, so "Denver, Colorado" is
        // read as "Denver".
        val spoken = "It\u2019s " + temp + " degrees and " + cond.lowercase() + " in " + place.substringBefore(",") +
            ". Today\u2019s high is " + high + " and the low is " + low + "."
        return Result(card, spoken)
    }

    /**
     * Returns the cleaned city name, or null when the question is not a time-in-a-city question.
     */
    fun timeCity(q: String): String? =
        TIME.find(q.trim())?.groupValues?.get(1)?.let { clean.replace(it, "") }?.trim()

    /**
     * `zone` must be a valid region ID; `ZoneId.of` throws otherwise. `now` is a parameter so the
     * device zone and instant can be fixed, and all comparisons happen at that single instant.
     */
    fun timeCard(place: String, zone: String, now: ZonedDateTime = ZonedDateTime.now()): Result {
        val there = now.withZoneSameInstant(ZoneId.of(zone))
        // Compares UTC offsets at the same instant, so daylight-saving differences are included
        // and half-hour zones give fractions. For example, +5.5 hours is rendered as "5.5 hours
        // ahead of you".
        val diff = (there.offset.totalSeconds - now.offset.totalSeconds) / 3600.0
        val relative = if (diff == 0.0) "Same time as you"
                       else if (diff > 0.0) fmt(diff) + " ahead of you"
                       else fmt(-diff) + " behind you"
        val time = there.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
        val date = there.format(DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.US))
        val card = JSONObject().put("type", "time").put("place", place).put("time", time).put("date", date)
            .put("relative", relative).put("zone", there.zone.getDisplayName(TextStyle.SHORT, Locale.US))
        return Result(card, "It\u2019s " + time + " in " + place.substringBefore(",") + ".")
    }

    // whole hours without a decimal part, e.g. "3 hours" / "5.5 hours"
    private fun fmt(h: Double) =
        (if (h % 1.0 == 0.0) h.toInt().toString() else h.toString()) + (if (h == 1.0) " hour" else " hours")

    /**
     * Only the prefixes "how much is " and "how much are " are stripped. The rest must match
     * CONVERT and both words must be known to CODES, otherwise the result is null. "100 usd to
     * usd" is rejected. In `answer` this runs after `unitConversion`, so "10 pounds to kg" is
     * treated as mass, while "10 pounds to dollars" fails as units and reaches this method.
     */
    fun conversion(q: String): Conversion? {
        val m = CONVERT.find(q.trim().removePrefix("how much is ").removePrefix("how much are ")) ?: return null
        val from = CODES[m.groupValues[2].lowercase()] ?: return null
        val to = CODES[m.groupValues[3].lowercase()] ?: return null
        val amount = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return null
        if (from == to) return null
        return Conversion(amount, from, to)
    }

    /**
     * Precondition: the response's `rates` object holds `c.to`. The code treats that rate as the
     * total for the whole amount and divides it back out to get the per-unit rate.
     */
    fun currencyCard(c: Conversion, json: JSONObject): Result {
        val value = json.getJSONObject("rates").getDouble(c.to)
        // For example, 100 USD returned as 92.5 EUR gives a rate of 0.925.
        val rate = value / c.amount
        // Values of 100 or more drop decimals, so 9250.4 is shown as "9,250". Smaller values keep
        // two decimals.
        val shown = if (value >= 100.0) "%,.0f".format(value) else "%.2f".format(value)
        val card = JSONObject().put("type", "currency").put("from", c.from).put("to", c.to)
            .put("amount", "%,.2f".format(c.amount).removeSuffix(".00")).put("value", shown)
            .put("rate", "1 ${c.from} = " + "%.4f".format(rate).trimEnd('0').trimEnd('.') + " ${c.to}")
            .put("date", json.optString("date")).put("source", "Frankfurter (ECB rates)")
        return Result(card, card.getString("amount") + " " + c.from + " is about " + shown + " " + c.to + ".")
    }

    fun coin(q: String): Pair<String, String>? {
        if (!PRICE.containsMatchIn(q)) return null
        // Scans the lowercase question word by word and takes the first word that is a COINS key.
        // For example, "how much is eth worth" finds "eth".
        val key = Regex("[a-z]+", RegexOption.IGNORE_CASE).findAll(q.lowercase()).map { it.value }
            .firstOrNull { COINS.containsKey(it) } ?: return null
        // The result is a (coin id, display name) pair. `answer` destructures it in that order.
        return COINS[key]
    }

    /**
     * Precondition: the JSON has an object under the coin id with a `usd` price. A missing 24-hour
     * change counts as 0, which is reported as "up".
     */
    fun cryptoCard(name: String, id: String, json: JSONObject): Result {
        val coin = json.getJSONObject(id)
        val price = coin.getDouble("usd")
        val change = coin.optDouble("usd_24h_change", 0.0)
        // Three precision tiers: 65000 gives "65,000", 2.5 gives "2.50", and 0.5 gives "0.5000".
        // Sub-dollar coins keep four decimals so they don't read as "0.50".
        val shown = if (price >= 100.0) "%,.0f".format(price) else if (price >= 1.0) "%.2f".format(price) else "%.4f".format(price)
        val card = JSONObject().put("type", "crypto").put("name", name).put("price", "$" + shown)
            .put("change", "%+.2f%%".format(change)).put("up", change >= 0.0).put("source", "CoinGecko")
        val direction = if (change >= 0.0) "up" else "down"
        return Result(card, name + " is at $" + shown + ", " + direction + " " + "%.1f".format(Math.abs(change)) + "% in the last day.")
    }

    fun stock(q: String): Pair<String, String>? {
        val s = q.lowercase()
        // A question only counts as a stock question if one of three gates passes. The first gate
        // is an explicit stock phrase. The second is "price of" plus a known company name. The
        // third is "how is/are/did X", where X is exactly a TICKERS key, as in "how is tesla
        // doing".
        if (!STOCK_WORDS.containsMatchIn(q) &&
            !(Regex("\\bprice of\\b").containsMatchIn(s) && TICKERS.keys.any { Regex("\\b" + Regex.escape(it) + "\\b").containsMatchIn(s) }) &&
            Regex("^how(?:'s|’s| is| are| did)\\s+(?:the\\s+)?([a-z0-9&. -]{2,30}?)(?:\\s+(?:doing|today|trading|now))?\\s*[?.!]*\$").find(s)?.groupValues?.get(1) !in TICKERS) return null
        // Company names are matched on word boundaries in the map's listed order, so the first
        // listed name found in the question wins.
        val hit = TICKERS.entries.firstOrNull { Regex("\\b" + Regex.escape(it.key) + "\\b").containsMatchIn(s) }
        // Only the first letter of the matched name is capitalised, so "coca cola" is shown as
        // "Coca cola".
        if (hit != null) return hit.value to hit.key.replaceFirstChar { it.uppercase() }
        // The fallback is a raw 1 to 5 letter uppercase ticker followed by "stock", "shares" or
        // "price". It is matched against the original-case question because `s` is lowercased.
        val m = Regex("\\b([A-Z]{1,5})\\b(?:\\s+stock|\\s+shares|\\s+price)").find(q) ?: return null
        return m.groupValues[1] to m.groupValues[1]
    }

    /**
     * Reads the first chart result. `chartPreviousClose` is preferred, then `previousClose`, and
     * finally the current price itself, in which case the change is zero.
     */
    fun stockCard(symbol: String, name: String, json: JSONObject): Result {
        val result = json.getJSONObject("chart").getJSONArray("result").getJSONObject(0)
        val meta = result.getJSONObject("meta")
        val price = meta.getDouble("regularMarketPrice")
        val prev = meta.optDouble("chartPreviousClose", meta.optDouble("previousClose", price))
        val change = price - prev
        // A zero previous close would divide by zero, so the percentage falls back to 0.
        val pct = if (prev == 0.0) 0.0 else change / prev * 100
        val closes = result.optJSONObject("indicators")?.optJSONArray("quote")?.optJSONObject(0)?.optJSONArray("close")
        val spark = JSONArray()
        if (closes != null) {
            for (i in 0 until closes.length()) {
                // Null closes are skipped instead of becoming zero, and the remaining values are
                // rounded to cents for the sparkline. For example, 187.4567 becomes 187.46.
                if (!closes.isNull(i)) spark.put(Math.round(closes.getDouble(i) * 100) / 100.0)
            }
        }
        val currency = meta.optString("currency", "USD")
        // USD prices get a "$" prefix. Any other currency is written as its code plus a space, for
        // example "EUR 123.45".
        val prefix = if (currency == "USD") "$" else "$currency "
        val shown = prefix + "%,.2f".format(price)
        val up = change >= 0.0
        // A leading "^" on index symbols is removed for display only. The lookup in `answer` uses
        // the symbol with the caret.
        val card = JSONObject().put("type", "stock").put("symbol", symbol.removePrefix("^")).put("name", name).put("price", shown)
            .put("change", "%+.2f (%+.2f%%)".format(change, pct)).put("up", up).put("spark", spark).put("source", "Yahoo Finance")
        val direction = if (up) "up" else "down"
        return Result(card, name + " is at " + shown + ", " + direction + " " + "%.2f".format(Math.abs(pct)) + "% today.")
    }

    /**
     * Air quality, sunrise/sunset and random picks: "air quality in Denver", "when does the sun set",
     * "flip a coin", "pick a number between 1 and 10".
     */
    private val AIR = Regex("\\b(air quality|aqi|air pollution|pollen)\\b", RegexOption.IGNORE_CASE)
    fun isAir(q: String) = AIR.containsMatchIn(q)
    /**
     * Each band's upper bound is inclusive: 50 is Good, 101 is Unhealthy for sensitive groups, and
     * anything above 300 is Hazardous. The second value is a style key for the card.
     */
    fun aqiCategory(aqi: Int): Pair<String, String> = when {
        aqi <= 50 -> "Good" to "good"; aqi <= 100 -> "Moderate" to "moderate"
        aqi <= 150 -> "Unhealthy for sensitive groups" to "sensitive"
        aqi <= 200 -> "Unhealthy" to "unhealthy"; aqi <= 300 -> "Very unhealthy" to "very-unhealthy"; else -> "Hazardous" to "hazardous" }
    /**
     * Only `us_aqi` is required. Missing pollutant readings are shown as 0.
     */
    fun airCard(place: String, json: JSONObject): Result {
        val cur = json.getJSONObject("current")
        val aqi = Math.round(cur.getDouble("us_aqi")).toInt()
        val (label, tone) = aqiCategory(aqi)
        // PM values keep one decimal and ozone keeps none, through `trimNum`'s digit argument.
        val card = JSONObject().put("type", "air").put("place", place).put("aqi", aqi).put("category", label).put("tone", tone)
            .put("pm2_5", trimNum(cur.optDouble("pm2_5", 0.0), 1)).put("pm10", trimNum(cur.optDouble("pm10", 0.0), 1))
            .put("ozone", trimNum(cur.optDouble("ozone", 0.0), 0)).put("source", "Open-Meteo")
        return Result(card, "Air quality in " + place.substringBefore(",") + " is " + label.lowercase() + ", AQI " + aqi + ".")
    }

    private val SUN = Regex("\\b(sunrise|sunset|sun rise|sun set|when does the sun (?:rise|set)|daylight)\\b", RegexOption.IGNORE_CASE)
    fun isSun(q: String) = SUN.containsMatchIn(q)
    fun sunCard(place: String, json: JSONObject): Result {
        val daily = json.getJSONObject("daily")
        val sunrise = daily.getJSONArray("sunrise").getString(0)
        val sunset = daily.getJSONArray("sunset").getString(0)
        // Daylight duration arrives in seconds, and the fractional part is truncated.
        val daylight = daily.getJSONArray("daylight_duration").getDouble(0).toInt()
        val tf = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
        val up = LocalDateTime.parse(sunrise).format(tf)
        val down = LocalDateTime.parse(sunset).format(tf)
        // For example, 45000 seconds gives 45000/3600 = 12 hours and 45000%3600/60 = 30 minutes,
        // shown as "12 h 30 min".
        val daylightStr = "${daylight / 3600}" + " h " + "${daylight % 3600 / 60}" + " min"
        val card = JSONObject().put("type", "sun").put("place", place)
            .put("sunrise", up).put("sunset", down).put("daylight", daylightStr).put("source", "Open-Meteo")
        return Result(card, "In " + place.substringBefore(",") + " the sun rises at $up and sets at $down.")
    }

    private val COIN = Regex("\\b(flip|toss)\\s+(?:a\\s+)?coin\\b", RegexOption.IGNORE_CASE)
    /**
     * Accepts "roll a die", "roll dice", "roll 3d20" or "roll 2 dice". Group 1 is the count and
     * group 2 the number of sides; either may be missing.
     */
    private val DICE = Regex("\\broll\\s+(?:an?\\s+|the\\s+)?(\\d+)?\\s*(?:d(\\d+)|dice|die)\\b", RegexOption.IGNORE_CASE)
    /**
     * Needs "random number" or "pick a number" followed by two integers joined by "and", "to" or
     * "-". The bounds may be given in either order.
     */
    private val RANDOM = Regex("\\b(?:random number|pick a number)\\b.*?(?:between\\s+)?(\\d+)\\s*(?:and|to|-)\\s*(\\d+)", RegexOption.IGNORE_CASE)
    /**
     * The checks run in order: coin, then dice, then number range. The first match decides the
     * result. `rnd` can be injected to make results repeatable.
     */
    fun randomCard(q: String, rnd: Random = Random()): Result? {
        COIN.find(q)?.let {
            val heads = rnd.nextBoolean()
            val card = JSONObject().put("type", "random").put("kind", "coin").put("result", if (heads) "Heads" else "Tails")
            return Result(card, "It\u2019s " + (if (heads) "heads" else "tails") + ".")
        }
        DICE.find(q)?.let {
            // Counts are clamped to 1..6 and sides to 2..100. For example, "roll 10d1000" rolls 6
            // dice with 100 sides each.
            val n = (it.groupValues[1].toIntOrNull() ?: 1).coerceIn(1, 6)
            val sides = (it.groupValues[2].toIntOrNull() ?: 6).coerceIn(2, 100)
            val rolls = List(n) { rnd.nextInt(sides) + 1 }
            val card = JSONObject().put("type", "random").put("kind", "dice")
                .put("result", rolls.sum().toString())
                .put("detail", if (n > 1) rolls.joinToString(" + ") else "d" + sides)
            return Result(card, if (n > 1) "You rolled ${rolls.joinToString(", ")}, a total of ${rolls.sum()}."
                                else "You rolled a ${rolls[0]}.")
        }
        RANDOM.find(q)?.let {
            val a = it.groupValues[1].toLongOrNull() ?: return null
            val b = it.groupValues[2].toLongOrNull() ?: return null
            val lo = minOf(a, b); val hi = maxOf(a, b)
            // Ranges wider than one billion are refused, which keeps the double-based scaling
            // below within a span it handles.
            if (hi - lo > 1_000_000_000L) return null
            // `nextDouble` is in [0,1), so the result stays within lo..hi inclusive. For example,
            // with 1 and 10, a draw of 0.95 gives 1 + 9 = 10.
            val v = lo + (rnd.nextDouble() * (hi - lo + 1)).toLong()
            val card = JSONObject().put("type", "random").put("kind", "number").put("result", v.toString()).put("detail", "$lo" + "\u2013" + "$hi")
            return Result(card, "Your number is $v.")
        }
        return null
    }

    // next occurrence of a fixed-date holiday: this year's date, or next year's once it has passed.
    private fun nextHolidayYearly(today: LocalDate, name: String, m: Int, d: Int): Pair<String, LocalDate> {
        // A date equal to today counts as not passed, so the countdown on the holiday itself is 0
        // days. `LocalDate.of` throws for impossible dates such as Feb 30; `nextHoliday` catches
        // that.
        val t = LocalDate.of(today.year, m, d).let { if (it.isBefore(today)) it.plusYears(1) else it }
        return name to t
    }
    // Thanksgiving Day = fourth Thursday of November, so "days until Thanksgiving" still works.
    private fun nextThanksgiving(today: LocalDate): Pair<String, LocalDate> {
        // Tries the current year first, then later years, until the holiday date is not before
        // today.
        var year = today.year
        while (true) {
            var d = LocalDate.of(year, 11, 1)
            // Steps forward from 1 November to the first Thursday.
            while (d.dayOfWeek != DayOfWeek.THURSDAY) d = d.plusDays(1)
            // Adding three weeks to the first Thursday gives the fourth Thursday.
            val t = d.plusWeeks(3)
            if (!t.isBefore(today)) return "Thanksgiving" to t
            year++
        }
    }
    private val MONTHS = listOf("january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december")
    fun nextHoliday(name: String, today: LocalDate): Pair<String, LocalDate>? {
        // Normalises phrases such as "the Christmas day" to "christmas" before prefix matching.
        // Prefix checks let "christmas eve" or "new years" fall into the same branch.
        val n = name.lowercase().trim().removePrefix("the ").removeSuffix(" day").trim()
        return when {
            n.startsWith("christmas") -> nextHolidayYearly(today, "Christmas", 12, 25)
            n.startsWith("new year") -> nextHolidayYearly(today, "New Year\u2019s Day", 1, 1)
            n.startsWith("halloween") -> nextHolidayYearly(today, "Halloween", 10, 31)
            n.startsWith("valentine") -> nextHolidayYearly(today, "Valentine\u2019s Day", 2, 14)
            n.startsWith("independence") || n == "fourth of july" || n == "4th of july" || n == "july 4th" ->
                nextHolidayYearly(today, "Independence Day", 7, 4)
            n.startsWith("thanksgiving") -> nextThanksgiving(today)
            else -> {
                // otherwise a month name and a day of the month, taken from the text
                val m = Regex("\\b(?:(\\d{1,2})(?:st|nd|rd|th)?\\s+(?:of\\s+)?)?(january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|jun|jul|aug|sept|sep|oct|nov|dec)\\b\\.?(?:\\s+(?:the\\s+)?(\\d{1,2})(?:st|nd|rd|th)?)?").find(n) ?: return null
                // Abbreviations resolve to the first full month name they start with, for example
                // "sept" gives september. Three letters are required, and the regex only captures
                // names of at least three letters.
                val idx = MONTHS.indexOfFirst { it.startsWith(m.groupValues[2]) && m.groupValues[2].length >= 3 }
                // A day before the month is used first; otherwise the day after it. With no day at
                // all, the result is null.
                val day = m.groupValues[1].ifBlank { m.groupValues[3] }.toIntOrNull()
                if (idx < 0 || day == null || day !in 1..31) return null
                // Impossible dates such as "february 31st" or "february 29" in a non-leap year
                // make `LocalDate.of` throw. `runCatching` turns this into null instead of an
                // error.
                runCatching { nextHolidayYearly(today, MONTHS[idx].replaceFirstChar { it.uppercase() } + " $day", idx + 1, day) }.getOrNull()
            }
        }
    }
    /**
     * Captures the target after "until", "till", "to" or "left until". For example, "how many days
     * until christmas?" gives "christmas".
     */
    private val UNTIL = Regex("\\b(?:how (?:many|long)(?: days)?|days) (?:until|till|to|left until)\\s+(.+?)\\s*[?.!]*\$", RegexOption.IGNORE_CASE)
    /**
     * Matches plain today-questions such as "what's the date", "what day is it" or "today's date".
     */
    private val DAY = Regex("\\b(what(?:'s| is)? (?:the )?(?:date|day)(?: is it)?(?: today)?|what day is (?:it|today)|today'?s date)\\b", RegexOption.IGNORE_CASE)
    // returns null for anything that isn't a known holiday or a plain today/date question.
    fun dateCard(q: String, today: LocalDate = LocalDate.now()): Result? {
        // A countdown question is checked first. If the target is not a recognised holiday or
        // date, the method returns null at once and does not fall through to the today check.
        UNTIL.find(q.trim())?.let {
            val (title, date) = nextHoliday(it.groupValues[1], today) ?: return null
            // The difference in whole days is never negative, because `nextHoliday` only returns
            // today or a later date.
            val days = ChronoUnit.DAYS.between(today, date).toInt()
            val card = JSONObject().put("type", "date").put("kind", "countdown").put("title", title).put("value", days.toString())
                .put("unit", if (days == 1) "day" else "days")
                .put("date", date.format(DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.US)))
            val spoken = if (days == 0) "$title is today." else title + " is in " + days + " " + (if (days == 1) "day" else "days") + "."
            return Result(card, spoken)
        }
        if (DAY.containsMatchIn(q)) {
            val dow = today.format(DateTimeFormatter.ofPattern("EEEE", Locale.US))
            val pretty = today.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
            // Uses the ISO week number, so early January can belong to week 52 or 53 of the
            // previous week-based year.
            val week = today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
            val card = JSONObject().put("type", "date").put("kind", "today").put("title", pretty).put("value", dow)
                .put("unit", "").put("date", "Week " + week + " \u00b7 Day ${today.dayOfYear}" + " of " + today.lengthOfYear())
            return Result(card, "Today is $dow, $pretty.")
        }
        return null
    }

    // live headlines from the Google News RSS feed — "what's the news", "latest news about nvidia".
    private val NEWS = Regex("^(?:what(?:'s| is| are)?\\s+(?:the\\s+)?)?(?:(?:latest|top|breaking|today'?s|current)\\s+)?(?:news|headlines)(?:\\s+(?:about|on|for|in)\\s+(.+?))?\\s*(?:today|now|right now)?\\s*[?.!]*\$|^(?:what'?s (?:happening|going on) (?:in|with|at)\\s+(.+?))\\s*[?.!]*\$", RegexOption.IGNORE_CASE)
    fun newsTopic(q: String): String? {
        // Returns null for non-news questions. It returns an empty string for general news, so
        // `answer` can choose between the top-headlines feed and a search feed.
        val m = NEWS.find(q.trim()) ?: return null
        return (m.groupValues[1].ifBlank { m.groupValues[2] }).trim()
    }
    private fun newsTag(item: MatchResult, tag: String): String {
        // Takes the first `<tag>` inside one `<item>`. An optional CDATA wrapper is stripped. A
        // missing tag gives an empty string rather than null.
        val m = Regex("<$tag[^>]*>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</$tag>", RegexOption.DOT_MATCHES_ALL).find(item.groupValues[1]) ?: return ""
        return m.groupValues[1].trim()
    }
    /**
     * Decodes only these five XML entities. Any other entity stays as written.
     */
    private fun newsPlain(s: String) = s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
    /**
     * Parses an RFC 1123 publication date and compares it to the current time, shortening the gap.
     * For example, 45 minutes gives "45m", 150 minutes "2h" and 3000 minutes "2d". A date that
     * fails to parse gives an empty string.
     */
    private fun ago(pubDate: String): String = runCatching {
        val t = ZonedDateTime.parse(pubDate, DateTimeFormatter.RFC_1123_DATE_TIME)
        val m = Duration.between(t, ZonedDateTime.now()).toMinutes()
        when { m < 1 -> "now"; m < 60 -> "$m" + "m"; m < 1440 -> "${m / 60}" + "h"; else -> "${m / 1440}" + "d" }
    }.getOrDefault("")
    fun newsCard(topic: String, rss: String): Result? {
        // At most the first five items are read. Items with a blank title or a link that is not
        // https are then dropped, so the card can show fewer than five.
        val items = Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(rss).take(5).mapNotNull { m ->
            val source = newsPlain(newsTag(m, "source")); var title = newsPlain(newsTag(m, "title"))
            val link = newsTag(m, "link")
            // the card shows the source separately, so drop a trailing " - Source" from the title.
            if (source.isNotBlank() && title.endsWith(" - $source")) title = title.removeSuffix(" - $source")
            if (title.isBlank() || !link.startsWith("https://")) null
            else JSONObject().put("title", title).put("source", source).put("url", link).put("when", ago(newsTag(m, "pubDate")))
        }.toList()
        // A feed with no usable items gives null rather than an empty card.
        if (items.isEmpty()) return null
        val arr = JSONArray(); items.forEach { arr.put(it) }
        val card = JSONObject().put("type", "news").put("topic", topic.ifBlank { "Top headlines" }).put("items", arr).put("source", "Google News")
        // The spoken reply names the topic if one was given, then reads only the first headline.
        return Result(card, "Here are the latest headlines${if (topic.isNotBlank()) " about $topic" else ""}. The top story: ${items[0].getString("title")}.")
    }

    // topic knowledge — "who is Ada Lovelace" / "tell me about Mars": Wikipedia's REST page summary,
    // shown as a knowledge card.
    private val WHO = Regex(
        "^(?i:who (?:is|was|are|were)|tell me about|what do you know about)\\s+(?i:(?!the\\b|a\\b|an\\b))([A-Z][\\p{L}.'’-]*(?:\\s+(?:of|de|da|van|von|the|[A-Z][\\p{L}.'’-]*)){0,4})\\s*[?.!]*\$")
    /**
     * Returns the trimmed subject, or null when the question does not match WHO.
     */
    fun wikiSubject(q: String): String? = WHO.find(q.trim())?.groupValues?.get(1)?.trim()
    fun wikiCard(json: JSONObject): Result? {
        // Any other summary type makes the method return null, so no card is shown for it.
        if (json.optString("type") != "standard") return null   // only standard article summaries
        val extract = json.optString("extract").trim(); if (extract.isBlank()) return null
        // Keeps the first two sentences, split after . ! or ?, then caps the text at 320
        // characters.
        val short = extract.split(Regex("(?<=[.!?])\\s+")).take(2).joinToString(" ").take(320)
        // A thumbnail is kept only when it is hosted under that image prefix; otherwise the image
        // field is an empty string.
        val image = json.optJSONObject("thumbnail")?.optString("source")?.takeIf { it.startsWith("https://upload.wikimedia.org/") } ?: ""
        val url = json.optJSONObject("content_urls")?.optJSONObject("mobile")?.optString("page")?.takeIf { it.startsWith("https://") } ?: ""
        val card = JSONObject().put("type", "wiki").put("title", json.getString("title"))
            .put("description", json.optString("description")).put("extract", short)
            .put("image", image).put("url", url).put("source", "Wikipedia")
        // The spoken line is just the first sentence of the shortened extract.
        return Result(card, short.split(Regex("(?<=[.!?])\\s+")).first())
    }

    // definition lookup — "define serendipity", "what does ephemeral mean", "meaning of loquacious".
    fun word(q: String): String? {
        val m = DEFINE.find(q.trim()) ?: return null
        // Group 1 holds the word for "what does X mean"; every other phrasing puts it in group 2.
        val raw = (m.groupValues[1].ifBlank { m.groupValues[2] }).lowercase()
        // Words shorter than 2 or longer than 30 letters give null. So does a bare "define" with
        // no word.
        return raw.takeIf { it.length in 2..30 }
    }
    /**
     * Uses only the first entry, its first meaning and that meaning's first definition. An empty
     * array throws, and `answer` catches the exception.
     */
    fun definitionCard(word: String, arr: JSONArray): Result {
        val entry = arr.getJSONObject(0)
        val meaning = entry.getJSONArray("meanings").getJSONObject(0)
        val def = meaning.getJSONArray("definitions").getJSONObject(0)
        val card = JSONObject().put("type", "define").put("word", entry.optString("word", word))
            .put("phonetic", entry.optString("phonetic")).put("part", meaning.optString("partOfSpeech"))
            .put("definition", def.getString("definition")).put("example", def.optString("example"))
            .put("source", "Free Dictionary")
        return Result(card, "${card.getString("word")}, ${card.getString("part")}: ${card.getString("definition")}")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    // coordinates and a display label for a named place (geocoded), or for the current location.
    private fun place(named: String?, here: WrenLocation.Place?, get: (String) -> String): Triple<Double, Double, String>? {
        if (named == null) return Triple(here!!.latitude, here.longitude, here.label.ifBlank { "Your area" })
        val m = JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?count=1&language=en&format=json&name=${enc(named)}"))
            .optJSONArray("results")?.optJSONObject(0) ?: return null
        val lat = m.getDouble("latitude"); val lon = m.getDouble("longitude")
        // The label is built from name, region and country, with blanks and duplicates dropped,
        // keeping the first two. For example, Denver, Colorado, United States gives "Denver,
        // Colorado".
        val label = listOf(m.getString("name"), m.optString("admin1"), m.optString("country")).filter { it.isNotBlank() }.distinct().take(2).joinToString(", ")
        return Triple(lat, lon, label)
    }

    /** Answers a real-time question with a card, or returns null when no live answer applies. */
    fun answer(
        question: String,
        get: (String) -> String,
        here: WrenLocation.Place?,
        imperial: Boolean = setOf("US", "LR", "MM").contains(Locale.getDefault().country)
    ): Result? {
        // Every network call and JSON parse runs inside this try, so a failed fetch, missing field
        // or unknown time zone ends in the catch below.
        try {
            val s = question.trim()
            // Weather is checked first, so a question that mentions weather and also contains
            // "sunset" gets a forecast.
            if (isWeather(s)) {
                val named = placeIn(s)
                if (named == null && here == null) {
                    // Neither a named place nor a device location is available. A text-only Result
                    // with a null card asks the user to say a city.
                    return Result(null, "Which city would you like the weather for? You can also turn on Use my location in Settings.")
                }
                val (lat, lon, label) = place(named, here, get) ?: return null
                // The hourly and daily counts requested here match the 7 hours and 6 days that
                // `weatherCard` shows. `timezone=auto` makes the returned times local to the
                // place.
                val forecast = get("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,wind_speed_10m&hourly=temperature_2m,weather_code&daily=weather_code,temperature_2m_max,temperature_2m_min&" +
                    (if (imperial) "temperature_unit=fahrenheit&wind_speed_unit=mph" else "temperature_unit=celsius&wind_speed_unit=kmh") +
                    "&timezone=auto&forecast_days=6&forecast_hours=7")
                return weatherCard(label, JSONObject(forecast), imperial)
            }
            // Air quality and sun times share the place lookup. Air quality wins if both words
            // appear.
            if (isAir(s) || isSun(s)) {
                val named = placeIn(s)
                if (named == null && here == null) {
                    return Result(null, "Which city? You can also turn on Use my location in Settings.")
                }
                val (lat, lon, label) = place(named, here, get) ?: return null
                if (isAir(s)) {
                    val air = get("https://air-quality-api.open-meteo.com/v1/air-quality?latitude=$lat&longitude=$lon&current=us_aqi,pm2_5,pm10,ozone&timezone=auto")
                    return airCard(label, JSONObject(air))
                }
                val sun = get("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&daily=sunrise,sunset,daylight_duration&timezone=auto&forecast_days=1")
                return sunCard(label, JSONObject(sun))
            }
            // Time questions geocode the city directly and use the zone from the geocoding result.
            // No result gives null.
            timeCity(s)?.let { city ->
                val m = JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?count=1&language=en&format=json&name=${enc(city)}"))
                    .optJSONArray("results")?.optJSONObject(0) ?: return null
                val label = listOf(m.getString("name"), m.optString("country")).filter { it.isNotBlank() }.joinToString(", ")
                return timeCard(label, m.getString("timezone"))
            }
            // Unit conversion runs before currency, so words used in both tables, such as
            // "pounds", are first tried as units and only reach currency matching when the other
            // word is not a unit.
            unitConversion(s)?.let { return convertCard(it) }
            conversion(s)?.let {
                // The amount is passed through, so `currencyCard` receives a total for the whole
                // amount.
                val rates = get("https://api.frankfurter.app/latest?amount=${it.amount}&from=${it.from}" + "&to=" + it.to)
                return currencyCard(it, JSONObject(rates))
            }
            coin(s)?.let { (id, name) ->
                val prices = get("https://api.coingecko.com/api/v3/simple/price?ids=$id&vs_currencies=usd&include_24hr_change=true")
                return cryptoCard(name, id, JSONObject(prices))
            }
            stock(s)?.let { (symbol, name) ->
                val chart = get("https://query1.finance.yahoo.com/v8/finance/chart/${enc(symbol)}?range=1d&interval=15m")
                return stockCard(symbol, name, JSONObject(chart))
            }
            newsTopic(s)?.let { topic ->
                return newsCard(topic, get(if (topic.isBlank()) "https://news.google.com/rss?hl=en-US&gl=US&ceid=US:en"
                                           else "https://news.google.com/rss/search?q=${enc(topic)}" + ""))
            }
            // Random picks and dates need no network and are checked before the arithmetic and
            // lookup fallbacks.
            randomCard(s)?.let { return it }
            dateCard(s)?.let { return it }
            // Arithmetic is checked before the encyclopedia and dictionary lookups.
            StudySupport.arithmetic(s)?.let { return calcCard(it) }
            wikiSubject(s)?.let {
                // Spaces become underscores in the page title before it is URL-encoded.
                val summary = get("https://en.wikipedia.org/api/rest_v1/page/summary/" + enc(it.replace(' ', '_')))
                return wikiCard(JSONObject(summary))
            }
            word(s)?.let {
                val entries = get("https://api.dictionaryapi.dev/api/v2/entries/en/" + enc(it))
                return definitionCard(it, JSONArray(entries))
            }
            return null
        } catch (e: Exception) {
            // Any failure in a weather lookup gives an explicit refusal sentence instead of a
            // made-up reading. All other failures give null, as if no live answer applied.
            return if (isWeather(question)) Result(null, "Current weather is unavailable right now. I won\u2019t guess the temperature.")
                   else null
        }
    }

    /**
     * `from` and `to` are the currency codes that CODES produces, never the words the user typed.
     */
    data class Conversion(val amount: Double, val from: String, val to: String)
    /**
     * A null `card` means a text-only reply. `answer` uses this for prompts and for the weather
     * fallback.
     */
    data class Result(val card: JSONObject?, val text: String)
}
