/*
 * Works like the match rule but counts requests: it fires for users with a stored type when the
 * request total exceeds the number of seen request ids, and its target is "requests".
 */
package com.selvenia.melkfori.offline

import android.content.Context
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

class NewRequestRule : NotificationRule {
    override val id = "new_request"
    override fun matches(context: Context): Boolean {
        val role = OfflineNotifPrefs.userType(context)
        if (role.isNullOrEmpty()) return false
        // Unseen requests exist when the total exceeds the seen ids
        val seen = OfflineNotifPrefs.seenRequestIds(context)
        val total = OfflineNotifPrefs.totalRequestCount(context)
        return total > 0 && total > seen.size
    }
    override fun title(context: Context): String = "درخواست‌های جدید داری"
    override fun body(context: Context): String = "سر نزدی به ملک فوری! چند درخواست تازه در انتظار توست."
    override fun target(): String = "requests"
    /**
     * Returns null, so this notification is not tied to any single entity.
     */
    override fun entityId(context: Context): Int? = null
}
