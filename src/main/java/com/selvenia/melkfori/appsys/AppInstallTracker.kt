/*
 * Reports the app's install or launch to a server at most once per calendar day, keyed by the
 * device's local date. track stores the device id, tries the offline analytics sync, then compares
 * today's key with the one saved in private preferences. Only when they differ does sendTrack
 * queue a form POST. Only its success listener saves the key, so a failed or still-pending request
 * leaves the day unmarked and a later call sends again.
 */
package com.selvenia.melkfori.appsys

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.selvenia.melkfori.BuildConfig
import com.selvenia.melkfori.MyApplication
import com.selvenia.melkfori.config.BuildConfigHelper
import com.selvenia.melkfori.data.Persistence
import com.selvenia.melkfori.offline.OfflineAnalyticsSync
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs
import java.util.Calendar
import java.util.HashMap

/**
 * ثبت نصب/اجرای اپ در سرور، حداکثر روزی یک بار.
 */
object AppInstallTracker {

    private const val ENDPOINT = "https://api.app.example/api/track_install"
    private const val PREFS = "melkfori_app_track"
    /**
     * Holds the eight-digit year-month-day key of the last day the server accepted a report; if
     * absent it reads back as an empty string, which never matches a real key.
     */
    private const val K_LAST_SYNC_DAY = "last_sync_day"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** کلید یکتای روزانه */
    private fun todayKey(): String {
        // Calendar.MONTH is zero-based, hence the +1; the date follows the device's default time
        // zone, so a zone change can move the day boundary.
        val cal = Calendar.getInstance()
        return String.format(
            "%04d%02d%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * ذخیرهٔ deviceId، همگام‌سازی صف آفلاین آنالیتیک و ثبت نصب
     * (اگر امروز هنوز ثبت نشده باشد).
     */
    fun track(ctx: Context, deviceId: String) {
        try {
            OfflineNotifPrefs.setDeviceId(ctx, deviceId)
            val today = todayKey()
            // Read before the sync; the offline sync below still runs even when today was already
            // reported.
            val alreadySentToday = prefs(ctx).getString(K_LAST_SYNC_DAY, "") == today

            // flush صف آنالیتیک آفلاین؛ خطای آن نادیده گرفته می‌شود
            try { OfflineAnalyticsSync.trySync(ctx) } catch (_: Exception) {}

            // روزی یک بار
            if (alreadySentToday) {
                Log.d("AppInstallTracker", "امروز قبلاً ثبت شده")
                return
            }
            // Several calls on the same day before the first response arrives each reach this
            // line, because the day is recorded only on success.
            sendTrack(ctx, deviceId, today)
        } catch (e: Exception) {
            Log.w("AppInstallTracker", "خطا: ${e.message}")
        }
    }

    private fun sendTrack(ctx: Context, deviceId: String, today: String) {
        val userId = Persistence.getUserId(ctx)
        val req = object : StringRequest(
            Method.POST, ENDPOINT,
            Response.Listener { _ ->
                prefs(ctx).edit().putString(K_LAST_SYNC_DAY, today).apply()
                Log.d("AppInstallTracker", "ثبت نصب موفق")
            },
            Response.ErrorListener { err ->
                Log.d("AppInstallTracker", "ثبت نصب ناموفق: ${err.message}")
            }
        ) {
            // Volley calls getParams to build the form-encoded POST body; userId is read once when
            // sendTrack runs, not when the body is built.
            override fun getParams(): MutableMap<String, String> =
                HashMap<String, String>().apply {
                    put("deviceId", deviceId)
                    put("appSource", BuildConfigHelper.APP_SOURCE)
                    put("versionCode", BuildConfig.VERSION_CODE.toString())
                    put("versionName", BuildConfig.VERSION_NAME)
                    put("packageName", ctx.packageName)
                    put("androidVersion", Build.VERSION.RELEASE ?: "")
                    put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                    // شناسهٔ کاربر فقط وقتی کاربر وارد شده باشد
                    if (userId > 0) put("userId", userId.toString())
                }
        }
        MyApplication.requestQueue(ctx).add(req)
    }
}
