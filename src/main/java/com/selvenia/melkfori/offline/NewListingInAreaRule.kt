/*
 * Notification rule that fires for users with a known type who have a last search area, but only
 * when OfflineNotifPrefs.canSendAreaListing allows it. Its title and body name that area, and its
 * target is "search".
 */
package com.selvenia.melkfori.offline

import android.content.Context
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs

class NewListingInAreaRule : NotificationRule {
    override val id = "new_listing"
    override fun matches(context: Context): Boolean {
        val role = OfflineNotifPrefs.userType(context)
        val area = OfflineNotifPrefs.lastSearchArea(context)
        return !role.isNullOrEmpty() && !area.isNullOrEmpty() && OfflineNotifPrefs.canSendAreaListing(context)
    }
    override fun title(context: Context): String {
        val area = OfflineNotifPrefs.lastSearchArea(context)
        return if (!area.isNullOrEmpty()) "آگهی‌های تازه در $area" else "آگهی‌های تازه"
    }
    override fun body(context: Context): String {
        val area = OfflineNotifPrefs.lastSearchArea(context)
        val count = OfflineNotifPrefs.todayListingHint(context)
        // A hint count above zero together with a non-empty area selects the area-specific
        // wording; a count of 0 or a missing area gives the generic text.
        return if (count > 0 && !area.isNullOrEmpty()) "در $area چند آگهی تازه اضافه شده. قبل از دیگران ببین." else "آگهی‌های تازه در منطقه‌ای که دنبالش بودی اضافه شده."
    }
    override fun target(): String = "search"
}
