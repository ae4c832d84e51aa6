/*
 * Runs CloudEngine's streaming against a local HttpServer that answers each /v1/chat request with
 * one server-sent data event followed by a [DONE] marker. The server records which model each
 * request named, so the order of attempts can be checked.
 */
package com.mivirel.assistant

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** CloudEngine's fallback rules, against a small proxy on 127.0.0.1. */
class CloudEngineTest {
    @Test fun anAutoTurnThatFailsAfterItsRoutingMovesOnToAFreeModel() = runBlocking {
        val asked = mutableListOf<String>()
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        proxy.createContext("/v1/chat") { exchange ->
            val model = JSONObject(String(exchange.requestBody.readBytes())).getString("model").also { asked += it }
            // For orlon/auto the proxy names the routed model in X-Quark-Auto-Model but streams an
            // error, so the engine has to try again elsewhere. Any other model streams one text
            // delta.
            val event = if (model == "orlon/auto") {
                exchange.responseHeaders.add("X-Quark-Auto-Model", CloudEngine.DEFAULT_MODEL)
                JSONObject().put("error", JSONObject().put("message", "Upstream failed."))
            } else JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", "Hello from the fallback."))))
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("data: $event\n\ndata: [DONE]\n\n".toByteArray()) }
        }
        proxy.start()
        try {
            // Both models are marked free, so when the automatic one fails the groq model is the
            // next choice.
            val models = listOf(JSONObject().put("id", "orlon/auto").put("free", true).put("automatic", true),
                JSONObject().put("id", "groq/llama-3.1-8b-instant:free").put("free", true).put("vision", false))
            val engine = CloudEngine("http://127.0.0.1:${proxy.address.port}", "device", initialModels = models)
            engine.model = "orlon/auto"
            val pieces = engine.stream("Hello", 100).toList()
            assertEquals("Hello from the fallback.", pieces.filterIsInstance<CloudEngine.Piece.Text>().joinToString("") { it.text })
            // Exactly two requests are expected: the automatic model first, then the fallback.
            assertEquals(listOf("orlon/auto", "groq/llama-3.1-8b-instant:free"), asked)
        } finally {
            proxy.stop(0)
        }
    }
}
