package com.selvenia.melkfori.offline

import android.content.Context
import android.util.Log

import com.selvenia.melkfori.BuildConfig
import com.selvenia.melkfori.config.BuildConfigHelper
import com.selvenia.melkfori.data.Persistence
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * ثبت رویدادهای نوتیفیکیشن آفلاین.
 *
 * رویدادها در صف محلی OfflineNotifPrefs نگه‌داشته می‌شوند و
 * OfflineAnalyticsSync آن‌ها را به سرور می‌فرستد.
 *
 * هر رویداد:
 *  - notificationKey: کلید رویداد
 *  - eventType: مثلاً scheduled / condition_matched / skipped
 *  - ruleId: کدام قانون (یا دلیل/منبع رویداد)
 *  - ruleTitle / target / entityId: اختیاری
 *  - profileId / deviceId / userType در صورت وجود، appVersion / appSource و eventAt
 */
object OfflineAnalytics {

    /**
     * ثبت یک رویداد.
     * @param eventType مثلاً scheduled / condition_matched / skipped
     */
    fun record(
        context: Context,
        notifKey: String,
        eventType: String,
        ruleId: String,
        ruleTitle: String? = null,
        target: String? = null,
        entityId: Int? = null
    ) {
        // Any failure is logged and swallowed, so callers never see an exception. In that case the
        // event is not queued.
        try {
            val obj = JSONObject().apply {
                put("notificationKey", notifKey)
                put("eventType", eventType)
                val pid = Persistence.getUserId(context)
                // Only a positive id is sent; zero or below leaves profileId out.
                if (pid > 0) put("profileId", pid)
                OfflineNotifPrefs.snapshotDeviceIdIfAny(context)
                    ?.let { put("deviceId", it) }
                put("ruleId", ruleId)
                // Only the first 200 characters of the title are kept.
                if (ruleTitle != null) put("ruleTitle", ruleTitle.take(200))
                if (target != null) put("target", target)
                if (entityId != null) put("entityId", entityId)
                put("appVersion", BuildConfig.VERSION_CODE)
                put("appSource", BuildConfigHelper.APP_SOURCE)
                // A null userType leaves the field out, as a null deviceId does above.
                OfflineNotifPrefs.userType(context)?.let { put("userType", it) }
                put("eventAt", isoNow())
            }
            OfflineNotifPrefs.enqueueEvent(context, obj)
        } catch (e: Exception) {
            Log.w("OfflineAnalytics", "record failed: ${e.message}")
        }
    }

    /**
     * Device-local time with no zone offset and no milliseconds.
     */
    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .format(Date())

    /** تعداد رویدادهای در صف */
    fun pendingCount(context: Context): Int = OfflineNotifPrefs.queueSize(context)
}
