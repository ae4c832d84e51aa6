package com.mivirel.assistant

import java.io.BufferedWriter
import org.json.JSONObject

/**
 * Writes one event of a chat stream: the JSON object on a line of its own, flushed at once so
 * the page sees it while the turn is still running. Events from several threads never interleave.
 */
fun writeEvent(writer: BufferedWriter, event: JSONObject) {
    synchronized(writer) {
        writer.write(event.toString())
        writer.write("\n")
        writer.flush()
    }
}

/** The same as [writeEvent], called on the writer. */
fun BufferedWriter.emitEvent(event: JSONObject) = writeEvent(this, event)
