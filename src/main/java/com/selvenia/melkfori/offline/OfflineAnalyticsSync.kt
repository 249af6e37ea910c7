package com.selvenia.melkfori.offline

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.selvenia.melkfori.MyApplication
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

import org.json.JSONArray
import org.json.JSONObject

/**
 * ارسال دسته‌ای رویدادهای صف نوتیفیکیشن به سرور.
 *
 * بدنه:  { "events": [ { ... }, ... ] }
 *
 * تضمین «بدون از دست رفتن»:
 *  - اگر ارسال خطا داشت یا شبکه نبود، صف پاک نمی‌شود.
 *  - فقط وقتی سرور success=true برگرداند، dropFromQueue صدا زده می‌شود.
 */
object OfflineAnalyticsSync {

    private const val BATCH_SIZE = 50

    /** آدرس سرور گزارش‌ها. */
    private const val ENDPOINT = "https://api.realestate-app.example/api/notif_events"

    /**
     * تلاش برای ارسال یک دسته از صف.
     * اگر پس از ارسال موفق هنوز رویدادی مانده باشد، دستهٔ بعدی را هم می‌فرستد.
     */
    fun trySync(context: Context) {
        try {
            val queue = OfflineNotifPrefs.peekQueue(context)
            if (queue.length() == 0) return

            // Sends at most 50 events from the head of the queue. With 120 queued, the first call
            // sends 50.
            val end = minOf(queue.length(), BATCH_SIZE)
            val batch = JSONArray()
            for (i in 0 until end) batch.put(queue.get(i))

            val body = JSONObject().apply { put("events", batch) }

            val req = JsonObjectRequest(
                Request.Method.POST, ENDPOINT, body,
                { resp ->
                    if (resp.optBoolean("success", false)) {
                        val saved = resp.optInt("saved", 0)
                        val skipped = resp.optInt("skipped", 0)
                        // Removes saved+skipped entries from the head, which assumes the server
                        // counts cover the front of the batch. A reply without success=true
                        // removes nothing.
                        OfflineNotifPrefs.dropFromQueue(context, saved + skipped)
                        Log.d(
                            "OfflineAnalyticsSync",
                            "Sync موفق: saved=$saved skipped=$skipped"
                        )
                        // The next batch is chained only after a successful reply, so 120 events
                        // go out as 50, 50, 20.
                        if (OfflineNotifPrefs.queueSize(context) > 0) {
                            // هنوز موارد باقی‌مانده؛ دوباره صدا بزن
                            trySync(context)
                        }
                    }
                },
                { err ->
                    // صف دست‌نخورده می‌ماند تا دفعهٔ بعد.
                    Log.d("OfflineAnalyticsSync", "Sync ناموفق (در صف می‌ماند): ${err.message}")
                }
            )

            // The request runs asynchronously, and trySync returns before any reply arrives.
            MyApplication.requestQueue(context).add(req)
        } catch (e: Exception) {
            Log.w("OfflineAnalyticsSync", "خطا: ${e.message}")
        }
    }
}
