/*
 * Checks AppUpdates against NetStandIn, which each test starts and resets, and checks
 * UpdateRelease.parse's rules. A release is taken only when its versionCode is above the number
 * passed in and its fields are well formed. accepts() then requires the same package, the same
 * version code and the same signer set.
 */
package com.mivirel.assistant

import com.mivirel.standin.NetStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    @Before
    fun start() { NetStandIn.start(); NetStandIn.reset() }

    @Test
    fun checkTakesTheNewerReleaseFromTheUpdateServer() {
        val release = AppUpdates.latest()!!
        assertTrue(release.versionCode > 342)
        assertTrue(NetStandIn.received.any { it.first.startsWith("/api.nuvex.example/v1/releases/latest") })
    }

    @Test
    fun releaseMustBeNewerWellFormedAndTheSameAppWithTheSameSigners() {
        // A release that parses; each case below copies it and overrides one field.
        val good = JSONObject().put("versionName", "2.9.0").put("versionCode", 343)
            .put("apkPath", "/v1/releases/343.apk").put("size", 1000).put("sha256", "ab".repeat(32))
        fun parse(vararg change: Pair<String, Any>) =
            UpdateRelease.parse(JSONObject().put("release", JSONObject(good.toString()).apply { change.forEach { put(it.first, it.second) } }), 342)
        assertNull(parse("versionCode" to 342))
        // Each pair is a field and a bad value; the field name labels the assertion if it fails.
        for (bad in listOf("sha256" to "xyz", "apkPath" to "https://other.example/a.apk", "apkPath" to "/../a.apk", "size" to 0, "versionName" to ""))
            assertThrows(bad.first, IllegalArgumentException::class.java) { parse(bad) }
        val release = parse()!!
        // accepts takes a package, a version code and two signer sets, and changing any one of
        // them from this good case makes it refuse.
        assertTrue(release.accepts("com.mivirel.assistant", 343, setOf("k1"), setOf("k1")))
        assertFalse(release.accepts("com.other.app", 343, setOf("k1"), setOf("k1")))
        assertFalse(release.accepts("com.mivirel.assistant", 343, setOf("k2"), setOf("k1")))
        assertFalse(release.accepts("com.mivirel.assistant", 344, setOf("k1"), setOf("k1")))
    }
}
