/*
 * Stores the user's id and type and the notification prompt state in one private SharedPreferences
 * file, with a getter and setter for each key. Every setter writes with apply, so the value can be
 * read back at once in the same process but reaches disk asynchronously. Getters fall back to 0
 * for the int keys and to null for the string keys when nothing has been stored.
 */
package com.selvenia.melkfori.data

import android.content.Context
import android.content.SharedPreferences

object Persistence {
    private const val PREFS_NAME = "MelkForiPrefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_TYPE = "user_type"
    // Notification counters/state
    private const val KEY_NOTIF_LAST_CHOICE = "notif_last_choice"
    private const val KEY_GROUP1_DECLINE_COUNTER = "group1_decline_counter"
    private const val KEY_GROUP1_REMIND_COUNTER = "group1_remind_counter"
    
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    fun setUserId(context: Context, userId: Int) {
        getSharedPreferences(context).edit().putInt(KEY_USER_ID, userId).apply()
    }
    
    fun getUserId(context: Context): Int {
        // A result of 0 is the same whether nothing was stored or an id of 0 was saved.
        return getSharedPreferences(context).getInt(KEY_USER_ID, 0)
    }
    
    fun setUserType(context: Context, userType: String) {
        getSharedPreferences(context).edit().putString(KEY_USER_TYPE, userType).apply()
    }
    
    fun getUserType(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_USER_TYPE, null)
    }

    // --- Notification helpers ---
    fun setNotifLastChoice(context: Context, choice: String) {
        getSharedPreferences(context).edit().putString(KEY_NOTIF_LAST_CHOICE, choice).apply()
    }

    fun getNotifLastChoice(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_NOTIF_LAST_CHOICE, null)
    }

    fun setGroup1DeclineCounter(context: Context, count: Int) {
        getSharedPreferences(context).edit().putInt(KEY_GROUP1_DECLINE_COUNTER, count).apply()
    }

    fun getGroup1DeclineCounter(context: Context): Int {
        return getSharedPreferences(context).getInt(KEY_GROUP1_DECLINE_COUNTER, 0)
    }

    fun setGroup1RemindCounter(context: Context, count: Int) {
        getSharedPreferences(context).edit().putInt(KEY_GROUP1_REMIND_COUNTER, count).apply()
    }

    fun getGroup1RemindCounter(context: Context): Int {
        return getSharedPreferences(context).getInt(KEY_GROUP1_REMIND_COUNTER, 0)
    }

    /**
     * Clears both group1 counters and the last choice in a single edit. Afterwards their getters
     * return 0, 0 and null. The user id and type are kept.
     */
    fun resetNotifCounters(context: Context) {
        val sp = getSharedPreferences(context)
        sp.edit()
            .remove(KEY_GROUP1_DECLINE_COUNTER)
            .remove(KEY_GROUP1_REMIND_COUNTER)
            .remove(KEY_NOTIF_LAST_CHOICE)
            .apply()
    }
}
