/*
 * Keeps image jobs as one JSON file per id in a directory and moves each from queued to running to
 * a final state. A request is enqueued, a worker claims the oldest queued job and later finishes
 * it, and discard and recover end active jobs in bulk. Each public method is synchronized on the
 * instance, so a directory read and the writes based on it don't interleave with another call on
 * the same object. Jobs returned to callers are copies without request, owner and session.
 */
package com.mivirel.assistant

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class ImageJobs(private val dir: File) {
    /**
     * A missing directory gives an empty list and unparsable files are skipped; leftover .tmp
     * files don't match the json extension.
     */
    private fun records(): List<JSONObject> = dir.listFiles()
            ?.filter { it.extension == "json" }
            ?.mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
            .orEmpty()

    // Writes to a temp file first so readers never see a half-written job.
    private fun write(job: JSONObject) {
        dir.mkdirs()
        val file = File(dir, "${job.getString("id")}.json")
        val temp = File(dir, "${file.name}.tmp")
        temp.writeText(job.toString())
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * An id that isn't 32 lowercase hex characters never reaches a file path and gives null, the
     * same as a missing or corrupt file.
     */
    private fun read(id: String) = if (id.matches(Regex("[a-f0-9]{32}")))
        runCatching { JSONObject(File(dir, "$id.json").readText()) }.getOrNull() else null

    @Synchronized
    fun enqueue(id: String, owner: String, chat: String, request: JSONObject,
                session: String = ""): JSONObject {
        require(id.matches(Regex("[a-f0-9]{32}")) && owner.isNotBlank() &&
                chat.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
            "Please send the image request again."
        }
        // Resending a known id returns the stored job without changes, provided owner, chat and
        // session all match.
        val existing = read(id)
        if (existing != null) {
            require(existing.getString("owner") == owner &&
                    existing.getString("chatId") == chat &&
                    existing.optString("session") == session) {
                "That request belongs to another chat."
            }
            return existing.publicJob()
        }
        // This single snapshot drives the active count, the pruning and the next createdAt, so a
        // job pruned below still counts toward that maximum.
        val all = records()
        // The limit counts active jobs across all owners. For example, if the newest job has
        // createdAt 1000 and the clock reads 990, the new job gets 1001.
        require(all.count { it.optString("state") in listOf("queued", "running") } < 5) {
            "Five images are already queued. Wait for one to finish."
        }
        // Keep only the 99 newest finished jobs.
        all.filter { it.optString("state") !in listOf("queued", "running") }
                .sortedByDescending { it.optLong("createdAt") }
                .drop(99).forEach { File(dir, "${it.getString("id")}.json").delete() }
        // createdAt is kept strictly increasing so queue order stays stable.
        val job = JSONObject()
                .put("id", id)
                .put("owner", owner)
                .put("chatId", chat)
                .put("createdAt", maxOf(System.currentTimeMillis(),
                        (all.maxOfOrNull { it.optLong("createdAt") } ?: 0L) + 1))
                .put("state", "queued")
                .put("session", session)
                .put("request", request)
        write(job)
        return job.publicJob()
    }

    @Synchronized
    fun list(owner: String) = JSONArray(records().filter { it.optString("owner") == owner }
            .sortedBy { it.optLong("createdAt") }
            .map { it.publicJob() })

    /**
     * Returns the full record, request included, or null if nothing is queued.
     */
    @Synchronized
    fun claim() = records().filter { it.optString("state") == "queued" }
            .minByOrNull { it.optLong("createdAt") }
            ?.also { write(it.put("state", "running").put("startedAt", System.currentTimeMillis())) }

    @Synchronized
    fun finish(id: String, state: String, line: String): JSONObject? {
        val job = read(id) ?: return null
        // A job that has already ended returns null, so a later finish or discard keeps the first
        // outcome.
        if (job.optString("state") !in listOf("running", "queued")) return null
        job.remove("request")
        job.put("state", state).put("line", line)
            .put("finishedAt", System.currentTimeMillis())
        write(job)
        return job.publicJob()
    }

    @Synchronized
    fun discard(owner: String, chat: String) {
        // Finished jobs pass through here too, but finish ignores them; a discarded running job
        // makes the worker's later finish return null.
        records().filter { it.optString("owner") == owner && it.optString("chatId") == chat }
                .forEach { finish(it.getString("id"), "discarded", "") }
    }

    @Synchronized
    fun recover() {
        records().filter { it.optString("state") == "running" }.forEach {
            finish(it.getString("id"), "interrupted",
                "Image generation was interrupted. Check your image allowance before trying again.")
        }
    }

    // Copy without the fields that must not leave the server.
    private fun JSONObject.publicJob() = JSONObject(toString())
            .apply { remove("request"); remove("owner"); remove("session") }
}
