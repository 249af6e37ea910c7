package com.selvenia.melkfori.offline.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * حافظهٔ سبک وضعیت اعلان‌های حالت آفلاین (محلی).
 *
 * محدودیت‌ها (پیش‌فرض): پنجرهٔ ۹ روزه، حداکثر ۳ پیام،
 * و پس از هر پیام حداقل ۳ روز استراحت.
 */
object OfflineNotifPrefs {
    private const val PREFS = "melkfori_offline_notif"
    private const val K_LAST_ACTIVITY = "last_activity_ms"
    private const val K_LAST_POST_DAY = "last_post_day"   // yyyyMMdd (محلی)
    private const val K_LAST_RULE = "last_rule_id"
    private const val K_NEXT_SLOT = "next_slot_index"     // 0..2 → 11,17,20
    private const val K_LAST_USER_TYPE = "last_user_type"

    // ── امضای رخدادها + وضعیت ملک فعال + صف رویداد ──
    private const val K_SEEN_REQUESTS = "seen_request_ids"   // JSON: [id,id,...]
    private const val K_SEEN_MATCHES = "seen_match_ids"      // JSON: [id,id,...]
    private const val K_HAS_ACTIVE_PROPERTY = "has_active_property"
    private const val K_SNAPSHOT_AT = "snapshot_at"
    private const val K_TOTAL_REQUESTS = "total_request_count"
    private const val K_TOTAL_MATCHES = "total_match_count"
    private const val K_EVENT_QUEUE = "event_queue"          // JSON array (صف محلی)
    private const val MAX_QUEUE = 300
    // محدودیت‌های هر قانون (پنجره / تعداد پیام / استراحت)
    private const val K_RULE_FIRST = "rule_first_"   // + ruleId → اولین ارسال در پنجرهٔ جاری (ms)
    private const val K_RULE_COUNT = "rule_count_"   // + ruleId → تعداد ارسال در پنجرهٔ جاری
    private const val K_RULE_LAST = "rule_last_"     // + ruleId → آخرین ارسال (ms)
    private const val K_LAST_AREA = "last_search_area"
    private const val K_LISTING_HINT = "listing_hint_count"
    private const val K_LAST_STAGE = "last_stage_"   // + ruleId → آخرین مرحلهٔ کمک ارسال‌شده
    private const val K_DEVICE_ID = "device_id"      // شناسهٔ دستگاه

    // سه نوبت کوتاه در روز (محلی): ۱۱، ۱۷، ۲۰
    val SLOT_HOURS = intArrayOf(11, 17, 20)

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── فعالیت کاربر ────────────────────────────────────────────────
    fun touchActivity(context: Context) {
        prefs(context).edit().putLong(K_LAST_ACTIVITY, System.currentTimeMillis()).apply()
    }
    fun lastActivityMs(context: Context): Long =
        prefs(context).getLong(K_LAST_ACTIVITY, 0L)

    /** چند روز است که کاربر در برنامه فعالیت نداشته */
    fun daysSinceLastActivity(context: Context): Long {
        val last = lastActivityMs(context)
        if (last <= 0L) return 0L
        // Integer division rounds down, so 47 hours gives 1. With no recorded activity the result
        // is 0, not a large number.
        return ((System.currentTimeMillis() - last) / 86_400_000L)
    }

    // ── نگهبان یک‌پیام-در-روز ─────────────────────────────────────
    private fun dayKey(): String {
        val c = Calendar.getInstance()
        // The day key follows the device's default time zone. Calendar months start at 0, hence
        // the +1.
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }
    fun postedToday(context: Context): Boolean =
        prefs(context).getString(K_LAST_POST_DAY, "") == dayKey()
    fun markPostedToday(context: Context, ruleId: String) {
        prefs(context).edit()
            .putString(K_LAST_POST_DAY, dayKey())
            .putString(K_LAST_RULE, ruleId).apply()
    }
    fun lastRule(context: Context): String? =
        prefs(context).getString(K_LAST_RULE, null)
    /** امروز دوباره بتواند اعلان بسازد */
    fun resetPostedToday(context: Context) {
        // Removing the day key makes postedToday return false until the next markPostedToday.
        prefs(context).edit().remove(K_LAST_POST_DAY).apply()
    }

