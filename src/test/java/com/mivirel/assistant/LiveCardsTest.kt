/*
 * Checks LiveCards.answer the way the chat pipeline calls it: each question goes in with a
 * GetReference wrapping a PhoneServer from WrenRuntime and the app's current WrenLocation. The
 * test then inspects the returned card JSON and the spoken text. NetStandIn serves every
 * network-backed answer and logs each request, so sent() can check the path built for a given
 * host. setUp forces the default locale to US so that units, clock times and dates come out in one
 * predictable form, then acquires the server. tearDown releases it and restores the locale, so
 * each acquire is paired with exactly one release. Other answers, such as conversions, dice and
 * the Christmas countdown, are checked against values the test works out itself.
 */
package com.mivirel.assistant

import com.mivirel.standin.NetStandIn
import java.net.ServerSocket
import java.time.LocalDate
import java.time.MonthDay
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LiveCards as the chat pipeline calls it: the shared PhoneServer's get, answered by the network stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveCardsTest {
    /**
     * A getter, so each read returns the Application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PhoneServer
    /**
     * Captured when the class is built so tearDown can restore whatever default was in force
     * before setUp switched to US.
     */
    private val locale = Locale.getDefault()

    @Before fun setUp() {
        Locale.setDefault(Locale.US)
        // NetStandIn is started before the server is acquired so that it can answer the first
        // question a test asks.
        NetStandIn.start(); NetStandIn.reset()
        server = WrenRuntime.acquire(app)
    }

    @After fun tearDown() {
        WrenRuntime.release(server)
        Locale.setDefault(locale)
    }

    /**
     * The answer is nullable: null means LiveCards produced nothing for the question, which
     * failingDataApis relies on.
     */
    private fun ask(question: String) = LiveCards.answer(question, GetReference(server), WrenLocation.current(app))
    /**
     * For questions that must produce a card: the two !! turn a missing answer or a missing card
     * into a test failure.
     */
    private fun card(question: String): JSONObject = ask(question)!!.card!!
    /**
     * Each logged request is a pair whose first element is a path prefixed by the target host, so
     * the prefix "/host/" picks out one service. last takes the most recent match and throws if
     * that host was never contacted.
     */
    private fun sent(host: String) = NetStandIn.received.map { it.first }.last { it.startsWith("/$host/") }
    /**
     * The whole value has to match the pattern, not just part of it, and the failure message shows
     * the actual value.
     */
    private fun matches(pattern: String, value: String) = assertTrue(value, Regex(pattern).matches(value))

    @Test fun weatherForANamedCityInUsUnits() {
        val r = ask("what's the weather in Paris?")!!
        val c = r.card!!
        assertEquals("weather", c.getString("type"))
        // With the default locale set to US, the forecast request must ask for Fahrenheit and mph.
        assertTrue(sent("api.open-meteo.com").contains("temperature_unit=fahrenheit&wind_speed_unit=mph"))
        assertEquals("°F", c.getString("unit"))
        assertTrue(c.getString("wind").endsWith(" mph"))
        val hours = c.getJSONArray("hours"); val days = c.getJSONArray("days")
        // Seven hourly entries and six days; the first day is labelled Today and must carry the
        // same high and low as the card's headline figures.
        assertEquals(7, hours.length()); assertEquals(6, days.length())
        matches("\\d{1,2} [AP]M", hours.getJSONObject(0).getString("time"))
        assertEquals("Today", days.getJSONObject(0).getString("day"))
        assertEquals(c.getInt("high"), days.getJSONObject(0).getInt("high"))
        assertEquals(c.getInt("low"), days.getJSONObject(0).getInt("low"))
        assertTrue(c.getInt("high") > c.getInt("low"))
        assertEquals("It\u2019s ${c.getInt("temp")} degrees and ${c.getString("condition").lowercase()} in Paris. " +
            "Today\u2019s high is ${c.getInt("high")} and the low is ${c.getInt("low")}.", r.text)
        // "near me" with location off asks for a city instead of geocoding a place called "me"
        val near = ask("weather near me")!!
        assertNull(near.card)
        assertTrue(near.text.startsWith("Which city"))
    }

    @Test fun airQualityAndSun() {
        val air = ask("air quality in Denver")!!
        val a = air.card!!
        assertEquals("air", a.getString("type"))
        assertTrue(sent("air-quality-api.open-meteo.com").contains("current=us_aqi,pm2_5,pm10,ozone"))
        val aqi = a.getInt("aqi")
        // The tone must be whatever aqiCategory gives for this AQI, so the assertion holds for any
        // AQI NetStandIn returns.
        assertEquals(LiveCards.aqiCategory(aqi).second, a.getString("tone"))
        // At most one decimal place is allowed, e.g. 12 or 12.3 but not 12.34.
        matches("\\d+(\\.\\d)?", a.getString("pm2_5")); matches("\\d+(\\.\\d)?", a.getString("pm10"))
        matches("[1-9]\\d*0", a.getString("ozone"))   // whole numbers keep their zeros
        assertEquals("Air quality in Denver is ${a.getString("category").lowercase()}, AQI $aqi.", air.text)

        val sun = ask("when does the sun set in Denver?")!!
        val s = sun.card!!
        assertEquals("sun", s.getString("type"))
        matches("\\d{1,2}:\\d\\d [AP]M", s.getString("sunrise"))
        // Daylight reads like "14 h 5 min".
        matches("\\d+ h \\d+ min", s.getString("daylight"))
        assertEquals("In Denver the sun rises at ${s.getString("sunrise")} and sets at ${s.getString("sunset")}.", sun.text)
    }

    @Test fun localTimeInACity() {
        val r = ask("what time is it in Tokyo right now?")!!
        assertEquals("time", r.card!!.getString("type"))
        // Only the city name reaches the geocoding request as its final name parameter; the
        // surrounding words are stripped.
        assertTrue(sent("geocoding-api.open-meteo.com").endsWith("name=Tokyo"))
        matches("\\d{1,2}:\\d\\d [AP]M", r.card!!.getString("time"))
        assertEquals("It\u2019s ${r.card!!.getString("time")} in Tokyo.", r.text)
    }

    @Test fun unitAndCurrencyConversions() {
        val miles = ask("50 miles to km")!!
        assertEquals("50 mi", miles.card!!.getString("from"))
        // 50 × 1.609344 = 80.4672, shown rounded to two decimals as 80.47.
        assertEquals("80.47 km", miles.card!!.getString("to"))
        assertEquals("50 mi is about 80.47 km.", miles.text)
        // (72 − 32) × 5 / 9 = 22.222…, shown as 22.22.
        assertEquals("22.22 °C", card("72 fahrenheit to celsius").getString("to"))

        val money = ask("100 dollars to euros")!!
        val m = money.card!!
        assertEquals("currency", m.getString("type"))
        assertTrue(sent("api.frankfurter.app").endsWith("from=USD&to=EUR"))
        assertEquals("USD", m.getString("from")); assertEquals("EUR", m.getString("to"))
        // The shown value may contain thousands separators, so they are removed before parsing.
        val value = m.getString("value").replace(",", "").toDouble()
        val rate = m.getString("rate").removePrefix("1 USD = ").removeSuffix(" EUR").toDouble()
        // The rate is per single USD, so for 100 USD it should equal value / 100, e.g. 92.50 gives
        // 0.925. The tolerance absorbs rounding in the two displayed strings.
        assertEquals(value / 100, rate, 0.0001)
        assertEquals("100 USD is about ${m.getString("value")} EUR.", money.text)
    }

    @Test fun cryptoAndStockPrices() {
        val btc = ask("bitcoin price")!!
        val b = btc.card!!
        assertEquals("Bitcoin", b.getString("name"))
        // The coin id is followed by &, so the request carries further query parameters after it.
        assertTrue(sent("api.coingecko.com").contains("ids=bitcoin&"))
        matches("\\$[\\d,]+(\\.\\d+)?", b.getString("price"))
        matches("[+-]\\d+\\.\\d\\d%", b.getString("change"))
        // up is true exactly when the change does not start with "-", so a +0.00% change counts as
        // up.
        assertEquals(!b.getString("change").startsWith("-"), b.getBoolean("up"))
        // The spoken change is rounded to one decimal, while the card shows two.
        matches("Bitcoin is at \\$[\\d,.]+, (up|down) \\d+\\.\\d% in the last day\\.", btc.text)

        val aapl = ask("apple stock")!!
        val s = aapl.card!!
        assertEquals("AAPL", s.getString("symbol")); assertEquals("Yahoo Finance", s.getString("source"))
        matches("\\$[\\d,]+\\.\\d\\d", s.getString("price"))
        matches("[+-]\\d+\\.\\d\\d \\([+-]\\d+\\.\\d\\d%\\)", s.getString("change"))
        assertTrue(s.getJSONArray("spark").length() > 0)
        matches("Apple is at \\$[\\d,.]+, (up|down) \\d+\\.\\d\\d% today\\.", aapl.text)
        assertEquals("TSLA", card("how is tesla doing").getString("symbol"))
        // The same company word in an unrelated phrase makes LiveCards.stock return null, so the
        // phrase is not treated as a quote request.
        assertNull(LiveCards.stock("how is apple pie made"))
    }

    @Test fun newsHeadlinesAreDecoded() {
        val r = ask("latest news about space")!!
        // The topic becomes the q parameter of the RSS search path.
        assertTrue(sent("news.google.com").startsWith("/news.google.com/rss/search?q=space"))
        val items = r.card!!.getJSONArray("items")
        assertTrue(items.length() > 0)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val title = item.getString("title")
            // Each title must be non-blank, must have no undecoded &amp; entity left in it, and
            // must not end with the item's own source name.
            assertTrue(title, title.isNotBlank() && !title.contains("&amp;") && !title.endsWith(item.getString("source")))
            // The age is either "now" or a number with an m, h or d suffix, e.g. 5m, 3h or 2d.
            matches("now|\\d+[mhd]", item.getString("when"))
        }
        assertEquals("Here are the latest headlines about space. The top story: ${items.getJSONObject(0).getString("title")}.", r.text)
    }

    @Test fun randomPicks() {
        val coin = ask("flip a coin")!!
        assertEquals("It\u2019s ${coin.card!!.getString("result").lowercase()}.", coin.text)
        val dice = card("roll 2 dice")
        // detail lists each roll joined by " + ", e.g. "3 + 5" for a result of 8.
        val rolls = dice.getString("detail").split(" + ").map { it.toInt() }
        assertEquals(2, rolls.size); assertEquals(rolls.sum(), dice.getString("result").toInt())
        assertEquals("d20", card("roll a d20").getString("detail"))
        val pick = card("pick a number between 1 and 10")
        // The range is written with an en dash between the bounds.
        assertEquals("1\u201310", pick.getString("detail"))
        assertTrue(pick.getString("result").toInt() in 1..10)
    }

    @Test fun datesAndCountdowns() {
        val today = LocalDate.now()
        // The next Christmas is this year's Dec 25, or next year's once that date has passed. On
        // Dec 25 itself isBefore is false, so days is 0.
        val xmas = MonthDay.of(12, 25).atYear(today.year).let { if (it.isBefore(today)) it.plusYears(1) else it }
        val days = ChronoUnit.DAYS.between(today, xmas)
        val r = ask("how many days until christmas?")!!
        assertEquals(days.toString(), r.card!!.getString("value"))
        // The plural sentence is only asserted when days > 1; for 0 or 1 the text is left
        // unchecked.
        if (days > 1) assertEquals("Christmas is in $days days.", r.text)
        // Only the part after ", " is compared, which leaves out whatever precedes the month and
        // day.
        assertEquals("Dec 31", card("days until december 31").getString("date").substringAfter(", "))

        val date = ask("what's the date today")!!
        val pretty = today.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        assertEquals(pretty, date.card!!.getString("title"))
        assertEquals("Week ${today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)} \u00b7 Day ${today.dayOfYear} of ${today.lengthOfYear()}",
            date.card!!.getString("date"))
        assertTrue(date.text.endsWith(", $pretty."))
    }

    @Test fun arithmetic() {
        val r = ask("what is 12 * 4?")!!
        assertEquals("calc", r.card!!.getString("type"))
        assertEquals("12 \u00d7 4", r.card!!.getString("expr"))
        assertEquals("48", r.card!!.getString("result"))
        assertEquals("12 * 4 = 48", r.text)
    }

    @Test fun encyclopediaAndDictionary() {
        val who = ask("who is Ada Lovelace?")!!
        assertTrue(sent("en.wikipedia.org").endsWith("/page/summary/Ada_Lovelace"))
        val extract = who.card!!.getString("extract")
        // Splitting after ., ! or ? followed by whitespace must give exactly two parts, so the
        // extract holds two sentences.
        assertEquals(2, extract.split(Regex("(?<=[.!?])\\s+")).size)
        // The spoken answer is only the first of those sentences.
        assertEquals(extract.substringBefore(". ") + ".", who.text)

        val def = ask("define serendipity")!!
        assertEquals("serendipity", def.card!!.getString("word"))
        assertEquals("serendipity, ${def.card!!.getString("part")}: ${def.card!!.getString("definition")}", def.text)
    }

    @Test fun failingDataApis() {
        // an unknown word: the dictionary answers 404, so no card
        assertNull(ask("define xkcd"))
        // Saved so the finally block can put the original value back.
        val net = System.getProperty("orlon.net")
        // Binding port 0 lets the OS choose a free port; closing the socket at once leaves a port
        // with nothing listening on it.
        val closed = ServerSocket(0).use { it.localPort }
        // While orlon.net points at that port every data call fails. Weather still answers, with a
        // sentence that refuses to guess, while bitcoin and the encyclopedia return null.
        System.setProperty("orlon.net", "http://127.0.0.1:$closed")
        try {
            val weather = ask("weather in Paris")!!
            assertNull(weather.card)
            assertEquals("Current weather is unavailable right now. I won\u2019t guess the temperature.", weather.text)
            assertNull(ask("bitcoin price"))
            assertNull(ask("who is Ada Lovelace"))
        } finally {
            System.setProperty("orlon.net", net)
        }
    }
}
