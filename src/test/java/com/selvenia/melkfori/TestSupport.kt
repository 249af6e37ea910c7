package com.selvenia.melkfori

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

const val DEVICE_ID = "5f3c9a7e21b04d68"
const val SITE = "https://www.sample-estate.example"

/**
 * A phone as the app meets it: an ANDROID_ID, Wi-Fi (or no network), storage already granted and WorkManager
 * started by androidx.startup. Both keep their instance in static fields, which outlive a test's application here,
 * so those are cleared first.
 */
fun phone(online: Boolean = true): Application {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    setOnline(online)
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance")
        .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    return app
}

fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** Lets another app handle ACTION_VIEW (or [action]) for [scheme], as a browser or mail app would. */
fun installHandler(scheme: String, action: String = Intent.ACTION_VIEW) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val handler = ComponentName("org.example.$scheme", "org.example.$scheme.Handler")
    pm.addActivityIfNotPresent(handler)
    pm.addIntentFilterForActivity(handler, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
    })
}

/** Runs the main looper until [done] holds (replies from the backend stand-in arrive there), at most 10 s. */
fun idleUntil(done: () -> Boolean): Boolean {
    for (i in 0 until 500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Sets the default time zone so that the device's clock shows [hour] now (the app reads hours through Calendar). */
fun atHour(hour: Int) {
    val utcHour = java.time.Instant.now().atZone(java.time.ZoneOffset.UTC).hour
    val offset = ((hour - utcHour + 36) % 24) - 12
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
}
