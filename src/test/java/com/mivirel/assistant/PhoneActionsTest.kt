/*
 * Registers three launcher activities in the shadow package manager and checks how
 * PhoneActions.open chooses among their labels. It also checks the reply for a name that matches
 * nothing. The launched package is read back from the next activity the shadow application
 * recorded as started.
 */
package com.mivirel.assistant

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneActionsTest {
    @Test
    fun openPicksTheLauncherAppThatFitsTheName() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The label that only starts with the query is registered first, so a first-match rule
        // would pick the wrong package.
        for ((label, pkg) in listOf("Spotify Kids" to "com.spotify.kids", "Spotify" to "com.spotify.music", "Maps" to "com.example.maps")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply {
                    packageName = pkg; name = "$pkg.Main"; exported = true
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        }
        val actions = PhoneActions(app)
        // An exact name beats an earlier label that only starts with it; a typo still finds it.
        for (name in listOf("spotify", "Spotfy")) {
            assertEquals("Opening Spotify.", actions.open(name))
            // nextStartedActivity consumes the recorded intent, so each pass of the loop reads its
            // own launch.
            assertEquals("com.spotify.music", shadowOf(app).nextStartedActivity.component?.packageName)
        }
        // The reply uses curly quotes, and they are matched exactly.
        assertTrue(actions.open("telegram").startsWith("I couldn’t find an app like “telegram”"))
    }
}
