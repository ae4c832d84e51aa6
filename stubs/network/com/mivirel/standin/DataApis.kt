/*
 * Answers are computed from hashes of the request text and a fixed rate table rather than live
 * data, so unknown things still get answers. Any non-blank coin id gets a price, any chart symbol
 * gets a series, and any article title gets a summary, where the real services give no data for
 * ids, symbols or pages they don't know.
 */
package com.mivirel.standin

import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the public data APIs LiveCards calls (Open-Meteo geocoding, forecast and air quality,
 * Frankfurter, CoinGecko, Yahoo chart, Google News RSS, Wikipedia summary, dictionaryapi.dev).
 * Each answers in the format LiveCards reads, with values computed from the request
 * (place names, coordinates, amounts, ids and words), so the same request always gets the same answer.
 */
object DataApis {
    private const val OK = 200

    /** Status and body for `https://HOST/PATH?QUERY`, or null when the host is not one of LiveCards' APIs. */
    fun answer(host: String, path: String, query: String): Pair<Int, String>? {
        val p = URLDecoder.decode(path.trimStart('/'), "UTF-8")
        val q = query.removePrefix("?").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return when (host) {
            "geocoding-api.open-meteo.com" -> OK to geocode(q["name"].orEmpty()).toString()
            "api.open-meteo.com" -> OK to forecast(q).toString()
            "air-quality-api.open-meteo.com" -> OK to air(q).toString()
            "api.frankfurter.app" -> rates(q)
            "api.coingecko.com" -> OK to coins(q).toString()
            "query1.finance.yahoo.com" -> OK to chart(p.substringAfterLast('/')).toString()
            "news.google.com" -> OK to rss(q["q"].orEmpty())
            "en.wikipedia.org" -> OK to summary(p.substringAfterLast('/').replace('_', ' ')).toString()
            "api.dictionaryapi.dev" -> define(p.substringAfterLast('/'))
            else -> null
        }
    }

    // a stable, non-negative number per text
    private fun h(s: String) = s.lowercase().hashCode() and 0x7fffffff
    private fun r1(v: Double) = Math.round(v * 10) / 10.0
    private fun lat(q: Map<String, String>) = q["latitude"]?.toDoubleOrNull() ?: 0.0
    private fun lon(q: Map<String, String>) = q["longitude"]?.toDoubleOrNull() ?: 0.0
    // local time of the place: the offset follows the longitude, as time zones roughly do
    private fun offset(lon: Double) = ZoneOffset.ofHours(Math.round(lon / 15).toInt().coerceIn(-12, 14))

