// The start: runs the app under Robolectric (its host here) as a phone would, with the backend stand-in
// from stubs/ answering, and prints what MainActivity then shows. Run: mvn -q test-compile exec:exec@start
package com.selvenia.melkfori.start

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import backend.BackendStandIn
import com.selvenia.melkfori.R
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs as a Robolectric test so the Android framework is simulated; main() below runs it through
 * JUnitCore and turns the outcome into an exit code.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        BackendStandIn.apply {
            // With these values, any installed versionCode below 390 is offered the update and any
            // below 380 has it forced, so the printed sheet depends on the app's own versionCode.
            latestVersionCode = 390; latestVersionName = "3.9.0"; minVersionCode = 380
            title = "نسخهٔ ۳.۹.۰ آماده است"; message = "جستجوی سریع‌تر و اعلان‌های دقیق‌تر"
        }.start()
        val app = RuntimeEnvironment.getApplication()
        // A phone: online on Wi-Fi, with an ANDROID_ID, WorkManager started by androidx.startup.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a7e21b04d68")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        // The launcher activity is looked up from the package's launch intent rather than named,
        // and is built with that intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(launcher, launch).setup()
        // 700 ms of looper time lets the launcher start its next activity; nextStartedActivity
        // reads that intent, and the !! on its component throws if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val next = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next)
            .setup().get()

        val webView = main.findViewById<WebView>(R.id.webView)
        // The URL MainActivity's WebView loaded and which of the WebView or the no-internet layout
        // is visible show whether the online start path was taken.
        println("MainActivity loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("webView visible: ${webView.visibility == View.VISIBLE}, " +
            "noInternetLayout visible: ${main.findViewById<View>(R.id.noInternetLayout).visibility == View.VISIBLE}")
        // The update check's reply arrives on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s of real time, idling the looper every 50 ms, until some dialog
        // appears; if none does, "none" is printed.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        val sheet = ShadowDialog.getLatestDialog()
        // The safe calls print "none" both when no dialog appeared and when the dialog has no
        // tv_update_title view.
        println("update sheet: " + (sheet?.findViewById<TextView>(R.id.tv_update_title)?.text ?: "none"))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Each failure's trace is printed first, then the process exits with 0 only if the run
            // succeeded and 1 otherwise.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
