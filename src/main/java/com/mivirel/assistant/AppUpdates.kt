/*
 * Checks a release endpoint for a newer build, downloads the APK with DownloadManager, then
 * verifies it and opens the system installer. start fetches release details off the main thread,
 * enqueues the download and saves the download id and release JSON in preferences. A completion
 * broadcast or resume later calls checkDownload, which reads that saved state back. checkDownload
 * compares size, SHA-256, package and signer digests before opening the install screen. The busy
 * and visible flags gate both paths, and a failed download or verification clears the saved state
 * so the next start begins fresh.
 */
package com.mivirel.assistant

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Downloads app updates and checks the APK's size, hash, version and signers before installing. */
class AppUpdates(private val activity: Activity, private val status: (String, String) -> Unit) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main dispatch keeps status
     * calls and flag changes on the main thread, while blocking work moves to IO through
     * withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val prefs = activity.getSharedPreferences("quark-updates", Context.MODE_PRIVATE)
    private val downloads = activity.getSystemService(DownloadManager::class.java)
    /**
     * The getter builds the File again on each access; the download destination and the
     * verification reads use the same path.
     */
    private val file get() = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "quark-update.apk")
    /**
     * Set by resume and cleared by pause; checkDownload does nothing while this is false, and the
     * install screen opens only when it is true.
     */
    private var visible = false
    /**
     * Stops a second fetch or verification coroutine while one is running; it is reset in each
     * coroutine's finally block.
     */
    private var busy = false
    private var awaitingPermission = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The saved id defaults to -2 and the extra to -1, so a broadcast without an id never
            // matches when no download is recorded.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == prefs.getLong("download", -2)) checkDownload()
        }
    }

    init {
        // Registered as soon as the object is built, so close must be called to unregister it and
        // cancel the scope.
        activity.registerReceiver(
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED
        )
    }

    fun resume() {
        visible = true
        if (awaitingPermission) {
            awaitingPermission = false
            // Once permission is granted, the whole flow runs again from the release fetch.
            if (activity.packageManager.canRequestPackageInstalls()) start()
            else status("available", "Allow updates from Nuvex to install an update.")
        } else checkDownload()
    }

    fun pause() { visible = false }

    fun start() {
        if (busy) return
        // A recorded download takes priority, so no new release fetch happens until that record is
        // cleared.
        if (prefs.contains("download")) return checkDownload()
        busy = true
        status("checking", "Checking for updates…")
        scope.launch {
            try {
                val release = withContext(Dispatchers.IO) { latest() }
                when {
                    release == null -> status("current", "Nuvex is up to date.")
                    !activity.packageManager.canRequestPackageInstalls() -> {
                        awaitingPermission = true
                        status("available", "Allow Nuvex to install updates, then return here.")
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                        )
                    }
                    else -> {
                        // Removes any leftover APK at the destination before the new download
                        // writes there.
                        file.delete()
                        val request = DownloadManager.Request(Uri.parse(base() + release.apkPath))
                            .setTitle("Nuvex ${release.versionName}")
                            .setDescription("App update")
                            .setMimeType("application/vnd.android.package-archive")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationUri(Uri.fromFile(file))
                        val id = downloads.enqueue(request)
                        // checkDownload depends on these two keys; apply writes them
                        // asynchronously.
                        prefs.edit().putLong("download", id).putString("release", release.json().toString()).apply()
                        status("downloading", "Downloading Nuvex ${release.versionName}…")
                    }
                }
            } catch (cause: Exception) {
                // Rethrown so that cancelling the scope in close ends the coroutine instead of
                // showing an error.
                if (cause is CancellationException) throw cause
                status("error", cause.message ?: "Could not download the update. Try again.")
            } finally { busy = false }
        }
    }

    fun close() {
        activity.unregisterReceiver(receiver)
        scope.cancel()
    }

    private fun checkDownload() {
        if (!visible || busy) return
        val id = prefs.getLong("download", -1)
        // The -1 default means no download is recorded.
        if (id < 0) return
        // A null cursor or a missing row counts as failed, so a stale id is cleared instead of
        // being polled forever.
        val state = downloads.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            else DownloadManager.STATUS_FAILED
        } ?: DownloadManager.STATUS_FAILED
        if (state == DownloadManager.STATUS_FAILED) {
            prefs.edit().clear().apply()
            downloads.remove(id)
            return status("error", "The download did not finish. Try again.")
        }
        // Pending, running and paused downloads only report progress; the next broadcast or resume
        // checks again.
        if (state != DownloadManager.STATUS_SUCCESSFUL) return status("downloading", "Downloading the update…")
        busy = true
        status("downloading", "Verifying the update…")
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The saved release is wrapped under a release key and parsed again against
                    // 342, the same versionCode that info reports; a null result is reported as
                    // already installed.
                    val pending = UpdateRelease.parse(
                        JSONObject().put("release", JSONObject(prefs.getString("release", "{}")!!)),
                        342
                    ) ?: error("This update is already installed.")
                    // The cheap size check runs before hashing the whole file.
                    require(file.length() == pending.size) { "The update download is incomplete." }
                    // The file is read in 64 KiB chunks so the APK is never held in memory, and
                    // the lowercase hex digest is compared with pending.sha256.
                    require(hex(MessageDigest.getInstance("SHA-256").apply {
                        file.inputStream().use { input ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                update(buffer, 0, count)
                            }
                        }
                    }.digest()) == pending.sha256) { "The update could not be verified. Download it again." }
                    val manager = activity.packageManager
                    // Signing certificates are read from both the archive and the installed
                    // package so that accepts can compare their signer digests.
                    val downloaded = manager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                        ?: error("This is not a valid APK.")
                    val installed = manager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    require(pending.accepts(
                        downloaded.packageName,
                        downloaded.longVersionCode,
                        signers(downloaded),
                        signers(installed)
                    )) { "The APK version or signing key does not match Nuvex." }
                }
                // The installer gets a DownloadManager content Uri with a read grant, not the raw
                // file path.
                val apk = downloads.getUriForDownloadedFile(id) ?: error("The update file is unavailable.")
                if (visible) {
                    // State is cleared only when the install screen opens; while hidden it is
                    // kept, so the next resume verifies the file again.
                    prefs.edit().clear().apply()
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                    status("available", "Finish installing in Android’s update screen.")
                }
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                // Any verification error discards both the saved record and the downloaded file.
                prefs.edit().clear().apply()
                downloads.remove(id)
                status("error", cause.message ?: "Could not install this update.")
            } finally { busy = false }
        }
    }

    private fun signers(info: PackageInfo): Set<String> {
        // A package without signing info yields an empty set.
        val signatures = info.signingInfo?.apkContentsSigners ?: return emptySet()
        // Each signer certificate becomes a lowercase hex SHA-256 digest; the set drops
        // duplicates.
        return signatures.map { signature -> hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) }.toSet()
    }

    companion object {
        /**
         * Trailing slashes are trimmed so that paths appended after the base do not produce a
         * double slash.
         */
        private fun base() = outsideUrl("https://api.nuvex.example").trimEnd('/')
        fun info(): JSONObject = JSONObject()
            .put("versionName", "2.8.160")
            .put("versionCode", 342)
            .put("release", latest()?.json() ?: JSONObject.NULL)

        fun feedUrl(): String = runCatching {
            val base = URI(base())
            require(base.scheme == "https" && base.host != null && base.rawUserInfo == null)
            URI("wss", null, base.host, base.port, "/v1/releases/live", null, null).toASCIIString()
        }.getOrDefault("")

        fun latest(): UpdateRelease? {
            // The call blocks on the network; start runs it on Dispatchers.IO.
            val connection = URL("${base()}/v1/releases/latest").openConnection() as HttpURLConnection
            connection.apply {
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                connectTimeout = 10_000
                readTimeout = 10_000
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
                instanceFollowRedirects = false
            }
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalArgumentException("Could not check for updates. Try again.")
                }
                // One byte past the limit shows whether the response is too large.
                val body = connection.inputStream.use { it.readNBytes(16 * 1024 + 1) }
                // For example, 16385 bytes read means the body is larger than 16384 and is
                // rejected.
                if (body.size > 16 * 1024) throw IllegalArgumentException("Invalid update details.")
                return UpdateRelease.parse(JSONObject(String(body)), 342)
            } finally { connection.disconnect() }
        }

        /**
         * Each byte becomes two lowercase hex digits, for example 0x0f becomes 0f and -1 becomes
         * ff.
         */
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
