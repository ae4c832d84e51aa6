package com.mivirel.assistant

object Diag {
    // Diagnostics are disabled; messages are discarded.
    fun d(message: String) {
    }
}