    // ── چرخش نوبت ۱۱/۱۷/۲۰ ───────────────────────────────────────
    fun nextSlotIndex(context: Context): Int =
        prefs(context).getInt(K_NEXT_SLOT, 0)
    fun advanceSlot(context: Context) {
        // The index wraps around, so after slot 2 (20:00) comes slot 0 (11:00).
        val next = (nextSlotIndex(context) + 1) % SLOT_HOURS.size
        prefs(context).edit().putInt(K_NEXT_SLOT, next).apply()
    }
    fun nextSlotHour(context: Context): Int = SLOT_HOURS[nextSlotIndex(context)]

    // ── نوع کاربر (برای تفکیک قوانین املاکی/مشتری) ───────────────
    fun setUserType(context: Context, type: String) {
        prefs(context).edit().putString(K_LAST_USER_TYPE, type).apply()
    }
    fun userType(context: Context): String? =
        prefs(context).getString(K_LAST_USER_TYPE, null)

    // ── شناسهٔ دستگاه ──────────────────────────────────────────────
    fun setDeviceId(context: Context, deviceId: String) {
        // An empty id is ignored so an id already stored is not wiped.
        if (deviceId.isEmpty()) return
        prefs(context).edit().putString(K_DEVICE_ID, deviceId).apply()
    }
    fun deviceId(context: Context): String? =
        prefs(context).getString(K_DEVICE_ID, null)

    /** شناسهٔ ذخیره‌شدهٔ دستگاه، یا null اگر ناموجود یا خالی باشد. */
    fun snapshotDeviceIdIfAny(context: Context): String? {
        val id = deviceId(context)
        if (!id.isNullOrEmpty()) return id
        return null
    }

    /** کاربر «مشتری / عادی» (نه مالک/مشاور/پیمانکار) است */
    fun isNonProfessional(context: Context): Boolean {
        // With no stored user type, both isNonProfessional and isProfessional return false.
        val t = userType(context) ?: return false
        return t == "\u0645\u0634\u062a\u0631\u06cc" || t == "\u06a9\u0627\u0631\u0628\u0631 \u0639\u0627\u062f\u06cc"
    }
    /** کاربر دارای ملک/خدمت (حرفه‌ای) است */
    fun isProfessional(context: Context): Boolean {
        val t = userType(context) ?: return false
        return t == "\u0627\u0645\u0644\u0627\u06a9\u06cc" || t == "\u0645\u0634\u0627\u0648\u0631 \u0641\u0631\u0648\u0634" ||
            t == "\u067e\u06cc\u0645\u0627\u0646\u06a9\u0627\u0631" || t == "\u0648\u06a9\u06cc\u0644"
    }

    // ── امضای رخدادها + وضعیت ملک فعال (برای شناسایی «جدید» در تیک) ─
    fun saveSnapshot(
        context: Context,
        seenRequestIds: List<Int>,
        seenMatchIds: List<Int>,
        hasActiveProperty: Boolean,
        totalRequestCount: Int = -1,
        totalMatchCount: Int = -1,
    ) {
        val reqsJson = JSONArray(); seenRequestIds.forEach { reqsJson.put(it) }
        val matchesJson = JSONArray(); seenMatchIds.forEach { matchesJson.put(it) }
        val ed = prefs(context).edit()
            .putString(K_SEEN_REQUESTS, reqsJson.toString())
            .putString(K_SEEN_MATCHES, matchesJson.toString())
            .putBoolean(K_HAS_ACTIVE_PROPERTY, hasActiveProperty)
            .putLong(K_SNAPSHOT_AT, System.currentTimeMillis())
        // A negative count, which is the default, leaves the stored total untouched instead of
        // overwriting it.
        if (totalRequestCount >= 0) ed.putInt(K_TOTAL_REQUESTS, totalRequestCount)
        if (totalMatchCount >= 0) ed.putInt(K_TOTAL_MATCHES, totalMatchCount)
        ed.apply()
    }
    fun totalRequestCount(context: Context): Int = prefs(context).getInt(K_TOTAL_REQUESTS, 0)
    fun totalMatchCount(context: Context): Int = prefs(context).getInt(K_TOTAL_MATCHES, 0)

