/*
 * Asks the server whether a newer build exists for this version code, install source and stored
 * user type, and shows an update sheet if so. check queues a GET; handleResponse drops replies
 * without both success and updateAvailable, fills defaults for a blank title or message, and hands
 * the fields to showDialog. showDialog builds a bottom sheet on the UI thread and, if that throws,
 * falls back to a plain AlertDialog with the same texts. Both routes send the update button to
 * openStore, and the force flag blocks cancelling and hides the later option.
 */
package com.selvenia.melkfori.appsys

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.selvenia.melkfori.BuildConfig
import com.selvenia.melkfori.MyApplication
import com.selvenia.melkfori.R
import com.selvenia.melkfori.config.BuildConfigHelper
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs
import java.net.URLEncoder
import org.json.JSONObject

/**
 * بررسی نسخهٔ جدید از سرور و نمایش BottomSheet آپدیت
 * (در صورت خطا، دیالوگ پشتیبان).
 */
object UpdateChecker {

    private const val ENDPOINT = "https://api.app.example/api/update_check"

    /**
     * Opened only when the server sends no storeUrl and the build's source is neither of the two
     * store sources.
     */
    private const val DIRECT_DOWNLOAD_URL = "https://www.app.example/download"
    private const val BAZAAR_PACKAGE = "com.farsitel.bazaar"
    private const val MYKET_PACKAGE = "ir.mservices.market"

    fun check(activity: Activity) {
        try {
            // A missing user type becomes an empty string, so the userType parameter is still
            // sent, just blank.
            val userType = OfflineNotifPrefs.userType(activity) ?: ""
            val url = buildUrl(userType)

            val req = JsonObjectRequest(
                Request.Method.GET, url, null,
                Response.Listener { res ->
                    handleResponse(activity, res)
                },
                Response.ErrorListener {
                    // بدون پاسخ → دیالوگی نشان داده نمی‌شود
                    Log.d("UpdateChecker", "API در دسترس نیست — ادامه عادی")
                }
            )
            MyApplication.requestQueue(activity).add(req)
        } catch (e: Exception) {
            Log.w("UpdateChecker", "خطا: ${e.message}")
        }
    }

    private fun buildUrl(userType: String): String {
        // Only userType is URL-encoded; the numeric version code and APP_SOURCE are inserted as
        // they are, e.g. versionCode 42 with no user type gives
        // ...?versionCode=42&appSource=<source>&userType=.
        val encUserType = URLEncoder.encode(userType, "UTF-8")
        return "$ENDPOINT?versionCode=${BuildConfig.VERSION_CODE}" +
               "&appSource=${BuildConfigHelper.APP_SOURCE}" +
               "&userType=$encUserType"
    }

    private fun handleResponse(activity: Activity, res: JSONObject?) {
        if (res == null) return
        // A missing success or updateAvailable key counts as false, so a malformed reply shows
        // nothing.
        if (!res.optBoolean("success", false)) return
        if (!res.optBoolean("updateAvailable", false)) return

        val force = res.optBoolean("force", false)
        val title = res.optString("title")
            .ifBlank { "نسخه جدید ملک فوری" }
        val message = res.optString("message")
            .ifBlank { "نسخه تازه\u200cای منتشر شده است. برای تجربه\u0654 بهتر آپدیت کنید." }
        val storeUrl = res.optString("storeUrl")
        val actionType = res.optString("actionType", "url")
        // A blank version name becomes null so showDialog hides the version line.
        val latestVersionName = res.optString("latestVersionName").ifBlank { null }

        showDialog(activity, force, title, message, storeUrl, actionType, latestVersionName)
    }

