package com.mivirel.assistant

import org.json.JSONObject

/**
 * A release offered by the update server, checked field by field before anything is downloaded,
 * and the test a downloaded APK must pass before it is installed.
 */
class UpdateRelease private constructor(
    val versionName: String,
    val versionCode: Long,
    /** Path of the APK on the update server, starting with "/". */
    val apkPath: String,
    val size: Long,
    /** Lower-case hex SHA-256 of the APK. */
    val sha256: String,
) {
    /** The downloaded APK is this app, this version, and signed by exactly the installed app's signers. */
    fun accepts(
        packageName: String,
        versionCode: Long,
        downloadedSigners: Set<String>,
        installedSigners: Set<String>,
    ): Boolean = packageName == PACKAGE && versionCode == this.versionCode &&
        downloadedSigners.isNotEmpty() && downloadedSigners == installedSigners

    fun json(): JSONObject = JSONObject()
        .put("versionName", versionName)
        .put("versionCode", versionCode)
        .put("apkPath", apkPath)
        .put("size", size)
        .put("sha256", sha256)

    companion object {
        private const val PACKAGE = "com.mivirel.assistant"
        private const val MAX_SIZE = 512L * 1024 * 1024

        /**
         * The release under "release", or null when there is none or it is not newer than
         * [currentVersionCode]. A release with a missing or malformed field throws.
         */
        fun parse(json: JSONObject, currentVersionCode: Long): UpdateRelease? {
            val release = json.optJSONObject("release") ?: return null
            try {
                val versionCode = release.getLong("versionCode")
                val versionName = release.getString("versionName")
                val apkPath = release.getString("apkPath")
                val size = release.getLong("size")
                val sha256 = release.getString("sha256").lowercase()
                require(versionCode > 0)
                require(Regex("[0-9A-Za-z._+-]{1,40}").matches(versionName))
                require(Regex("/[0-9A-Za-z._~/-]{1,300}").matches(apkPath) && !apkPath.contains("..") && !apkPath.startsWith("//"))
                require(size in 1..MAX_SIZE)
                require(Regex("[0-9a-f]{64}").matches(sha256))
                if (versionCode <= currentVersionCode) return null
                return UpdateRelease(versionName, versionCode, apkPath, size, sha256)
            } catch (_: Exception) {
                throw IllegalArgumentException("Invalid update details.")
            }
        }
    }
}