    // در صورت خطای خواندن، شناسه‌هایی که تا آن لحظه خوانده شده‌اند حفظ می‌شوند
    private fun readIds(raw: String?): Set<Int> {
        val out = LinkedHashSet<Int>()
        if (raw.isNullOrEmpty()) return out
        try {
            val arr = JSONArray(raw)
            // Ids parsed before a bad entry are kept. The LinkedHashSet drops duplicates and keeps
            // the stored order.
            for (i in 0 until arr.length()) out.add(arr.getInt(i))
        } catch (_: Exception) { }
        return out
    }
    fun seenRequestIds(context: Context): Set<Int> =
        readIds(prefs(context).getString(K_SEEN_REQUESTS, null))
    fun seenMatchIds(context: Context): Set<Int> =
        readIds(prefs(context).getString(K_SEEN_MATCHES, null))
    fun hasActiveProperty(context: Context): Boolean =
        prefs(context).getBoolean(K_HAS_ACTIVE_PROPERTY, false)
    fun snapshotAgeMs(context: Context): Long {
        val t = prefs(context).getLong(K_SNAPSHOT_AT, 0L)
        // With no snapshot the age is Long.MAX_VALUE, so any age limit treats the snapshot as
        // stale.
        return if (t <= 0L) Long.MAX_VALUE else System.currentTimeMillis() - t
    }

    // ── صف رویداد غایب ─────────────────────────────────────────────
    @Throws(JSONException::class)
    fun enqueueEvent(context: Context, event: JSONObject) {
        // A missing or unreadable queue starts over as an empty array, so one bad stored value
        // costs the old events but never blocks new ones.
        val arr = try { JSONArray(prefs(context).getString(K_EVENT_QUEUE, "[]") ?: "[]") }
        catch (_: Exception) { JSONArray() }
        arr.put(event)
        // حفظ محدودیت حجم: فقط جدیدترین‌ها
        var trimmed = arr
        // Only the newest MAX_QUEUE events are kept. For example, 300 stored plus 1 new gives from
        // = 1, so the oldest event is dropped.
        if (arr.length() > MAX_QUEUE) {
            val nw = JSONArray(); val from = arr.length() - MAX_QUEUE
            for (i in from until arr.length()) nw.put(arr.get(i)); trimmed = nw
        }
        prefs(context).edit().putString(K_EVENT_QUEUE, trimmed.toString()).apply()
    }
    fun peekQueue(context: Context): JSONArray =
        try { JSONArray(prefs(context).getString(K_EVENT_QUEUE, "[]") ?: "[]") }
        catch (_: Exception) { JSONArray() }
    fun queueSize(context: Context): Int = peekQueue(context).length()
    /** فقط `count` رویداد اول صف را حذف می‌کند (بقیه می‌مانند) */
    fun dropFromQueue(context: Context, count: Int) {
        val arr = peekQueue(context)
        // Events from index count onward are kept. A count of 0 leaves the queue as it was, and a
        // count at or past the length empties it.
        val rest = JSONArray(); for (i in count until arr.length()) rest.put(arr.get(i))
        prefs(context).edit().putString(K_EVENT_QUEUE, rest.toString()).apply()
    }
    fun clearQueue(context: Context) {
        prefs(context).edit().putString(K_EVENT_QUEUE, "[]").apply()
    }

    // ── محدودیت‌های هر قانون (پنجره/پیام/استراحت) ────────────────────
    /** آیا مجاز به ارسال این قانون است؟ (اگر استراحت کافی نگذشته یا سهمیهٔ پنجره پر باشد → خیر) */
    private fun canSend(context: Context, ruleId: String, max: Int, windowDays: Int, cooldownDays: Int): Boolean {
        val p = prefs(context); val now = System.currentTimeMillis()
        // استراحت بین دو پیام متوالی
        val last = p.getLong(K_RULE_LAST + ruleId, 0L)
        // The gap between two sends must reach the full cooldown in milliseconds. For example, 3
        // days is 259,200,000 ms. A last value of 0 means the rule was never sent.
        if (last > 0L && now - last < cooldownDays * 86_400_000L) return false
        // سهمیهٔ پنجره
        val first = p.getLong(K_RULE_FIRST + ruleId, 0L); val cnt = p.getInt(K_RULE_COUNT + ruleId, 0)
        // Inside the window only the count decides. Once the window has passed, the method returns
        // true however high the old count is, because markRuleSent then opens a new window.
        if (first > 0L && now - first <= windowDays * 86_400_000L) return cnt < max
        return true
    }
    /** ثبت یک ارسال (پنجره را در صورت نیاز باز می‌کند/می‌افزاید) */
    private fun markRuleSent(context: Context, ruleId: String, windowDays: Int) {
        val p = prefs(context); val now = System.currentTimeMillis()
        val first = p.getLong(K_RULE_FIRST + ruleId, 0L)
        val ed = p.edit()
        // This test is the exact opposite of the window check in canSend (<= there, > here), so a
        // send that canSend allowed always lands in the window canSend just judged.
        if (first <= 0L || now - first > windowDays * 86_400_000L) {
            ed.putLong(K_RULE_FIRST + ruleId, now).putInt(K_RULE_COUNT + ruleId, 1)
        } else ed.putInt(K_RULE_COUNT + ruleId, p.getInt(K_RULE_COUNT + ruleId, 0) + 1)
        ed.putLong(K_RULE_LAST + ruleId, now).apply()
        // Every rule send also marks the day as used and records this ruleId as the last rule.
        markPostedToday(context, ruleId)
    }

