/*
 * Installs a fixed set of speech model files into a directory, resuming interrupted downloads and
 * activating each file only after its size and SHA-256 match. ensure asks missing which targets
 * are absent or the wrong length. It streams each one through fetch into a ".partial" sibling,
 * hashes it with sha256, then renames it into place. Overall progress goes to the callback as a
 * percentage of the pending bytes only.
 */
package com.mivirel.assistant

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object SpeechModels {
  /**
   * path is relative to the target directory. sha256 is lowercase hex, matching what sha256()
   * returns.
   */
  data class Entry(val path: String, val url: String, val size: Long, val sha256: String)
  class DownloadError(message: String) : IOException(message)

  // Files are verified by size and SHA-256 before they are made active.
  val REQUIRED = listOf(
    Entry(
      "kokoro/model.onnx",
      "https://huggingface.co/csukuangfj/kokoro-multi-lang-v1_0/resolve/f7b96bb6bef5c5da4d3aa4f4e0498fbbf62dc78b/model.onnx",
      325_560_556,
      "b40f62b166ac8164b0627ef48a0b358eda0985e272fb03ef5252e7206305da11"
    ),
    Entry(
      "kokoro/voices.bin",
      "https://huggingface.co/csukuangfj/kokoro-multi-lang-v1_0/resolve/f7b96bb6bef5c5da4d3aa4f4e0498fbbf62dc78b/voices.bin",
      28_200_960,
      "1c5a5b983d3d50d8586d437a51f3faa2da7919ce76a013c081e65671a3447c29"
    )
  )

  /**
   * A file with the expected length counts as present without being hashed again.
   */
  fun missing(dir: File, entries: List<Entry> = REQUIRED) = entries.filter {
    val f = File(dir, it.path)
    !(f.exists() && f.length() == it.size)
  }

  fun ensure(dir: File, entries: List<Entry> = REQUIRED, progress: (Int) -> Unit) {
    val pending = missing(dir, entries)
    if (pending.isEmpty()) return
    val total = pending.sumOf { it.size }
    var done = 0L
    progress(0)
    pending.forEach { entry ->
      val target = File(dir, entry.path)
      target.parentFile?.mkdirs()
      val partial = File(target.path + ".partial")
      // A partial file longer than expected is discarded, and the download restarts from zero.
      val resumeAt = if (partial.exists() && partial.length() <= entry.size) partial.length() else 0L
      if (resumeAt == 0L) partial.delete()
      try {
        // Progress is capped at 99 until every file is installed. With both files pending,
        // finishing model.onnx reports 325,560,556 × 100 / 353,761,516 = 92.
        // A partial file already at full length (the app stopped before its check) is checked as it is.
        if (resumeAt < entry.size) fetch(entry, partial, resumeAt) { fileDone -> progress((((done + resumeAt + fileDone) * 100) / total).toInt().coerceIn(0, 99)) }
      } catch (e: IOException) {
        // Every IOException, including HTTP errors from fetch, becomes this message. The partial
        // file is kept, so a later run can resume it.
        throw DownloadError("Voice setup needs an internet connection. Check it and open Orlon again.")
      }
      // On any mismatch both files are deleted, so the next run downloads that file from the
      // start.
      if (partial.length() != entry.size || sha256(partial) != entry.sha256) {
        partial.delete(); target.delete()
        throw DownloadError("A voice file did not download correctly. Check your internet connection and open Orlon again.")
      }
      // A failed rename is reported as IllegalStateException, not DownloadError.
      if (!partial.renameTo(target)) throw IllegalStateException("Unable to install ${entry.path}")
      // done advances by the expected size, so the next file's progress starts from the bytes
      // already installed.
      done += entry.size
    }
    progress(100)
  }

  private fun fetch(entry: Entry, partial: File, resumeAt: Long, onBytes: (Long) -> Unit) {
    val connection = URL(entry.url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    if (resumeAt > 0) connection.setRequestProperty("Range", "bytes=$resumeAt-")
    try {
      val code = connection.responseCode
      if (code != 200 && code != 206) throw IOException("HTTP $code")
      RandomAccessFile(partial, "rw").use { out ->
        if (code == 206) out.seek(resumeAt) else out.setLength(0)
        val buffer = ByteArray(256 * 1024)
        var fileDone = 0L
        connection.inputStream.use { input ->
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            fileDone += read
            // The callback receives only the bytes read in this call. ensure adds resumeAt itself.
            onBytes(fileDone)
          }
        }
      }
    } finally {
      // disconnect runs in finally, whether the request succeeds or throws.
      connection.disconnect()
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(1024 * 1024)
    file.inputStream().use { input ->
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
