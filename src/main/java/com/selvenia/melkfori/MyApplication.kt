/*
 * Keeps one Volley request queue for the whole process, created on first use, and at startup has
 * OfflineNotifier set up its notification channel.
 */
package com.selvenia.melkfori

import android.app.Application
import android.content.Context
import android.util.Log

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.selvenia.melkfori.offline.OfflineNotifier

class MyApplication : Application() {
    companion object {
        /**
         * Stays null until the first requestQueue call, which builds it from the application
         * context.
         */
        private var requestQueue: RequestQueue? = null

        /** The app's one Volley queue: its dispatcher threads start once and serve every request. */
        @Synchronized
        fun requestQueue(context: Context): RequestQueue =
            requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    }

    override fun onCreate() {
        super.onCreate()
        // Any exception is only logged, so startup goes on.
        try {
            OfflineNotifier.ensureChannel(this)
        } catch (e: Exception) {
            Log.w("MyApplication", "channel creation failed: ${e.message}")
        }
    }
}