    // عدم ورود: پنجره ۹ روز × ۳ پیام، استراحت ۳ روز
    fun canSendInactivityNudge(context: Context) = canSend(context, "no_login", 3, 9, 3)
    fun markInactivityNudgeSent(context: Context) = markRuleSent(context, "no_login", 9)

    // خلاصهٔ آمار ملک فعال: پنجره ۱۴ روز × ۲ پیام، استراحت ۴ روز
    fun canSendPropertyStats(context: Context) = canSend(context, "property_stats", 2, 14, 4)
    fun markPropertyStatsSent(context: Context) = markRuleSent(context, "property_stats", 14)

    // ملک جدید در منطقهٔ موردنظر: پنجره ۹ روز × ۳ پیام، استراحت ۳ روز
    fun canSendAreaListing(context: Context) = canSend(context, "new_listing", 3, 9, 3)
    fun markAreaListingSent(context: Context) = markRuleSent(context, "new_listing", 9)

    // ── منطقهٔ آخرین جستجو + تعداد ملک جدید محلی امروز ────────────────
    fun setLastSearchArea(context: Context, area: String?) {
        // A null or empty area never replaces the last stored one.
        if (area.isNullOrEmpty()) return
        prefs(context).edit().putString(K_LAST_AREA, area).apply()
    }
    fun lastSearchArea(context: Context): String? =
        prefs(context).getString(K_LAST_AREA, null)?.takeIf { it.isNotEmpty() }
    fun setListingHint(context: Context, count: Int) {
        prefs(context).edit().putInt(K_LISTING_HINT, count).apply()
    }
    fun todayListingHint(context: Context): Int =
        prefs(context).getInt(K_LISTING_HINT, 0)

    // ── مراحل کمک: تا آخرین مرحلهٔ ارسال‌شده را نگه می‌دارد ─
    /** آخرین مرحلهٔ کمک که برای این قانون ارسال شده. ۰ یعنی هنوز شروع نشده. */
    fun lastStageSent(context: Context, ruleId: String): Int =
        prefs(context).getInt(K_LAST_STAGE + ruleId, 0)
    /** ثبت ارسال یک مرحله (فقط اگر جلوتر از مرحلهٔ قبلی باشد) */
    fun markStageSent(context: Context, ruleId: String, stage: Int) {
        // The stage only moves forward. An equal or lower stage is ignored.
        if (stage > lastStageSent(context, ruleId)) {
            prefs(context).edit().putInt(K_LAST_STAGE + ruleId, stage).apply()
        }
    }

    /** مرحلهٔ کمک در انتظار ارسال (۰ یعنی چیزی در انتظار نیست) */
    @Volatile var pendingStage: Int = 0
    /**
     * The pending stage is returned once and then reset to 0.
     */
    fun consumePendingStage(): Int { val s = pendingStage; pendingStage = 0; return s }

    // ── ابزار تست: شبیه‌سازی «چند روز غیبت» ───────────────────────────
    /**
     * آخرین فعالیت را `days` روز به عقب می‌برد و آخرین مرحلهٔ ارسال‌شدهٔ
     * قانون no_login را پاک می‌کند.
     */
    fun simulateInactiveDays(context: Context, days: Int) {
        if (days <= 0) return
        // The multiplication is done in Long, so a large days value does not overflow Int.
        // Clearing the no_login stage makes its stages start again.
        val past = System.currentTimeMillis() - days * 86_400_000L
        prefs(context).edit()
            .putLong(K_LAST_ACTIVITY, past)
            .remove(K_LAST_STAGE + "no_login")
            .apply()
    }
}
