/*
 * Tests the update installer module under Robolectric by calling each promise-based method as
 * JavaScript would and checking how its promise is settled. setUp builds the module through the
 * package, clears the shadowed install permission and stubs Arguments.createMap so maps can be
 * built on a JVM. tearDown closes that static mock. Helpers play the download service's part:
 * enqueue records a request in the shadowed DownloadManager, finish sets the request's state and
 * writes the APK where it points, and trackedIds reads the preferences that hold tracked download
 * ids.
 */
package cn.ralvenex.wallet

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateInstallerModuleTest {
    private val url = "https://example.com/wallet-update.apk"
    private val apk = "an update APK".toByteArray()
    /**
     * "%02x" pads each byte to two lowercase hex digits, so the 32-byte digest becomes 64
     * characters, the same length as the all-zero digest used as a mismatch below.
     */
    private val sha256 =
        MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private lateinit var application: Application
    private lateinit var module: UpdateInstallerModule
    /**
     * The static mock stays open for the whole test and is closed in tearDown, because Mockito
     * refuses a second static mock of the same class on one thread.
     */
    private lateinit var arguments: MockedStatic<Arguments>

    @Before
    fun setUp() {
        application = RuntimeEnvironment.getApplication()
        module = UpdateInstallerPackage().createNativeModules(BridgeReactContext(application))
            .single() as UpdateInstallerModule
        // Robolectric keeps the user's install permission across tests; each starts without it.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(false)
        // React Native's native map can't load on a JVM; JavaOnlyMap stands in for it.
        arguments = mockStatic(Arguments::class.java)
        arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

    @After
    fun tearDown() = arguments.close()

    /**
     * Has the same shape that call returns for a resolve with one value, so a single assertEquals
     * checks both the settling method and the value.
     */
    private fun resolved(value: Any?) = listOf("resolve", value)

    /** Calls [job] and returns how its promise was settled: the method's name, then its values. */
    private fun call(job: (Promise) -> Unit): List<Any?> {
        // The mock records whichever of resolve or reject the job calls.
        val promise = mock(Promise::class.java).also(job)
        // single() fails the test if the promise was settled twice or not at all.
        val answer = mockingDetails(promise).invocations.single()
        // For a reject, the values include a code and a message and may include more, so tests
        // compare only the first two entries.
        return listOf(answer.method.name, *answer.arguments)
    }

    private fun enqueue(url: String = this.url, fileName: String = "update.apk") =
        call { module.enqueueApkDownload(url, "Update", fileName, it) }

    private fun progress(id: Int) = call { module.getDownloadProgress(id, it) }

    /**
     * The shadow hands out ids from 0 in enqueue order, which is why tests refer to downloads as
     * 0, 1 and 2.
     */
    private fun request(id: Int) =
        shadowOf(shadowOf(application.getSystemService(DownloadManager::class.java)).getRequest(id.toLong()))

    /** The download service's part: sets the download's state and writes its file. */
    private fun finish(id: Int, status: Int = DownloadManager.STATUS_SUCCESSFUL): File {
        val request = request(id)
        request.status = status
        request.bytesSoFar = apk.size.toLong()
        request.totalSize = apk.size.toLong()
        // mkdirs is needed because nothing else creates the download directory in the test, and
        // writing the file would fail without it.
        return File(request.destination.path!!).apply { parentFile!!.mkdirs() }.apply { writeBytes(apk) }
    }

    /**
     * The preferences name must match the one the module writes; the stored values are Long
     * download ids.
     */
    private fun trackedIds() =
        application.getSharedPreferences("ralvenex_update_installer", Context.MODE_PRIVATE).all.values

    @Test
    fun packageRegistersTheModuleUnderItsName() {
        assertEquals("UpdateInstaller", module.name)
    }

    @Test
    fun enqueueDownloadsIntoExternalDownloadDirAndReusesTheIdUntilItFails() {
        assertEquals(resolved(0), enqueue())
        val downloadDir = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(downloadDir, "update.apk").path, request(0).destination.path)

        // A second enqueue of the same URL while the first download is pending gets id 0 again;
        // only after that download fails does a new request get id 1.
        assertEquals(resolved(0), enqueue())
        finish(0, DownloadManager.STATUS_FAILED)
        assertEquals(resolved(1), enqueue())
    }

    @Test
    fun enqueueStripsPathSeparatorsFromTheFileName() {
        // Only the text after the last / or \ is kept, so "../x/b.apk" becomes "b.apk"; "dir/"
        // leaves nothing and falls back to the module's default name.
        enqueue("https://example.com/1.apk", "../x/b.apk")
        enqueue("https://example.com/2.apk", "a\\c.apk")
        enqueue("https://example.com/3.apk", "dir/")
        assertEquals("b.apk", request(0).destination.lastPathSegment)
        assertEquals("c.apk", request(1).destination.lastPathSegment)
        assertEquals("ralvenex-wallet-update.apk", request(2).destination.lastPathSegment)
    }

    @Test
    fun enqueueRejectsBlankAndNonHttpUrlsAndStoresNothing() {
        // " " counts as empty, so the URL is trimmed before the check; the ftp URL passes that
        // check but fails when it is enqueued.
        assertEquals(listOf("reject", "ERR_EMPTY_URL"), enqueue(" ").take(2))
        val ftpAnswer = enqueue("ftp://example.com/update.apk")
        assertEquals(listOf("reject", "ERR_ENQUEUE_DOWNLOAD"), ftpAnswer.take(2))
        assertTrue(trackedIds().isEmpty())
    }

    @Test
    fun progressIsDownloadedPerCentOfTotalOrMinusOne() {
        enqueue()
        val request = request(0)
        request.status = DownloadManager.STATUS_RUNNING
        // 512000 of 2048000 bytes gives 512000 * 100 / 2048000 = 25 per cent. Expected numbers are
        // written as Doubles so they equal what the module's map holds.
        request.bytesSoFar = 512000
        request.totalSize = 2048000
        val running = DownloadManager.STATUS_RUNNING.toDouble()
        assertEquals(resolved(JavaOnlyMap.of("status", running, "progress", 25.0)), progress(0))

        // An unknown total size gives -1 progress, and an id never enqueued gives -1 for both
        // status and progress.
        request.totalSize = -1
        assertEquals(resolved(JavaOnlyMap.of("status", running, "progress", -1.0)), progress(0))
        assertEquals(resolved(JavaOnlyMap.of("status", -1.0, "progress", -1.0)), progress(7))
    }

    @Test
    fun verifyMatchesOnlyTheDigestOfTheDownloadedFile() {
        enqueue()
        finish(0)
        assertEquals(resolved(true), call { module.verifyDownloadedApkSha256(0, sha256, it) })
        // The expected digest is trimmed and compared without regard to case.
        val padded = " ${sha256.uppercase()} "
        assertEquals(resolved(true), call { module.verifyDownloadedApkSha256(0, padded, it) })
        assertEquals(resolved(false), call { module.verifyDownloadedApkSha256(0, "0".repeat(64), it) })
    }

    @Test
    fun verifyIsFalseWithoutAFileToHash() {
        enqueue()
        // A missing file and an unknown id both resolve false rather than rejecting.
        finish(0).delete()
        assertEquals(resolved(false), call { module.verifyDownloadedApkSha256(0, sha256, it) })
        assertEquals(resolved(false), call { module.verifyDownloadedApkSha256(7, sha256, it) })
    }

    @Test
    fun startAutoInstallOpensTheInstallerForTheDownloadedApk() {
        enqueue()
        finish(0)
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(resolved(true), call { module.startAutoInstall(0, it) })

        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets the download's content URI, built from its id, and read permission
        // for it.
        assertEquals(Uri.parse("content://downloads/all_downloads/0"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun startAutoInstallWithoutPermissionOpensItsSettings() {
        enqueue()
        finish(0)
        // Without the user's permission the call resolves false and opens the permission settings
        // instead of the installer.
        assertEquals(resolved(false), call { module.startAutoInstall(0, it) })
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    }

    @Test
    fun startAutoInstallClearsTrackingOnlyForAFailedDownload() {
        enqueue()
        // A pending download keeps its id tracked; only a failed one is removed.
        assertEquals(resolved(false), call { module.startAutoInstall(0, it) })
        assertEquals(listOf(0L), trackedIds().toList())

        finish(0, DownloadManager.STATUS_FAILED)
        assertEquals(resolved(false), call { module.startAutoInstall(0, it) })
        assertTrue(trackedIds().isEmpty())
    }

    @Test
    fun canInstallUnknownSourcesFollowsTheUsersPermission() {
        assertEquals(resolved(false), call { module.canInstallUnknownSources(it) })
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(resolved(true), call { module.canInstallUnknownSources(it) })
    }

    @Test
    fun openInstallPermissionSettingsOpensTheAppsPage() {
        assertEquals(resolved(true), call { module.openInstallPermissionSettings(it) })
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings page is opened for this app's own package.
        assertEquals(Uri.parse("package:cn.ralvenex.wallet"), intent.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun manifestProviderServesTheExternalDownloadDir() {
        val apkFile = File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertEquals(
            Uri.parse("content://cn.ralvenex.wallet.updateprovider/downloads/update.apk"),
            FileProvider.getUriForFile(application, "cn.ralvenex.wallet.updateprovider", apkFile),
        )
    }
}
