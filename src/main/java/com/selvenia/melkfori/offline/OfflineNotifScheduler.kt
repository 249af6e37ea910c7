package com.selvenia.melkfori.offline

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * زمان‌بندی اجرای موتور نوتیفیکیشن با WorkManager.
 *
 * هر بار یک کار یک‌باره برای ساعت نوبت بعدی (nextSlotHour) ثبت می‌شود
 * و کار قبلی با همین نام جایگزین می‌شود.
 * The worker's own call appends instead, so the work that is running is not cancelled.
 */
object OfflineNotifScheduler {

    private const val WORK_NAME = "melkfori_offline_notif_daily"

    /**
     * راه‌اندازی زمان‌بند؛ پس از هر اجرا Worker دوباره زمان‌بندی می‌کند.
     */
    fun start(context: Context) {
        // Because REPLACE is used, calling start repeatedly still leaves only one pending job.
        scheduleNext(context)
    }

    /**
     * زمان‌بندی نوبت بعدی.
     * بعد از هر اجرا از Worker صدا زده می‌شود.
     */
    fun scheduleNext(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        try {
            val delayMs = computeDelayMs(context)
            // Battery is explicitly not a constraint, so the job may run on low battery.
            val request = OneTimeWorkRequest.Builder(OfflineNotifWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(false)
                        .build()
                )
                .build()
            // REPLACE drops any pending job with the same name, so only the newest delay counts;
            // APPEND_OR_REPLACE (from the worker) queues the job behind the one that is running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME, policy, request
            )
            // The minutes shown are rounded down.
            Log.d(
                "OfflineNotifScheduler",
                "زمان‌بندی بعدی: ساعت ${OfflineNotifPrefs.nextSlotHour(context)} " +
                        "(${delayMs / 60000} دقیقه دیگر)"
            )
            // رویداد زمان‌بندی (برای آمار «دفعات زمان‌بندی»)
            OfflineAnalytics.record(
                context, "sched-${System.currentTimeMillis()}",
                "scheduled", "scheduler"
            )
        } catch (e: Exception) {
            Log.e("OfflineNotifScheduler", "خطای زمان‌بندی: ${e.message}")
        }
    }

    /**
     * تأخیر از الآن تا ساعت نوبت بعدی.
     */
    private fun computeDelayMs(context: Context): Long {
        val targetHour = OfflineNotifPrefs.nextSlotHour(context)
        val now = Calendar.getInstance()

        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, targetHour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // اگر آن ساعت امروز گذشته، فردا برای همان ساعت
        if (target.timeInMillis <= now.timeInMillis) {
            // An exact match counts as passed: at 10:00:00 with target hour 10, the job is set for
            // tomorrow.
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Example: at 14:30 with target hour 10, the delay is 19.5 h = 70,200,000 ms.
        return target.timeInMillis - now.timeInMillis
    }

    fun cancel(context: Context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        } catch (e: Exception) {
            // ignore
        }
    }
}
