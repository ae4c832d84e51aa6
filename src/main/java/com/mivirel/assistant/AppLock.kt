package com.mivirel.assistant

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The optional app lock: once the app has been left, its content stays covered until the user
 * unlocks with the device's biometrics or screen-lock credential.
 */
class AppLock(private val activity: Activity) {
    private val prefs = activity.getSharedPreferences("wren-lock", Context.MODE_PRIVATE)
    private val keyguard = activity.getSystemService(KeyguardManager::class.java)
    // A cold start with the lock on begins locked.
    private var locked = enabled()
    private var prompting = false
    private var cover: View? = null

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)

    /**
     * Turns the lock on only when the phone has a secure lock screen to unlock with. Returns
     * whether the lock is now on.
     */
    fun setEnabled(on: Boolean): Boolean {
        if (on && !keyguard.isDeviceSecure) return enabled()
        prefs.edit().putBoolean("enabled", on).apply()
        if (!on) unlock()
        return on
    }

    // Covered as soon as the app is left, so the recent-apps preview shows nothing either. The
    // unlock prompt itself pauses the activity, which must not re-lock it.
    fun onPause() {
        if (!enabled() || prompting) return
        locked = true
        hide()
    }

    fun onResume() {
        if (!enabled()) return unlock()
        if (!locked) return
        hide()
        ask()
    }

    /** setContentView drops the cover; put it back while locked. */
    fun reassert() {
        if (locked && enabled()) {
            cover = null
            hide()
        }
    }

    private fun content(): ViewGroup = activity.findViewById(android.R.id.content)

    private fun hide() {
        val current = cover
        if (current != null && current.parent === content()) return current.bringToFront()
        cover = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            isFocusable = true
            setOnClickListener { ask() }
            addView(
                TextView(activity).apply {
                    text = "${Brand.NAME} is locked. Tap to unlock."
                    setTextColor(Color.WHITE)
                    textSize = 18f
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
            )
        }.also {
            content().addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    private fun unlock() {
        locked = false
        prompting = false
        cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        cover = null
    }

    private fun ask() {
        if (prompting || !locked) return
        // The lock screen was removed since: there is nothing to unlock with.
        if (!keyguard.isDeviceSecure) return unlock()
        prompting = true
        try {
            BiometricPrompt.Builder(activity)
                .setTitle("Unlock ${Brand.NAME}")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build()
                .authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlock()

                    // Cancelled or failed: stay covered; a tap on the cover asks again.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { prompting = false }
                })
        } catch (_: Exception) {
            prompting = false
        }
    }
}
