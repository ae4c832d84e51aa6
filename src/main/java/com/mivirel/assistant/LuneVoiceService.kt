/*
 * Keeps a static handle to the running voice service from onReady until onShutdown, and opens a
 * session when assist is launched from the lock screen.
 */
package com.mivirel.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionService

class LuneVoiceService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        current = this
    }

    override fun onShutdown() {
        current = null
        super.onShutdown()
    }

    override fun onLaunchVoiceAssistFromKeyguard() = showSession(Bundle(), 0)

    /**
     * This is null before onReady and after onShutdown.
     */
    companion object { @Volatile var current: LuneVoiceService? = null }
}
