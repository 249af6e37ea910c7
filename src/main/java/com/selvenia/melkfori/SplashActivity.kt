/*
 * Shows the splash layout, waits splashDuration milliseconds on the main thread, then opens
 * MainActivity and finishes so Back never returns to the splash.
 */
package com.selvenia.melkfori

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val splashDuration: Long = 700 // متغیر قابل تنظیم (میلی‌ثانیه)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // اجرای پس از زمان مشخص
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, splashDuration)
    }
}
