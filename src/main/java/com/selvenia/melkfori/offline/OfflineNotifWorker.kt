package com.selvenia.melkfori.offline

import android.content.Context
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * کارگر WorkManager: موتور نوتیفیکیشن را اجرا می‌کند، نوبت بعدی را
 * زمان‌بندی می‌کند و برای ارسال رویدادهای صف آمار تلاش می‌کند.
 * همیشه success برمی‌گرداند.
 */
class OfflineNotifWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * Every path returns success, so WorkManager never retries. The chain continues only through
     * scheduleNext.
     */
    override fun doWork(): Result {
        return try {
            val appContext = applicationContext
            val ruleId = OfflineNotifEngine.run(appContext)
            if (ruleId == null) {
                Log.d("OfflineNotifWorker", "بدون نوتیف — شرطی برقرار نبود")
            }
            // زمان‌بندی نوبت بعدی
            // Appended behind this running work, which REPLACE would cancel.
            OfflineNotifScheduler.scheduleNext(appContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
            // تلاش برای ارسال رویدادهای در صف آمار
            try {
                // Sync failures are isolated, so they cannot change the result. Scheduling has
                // already run by this point.
                OfflineAnalyticsSync.trySync(appContext)
            } catch (e: Exception) {
                // ignore
            }
            Result.success()
        } catch (e: Exception) {
            Log.e("OfflineNotifWorker", "خطا: ${e.message}")
            OfflineNotifScheduler.scheduleNext(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
            Result.success()
        }
    }
}
