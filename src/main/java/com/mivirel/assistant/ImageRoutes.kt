package com.mivirel.assistant

import org.json.JSONObject

/**
 * PhoneServer's image routes: the owner's jobs, stored images (served, saved to the phone's
 * gallery, discarded with their chat), the owner's creations and the public gallery. Null when the
 * route is not one of these.
 */
internal fun PhoneServer.imageRoute(method: String, route: String, body: ByteArray): Reply? {
    val data = if (method == "POST") runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject()) else JSONObject()
    val parts = route.split('/')
    return try {
        when {
            method == "GET" && route == "images" -> Reply.json(ImageGeneration.jobs(app).list(ImageGeneration.owner(app)))
            method == "POST" && route == "images/discard" -> {
                ImageGeneration.jobs(app).discard(ImageGeneration.owner(app), data.optString("chat"))
                Reply.json(JSONObject().put("ok", true))
            }
            method == "GET" && parts.size == 2 && parts[0] == "image" -> ImageStore.file(app, parts[1])
                ?.let { Reply(200, "image/jpeg", it.readBytes()) }
                ?: Reply.json(JSONObject().put("error", "No such image."), 404)
            method == "POST" && parts.size == 3 && parts[0] == "image" && parts[2] == "gallery" ->
                Reply.json(JSONObject().put("ok", ImageStore.toGallery(app, parts[1], data.optBoolean("share", false))))
            method == "GET" && route == "creations" -> Reply.json(ImageStore.creations(app))
            method == "POST" && route == "publish" -> proxied(engine.account("/v1/gallery", "POST", ImageStore.publication(app, data.optString("id"))))
            method == "GET" && route == "gallery" -> proxied(engine.account("/v1/gallery"))
            method == "GET" && parts.size == 3 && parts[0] == "gallery" -> engine.galleryBytes(parts[1], parts[2]).let {
                Reply(200, if (it[0] == 0x89.toByte()) "image/png" else "image/jpeg", it)
            }
            else -> null
        }
    } catch (refused: IllegalArgumentException) {
        Reply.json(JSONObject().put("error", refused.message ?: "That image can’t be used."), 400)
    }
}

// The proxy's answer as it came, its error message when it refused.
private fun proxied(answer: Pair<Int, JSONObject>): Reply = answer.let { (status, reply) ->
    if (status == 200) Reply.json(reply)
    else Reply.json(JSONObject().put("error", reply.optString("error").ifBlank { "The gallery answered $status. Try again." }), status)
}