    private fun showDialog(
        activity: Activity,
        force: Boolean,
        title: String,
        message: String,
        storeUrl: String,
        actionType: String,
        latestVersionName: String?
    ) {
        // Checked before posting to the UI thread, so no sheet is attached to an activity already
        // closing.
        if (activity.isFinishing || activity.isDestroyed) return

        activity.runOnUiThread {
            try {
                val dialog = BottomSheetDialog(activity)
                val sheet = activity.layoutInflater.inflate(R.layout.sheet_app_update, null)
                dialog.setContentView(sheet)

                // ⚙ force → غیر قابل لغو؛ واگرنه قابل لغو
                dialog.setCancelable(!force)
                // With force, neither back nor an outside tap closes the sheet, and the update
                // button leaves it open, so it stays up when the user returns.
                dialog.setCanceledOnTouchOutside(!force)

                // Each lookup is null-tolerant: a layout lacking one of these ids just skips that
                // part instead of failing.
                sheet.findViewById<TextView>(R.id.tv_update_title)?.text = title
                sheet.findViewById<TextView>(R.id.tv_update_message)?.text = message

                // نسخه
                val tvVersion = sheet.findViewById<TextView>(R.id.tv_update_version)
                if (!latestVersionName.isNullOrBlank()) {
                    tvVersion?.text = "نسخه\u0654 $latestVersionName"
                    tvVersion?.visibility = View.VISIBLE
                } else {
                    tvVersion?.visibility = View.GONE
                }

                // دکمۀ اصلی
                sheet.findViewById<Button>(R.id.btn_update_now)?.setOnClickListener {
                    openStore(activity, storeUrl, actionType)
                    if (!force) dialog.dismiss()
                }

                // دکمۀ لغو (فقط اگر force نباشد)
                val btnLater = sheet.findViewById<Button>(R.id.btn_update_later)
                if (force) {
                    btnLater?.visibility = View.GONE
                } else {
                    btnLater?.visibility = View.VISIBLE
                    btnLater?.setOnClickListener { dialog.dismiss() }
                }

                dialog.behavior.peekHeight = 20000
                dialog.show()
            } catch (e: Exception) {
                Log.w("UpdateChecker", "BottomSheet ناموفق، fallback: ${e.message}")
                // Any exception while building or showing the sheet falls back to a plain dialog,
                // which has no version line.
                showFallbackDialog(activity, force, title, message, storeUrl, actionType)
            }
        }
    }

    private fun showFallbackDialog(
        activity: Activity,
        force: Boolean,
        title: String,
        message: String,
        storeUrl: String,
        actionType: String
    ) {
        try {
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!force)
                .setPositiveButton(R.string.update_btn_now) { _, _ ->
                    openStore(activity, storeUrl, actionType)
                }
            // The negative button exists only when not forced; AlertDialog buttons dismiss the
            // dialog after their handler, so even in force mode the fallback closes once the
            // update button is pressed.
            if (!force) {
                builder.setNegativeButton(R.string.update_btn_later) { d, _ -> d.dismiss() }
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(!force)
            dialog.show()
        } catch (e: Exception) {
            Log.w("UpdateChecker", "نمایش دیالوگ پشتیبان هم ناموفق: ${e.message}")
        }
    }

    private fun openStore(activity: Activity, storeUrl: String, actionType: String) {
        try {
            // A non-blank storeUrl from the server is opened directly without checking that any
            // app can handle it; a failure lands in the catch below.
            val i = if (storeUrl.isNotBlank()) {
                // URI مستقیم از سرور
                Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
            } else {
                // در غیاب storeUrl، لینک استِور مناسب بر اساس APP_SOURCE
                val pkg = activity.packageName
                // Store source builds use that store app's own URI scheme; every other source
                // opens the direct download page.
                val uri = when (BuildConfigHelper.APP_SOURCE) {
                    "bazaar" -> "bazaar://details?id=$pkg"
                    "myket"  -> "myket://comment?id=$pkg"
                    else     -> DIRECT_DOWNLOAD_URL
                }
                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                    // If no installed app handles the store scheme, the matching web page is
                    // opened instead, and because apply is inline this return leaves openStore and
                    // skips the launch below.
                    if (resolveActivity(activity.packageManager) == null &&
                        (BuildConfigHelper.APP_SOURCE == "bazaar" ||
                        BuildConfigHelper.APP_SOURCE == "myket")) {
                        // فالبک وب در غیاب برنامهٔ بازار / مایکت
                        val fallback = if (BuildConfigHelper.APP_SOURCE == "bazaar")
                            "https://cafebazaar.ir/app/$pkg"
                        else
                            "https://myket.ir/app/$pkg"
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        return
                    }
                }
            }
            // Any launch failure, such as no activity handling the URI, is only logged.
            activity.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w("UpdateChecker", "هدایت به استور ناموفق: ${e.message}")
        }
    }
}
