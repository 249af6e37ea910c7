package com.selvenia.melkfori.offline

import android.content.Context

import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

/**
 * یادآوری به کاربران غیرحرفه‌ای ثبت‌نام‌شده (نوع کاربر داریم)
 * که مدتی در اپ فعالیتی نداشته‌اند.
 *
 * از این استفاده می‌کند:
 *  - OfflineNotifPrefs.userType               → آیا ثبت‌نام کرده است؟
 *  - OfflineNotifPrefs.daysSinceLastActivity  → چند روز است فعالیتی نداشته؟
 *  - OfflineNotifPrefs.hasActiveProperty      → آیا ملکی دارد؟ (برای متن)
 *
 * ۳ آستانه (۷، ۱۵، ۳۰ روز)؛ هر مرحله فقط یک‌بار و افزایشی (یک خاموشی طولانی
 * فقط بالاترین آستانهٔ رسیده را می‌فرستد، نه چند تا را پشت‌سرهم).
 */
class NoLoginRule : NotificationRule {

    override val id = "no_login"

    /**
     * On true, this also stores the stage as pending in OfflineNotifPrefs. The engine records it
     * only after posting.
     */
    override fun matches(context: Context): Boolean {
        // باید ثبت‌نام کرده باشد (نوع کاربر داشته باشیم)
        if (OfflineNotifPrefs.userType(context).isNullOrEmpty()) return false
        if (!OfflineNotifPrefs.isNonProfessional(context)) return false

        val days = OfflineNotifPrefs.daysSinceLastActivity(context)
        // The highest threshold reached wins: 20 days gives stage 15, and 40 days gives stage 30.
        val stage = when {
            days >= 30 -> 30
            days >= 15 -> 15
            days >= 7 -> 7
            else -> return false // هنوز به هیچ آستانه‌ای نرسیده
        }

        val lastStage = OfflineNotifPrefs.lastStageSent(context, id)
        // Stages only move upward. With 15 already sent, 20 days stays silent until day 30.
        if (lastStage >= stage) return false   // همین یا بالاتر قبلاً ارسال شده

        // مرحله پس از ارسال توسط موتور ثبت می‌شود
        OfflineNotifPrefs.pendingStage = stage
        return true
    }

    override fun title(context: Context): String = copy(context).first

    override fun body(context: Context): String = copy(context).second

    override fun target(): String = "search"   // به صفحهٔ جستجوی اپ می‌رود

    /**
     * Days are read again here. The text follows the same 30 and 15 cut-offs as matches, and
     * anything below 15 gets the lowest tier.
     */
    private fun copy(context: Context): Pair<String, String> {
        val days = OfflineNotifPrefs.daysSinceLastActivity(context)
        return when {
            days >= 30 -> if (OfflineNotifPrefs.hasActiveProperty(context)) {
                "ملک‌تان را سریع‌تر بفروشید" to
                        "خریداران مناسب ممکن است همین حالا دنبال ملک شما باشند."
            } else {
                "وقت یه معامله خوبه!" to
                        "ملک فوری رو باز کنید و ببینید چه فرصت‌هایی دارید."
            }
            days >= 15 -> "ملک جدید، فرصت جدید" to
                    "آگهی‌های تازه را ببینید و فرصت مناسب خودتان را پیدا کنید."
            else -> "یه سر به ملک فوری بزن!" to
                    "شاید فرصت خوبی منتظرته؛ از دستش نده!"
        }
    }

    /**
     * Uses the same thresholds as matches. Under 7 days it returns null, so there is no big
     * picture.
     */
    override fun bigPicture(context: Context): Int? {
        val days = OfflineNotifPrefs.daysSinceLastActivity(context)
        return when {
            days >= 30 -> OfflineNotifier.IMAGE_HOME_30
            days >= 15 -> OfflineNotifier.IMAGE_HOME
            days >= 7 -> OfflineNotifier.IMAGE_BUYER
            else -> null
        }
    }
}
