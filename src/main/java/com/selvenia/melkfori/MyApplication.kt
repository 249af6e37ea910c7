package com.selvenia.melkfori

import android.app.Application
import android.util.Log

import com.selvenia.melkfori.offline.OfflineNotifier

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A failed channel setup is only logged, so application startup never crashes over it.
        try {
            OfflineNotifier.ensureChannel(this)
        } catch (e: Exception) {
            Log.w("MyApplication", "channel creation failed: ${e.message}")
        }
    }
}
