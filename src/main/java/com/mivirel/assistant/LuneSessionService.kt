/*
 * Hands the system a new WrenSession, bound to this service, for each session.
 */
package com.mivirel.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSessionService

class LuneSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?) = WrenSession(this)

}
