/*
 * Tests the offline notification path: OfflineNotifScheduler enqueues one unique WorkManager job
 * for the next slot hour, and its worker runs OfflineNotifEngine. The engine picks at most one
 * rule from the state held in OfflineNotifPrefs, posts that rule's notification and records stage,
 * rule and next slot. Tests write that state directly (user type, simulated inactive days,
 * snapshots, search area, listing hint) and fix the clock's hour with atHour. They then call the
 * engine or the scheduled worker and read the returned rule id and the notifications held by the
 * NotificationManager shadow. resetPostedToday and daysPass lift the once-a-day limit between
 * runs.
 */
package com.selvenia.melkfori

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import backend.BackendStandIn
import com.selvenia.melkfori.offline.OfflineNotifEngine
import com.selvenia.melkfori.offline.OfflineNotifScheduler
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineNotifTest {
    private lateinit var app: android.app.Application
    /**
     * Saved before setUp shifts the default zone through atHour, and put back after each test so
     * the shifted zone does not carry into later tests in the same JVM.
     */
    private val zone = TimeZone.getDefault()
    private val customer = "مشتری"

    @Before
    fun setUp() {
        app = phone()
        // Noon lies inside the posting window, so runs are not held back by the hour unless a test
        // moves it.
        atHour(12)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Only ENQUEUED infos are kept, so a finished or cancelled earlier job under the same unique
     * name is not counted; single() on this list then asserts exactly one pending job.
     */
    private fun uniqueWork() = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("melkfori_offline_notif_daily").get().filter { it.state == WorkInfo.State.ENQUEUED }

    /** Moves every stored time back by [days], as if that many days passed; the next run may post again. */
    private fun daysPass(days: Int) {
        val prefs = OfflineNotifPrefs.prefs(app)
        val edit = prefs.edit()
        // Only Long values are treated as times and shifted; daysPass(3) takes 259,200,000 ms off
        // each, while values of other types stay as they are.
        prefs.all.forEach { (key, value) -> if (value is Long) edit.putLong(key, value - days * 86_400_000L) }
        edit.apply()
        OfflineNotifPrefs.resetPostedToday(app)
    }

    /**
     * Has WorkManager run the scheduled work now, as when its time comes, and returns the work's final state (null
     * once the work was cancelled and deleted).
     */
    private fun runScheduledWorker(): WorkInfo.State? {
        // startWork runs the job by id right away, without waiting for its initial delay.
        val wm = WorkManagerImpl.getInstance(app)
        val id = uniqueWork().single().id
        wm.startWork(id.toString())
        var state: WorkInfo.State? = WorkInfo.State.ENQUEUED
        // Idles the looper until the work reaches a finished state or its info is gone; a null
        // state also ends the loop, since null != false holds.
        idleUntil { state = wm.getWorkInfoById(id).get()?.state; state?.isFinished != false }
        return state
    }

    @Test
    fun schedulerEnqueuesOneUniqueWorkForTheNextSlot() {
        OfflineNotifScheduler.start(app)
        // A second start call still leaves a single enqueued job, which single() below asserts.
        OfflineNotifScheduler.start(app)
        val work = uniqueWork().single()
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        // The spec is read on a separate single-thread executor and awaited with get(); its
        // initialDelay tells when the job will run.
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> { dao.getWorkSpec(work.id.toString()) }.get()
        // Now plus the delay gives the run time, which must fall exactly on the first slot's hour
        // at minute 0 and within 24 hours of noon.
        val runsAt = Calendar.getInstance().apply { timeInMillis += spec.initialDelay }
        assertTrue(spec.initialDelay in 1..86_400_000L)
        assertEquals(OfflineNotifPrefs.SLOT_HOURS[0], runsAt.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, runsAt.get(Calendar.MINUTE))
    }

    @Test
    fun workerPostsTheNudgeRecordsItReschedulesAndItsTapOpensTheTarget() {
        BackendStandIn.start()
        OfflineNotifPrefs.setUserType(app, customer)
        // Sixteen inactive days is past stage 15 but short of 30, so 15 is the stage recorded
        // below.
        OfflineNotifPrefs.simulateInactiveDays(app, 16)
        OfflineNotifScheduler.start(app)
        val first = uniqueWork().single().id

        // The worker ends SUCCEEDED after posting, and it has already enqueued a new job for slot
        // index 1, which is why the job id changes.
        assertEquals(WorkInfo.State.SUCCEEDED, runScheduledWorker())
        val posted = notifications().single()
        assertEquals("ملک جدید، فرصت جدید", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("آگهی‌های تازه را ببینید و فرصت مناسب خودتان را پیدا کنید.", posted.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE))
        assertEquals(R.drawable.ic_notification_bell, posted.smallIcon.resId)
        assertEquals(15, OfflineNotifPrefs.lastStageSent(app, "no_login"))
        assertEquals("no_login", OfflineNotifPrefs.lastRule(app))
        assertEquals(1, OfflineNotifPrefs.nextSlotIndex(app))
        assertNotEquals(first, uniqueWork().single().id)
        // The worker's sync hands the queued events (scheduled, condition_matched) to the backend.
        assertTrue(idleUntil { OfflineNotifPrefs.queueSize(app) == 0 })

        // The notification's PendingIntent holds the intent it will start; opening MainActivity
        // with a copy of it acts as the user's tap.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val main = startMain(Intent(tap)).get()
        // Only the part before "fromApp" is compared, since the loaded URL carries more parameters
        // after it.
        assertEquals("$SITE/Search?", shadowOf(main.webView).lastLoadedUrl.substringBefore("fromApp"))
        // The app's own sync (on resume) carries the opened_target event to the backend.
        val key = tap.getStringExtra(MainActivity.EXTRA_NOTIF_KEY)!!
        // Events reach BackendStandIn from another thread, so the looper is idled until one
        // holding the notification key arrives; single() then asserts that exactly one stored
        // event has that key.
        assertTrue(idleUntil { BackendStandIn.events.any { it.contains(key) } })
        val opened = JSONObject(BackendStandIn.events.single { it.contains(key) })
        assertEquals("opened_target", opened.getString("eventType"))
        assertEquals("no_login", opened.getString("ruleId"))
        assertEquals("search", opened.getString("target"))
    }

    @Test
    fun noLoginStagesGoUpOnceEachAndOnlyTheHighestReachedIsSent() {
        OfflineNotifPrefs.setUserType(app, customer)
        OfflineNotifPrefs.simulateInactiveDays(app, 8)
        // Eight days reaches stage 7 only; after the daily limit is reset, a second run at the
        // same eight days returns null because stage 7 is already recorded.
        assertEquals("no_login", OfflineNotifEngine.run(app))
        assertEquals(7, OfflineNotifPrefs.lastStageSent(app, "no_login"))
        OfflineNotifPrefs.resetPostedToday(app)
        assertNull(OfflineNotifEngine.run(app))

        // Forty days after stage 7: straight to stage 30, with its own picture and text.
        OfflineNotifPrefs.simulateInactiveDays(app, 40)
        // With stage 7 recorded and forty days reached, the engine skips 15 and sends 30, the
        // highest stage reached.
        OfflineNotifPrefs.markStageSent(app, "no_login", 7)
        OfflineNotifPrefs.resetPostedToday(app)
        assertEquals("no_login", OfflineNotifEngine.run(app))
        assertEquals(30, OfflineNotifPrefs.lastStageSent(app, "no_login"))
        assertEquals("وقت یه معامله خوبه!", notifications().single().extras.getString(Notification.EXTRA_TITLE))

        // Stage 15 already sent: 20 days stays silent; six days is below every stage; professionals get none.
        OfflineNotifPrefs.simulateInactiveDays(app, 20)
        OfflineNotifPrefs.markStageSent(app, "no_login", 15)
        OfflineNotifPrefs.resetPostedToday(app)
        assertNull(OfflineNotifEngine.run(app))
        OfflineNotifPrefs.simulateInactiveDays(app, 6)
        assertNull(OfflineNotifEngine.run(app))
        OfflineNotifPrefs.setUserType(app, "املاکی")
        OfflineNotifPrefs.simulateInactiveDays(app, 40)
        // The second user type gets no no_login nudge, even after forty inactive days.
        assertNull(OfflineNotifEngine.run(app))
    }

    @Test
    fun oneNotificationADayOnlyBetween8And21() {
        OfflineNotifPrefs.setUserType(app, customer)
        OfflineNotifPrefs.simulateInactiveDays(app, 8)
        atHour(22)
        // Hour 22 and hour 3 are both outside the window, so nothing posts; at noon one posts, and
        // a later snapshot that would match another rule still yields null because a notification
        // already went out today.
        assertNull(OfflineNotifEngine.run(app))
        atHour(3)
        assertNull(OfflineNotifEngine.run(app))
        atHour(12)
        assertEquals("no_login", OfflineNotifEngine.run(app))
        OfflineNotifPrefs.saveSnapshot(app, listOf(), listOf(), false, totalRequestCount = 2)
        assertNull(OfflineNotifEngine.run(app))
        assertEquals(1, notifications().size)
    }

    @Test
    fun rulesFollowTheirOrderAndCountRulesCompareOnlyCounts() {
        // Counts without a user type match nothing.
        OfflineNotifPrefs.saveSnapshot(app, listOf(1), listOf(1), true, totalRequestCount = 3, totalMatchCount = 3)
        // Without a user type, even counts that would match return null.
        assertNull(OfflineNotifEngine.run(app))

        OfflineNotifPrefs.setUserType(app, "املاکی")
        OfflineNotifPrefs.setLastSearchArea(app, "پونک")
        // The order in which the engine tries its rules. Each pass cancels older notifications so
        // single() sees only the new one, checks the rule and the EXTRA_OPEN_TARGET its tap
        // carries, and then lifts the daily limit.
        val expected = listOf("new_request" to "requests", "new_match" to "dashboard", "property_stats" to "properties",
            "new_listing" to "search")
        for ((rule, target) in expected) {
            app.getSystemService(NotificationManager::class.java).cancelAll()
            assertEquals(rule, OfflineNotifEngine.run(app))
            assertEquals(target, shadowOf(notifications().single().contentIntent).savedIntent
                .getStringExtra(MainActivity.EXTRA_OPEN_TARGET))
            OfflineNotifPrefs.resetPostedToday(app)
            // The page has seen what the rule told of.
            if (rule == "new_request") OfflineNotifPrefs.saveSnapshot(app, listOf(1, 2, 3), listOf(1), true)
            // After each of the first two rules the snapshot is rewritten, after which that rule
            // stops matching and the next pass reaches the following rule.
            if (rule == "new_match") OfflineNotifPrefs.saveSnapshot(app, listOf(1, 2, 3), listOf(7, 8, 9, 10), true)
        }
        // The last rule, new_listing, puts the area set by setLastSearchArea into its title.
        assertEquals("آگهی‌های تازه در پونک", notifications().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun propertyStatsKeepsItsRestDaysAndTwoPerFortnight() {
        OfflineNotifPrefs.setUserType(app, "مشاور فروش")
        OfflineNotifPrefs.saveSnapshot(app, listOf(), listOf(), hasActiveProperty = true)
        assertEquals("property_stats", OfflineNotifEngine.run(app))
        assertEquals("آمار ملک شما آماده است", notifications().single().extras.getString(Notification.EXTRA_TITLE))
        // The asserts fix this timeline: sent on day 0, silent on day 3, sent on day 4, silent on
        // day 9 (two sends within the last fourteen days) and sent again on day 15, once day 0 has
        // left the fortnight.
        daysPass(3)
        assertNull(OfflineNotifEngine.run(app))
        daysPass(1)
        assertEquals("property_stats", OfflineNotifEngine.run(app))
        daysPass(5)
        assertNull(OfflineNotifEngine.run(app))
        daysPass(6)
        assertEquals("property_stats", OfflineNotifEngine.run(app))

        // Without an active property, nothing is sent even thirty days later.
        OfflineNotifPrefs.saveSnapshot(app, listOf(), listOf(), hasActiveProperty = false)
        daysPass(30)
        assertNull(OfflineNotifEngine.run(app))
    }

    @Test
    fun areaListingNeedsAnAreaAndNamesItWhenListingsAreHinted() {
        OfflineNotifPrefs.setUserType(app, customer)
        // A user type alone, with no search area stored, matches no rule.
        assertNull(OfflineNotifEngine.run(app))
        OfflineNotifPrefs.setLastSearchArea(app, "ونک")
        // A positive hint selects the text that names the area; three days later with a hint of 0
        // the rule still fires, but with the text that names no area.
        OfflineNotifPrefs.setListingHint(app, 3)
        assertEquals("new_listing", OfflineNotifEngine.run(app))
        assertEquals("در ونک چند آگهی تازه اضافه شده. قبل از دیگران ببین.",
            notifications().single().extras.getString(Notification.EXTRA_TEXT))
        daysPass(3)
        OfflineNotifPrefs.setListingHint(app, 0)
        assertEquals("new_listing", OfflineNotifEngine.run(app))
        assertEquals("آگهی‌های تازه در منطقه‌ای که دنبالش بودی اضافه شده.",
            notifications().single().extras.getString(Notification.EXTRA_TEXT))
    }
}
