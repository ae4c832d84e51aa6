/*
 * Checks the MainActivity.Navigation bridge against a fully set-up activity. It covers theme
 * colours on the system bars, the app lock cover, crash diagnostics, and location in
 * PhoneContext.facts. launch builds the activity through Robolectric's controller and close tears
 * it down; the main looper is idled after calls whose effects are posted to it. The crash test
 * depends on launch clearing the default uncaught-exception handler first, so the handler read
 * back later is the one the activity installed.
 */
package com.mivirel.assistant

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.TextView
import com.mivirel.standin.NetStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun launch() {
        NetStandIn.start(); NetStandIn.reset()
        // So this activity's CrashDiag handler is the first in the chain.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun close() { controller.pause().stop().destroy() }

    @Test
    fun setThemeColoursTheBarsAndIgnoresABadColour() {
        // Navigation is an inner class, so each instance is bound to this activity.
        val nav = activity.Navigation()
        val lightIcons = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        // The window only picks up theme changes after the main looper runs, which is why each
        // call is followed by idle.
        nav.setTheme("#f4f1ea", false); idle()
        assertEquals(Color.parseColor("#f4f1ea"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#f4f1ea"), activity.window.navigationBarColor)
        // With false as the second argument, the light-status-bar flag is set, so the bar icons
        // are dark on the light colour.
        assertEquals(lightIcons, activity.window.insetsController!!.systemBarsAppearance and lightIcons)
        // A colour with an alpha byte and a colour name are both ignored, so the bars keep the
        // previous colour.
        nav.setTheme("#12345680", true); nav.setTheme("red", true); idle()
        assertEquals(Color.parseColor("#f4f1ea"), activity.window.statusBarColor)
        nav.setTheme("#123456", true); idle()
        assertEquals(Color.parseColor("#123456"), activity.window.statusBarColor)
        // Passing true clears the light-bar flag.
        assertEquals(0, activity.window.insetsController!!.systemBarsAppearance and lightIcons)
    }

    /**
     * The lock cover is a child of the content view whose first child is a TextView with "locked"
     * in its text.
     */
    private fun covered(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).let { content ->
        (0 until content.childCount).any { ((content.getChildAt(it) as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.contains("locked") == true }
    }

    @Test
    fun appLockNeedsASecureLockScreenAndHidesContentUntilUnlocked() {
        val nav = activity.Navigation()
        val keyguard = shadowOf(activity.getSystemService(KeyguardManager::class.java))
        // Without a secure keyguard the lock cannot be turned on, and it stays off.
        keyguard.setIsDeviceSecure(false)
        assertFalse(nav.setAppLock(true))
        assertFalse(nav.appLock())
        keyguard.setIsDeviceSecure(true)
        assertTrue(nav.setAppLock(true))
        assertTrue(nav.appLock())
        assertFalse(covered(activity))
        // Pausing puts the cover up, and resuming on its own does not remove it.
        controller.pause(); idle()
        assertTrue(covered(activity))
        controller.resume(); idle()
        assertTrue(covered(activity))
        // Only a successful biometric authentication takes the cover away.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        assertFalse(covered(activity))
    }

    @Test
    fun crashReportIsKeptOnlyWhileEnabledAndClearedThroughTheBridge() {
        val nav = activity.Navigation()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // Crashes are fed straight to the default handler. This first one arrives while
        // diagnostics are off, so nothing is kept.
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("first crash"))
        assertFalse(nav.diagnosticsPending())
        nav.setDiagnosticsEnabled(true)
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("second crash"))
        assertTrue(nav.diagnosticsPending())
        // The stored report is JSON whose error field contains the exception message.
        assertTrue(JSONObject(nav.diagnosticsCrash()).getString("error").contains("second crash"))
        nav.diagnosticsClearCrash()
        assertFalse(nav.diagnosticsPending())
        assertEquals("", nav.diagnosticsCrash())
    }

    @Test
    fun locationIsInPhoneFactsOnlyWhenEnabledAndPermitted() {
        val app = activity.application
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.7392; longitude = -104.9903; time = System.currentTimeMillis()
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A granted permission is not enough on its own; the location setting must also be on.
        assertFalse(PhoneContext.facts(app).contains("Location:"))
        activity.Navigation().setLocationEnabled(true)
        // Coordinates are rounded to three decimals: 39.7392 becomes 39.739 and −104.9903 becomes
        // −104.990.
        assertTrue(PhoneContext.facts(app), PhoneContext.facts(app).contains("(about 39.739, -104.990)"))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Revoking the permission removes the location again, even though the setting stays on.
        assertFalse(PhoneContext.facts(app).contains("Location:"))
    }
}
