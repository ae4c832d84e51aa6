/*
 * Stores images that arrive as base64 in a private "gen" folder as JPEG files named by
 * 16-character hex ids, and keeps only the newest ones. Generated images that come with a proof
 * and an owner also get two sidecar files: the original base64 text in ".source" and an
 * owner/proof receipt in ".json". The receipts decide which images the signed-in account may list
 * or publish. Other methods read the stored JPEGs back by id to make small base64 references or to
 * copy them into the shared gallery.
 */
package com.mivirel.assistant

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object ImageStore {
    /**
     * Upper limit on stored JPEGs, enforced at the end of every save.
     */
    private const val KEEP = 300

    fun dir(app: Context) = File(app.filesDir, "gen").apply { mkdirs() }

    fun file(app: Context, id: String): File? {
        // Accepts exactly 16 lowercase hex characters, the form save produces, so an id holding
        // path separators or dots never reaches File.
        if (Regex("[a-f0-9]{16}").matches(id)) {
            val file = File(dir(app), "$id.jpg")
            if (file.exists()) return file
        }
        return null
    }

    fun save(app: Context, base64: String): String {
        // Dashes are removed before taking 16 characters, so the id is lowercase hex and passes
        // the check in file.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // A payload that does not decode to a bitmap throws IllegalStateException and writes
        // nothing.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("I couldn’t read that picture. Try again.")
        try {
            FileOutputStream(File(dir(app), "$id.jpg")).use { out ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out))
            }
        } finally {
            // The bitmap is recycled whether or not compress succeeded.
            bitmap.recycle()
        }
        // Keep only the newest KEEP images, removing the sidecar files of older ones.
        dir(app).listFiles()?.filter { it.extension == "jpg" }
            ?.sortedByDescending { it.lastModified() }?.drop(KEEP)
            ?.forEach {
                it.delete()
                File(dir(app), "${it.nameWithoutExtension}.source").delete()
                File(dir(app), "${it.nameWithoutExtension}.json").delete()
            }
        return id
    }

    fun saveGenerated(
        app: Context,
        answer: JSONObject,
        owner: String = AccountStore.user(app)?.optString("username").orEmpty()
    ): String {
        val source = answer.getString("image")
        val id = save(app, source)
        val proof = answer.optString("proof")
        // Sidecars are written only when both proof and owner are non-blank, and write errors are
        // swallowed, so the id is still returned and the plain JPEG still exists.
        if (proof.isNotBlank() && owner.isNotBlank()) runCatching {
            File(dir(app), "$id.source").writeText(source)
            File(dir(app), "$id.json").writeText(
                JSONObject().put("owner", owner).put("proof", proof).toString()
            )
        }
        return id
    }

    /**
     * Returns only the current account's images that have both a matching receipt and a source
     * file, newest first, or an empty array when no one is signed in.
     */
    fun creations(app: Context): JSONArray {
        val own = JSONArray()
        val current = AccountStore.user(app)?.optString("username").orEmpty()
        if (current.isBlank()) return own
        dir(app).listFiles()?.filter { it.extension == "jpg" }
            ?.sortedByDescending { it.lastModified() }
            ?.forEach { file ->
                val receipt = runCatching {
                    // A missing or malformed receipt becomes null, which skips that image.
                    JSONObject(File(dir(app), "${file.nameWithoutExtension}.json").readText())
                }.getOrNull()
                if (
                    receipt?.optString("owner") == current &&
                    File(dir(app), "${file.nameWithoutExtension}.source").exists()
                )
                    own.put(JSONObject().put("id", file.nameWithoutExtension))
            }
        return own
    }

    fun publication(app: Context, id: String): JSONObject {
        if (file(app, id) == null) throw IllegalArgumentException("Choose an image generated in Orlon.")
        // Throws if the receipt is absent, and getString throws if it has no owner or proof.
        val receipt = JSONObject(File(dir(app), "$id.json").readText())
        // When no user is signed in, the comparison with null fails and the call throws.
        if (receipt.getString("owner") != AccountStore.user(app)?.optString("username"))
            throw IllegalArgumentException("Choose your own creation.")
        // Returns the original base64 text, not the re-encoded JPEG.
        return JSONObject()
            .put("image", File(dir(app), "$id.source").readText())
            .put("proof", receipt.getString("proof"))
    }

    /** Downscales a stored image to at most 511 px per side and returns it as base64 JPEG. */
    fun reference(app: Context, id: String): String? {
        val source = file(app, id) ?: return null
        // Reads only the dimensions, so no pixel memory is allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Powers of two until the long side is at most 1024. For example, a 3000x2000 image gets
        // sample 4 and decodes at 750x500.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
        val loaded = BitmapFactory.decodeFile(
            source.path,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        // Capping at 1 keeps small images from being enlarged. For the 750x500 case the ratio is
        // 511/750, giving 511x340.
        val ratio = min(1f, 511f / max(loaded.width, loaded.height))
        val scaled = Bitmap.createScaledBitmap(
            loaded,
            max(1, (loaded.width * ratio).toInt()),
            max(1, (loaded.height * ratio).toInt()),
            true
        )
        try {
            val output = ByteArrayOutputStream()
            check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, output))
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } finally {
            // Avoids recycling the same object twice when scaling returns the loaded bitmap
            // itself.
            if (scaled != loaded) scaled.recycle()
            loaded.recycle()
        }
    }

    fun clear(app: Context) {
        // Removes JPEGs and sidecars alike.
        dir(app).listFiles()?.forEach { it.delete() }
    }

    /** Copies a stored image into Pictures/Orlon and optionally opens a share chooser. */
    fun toGallery(app: Context, id: String, share: Boolean): Boolean {
        val source = file(app, id) ?: return false
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Orlon-$id.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Orlon")
        }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false
        app.contentResolver.openOutputStream(uri)?.use { out ->
            FileInputStream(source).use { input -> input.copyTo(out) }
        } ?: return false
        if (share) {
            val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_ACTIVITY_NEW_TASK is needed because app may be a non-Activity context.
            app.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return true
    }
}