    private fun geocode(name: String): JSONObject {
        val out = JSONObject().put("generationtime_ms", 0.2)
        if (name.isBlank() || name.any { it.isDigit() }) return out
        val n = h(name)
        val lat = r1(n % 1300 / 10.0 - 65); val lon = r1(n / 1300 % 3500 / 10.0 - 175)
        val hours = Math.round(lon / 15).toInt()
        return out.put("results", JSONArray().put(JSONObject()
            .put("name", name.split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) })
            .put("latitude", lat).put("longitude", lon).put("country", "Standin")
            .put("timezone", if (hours == 0) "Etc/GMT" else "Etc/GMT" + (if (hours > 0) "-" else "+") + Math.abs(hours))))
    }

    private val CODES = listOf(0, 1, 2, 3, 45, 61, 71, 95)
    private fun forecast(q: Map<String, String>): JSONObject {
        val lat = lat(q); val lon = lon(q)
        val now = ZonedDateTime.now(offset(lon)).truncatedTo(ChronoUnit.HOURS)
        val today = now.toLocalDate()
        val fahrenheit = q["temperature_unit"] == "fahrenheit"
        fun temp(c: Double) = r1(if (fahrenheit) c * 9 / 5 + 32 else c)
        val base = 30 - Math.abs(lat) * 0.4
        val code = { i: Int -> CODES[(h("$lat,$lon") + i) % CODES.size] }
        val out = JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", "GMT")
        val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        q["current"]?.let {
            val kmh = 5.0 + h("$lon") % 30
            out.put("current", JSONObject().put("time", now.format(iso)).put("temperature_2m", temp(base))
                .put("apparent_temperature", temp(base - 2)).put("relative_humidity_2m", 40 + h("$lat") % 50)
                .put("weather_code", code(0)).put("wind_speed_10m", r1(if (q["wind_speed_unit"] == "mph") kmh / 1.609344 else kmh)))
        }
        q["hourly"]?.let {
            val hours = (0 until (q["forecast_hours"]?.toIntOrNull() ?: 24)).map { now.plusHours(it.toLong()) }
            out.put("hourly", JSONObject().put("time", JSONArray(hours.map { it.format(iso) }))
                .put("temperature_2m", JSONArray(hours.indices.map { temp(base + it * 0.5) }))
                .put("weather_code", JSONArray(hours.indices.map { code(it) })))
        }
        q["daily"]?.let { fields ->
            val days = (0 until (q["forecast_days"]?.toIntOrNull() ?: 7)).map { today.plusDays(it.toLong()) }
            val daily = JSONObject().put("time", JSONArray(days.map { it.toString() }))
            for (f in fields.split(',')) daily.put(f, JSONArray(days.indices.map { i ->
                val rise = days[i].atTime(5, 0).plusMinutes((h("$lat") % 150).toLong())
                val set = days[i].atTime(17, 0).plusMinutes((h("$lon") % 200).toLong())
                when (f) {
                    "weather_code" -> code(i)
                    "temperature_2m_max" -> temp(base + 4 + i % 3)
                    "temperature_2m_min" -> temp(base - 6 - i % 2)
                    "sunrise" -> rise.format(iso)
                    "sunset" -> set.format(iso)
                    "daylight_duration" -> ChronoUnit.SECONDS.between(rise, set).toDouble()
                    else -> 0
                }
            }))
            out.put("daily", daily)
        }
        return out
    }

    private fun air(q: Map<String, String>): JSONObject {
        val n = h("${lat(q)},${lon(q)}")
        // ozone comes in whole tens here, as Open-Meteo often rounds it
        return JSONObject().put("latitude", lat(q)).put("longitude", lon(q)).put("current", JSONObject()
            .put("us_aqi", 12 + n % 160).put("pm2_5", r1(2 + n % 400 / 10.0)).put("pm10", r1(5 + n % 700 / 10.0))
            .put("ozone", 20.0 + 10 * (n % 9)))
    }

    // units per euro, about as the ECB publishes them
    private val PER_EUR = mapOf("EUR" to 1.0, "USD" to 1.08, "GBP" to 0.85, "JPY" to 162.0, "CAD" to 1.47, "AUD" to 1.64,
        "NZD" to 1.79, "CHF" to 0.95, "CNY" to 7.8, "INR" to 90.0, "MXN" to 18.5, "BRL" to 5.9, "KRW" to 1450.0,
        "SEK" to 11.4, "NOK" to 11.6, "SGD" to 1.45, "HKD" to 8.4, "TRY" to 35.0, "ZAR" to 20.1, "PLN" to 4.3)
    private fun rates(q: Map<String, String>): Pair<Int, String> {
        val amount = q["amount"]?.toDoubleOrNull() ?: 1.0
        val from = q["from"] ?: "EUR"
        val to = (q["to"] ?: "").split(',').filter { it.isNotBlank() }
        val base = PER_EUR[from]
        // Only the twenty currencies in PER_EUR exist here, so any other code gets this 404,
        // including codes the real service lists.
        if (base == null || to.isEmpty() || to.any { it !in PER_EUR }) return 404 to JSONObject().put("message", "not found").toString()
        val rates = JSONObject(); to.forEach { rates.put(it, Math.round(amount * PER_EUR.getValue(it) / base * 100000) / 100000.0) }
        return OK to JSONObject().put("amount", amount).put("base", from).put("date", LocalDate.now().toString()).put("rates", rates).toString()
    }

    private fun coins(q: Map<String, String>): JSONObject {
        val out = JSONObject()
        q["ids"].orEmpty().split(',').filter { it.isNotBlank() }.forEach { id ->
            val n = h(id)
            out.put(id, JSONObject().put("usd", r1((n % 90000 + 50) / (1 + n % 3 * 40.0)))
                .put("usd_24h_change", r1((n % 200 - 100) / 10.0)))
        }
        return out
    }

    private fun chart(symbol: String): JSONObject {
        val n = h(symbol)
        val prev = r1(20 + n % 4800 / 10.0)
        val closes = (0 until 8).map { r1(prev * (1 + ((n shr it) % 8 - 3.5) / 400.0)) }
        // The chart path drops the query, so the requested range and interval are ignored. It is
        // always eight closes, 900 seconds apart from 13:30 UTC today.
        val start = LocalDate.now().atTime(13, 30).toEpochSecond(ZoneOffset.UTC)
        return JSONObject().put("chart", JSONObject().put("error", JSONObject.NULL).put("result", JSONArray().put(JSONObject()
            .put("meta", JSONObject().put("currency", "USD").put("symbol", symbol)
                .put("regularMarketPrice", closes.last()).put("chartPreviousClose", prev))
            .put("timestamp", JSONArray(closes.indices.map { start + it * 900 }))
            .put("indicators", JSONObject().put("quote", JSONArray().put(JSONObject().put("close", JSONArray(closes))))))))
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun rss(topic: String): String {
        val subject = topic.ifBlank { "World" }.replaceFirstChar(Char::uppercaseChar)
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val items = (1..5).joinToString("") { i ->
            val source = listOf("Daily Ledger", "Morning Wire", "The Courier")[i % 3]
            "<item><title>${xml("$subject & more: report $i - $source")}</title>" +
                "<link>https://news.google.com/rss/articles/${h(topic) % 10000}-$i</link>" +
                "<pubDate>${now.minusMinutes(i * 95L).format(DateTimeFormatter.RFC_1123_DATE_TIME)}</pubDate>" +
                "<source url=\"https://news.google.com\">${xml(source)}</source></item>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>${xml(subject)} - Google News</title>$items</channel></rss>"
    }

    private fun summary(title: String): JSONObject {
        val slug = title.replace(' ', '_')
        return JSONObject().put("type", "standard").put("title", title).put("description", "Subject of ${title.length} letters")
            .put("extract", "$title is the subject of this summary. The name has ${title.split(' ').size} words. More follows on the page.")
            .put("thumbnail", JSONObject().put("source", "https://upload.wikimedia.org/thumb/$slug.jpg"))
            .put("content_urls", JSONObject().put("mobile", JSONObject().put("page", "https://en.m.wikipedia.org/wiki/$slug")))
    }

    private fun define(word: String): Pair<Int, String> {
        // like the real dictionary, a word it does not know (here: one without a vowel) gets a 404
        if (!word.matches(Regex("[a-z-]{2,30}")) || word.none { it in "aeiouy" })
            return 404 to JSONObject().put("title", "No Definitions Found").put("message", "Sorry pal, we couldn't find definitions for the word you were looking for.").toString()
        val part = when { word.endsWith("ly") -> "adverb"; word.endsWith("ous") || word.endsWith("ful") -> "adjective"; word.endsWith("ize") -> "verb"; else -> "noun" }
        val meaning = JSONObject().put("partOfSpeech", part).put("definitions", JSONArray().put(JSONObject()
            .put("definition", "The sense of \u201c$word\u201d, a ${word.length}-letter $part.").put("example", "A sentence using $word.")))
        return OK to JSONArray().put(JSONObject().put("word", word).put("phonetic", "/${word.lowercase(Locale.US)}/")
            .put("meanings", JSONArray().put(meaning))).toString()
    }
}
