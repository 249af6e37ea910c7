/*
 * Notification rule that fires for users with a stored type when there are unseen matches, sending
 * them to the "dashboard" target with fixed text.
 */
package com.selvenia.melkfori.offline

import android.content.Context
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

class NewMatchRule : NotificationRule {
    override val id = "new_match"
    override fun matches(context: Context): Boolean {
        val role = OfflineNotifPrefs.userType(context)
        if (role.isNullOrEmpty()) return false
        // Unseen matches exist when the total exceeds the seen ids
        val seen = OfflineNotifPrefs.seenMatchIds(context)
        val total = OfflineNotifPrefs.totalMatchCount(context)
        // For example, a total of 5 with 3 seen ids matches. A total of 0 never matches, whatever
        // the seen set holds.
        return total > 0 && total > seen.size
    }
    override fun title(context: Context): String = "پیشنهاد جدید در میز کار"
    override fun body(context: Context): String = "ملک‌های مناسب برای درخواستت اضافه شده؛ بیا ببینشون."
    override fun target(): String = "dashboard"
}
