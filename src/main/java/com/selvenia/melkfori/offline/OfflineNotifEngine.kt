package com.selvenia.melkfori.offline

import android.content.Context
import android.util.Log

import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

import java.util.Calendar

/**
 * موتور تصمیم‌گیری: قوانین را بررسی می‌کند و «اولین قانونِ برقرار»
 * را برای ارسال پیدا می‌کند (اولویت به ترتیب لیست rules).
 */
object OfflineNotifEngine {

    /**
     * List order is priority: NoLoginRule is checked first, and the first rule whose matches
     * returns true wins.
     */
    private fun rules(): List<NotificationRule> = listOf(
        NoLoginRule(),
        NewRequestRule(),
        NewMatchRule(),
        PropertyStatsRule(),
        NewListingInAreaRule()
    )

    /** ساعت مجاز: ۸ تا ۲۱ */
    private fun isWithinAllowedHours(): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // 8..20 covers 08:00 through 20:59. From 21:00 on, the run exits.
        return hour in 8..20
    }

    /**
     * یک بار بررسی و در صورت برقراری شرط، ارسال نوتیفیکیشن.
     * شناسهٔ قانون ارسال‌شده یا null برمی‌گرداند؛ حداکثر یک نوتیف در روز.
     */
    fun run(context: Context): String? {
        if (!isWithinAllowedHours()) {
            Log.d("OfflineNotifEngine", "خارج از بازهٔ مجاز (۸تا۲۱) — خروج")
            return null
        }

        // امروز قبلاً نوتیفیکیشنی ارسال شده؟ — ۱ تا/روز
        if (OfflineNotifPrefs.postedToday(context)) {
            Log.d("OfflineNotifEngine", "امروز قبلاً ارسال شده — خروج")
            return null
        }

        // اولین قانونی که برقرار است
        val rule = rules().firstOrNull { r ->
            try { r.matches(context) } catch (e: Exception) {
                Log.w("OfflineNotifEngine", "Rule ${r.id} خطا: ${e.message}")
                false
            }
        } ?: run {
            Log.d("OfflineNotifEngine", "هیچ شرطی برقرار نیست — بدون نوتیف")
            return null
        }

        // A failure here or in bigPicture only drops that optional value and never blocks posting.
        val entityId: Int? = try { rule.entityId(context) } catch (e: Exception) { null }

        // ثبت رویداد «شرط برقرار شد»
        OfflineAnalytics.record(
            context, "${rule.id}-check", "condition_matched",
            rule.id, rule.title(context), rule.target(), entityId
        )

        // تصویر big-picture (اختیاری)
        val bigPicture: Int? = try { rule.bigPicture(context) } catch (e: Exception) { null }

        // ارسال نوتیفیکیشن
        OfflineNotifier.post(
            context, rule.id, rule.title(context), rule.body(context),
            rule.target(), entityId, bigPicture
        )

        // مرحله‌ای که قانون در matches تعیین کرده، پس از ارسال ثبت می‌شود
        val stage = OfflineNotifPrefs.consumePendingStage()
        // This is marked only after post, so if posting throws, the stage is not recorded and can
        // match again.
        if (stage > 0) {
            OfflineNotifPrefs.markStageSent(context, rule.id, stage)
            Log.d("OfflineNotifEngine", "آستانهٔ $stage روز ثبت شد")
        }

        // ثبت ارسال برای این قانون
        markRuleSent(context, rule.id)
        // پیش‌روی به نوبت بعدی
        OfflineNotifPrefs.advanceSlot(context)

        Log.d("OfflineNotifEngine", "نوتیف ارسال شد: ${rule.id}")
        return rule.id
    }

    /**
     * markPostedToday is what makes postedToday true, which enforces one notification per day. The
     * rule-specific markers depend on the literal ids.
     */
    private fun markRuleSent(context: Context, ruleId: String) {
        try {
            OfflineNotifPrefs.markPostedToday(context, ruleId)
            when (ruleId) {
                "property_stats" -> OfflineNotifPrefs.markPropertyStatsSent(context)
                "new_listing" -> OfflineNotifPrefs.markAreaListingSent(context)
                "no_login" -> OfflineNotifPrefs.markInactivityNudgeSent(context)
            }
        } catch (e: Exception) {
            Log.w("OfflineNotifEngine", "markRuleSent failed: ${e.message}")
        }
    }

    /**
     * ثبت رویداد «skipped» با دلیل آن.
     */
    fun recordSkipped(context: Context, reason: String) {
        // The timestamp keeps each skip event's key distinct.
        OfflineAnalytics.record(
            context, "check-${System.currentTimeMillis()}",
            "skipped", reason
        )
    }
}
