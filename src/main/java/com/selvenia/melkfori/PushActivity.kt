/*
 * Handles a notification tap without showing any screen of its own. It reads a web URL from the
 * intent, passes it to MainActivity as an in-app path or as an external URL, and finishes at once,
 * even when no URL came.
 */
package com.selvenia.melkfori

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class PushActivity : AppCompatActivity() {

    companion object {
        const val EX_URL_WEB = "EX_URL_WEB"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webUrl = intent.getStringExtra(EX_URL_WEB)
        if (!webUrl.isNullOrEmpty()) {
            openInsideApp(webUrl)
        }
        finish()
    }

    private fun openInsideApp(webUrl: String) {
        try {
            val appPath = toAppPath(webUrl)
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
                // Links on the app's own host or its subdomains open inside the app as a path. Any
                // other link is passed whole as an external URL.
                if (appPath != null) putExtra(MainActivity.EXTRA_OPEN_PATH, appPath)
                else putExtra(MainActivity.EXTRA_OPEN_EXTERNAL, webUrl)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("PushActivity", "بازکردن داخل اپ ناموفق: ${e.message}")
            // فالبک امن: اگر داخل اپ باز نشد، به مرورگر برو (ولی اصل ماجرا نیست)
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))) } catch (_: Exception) {}
        }
    }

    private fun toAppPath(url: String): String? {
        return try {
            val u = Uri.parse(url)
            val host = u.host ?: return null
            if (host != "app-host.example" && !host.endsWith(".app-host.example")) return null
            val path = u.encodedPath ?: return null
            if (path.isEmpty()) return null
            val q = u.encodedQuery
            if (!q.isNullOrEmpty()) "$path?$q" else path
        } catch (_: Exception) { null }
    }
}
