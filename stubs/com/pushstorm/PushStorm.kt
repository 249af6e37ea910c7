// Stand-in for the PushStorm push SDK, which no registry serves: a push service is not rebuilt here.
// It only keeps and logs the last registration, so a run can see which user id was registered.
package com.pushstorm

import android.content.Context
import android.util.Log

object PushStorm {
    /** The user id of the last init call, or null before any. */
    @Volatile var registeredUserId: Long? = null

    fun init(context: Context, userId: Long) {
        registeredUserId = userId
        Log.d("PushStorm", "registered ${context.packageName} for userId=$userId")
    }
}
