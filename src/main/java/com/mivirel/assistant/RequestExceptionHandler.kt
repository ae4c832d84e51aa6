/*
 * Logs uncaught exceptions from a request coroutine as a warning and otherwise swallows them.
 */
package com.mivirel.assistant

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registered under the CoroutineExceptionHandler key, so it replaces any handler already in the
 * context.
 */
class RequestExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) { Log.w("Orlon", "Request stream closed", exception) }
}
