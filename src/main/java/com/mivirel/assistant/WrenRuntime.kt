package com.mivirel.assistant

import android.content.Context

/** The one PhoneServer the app's parts share, counted by holder; plus what the UI says it is doing. */
object WrenRuntime {
    @Volatile var appVisible = false
    @Volatile var frontendListening = false

    private var server: PhoneServer? = null
    private var holders = 0

    /** Starts the shared server, or hands out the running one. */
    @Synchronized
    fun acquire(context: Context): PhoneServer {
        // A server stopped behind the runtime's back (a failed start) is replaced.
        val running = server?.takeIf { it.serving } ?: PhoneServer(context.applicationContext).also { server = it; holders = 0 }
        holders++
        return running
    }

    /** Drops a holder; the last one stops and closes the server. A stale or null server is ignored. */
    @Synchronized
    fun release(server: PhoneServer?) {
        if (server == null || server !== this.server) return
        if (--holders > 0) return
        this.server = null
        server.close()
    }
}
