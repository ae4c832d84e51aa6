package com.mivirel.assistant

import android.view.Window
import android.view.WindowInsetsController

/** Matches the system bars to the page's theme. */
object Theme {
    /** Paints the status and navigation bars [color]; a light page gets dark bar icons. */
    @Suppress("DEPRECATION")
    fun applyWindow(window: Window, color: Int, dark: Boolean) {
        window.statusBarColor = color
        window.navigationBarColor = color
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        window.insetsController?.setSystemBarsAppearance(if (dark) 0 else light, light)
    }
}
