/*
 * Robolectric tests of the app's traffic with BackendStandIn: the update check and its bottom
 * sheet, the once-a-day install report, and the batched upload of the offline analytics queue.
 * setUp resets the server's reply fields and clears its recorded lists before starting it, so each
 * test sees only its own requests. Each test then drives the app and polls with idleUntil until
 * the recorded lists or the preferences show the result.
 */
package com.selvenia.melkfori

import android.view.View
import android.widget.TextView
import backend.BackendStandIn
import com.android.volley.NetworkDispatcher
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.selvenia.melkfori.appsys.AppInstallTracker
import com.selvenia.melkfori.data.Persistence
import com.selvenia.melkfori.offline.OfflineAnalytics
import com.selvenia.melkfori.offline.OfflineAnalyticsSync
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var app: android.app.Application

    @Before
    fun setUp() {
        app = phone()
        BackendStandIn.apply {
            // With latest 390 and minimum 0, the installed build (383, as the install test
            // asserts) is behind but not below the minimum, so the sheet can be dismissed; with an
            // empty storeUrl, update now opens the download page.
            latestVersionCode = 390; latestVersionName = "3.9.0"; minVersionCode = 0
            title = "نسخهٔ ۳.۹.۰"; message = "جستجوی سریع‌تر"; storeUrl = ""
            installs.clear(); updateChecks.clear(); events.clear(); batchSizes.clear()
        }.start()
    }

    private fun sheet(): BottomSheetDialog? {
        // The sheet appears only after the update reply arrives, so the looper is idled until some
        // dialog exists.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog?
    }

    @Test
    fun firstResumeShowsTheUpdateSheetAndUpdateNowOpensTheDownloadPage() {
        startMain()
        val dialog = sheet()!!
        assertEquals("نسخهٔ ۳.۹.۰", dialog.findViewById<TextView>(R.id.tv_update_title)!!.text.toString())
        assertEquals("جستجوی سریع‌تر", dialog.findViewById<TextView>(R.id.tv_update_message)!!.text.toString())
        // The version line uses an escaped combining mark and Latin digits, unlike the title's
        // Persian digits; the assert compares the exact text.
        assertEquals("نسخه\u0654 3.9.0", dialog.findViewById<TextView>(R.id.tv_update_version)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btn_update_later)!!.visibility)
        assertTrue(shadowOf(dialog).isCancelable)

        dialog.findViewById<View>(R.id.btn_update_now)!!.performClick()
        assertEquals("https://www.app.example/download", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aForcedUpdateHidesLaterAndCannotBeDismissed() {
        // A minimum of 385 is above the installed 383, which forces the update, and the given
        // storeUrl replaces the download page.
        BackendStandIn.apply { minVersionCode = 385; storeUrl = "https://www.app.example/get/3.9.0" }
        startMain()
        val dialog = sheet()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_update_later)!!.visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.btn_update_now)!!.performClick()
        assertEquals("https://www.app.example/get/3.9.0", shadowOf(app).nextStartedActivity.dataString)
        // A forced sheet stays open after the click.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun noSheetWhenTheInstalledVersionIsTheLatest() {
        // Latest equals installed: the check is still sent with 383, and 25 more polling rounds
        // give a late sheet time to show before the test asserts that none did.
        BackendStandIn.latestVersionCode = 383
        startMain()
        assertTrue(idleUntil { BackendStandIn.updateChecks.isNotEmpty() })
        var rounds = 0
        idleUntil { ++rounds == 25 }
        assertEquals(listOf(383), BackendStandIn.updateChecks.toList())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun installTrackingSendsOnceADayAfterASuccessfulReply() {
        Persistence.setUserId(app, 42)
        val track = app.getSharedPreferences("melkfori_app_track", 0)
        AppInstallTracker.track(app, DEVICE_ID)
        // The report is asynchronous: last_sync_day is still unset right after track and is set
        // only once the server replies.
        assertNull(track.getString("last_sync_day", null))
        assertTrue(idleUntil { track.getString("last_sync_day", null) != null })
        val sent = BackendStandIn.installs.single()
        assertEquals(DEVICE_ID, sent["deviceId"])
        assertEquals("42", sent["userId"])
        assertEquals("mars", sent["appSource"])
        assertEquals("383", sent["versionCode"])
        // track also stores the device id where the offline notification code reads it.
        assertEquals(DEVICE_ID, OfflineNotifPrefs.deviceId(app))

        OfflineAnalytics.record(app, "k-1", "scheduled", "scheduler")
        AppInstallTracker.track(app, DEVICE_ID)
        // The second call that day still flushes the analytics queue, but sends no install.
        assertTrue(idleUntil { OfflineNotifPrefs.queueSize(app) == 0 })
        assertEquals(1, BackendStandIn.installs.size)
    }

    @Test
    fun queuedEventsGoOutInBatchesOf50AndLeaveTheQueue() {
        // Counted before and after the uploads, so dispatcher threads left by earlier tests do not
        // count.
        fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }
        val before = dispatchers()
        for (i in 1..120) OfflineAnalytics.record(app, "k-$i", "condition_matched", "new_request")
        OfflineAnalyticsSync.trySync(app)
        assertTrue(idleUntil { OfflineNotifPrefs.queueSize(app) == 0 })
        // 120 events split into 50, 50 and 20; indexOfSubList finds that run anywhere in the
        // recorded batch sizes.
        assertTrue(Collections.indexOfSubList(BackendStandIn.batchSizes, listOf(50, 50, 20)) >= 0)
        assertEquals(120, BackendStandIn.events.size)

        // Events the server already has are counted as skipped and leave the queue too.
        val again = BackendStandIn.events.first()
        // Requeues an event the server already holds; the count staying at 120 shows it was not
        // stored again.
        OfflineNotifPrefs.enqueueEvent(app, org.json.JSONObject(again))
        OfflineAnalyticsSync.trySync(app)
        assertTrue(idleUntil { OfflineNotifPrefs.queueSize(app) == 0 })
        assertEquals(120, BackendStandIn.events.size)
        // All four batches went through one request queue (four dispatcher threads at most, if it is new).
        assertTrue(dispatchers() - before <= 4)
    }

    @Test
    fun theQueueKeepsTheNewest300() {
        // 301 records exceed the cap of 300 by one, so the oldest (k-1) is dropped and the queue
        // runs from k-2 to k-301 in insertion order.
        for (i in 1..301) OfflineAnalytics.record(app, "k-$i", "scheduled", "scheduler")
        val queue = OfflineNotifPrefs.peekQueue(app)
        assertEquals(300, queue.length())
        assertEquals("k-2", queue.getJSONObject(0).getString("notificationKey"))
        assertEquals("k-301", queue.getJSONObject(299).getString("notificationKey"))
    }
}
