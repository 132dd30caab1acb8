package cn.ralvenex.wallet

import android.app.DownloadManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part and calls each job as JavaScript would, printing what each promise answers.
 * Run it with `mvn -B test -Dtest=UpdateInstallerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateInstallerExample {
    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        // React Native hands each package this context and looks the module up by its name.
        val module = UpdateInstallerPackage().createNativeModules(BridgeReactContext(application))
            .single { it.name == "UpdateInstaller" } as UpdateInstallerModule

        // Stand-in for React Native's native side: its WritableNativeMap needs JNI libraries.
        mockStatic(Arguments::class.java).use { arguments ->
            arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }

            val url = "https://example.com/wallet-update.apk"
            val id = call("enqueueApkDownload") {
                module.enqueueApkDownload(url, "Update", "update.apk", it)
            } as Int
            call("getDownloadProgress") { module.getDownloadProgress(id, it) }

            // Stand-in for the download service: it finishes the download and writes the file.
            val downloadManager = application.getSystemService(DownloadManager::class.java)
            val request = shadowOf(shadowOf(downloadManager).getRequest(id.toLong()))
            val apk = "an update APK".toByteArray()
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(apk)
            request.status = DownloadManager.STATUS_SUCCESSFUL
            request.bytesSoFar = apk.size.toLong()
            request.totalSize = apk.size.toLong()
            call("getDownloadProgress") { module.getDownloadProgress(id, it) }

            val sha256 =
                MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            call("verifyDownloadedApkSha256") { module.verifyDownloadedApkSha256(id, sha256, it) }
            call("canInstallUnknownSources") { module.canInstallUnknownSources(it) }
            call("startAutoInstall") { module.startAutoInstall(id, it) }
            println("  started: ${shadowOf(application).nextStartedActivity.toUri(0)}")
            call("openInstallPermissionSettings") { module.openInstallPermissionSettings(it) }
            println("  started: ${shadowOf(application).nextStartedActivity.toUri(0)}")

            // The user allows this app to install packages.
            shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
            call("canInstallUnknownSources") { module.canInstallUnknownSources(it) }
            call("startAutoInstall") { module.startAutoInstall(id, it) }
            println("  started: ${shadowOf(application).nextStartedActivity.toUri(0)}")
        }
    }

    /** Calls [job] with a promise and prints the answer; returns the first value it was given. */
    private fun call(name: String, job: (Promise) -> Unit): Any? {
        val promise = mock(Promise::class.java)
        job(promise)
        val answer = mockingDetails(promise).invocations.single()
        println("$name -> ${answer.method.name}${answer.arguments.toList()}")
        return answer.arguments.firstOrNull()
    }
}
