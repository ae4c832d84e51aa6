/*
 * A JDK HttpServer on a free loopback port serves 300,000 bytes, and SpeechModels.ensure is run
 * against it three times. The first run is a clean install whose size and SHA-256 match. The
 * second is a complete file left under its ".partial" name. The third is an entry with a wrong
 * hash, which must throw DownloadError and leave neither the file nor the .partial behind.
 */
package com.mivirel.assistant

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test

/** SpeechModels' download, check and install, against a small HTTP server on 127.0.0.1. */
class SpeechModelsTest {
    @Test fun installsOnlyFilesWhoseSizeAndHashMatch() {
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            // A range that starts at or past the end is refused, as web servers do.
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toLong() ?: 0
            if (from >= body.size) {
                exchange.sendResponseHeaders(416, -1); exchange.close(); return@createContext
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val dir = Files.createTempDirectory("voice").toFile()
            val url = "http://127.0.0.1:${server.address.port}/model.onnx"
            // Lowercase hex, two digits per byte, 64 characters in all, the form an Entry's hash
            // is compared in.
            val hash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
            val good = SpeechModels.Entry("kokoro/model.onnx", url, body.size.toLong(), hash)
            val progress = mutableListOf<Int>()
            SpeechModels.ensure(dir, listOf(good)) { progress += it }
            assertArrayEquals(body, File(dir, good.path).readBytes())
            // The last progress report must be 100 once the file is installed.
            assertEquals(100, progress.last())
            assertEquals(emptyList<SpeechModels.Entry>(), SpeechModels.missing(dir, listOf(good)))

            // A download finished but not yet checked when the app stopped is checked and installed.
            File(dir, good.path).renameTo(File(dir, good.path + ".partial"))
            SpeechModels.ensure(dir, listOf(good)) { }
            assertArrayEquals(body, File(dir, good.path).readBytes())

            // A hash of 64 zeros stands for a file whose content never matches, while its size
            // still does.
            val bad = SpeechModels.Entry("kokoro/voices.bin", url, body.size.toLong(), "0".repeat(64))
            try {
                SpeechModels.ensure(dir, listOf(bad)) { }
                fail("a file with the wrong hash was installed")
            } catch (e: SpeechModels.DownloadError) {
                assertEquals("A voice file did not download correctly. Check your internet connection and open Orlon again.", e.message)
            }
            assertFalse(File(dir, bad.path).exists())
            assertFalse(File(dir, bad.path + ".partial").exists())
        } finally {
            server.stop(0)
        }
    }
}
