/*
 * Connects React Native JavaScript to Android's DownloadManager so an update APK can be
 * downloaded, tracked, checked against a SHA-256 value and handed to the system package installer.
 * Download ids are kept in private SharedPreferences keyed by URL. A repeated enqueue of the same
 * URL returns the existing id unless that download failed or can no longer be found. Mappings for
 * failed or unresolvable downloads are removed so the next enqueue starts over. JS is expected to
 * enqueue, poll progress, then verify and install using the returned id, and it may check or open
 * the unknown-apps setting beforehand.
 */
package cn.ralvenex.wallet

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest

/**
 * Holds no download state in fields; everything persists in DownloadManager and the
 * SharedPreferences file named PREFS_NAME, so state survives the module being recreated.
 */
class UpdateInstallerModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Looked up from the context on every access rather than cached.
     */
    private val downloadManager: DownloadManager
        get() = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * JS finds this module through NativeModules using this name.
     */
    override fun getName(): String = NAME

    /** Returns the stored DownloadManager id for [url], or -1 if none. */
    private fun storedDownloadId(url: String): Long {
        // The key is PREF_URL_PREFIX followed by the full URL string, so URLs differing only in
        // their query string get separate entries; the -1 default is the sentinel
        // enqueueApkDownload checks for.
        return reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(PREF_URL_PREFIX + url, -1L)
    }

    /** Persists [downloadId] for [url] so duplicate downloads can be avoided. */
    private fun storeDownloadId(url: String, downloadId: Long) {
        // apply() persists asynchronously, but later reads of the same preferences see the new
        // value at once.
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_URL_PREFIX + url, downloadId)
            .apply()
    }

    /** Removes the stored download id for [url] (download failed or no longer known). */
    private fun clearDownloadId(url: String) {
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_URL_PREFIX + url)
            .apply()
    }

    /** Removes any stored url mapping that points to [downloadId]. */
    private fun clearTrackingFor(downloadId: Long) {
        val sharedPrefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Scans every entry; the safe cast skips non-Long values, and all URLs mapped to this id
        // are removed together.
        val entriesToRemove = sharedPrefs.all.filterValues { it as? Long == downloadId }.keys
        // Returning early avoids opening an editor with nothing to change.
        if (entriesToRemove.isEmpty()) {
            return
        }
        val editor = sharedPrefs.edit()
        entriesToRemove.forEach(editor::remove)
        editor.apply()
    }

    /** Returns the download status int, or -1 if not found. */
    private fun queryStatus(downloadId: Long): Int {
        // A null cursor and a missing row both yield -1, so callers treat the two cases alike as
        // an unknown download.
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)) ?: return -1
        cursor.use {
            if (!it.moveToFirst()) {
                return -1
            }
            // Throws if the column is missing; the exception reaches the calling method's catch
            // and becomes a rejection.
            val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            return it.getInt(statusIndex)
        }
    }

    /** Converts a DownloadManager file URI to a content:// URI via FileProvider. */
    private fun toInstallUri(rawUri: Uri): Uri {
        // A content URI can already be granted to the installer, so it is returned as is.
        if (rawUri.scheme == ContentResolver.SCHEME_CONTENT) {
            return rawUri
        }
        val filePath = rawUri.path ?: return rawUri
        val file = File(filePath)
        // The authority must match a FileProvider registered with this suffix, and the file must
        // lie inside its configured paths, or getUriForFile throws IllegalArgumentException.
        val authority = "${reactContext.packageName}$FILE_PROVIDER_AUTHORITY_SUFFIX"
        return FileProvider.getUriForFile(reactContext, authority, file)
    }

    /**
     * JS receives status as a DownloadManager status code or -1, and progress as a whole percent
     * or -1.
     */
    private fun progressResult(status: Int, progress: Int): WritableMap =
        Arguments.createMap().apply {
            putInt("status", status)
            putInt("progress", progress)
        }

    @ReactMethod
    fun enqueueApkDownload(url: String, title: String, fileName: String, promise: Promise) {
        try {
            // isBlank also rejects whitespace-only URLs.
            if (url.isBlank()) {
                promise.reject("ERR_EMPTY_URL", "Download url must not be empty")
                return
            }

            // Dedupe by URL: if we already enqueued this URL and its download is not
            // failed or unknown, reuse the stored downloadId instead of
            // enqueueing a new one. This prevents piling up duplicate requests.
            val existingId = storedDownloadId(url)
            if (existingId != -1L) {
                val status = queryStatus(existingId)
                // Pending, running, paused and successful downloads are all reused, so a finished
                // APK is returned again instead of being fetched a second time.
                if (status != -1 && status != DownloadManager.STATUS_FAILED) {
                    promise.resolve(existingId.toInt())
                    return
                }
                // Failed or removed: fall through and enqueue a fresh download.
                clearDownloadId(url)
            }

            // Only the last path segment is kept, splitting on either separator; "../x/update.apk"
            // becomes "update.apk", and "dir/" becomes empty and falls back to DEFAULT_FILE_NAME.
            val safeFileName = fileName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .ifBlank { DEFAULT_FILE_NAME }

            // The file is written to the Downloads directory under the app's own external files
            // directory.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription("RALVENEX Wallet 更新包")
                .setMimeType(APK_MIME)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    reactContext,
                    Environment.DIRECTORY_DOWNLOADS,
                    safeFileName,
                )

            val enqueued = downloadManager.enqueue(request)
            // The id is stored before resolving, so a second call for the same URL finds it.
            storeDownloadId(url, enqueued)
            // JS gets the id as an Int and passes it back to the other methods, which widen it
            // with toLong.
            promise.resolve(enqueued.toInt())
        } catch (error: Exception) {
            promise.reject("ERR_ENQUEUE_DOWNLOAD", error.message, error)
        }
    }

    @ReactMethod
    fun startAutoInstall(downloadId: Int, promise: Promise) {
        try {
            val id = downloadId.toLong()
            val status = queryStatus(id)

            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // A null URI means the file is no longer available; dropping the mapping lets
                    // the next enqueue start a new download.
                    val uri = downloadManager.getUriForDownloadedFile(id) ?: run {
                        clearTrackingFor(id)
                        promise.resolve(false)
                        return
                    }

                    // Android 8.0+ requires the user to grant "install unknown apps"
                    // permission for this app. If it is missing, guide the user to
                    // settings instead of attempting the install.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !reactContext.packageManager.canRequestPackageInstalls()
                    ) {
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:${reactContext.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        reactContext.startActivity(intent)
                        // Resolves false even though settings were opened, so JS must call again
                        // once the user has granted the permission.
                        promise.resolve(false)
                        return
                    }

                    val installUri = toInstallUri(uri)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(installUri, APK_MIME)
                        // The read grant lets the installer open the content URI that this app
                        // owns.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    reactContext.startActivity(intent)
                    promise.resolve(true)
                }
                DownloadManager.STATUS_FAILED -> {
                    // Clearing the mapping makes the next enqueueApkDownload for that URL create a
                    // new download.
                    clearTrackingFor(id)
                    promise.resolve(false)
                }
                else -> {
                    // Pending, running, paused or unknown (-1) downloads leave tracking untouched
                    // and simply report false.
                    promise.resolve(false)
                }
            }
        } catch (error: Exception) {
            promise.reject("ERR_START_INSTALL", error.message, error)
        }
    }

    /** Returns true if the app is allowed to trigger package installs. */
    @ReactMethod
    fun canInstallUnknownSources(promise: Promise) {
        try {
            val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.packageManager.canRequestPackageInstalls()
            } else {
                // The per-app "install unknown apps" permission only exists on Android 8.0+.
                // On older devices the permission does not apply, so treat it as granted.
                true
            }
            promise.resolve(allowed)
        } catch (error: Exception) {
            // Treat as allowed on failure.
            promise.resolve(true)
        }
    }

    /** Opens the per-app "install unknown apps" settings page. */
    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${reactContext.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(intent)
                // True only means the settings screen was launched, not that the permission was
                // granted.
                promise.resolve(true)
            } else {
                // The permission was introduced in Android 8.0; older devices have
                // no per-app setting to open.
                promise.resolve(false)
            }
        } catch (error: Exception) {
            promise.reject("ERR_OPEN_SETTINGS", error.message, error)
        }
    }

    @ReactMethod
    fun verifyDownloadedApkSha256(downloadId: Int, expectedSha256: String, promise: Promise) {
        try {
            val id = downloadId.toLong()
            // getUriForDownloadedFile gives a content:// URI whose path is no file, so the file URI
            // that the download wrote to is read from COLUMN_LOCAL_URI, for a successful one only.
            val uri = if (queryStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
                downloadManager.query(DownloadManager.Query().setFilterById(id))?.use {
                    val localUriIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                    // Yields null if the row disappeared between the status query and this one.
                    if (it.moveToFirst()) it.getString(localUriIndex) else null
                }?.let(Uri::parse)
            } else {
                null
            }
            if (uri == null) {
                promise.resolve(false)
                return
            }

            // For a file URI the path is the absolute filesystem path of the download.
            val filePath = uri.path
            if (filePath == null) {
                promise.resolve(false)
                return
            }

            val file = File(filePath)
            if (!file.exists()) {
                promise.resolve(false)
                return
            }

            val digest = MessageDigest.getInstance("SHA-256")
            // Reads in chunks of Kotlin's DEFAULT_BUFFER_SIZE; read returns -1 at end of stream,
            // which ends the loop.
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    digest.update(buffer, 0, bytesRead)
                }
            }

            // Each signed byte becomes two lowercase hex digits (10 gives "0a", -1 gives "ff"),
            // producing a 64-character string.
            val actualSha256 = digest.digest().joinToString("") { byte: Byte -> "%02x".format(byte) }
            // The expected value is trimmed and compared ignoring case; a mismatch resolves false
            // rather than rejecting.
            promise.resolve(actualSha256.equals(expectedSha256.trim(), ignoreCase = true))
        } catch (error: Exception) {
            promise.reject("ERR_VERIFY_HASH", error.message, error)
        }
    }

    @ReactMethod
    fun getDownloadProgress(downloadId: Int, promise: Promise) {
        try {
            val query = DownloadManager.Query().setFilterById(downloadId.toLong())
            val cursor = downloadManager.query(query)
            if (cursor == null) {
                // No cursor reports both fields as -1, the same as an unknown id.
                promise.resolve(progressResult(-1, -1))
                return
            }

            cursor.use {
                if (!it.moveToFirst()) {
                    promise.resolve(progressResult(-1, -1))
                    return
                }

                val status = it.getInt(
                    it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                )
                val downloaded = it.getLong(
                    it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                )
                val total = it.getLong(
                    it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                )
                // Integer division floors the result, so 2,500,000 of 10,000,000 bytes gives 25; a
                // total of 0 or less, as when the size is not yet known, gives -1.
                val progress = if (total > 0L) ((downloaded * 100L) / total).toInt() else -1
                promise.resolve(progressResult(status, progress))
            }
        } catch (error: Exception) {
            promise.reject("ERR_DOWNLOAD_PROGRESS", error.message, error)
        }
    }

    /**
     * NAME is public for the module name; the other constants are private to this class.
     */
    companion object {
        const val NAME = "UpdateInstaller"
        private const val DEFAULT_FILE_NAME = "ralvenex-wallet-update.apk"
        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * Appended to the package name to form the FileProvider authority used by toInstallUri.
         */
        private const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".updateprovider"
        private const val PREFS_NAME = "ralvenex_update_installer"
        private const val PREF_URL_PREFIX = "download_id_for_url:"
    }
}
