package com.selvenia.melkfori.offline

import android.content.Context
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

class PropertyStatsRule : NotificationRule {
    override val id = "property_stats"
    override fun matches(context: Context): Boolean {
        val role = OfflineNotifPrefs.userType(context)
        // Fires only for a user with a role and an active property, while canSendPropertyStats
        // allows it (14-day window, 2 messages, 4 days' rest).
        return !role.isNullOrEmpty() && OfflineNotifPrefs.hasActiveProperty(context) &&
            OfflineNotifPrefs.canSendPropertyStats(context)
    }
    override fun title(context: Context): String = "آمار ملک شما آماده است"
    override fun body(context: Context): String = "ببین چند نفر ملکت رو دیدن و وضعیت آگهی‌ات چطوره."
    override fun target(): String = "properties"
}
