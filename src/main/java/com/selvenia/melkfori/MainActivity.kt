/*
 * Wraps the estate site in a single full-screen WebView and connects its pages to native features:
 * notification and App Link deep links, file picking, dialing, in-app payment through a
 * BillingManager, push registration, and offline-notification state. onCreate registers push for
 * the stored user id and reads the device id. It records any launch intent into the pending
 * deep-link fields, configures the WebView and loads the home URL when a network is present.
 * onResume and onNewIntent later drain those fields through consumePendingDeepLink. The page talks
 * back through two JavaScript bridges ("ok" and "Android"), and purchase outcomes return to it
 * through window.onPurchaseResult. Every site URL is decorated by addAppParamsToUrl,
 * CustomWebViewClient decides which navigations stay inside, and notification prompts are
 * throttled with counters kept in Persistence.
 */
package com.selvenia.melkfori

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.selvenia.melkfori.appsys.AppInstallTracker
import com.selvenia.melkfori.appsys.UpdateChecker
import com.selvenia.melkfori.billing.BillingFactoryImpl
import com.selvenia.melkfori.billing.BillingManager
import com.selvenia.melkfori.billing.DummyBillingManager
import com.selvenia.melkfori.config.BuildConfigHelper
import com.selvenia.melkfori.data.Persistence
import com.selvenia.melkfori.offline.OfflineAnalytics
import com.selvenia.melkfori.offline.OfflineNotifScheduler
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs
import com.pushstorm.PushStorm

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * The views are assigned in onCreate. Methods that can run earlier, such as
     * consumePendingDeepLink and onBackPressed, check isInitialized before touching webView.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var noInternetLayout: RelativeLayout
    private lateinit var noInternetImage: ImageView

    /**
     * Holds the WebView's file-chooser callback from onShowFileChooser until onActivityResult
     * answers it. It is nulled after each answer, so a callback is never invoked twice.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Used only with startActivityForResult. The storage permission request in onCreate also
     * passes 1, but its result arrives in onRequestPermissionsResult, a separate callback.
     */
    private val fileChooserRequestCode = 1
    /**
     * Borrowed from NotificationPermissionFragment so that onRequestPermissionsResult acts only on
     * a request made with that fragment's code.
     */
    private val permissionRequestCode = NotificationPermissionFragment.PERMISSION_REQUEST_CODE

    /**
     * ANDROID_ID, read in onCreate. While it is null, addAppParamsToUrl returns URLs unchanged and
     * getDeviceId hands the page an empty string.
     */
    private var deviceId: String? = null
    /**
     * In-memory copy of the JWT, set by sendJwtToAndroid and the localStorage read. getJwtToken
     * falls back to it when the stored preference is empty.
     */
    private var jwtToken: String? = null
    /**
     * Prevents showNotificationDialog from stacking a second dialog. It is set after a successful
     * show and cleared when the dialog reports any action.
     */
    private var notifDialogShowing = false

    /**
     * The last id for which PushStorm.init returned normally. null means no successful init yet in
     * this activity instance.
     */
    private var lastPushStormUserId: Long? = null

    /**
     * Lives only as long as this activity instance, so a recreated activity runs
     * UpdateChecker.check again on its first resume.
     */
    private var updateCheckedThisSession = false

    /**
     * A relative path, optionally with query and fragment, from an open_path extra or an App Link.
     * consumePendingDeepLink serves it before any pending target and clears it after loading.
     */
    private var pendingDeepLinkPath: String? = null
    // هدف نوتیف + کلید/قانون نوتیف برای آمار
    private var pendingDeepLinkTarget: String? = null
    /**
     * 0 means no entity. consumePendingDeepLink reports any value that is not positive as a null
     * entityId.
     */
    private var pendingDeepLinkEntity: Int = 0
    /**
     * The key and rule fall back to "unknown" in the opened_target analytics record when the
     * intent carried none.
     */
    private var pendingNotifKey: String? = null
    private var pendingNotifRule: String? = null

    /**
     * The EXTRA_* constants are the intent extra names that handleNotificationIntent reads.
     * Because they are public, any code can build matching intents through MainActivity.EXTRA_*.
     */
    companion object {
        private const val NOTIF_LIFECYCLE_TAG = "NotifLifecycle"
        private const val PUSHSTORM_TAG = "PushStorm"
        private const val TAG = "MelkforiNotification"
        const val EXTRA_OPEN_PATH = "open_path"
        const val EXTRA_OPEN_TARGET = "open_target"
        const val EXTRA_OPEN_ENTITY = "open_entity"
        const val EXTRA_NOTIF_KEY = "notif_key"
        const val EXTRA_NOTIF_RULE = "notif_rule"
        const val EXTRA_OPEN_EXTERNAL = "open_external"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order of steps matters. The intent is recorded before webView exists, so
        // consumePendingDeepLink returns early there. The pending link is then loaded after the
        // home page request, once the views and settings are ready.
        super.onCreate(savedInstanceState)
        Log.d(NOTIF_LIFECYCLE_TAG, "=== onCreate started ===")

        setContentView(R.layout.activity_main)
        // Forces the light theme for the activity. This matches forceDark being switched off in
        // setupWebViewSettings, so neither native nor web content is darkened.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        supportActionBar?.hide()

        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)

        Log.d(TAG, "Notifications enabled at start: ${NotificationManagerCompat.from(this).areNotificationsEnabled()}")

        // This has its own try so that a push failure cannot reach the outer catch, which would
        // finish the activity.
        try {
            // A stored id of 0, which the prompt logic treats as a guest, is still passed to
            // initPushStormForUser unchanged.
            val userId = Persistence.getUserId(this)
            Log.d(TAG, "Stored user ID from Persistence: $userId")
            initPushStormForUser(userId)
        } catch (e: Exception) {
            Log.e(PUSHSTORM_TAG, "Init failed: ${e.message}", e)
        }

        // Any exception escaping this block shows a toast and finishes the activity, so a failure
        // in view lookup or WebView setup closes the screen instead of leaving a half-built UI.
        try {
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            Log.d(TAG, "Device ID: $deviceId")

            // ✅ ارسال deviceId به Offline Module
            try {
                // A null ANDROID_ID is stored as an empty string. Failures here are ignored so the
                // offline module cannot block startup.
                OfflineNotifPrefs.setDeviceId(this, deviceId ?: "")
            } catch (e: Exception) {}

            // Handle notification intent before loading WebView
            try {
                // Only the open_external branch acts right away, by starting another activity.
                // Path and target extras stay pending because webView is not yet initialized.
                handleNotificationIntent(intent)
            } catch (e: Exception) {
                Log.w(TAG, "handleNotificationIntent failed: ${e.message}")
            }

            webView = findViewById(R.id.webView)
            progressBar = findViewById(R.id.progressBar)
            noInternetLayout = findViewById(R.id.noInternetLayout)
            noInternetImage = findViewById(R.id.noInternetImage)
            // Keeps the retry image's view state out of the saved instance state.
            noInternetImage.isSaveEnabled = false

            setupWebViewSettings()
            webView.webViewClient = CustomWebViewClient()
            // The "ok" bridge exposes only setuserid. Bridge methods run on a WebView background
            // thread, so Persistence is written on that thread, while the PushStorm re-init is
            // posted to the main thread where initPushStormForUser and its field live.
            webView.addJavascriptInterface(object {
                @JavascriptInterface
                fun setuserid(userId: Int) {
                    Log.d(TAG, "=== setuserid called from JavaScript with userId: $userId ===")
                    Persistence.setUserId(this@MainActivity, userId)
                    
                    // Re-initialize PushStorm with new userId
                    this@MainActivity.runOnUiThread {
                        try {
                            Log.d(TAG, "Re-initializing PushStorm for new userId: $userId")
                            initPushStormForUser(userId)
                        } catch (e: Exception) {
                            Log.e(PUSHSTORM_TAG, "Re-init failed: ${e.message}", e)
                        }
                    }
                }
            }, "ok")
            // Shows the progress bar with the current percentage while loading, and hides it once
            // the page reports 100.
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress < 100) {
                        progressBar.visibility = View.VISIBLE
                        progressBar.progress = newProgress
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    // A chooser request that is still open is answered with null before it is
                    // replaced. Each callback handed out by the WebView thus gets exactly one
                    // answer.
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = filePathCallback

                    // If the WebView's own chooser intent cannot be built, the code falls back to
                    // a generic picker limited to openable images.
                    val intent = try {
                        fileChooserParams.createIntent()
                    } catch (e: Exception) {
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                    }

                    // If the chooser cannot start, the callback is answered with null and cleared.
                    // Returning false then tells the WebView that no chooser is showing.
                    return try {
                        startActivityForResult(
                            Intent.createChooser(intent, "انتخاب تصویر"),
                            fileChooserRequestCode
                        )
                        true
                    } catch (e: Exception) {
                        uploadMessage?.onReceiveValue(null)
                        uploadMessage = null
                        Toast.makeText(this@MainActivity, "امکان انتخاب فایل وجود ندارد", Toast.LENGTH_SHORT).show()
                        false
                    }
                }
            }

            // Enables first- and third-party cookies for this WebView. flush writes the cookie
            // store to disk right away.
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
                flush()
            }

            // The request uses code 1. onRequestPermissionsResult acts only when the code equals
            // permissionRequestCode, so otherwise this result is just logged.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 1)
            }

            // The retry tap reloads only when a network is present again. Otherwise it leaves the
            // no-internet layout up and shows a toast.
            noInternetImage.setOnClickListener {
                if (isNetworkAvailable()) {
                    showWebView()
                    reloadCurrentPage()
                } else {
                    Toast.makeText(this, "اینترنت هنوز قطع است.", Toast.LENGTH_SHORT).show()
                }
            }

            // With no network, nothing is loaded here and the no-internet layout stays visible
            // until the retry image is tapped.
            if (isNetworkAvailable()) {
                showWebView()
                // فقط یک بار لود می‌کنیم
                loadUrlNoCache(addAppParamsToUrl("https://www.sample-estate.example/"))
                // Runs after the home page request, so a pending notification or App Link load
                // replaces the home page as the page being loaded.
                consumePendingDeepLink()
            } else {
                showNoInternet()
            }

            Log.d("PaymentConfig", "App Source: ${BuildConfigHelper.APP_SOURCE}")
            Log.d("PaymentConfig", "Bazaar Payment: ${BuildConfigHelper.ENABLE_BAZAAR_PAYMENT}")
            Log.d("PaymentConfig", "Zarinpal Payment: ${BuildConfigHelper.ENABLE_ZARINPAL_PAYMENT}")
            Log.d("PaymentConfig", "Myket Payment: ${BuildConfigHelper.ENABLE_MYKET_PAYMENT}")
        } catch (e: Exception) {
            Log.e("MainActivity", "Fatal error: ${e.message}", e)
            Toast.makeText(this, "خطای داخلی", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Skips the init when the same id was already registered. For example, setuserid(42) twice
     * inits once, and a later setuserid(7) inits again. lastPushStormUserId is set only after init
     * returns, so a throwing init is retried on the next call for that id.
     */
    private fun initPushStormForUser(userId: Int) {
        Log.d(TAG, "=== initPushStormForUser called with userId: $userId ===")
        val userIdLong = userId.toLong()

        try {
            Log.d(TAG, "Converting userId to Long: $userIdLong")

            if (lastPushStormUserId != null && lastPushStormUserId == userIdLong) {
                Log.d(TAG, "PushStorm already initialized for userId=$userIdLong, skipping re-init")
                return
            }

            Log.d(TAG, "Calling PushStorm.init() with context and userId=$userIdLong")
            PushStorm.init(this, userIdLong)
            lastPushStormUserId = userIdLong
            Log.d(TAG, "✅ PushStorm successfully initialized for userId=$userIdLong")
            Log.d(PUSHSTORM_TAG, "PushStorm initialized for userId=$userIdLong")

        } catch (e: Exception) {
            Log.e(TAG, "❌ PushStorm init error: ${e.message}", e)
            Log.e(PUSHSTORM_TAG, "Init error: ${e.message}", e)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(NOTIF_LIFECYCLE_TAG, "=== onResume called ===")
        Log.d(TAG, "Notifications enabled on resume: ${NotificationManagerCompat.from(this).areNotificationsEnabled()}")

        // Runs on every resume, which is what advances the decline and remind counters used to
        // throttle the prompt.
        checkAndShowNotificationPromptIfNeeded()

        try {
            // These three calls share one try, so an exception in touchActivity also skips install
            // tracking and the scheduler start for this resume.
            OfflineNotifPrefs.touchActivity(this)
            deviceId?.let { AppInstallTracker.track(this, it) }
            OfflineNotifScheduler.start(this)
        } catch (e: Exception) {
            Log.w(TAG, "offline notif init failed: ${e.message}")
        }

        // The flag is set before the call, so a throwing update check is not retried during this
        // activity instance.
        if (!updateCheckedThisSession) {
            updateCheckedThisSession = true
            try { UpdateChecker.check(this) } catch (e: Exception) { Log.w(TAG, "update check failed: ${e.message}") }
        }

        // After onCreate's own drain this usually finds nothing. runOnUiThread runs its block at
        // once on the main thread, so the pending fields were already cleared synchronously.
        consumePendingDeepLink()
    }

    /**
     * setIntent keeps getIntent in step with the newest intent. Because webView is initialized by
     * now, the deep link is consumed immediately instead of waiting for onResume.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    // Handle notification intent for deep linking
    private fun handleNotificationIntent(intent: Intent?) {
        // Extras are checked in a fixed priority: open_path, then open_external, then open_target,
        // then an App Link. For example, an intent carrying both open_path and open_target loads
        // only the path, and its target, entity, key and rule are never stored.
        if (intent == null) return

        // ✅ اول: مسیر مستقیم از نوتیفیکیشن (open_path)
        val path = intent.getStringExtra(EXTRA_OPEN_PATH)
        if (!path.isNullOrEmpty()) {
            pendingDeepLinkPath = path
            Log.d(TAG, "🔗 لینک نوتیف: $path")
            consumePendingDeepLink()
            return
        }

        // ✅ لینک خارجی از نوتیفیکیشن (open_external)
        val openExternal = intent.getStringExtra(EXTRA_OPEN_EXTERNAL)
        if (!openExternal.isNullOrEmpty()) {
            try {
                // The external link is opened at once and is never queued. Because it is started
                // from this activity, no new-task flag is needed.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openExternal)))
            } catch (e: Exception) {
                Log.w(TAG, "بازکردن لینک خارجی ناموفق: ${e.message}")
            }
            return
        }

        // ✅ هدف تعریف‌شده در نوتیف (open_target)
        val target = intent.getStringExtra(EXTRA_OPEN_TARGET)
        if (!target.isNullOrEmpty()) {
            pendingDeepLinkTarget = target
            // A missing open_entity extra reads as 0, which later becomes a null entityId.
            pendingDeepLinkEntity = intent.getIntExtra(EXTRA_OPEN_ENTITY, 0)
            pendingNotifKey = intent.getStringExtra(EXTRA_NOTIF_KEY)
            pendingNotifRule = intent.getStringExtra(EXTRA_NOTIF_RULE)
            Log.d(TAG, "🔔 نوتیف کلیک شد: target=$target entity=$pendingDeepLinkEntity")
            consumePendingDeepLink()
            return
        }

        // [App Links] لینک http/https سایت → مثل deep-link داخلی مصرف می‌شود
        handleAppLinkIntent(intent)
    }

    // Consume pending deep link after WebView ready / resume
    private fun consumePendingDeepLink() {
        // Before onCreate has assigned webView, the pending fields stay set, and onCreate or
        // onResume consumes them later.
        if (!::webView.isInitialized) return

        // ۱) مسیر مستقیم
        val path = pendingDeepLinkPath
        if (!path.isNullOrEmpty()) {
            val url = addAppParamsToUrl("https://www.sample-estate.example/${path.removePrefix("/")}")
            Log.d(TAG, "🔗 باز کردن لینک نوتیف: $url")
            runOnUiThread {
                try {
                    loadUrlNoCache(url)
                } catch (e: Exception) {
                    Log.w(TAG, "باز کردن لینک ناموفق: ${e.message}")
                    // If loading the deep link throws, the dashboard is loaded instead, and any
                    // error from that fallback is ignored.
                    try { loadUrlNoCache(addAppParamsToUrl("https://www.sample-estate.example/admin/Dashboard")) } catch (ignored: Exception) {}
                }
                // The path is cleared whether or not the load succeeded. The early return means a
                // target still pending from an earlier intent waits for the next call.
                pendingDeepLinkPath = null
            }
            return
        }

        // ۲) هدف تعریف‌شده + ثبت آمار opened_target
        val target = pendingDeepLinkTarget ?: return
        // An unknown target falls back to the dashboard. For example, "properties" maps to
        // /admin/ListProperty and "banana" maps to /admin/Dashboard.
        val targetPath = when (target) {
            "search" -> "/Search"
            "dashboard" -> "/admin/Dashboard"
            "properties" -> "/admin/ListProperty"
            "requests" -> "/admin/RequestList"
            else -> "/admin/Dashboard"
        }
        // No slash is added before targetPath, because every mapped path already starts with one.
        val url = addAppParamsToUrl("https://www.sample-estate.example$targetPath")
        Log.d(TAG, "🔔 باز کردن مسیر: $url")
        runOnUiThread {
            try {
                loadUrlNoCache(url)
                // The analytics record is written only when loadUrlNoCache returns without
                // throwing. A failed load skips it and goes to the dashboard fallback.
                OfflineAnalytics.record(
                    context = this,
                    notifKey = pendingNotifKey ?: "unknown",
                    eventType = "opened_target",
                    ruleId = pendingNotifRule ?: "unknown",
                    entityId = if (pendingDeepLinkEntity > 0) pendingDeepLinkEntity else null,
                    target = target
                )
            } catch (e: Exception) {
                Log.w(TAG, "باز کردن مسیر ناموفق: ${e.message}")
                try { loadUrlNoCache(addAppParamsToUrl("https://www.sample-estate.example/admin/Dashboard")) } catch (ignored: Exception) {}
            }
            // All four target fields are reset together, so key, rule and entity from one
            // notification never leak into the record for the next.
            pendingDeepLinkTarget = null
            pendingDeepLinkEntity = 0
            pendingNotifKey = null
            pendingNotifRule = null
        }
    }

    // یک Intentِ ACTION_VIEW روی لینک https خودمان (App Link handling): مسیر را استخراج و مثل deep-link داخلی مصرف می‌کند.
    private fun handleAppLinkIntent(intent: Intent) {
        try {
            if (intent.action != Intent.ACTION_VIEW) return
            val data = intent.data ?: return
            val scheme = (data.scheme ?: "").lowercase()
            if (scheme != "https" && scheme != "http") return
            val host = (data.host ?: "").lowercase()
            if (!isInternalHost(host)) return

            // path + query + fragment
            val rawPath = data.encodedPath ?: ""
            // The home page needs no deep link, because onCreate already loads the site root.
            if (rawPath.isEmpty() || rawPath == "/") {
                // صفحهٔ اصلی؛ نیازی به کاری نیست، رفتار پیش‌فرض
                Log.d(TAG, "🔗 App Link به صفحهٔ اصلی — رفتار پیش‌فرض")
                return
            }
            val sb = StringBuilder(rawPath)
            data.encodedQuery?.let { sb.append('?').append(it) }
            data.fragment?.let { sb.append('#').append(it) }
            val fullPath = sb.toString()
            pendingDeepLinkPath = fullPath
            Log.d(TAG, "🔗 App Link: ${data.host}$fullPath")
            consumePendingDeepLink()
        } catch (e: Exception) {
            Log.w(TAG, "handleAppLinkIntent failed: ${e.message}")
        }
    }

    /**
     * The billing connection is released before super.onDestroy. A failing disconnect is logged
     * and does not block destruction.
     */
    override fun onDestroy() {
        Log.d(NOTIF_LIFECYCLE_TAG, "=== onDestroy called ===")
        try {
            billingManager?.disconnect()
            billingManager = null
        } catch (e: Exception) {
            Log.e("MainActivity", "Error disconnecting: ${e.message}")
        }
        super.onDestroy()
    }

    /**
     * At most one manager is kept. purchaseProduct disconnects the previous one before the factory
     * creates a new one, and onDestroy disconnects the last.
     */
    private var billingManager: BillingManager? = null
    private val billingFactory: BillingFactoryImpl = BillingFactoryImpl()

    /**
     * The WebView settings disable zoom and caching and keep dark mode off on API 29 and above. A
     * fixed mobile user agent with the package name appended is set, and the "Android" bridge is
     * registered. Together with the no-cache headers in loadUrlNoCache, pages are fetched from the
     * network on each load.
     */
    private fun setupWebViewSettings() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptCanOpenWindowsAutomatically = false
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            
            // ✅ برای Android 10+ (API 29+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                forceDark = WebSettings.FORCE_DARK_OFF
            }
            
            allowUniversalAccessFromFileURLs = true
            allowFileAccessFromFileURLs = true
            userAgentString = "Mozilla/5.0 (Linux; Android 13; SM-S901B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36 com.selvenia.melkfori"
        }
        // clearCache(true) also deletes disk cache files, and clearHistory leaves the back stack
        // empty before the first load.
        webView.clearCache(true)
        webView.clearHistory()
        webView.addJavascriptInterface(WebAppInterface(), "Android")
    }

    /**
     * Sends no-cache request headers along with the URL. If the call with headers throws, it
     * retries once with plain loadUrl, and an exception from that retry reaches the caller.
     */
    private fun loadUrlNoCache(url: String) {
        try {
            webView.loadUrl(
                url,
                mapOf(
                    "Cache-Control" to "no-cache, no-store, must-revalidate",
                    "Pragma" to "no-cache",
                    "Expires" to "0"
                )
            )
        } catch (e: Exception) {
            Log.e("WebView", "loadUrl failed: ${e.message}", e)
            webView.loadUrl(url)
        }
    }

    /**
     * Looks for a token in three places, in this order: the stored preference, the in-memory
     * field, then a localStorage read through getJwtFromWebViewLocalStorage, after which the
     * preference and field are read again. The result is an empty string when none of them has a
     * token.
     */
    private fun getJwtToken(): String {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        var token = prefs.getString("jwt_token", "") ?: ""
        if (token.isEmpty()) token = jwtToken ?: ""
        if (token.isEmpty()) {
            getJwtFromWebViewLocalStorage()
            token = prefs.getString("jwt_token", "") ?: jwtToken ?: ""
        }
        // Only the last six characters are logged, behind a "***" prefix.
        Log.d("JWT", "JWT token being sent: ${if (token.isNotEmpty()) "***" + token.takeLast(6) else "EMPTY"}")
        return token
    }

    /**
     * evaluateJavascript returns the value JSON-encoded, so the quotes are stripped. A non-empty
     * token is written to both the preference and the field, the same places sendJwtToAndroid
     * writes.
     */
    private fun getJwtFromWebViewLocalStorage() {
        try {
            val js = "(function() { return localStorage.getItem('jwtToken'); })();"
            webView.evaluateJavascript(js) { result ->
                // A missing item comes back as the JSON literal "null"
                val token = result?.replace("\"", "")?.takeIf { it != "null" } ?: ""
                if (token.isNotEmpty()) {
                    getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("jwt_token", token).apply()
                    jwtToken = token
                    Log.d("JWT", "Retrieved JWT from WebView localStorage")
                } else {
                    Log.d("JWT", "No JWT found in WebView localStorage")
                }
            }
        } catch (e: Exception) {
            Log.e("JWT", "Error reading localStorage: ${e.message}")
        }
    }

    /**
     * Methods of the "Android" bridge run on a WebView background thread. The ones that touch
     * views or billing wrap their work in runOnUiThread, and onPageFinished reads several getters
     * into window globals.
     */
    inner class WebAppInterface {

        @JavascriptInterface
        fun getDeviceId(): String = deviceId ?: ""

        // ✅ ذخیرهٔ userType برای نوتیف‌های آفلاین
        @JavascriptInterface
        fun setUserType(userType: String?) {
            try {
                if (!userType.isNullOrEmpty()) {
                    OfflineNotifPrefs.setUserType(this@MainActivity, userType)
                    Persistence.setUserType(this@MainActivity, userType)
                    Log.d(TAG, "🔔 userType ذخیره شد: $userType")
                }
            } catch (e: Exception) { Log.w(TAG, "setUserType failed: ${e.message}") }
        }

        @JavascriptInterface
        fun getUserType(): String = OfflineNotifPrefs.userType(this@MainActivity) ?: ""

        @JavascriptInterface
        fun setSearchArea(area: String?) {
            try {
                if (!area.isNullOrEmpty()) {
                    OfflineNotifPrefs.setLastSearchArea(this@MainActivity, area)
                    Log.d(TAG, "🔔 منطقهٔ جستجو ذخیره شد: $area")
                }
            } catch (e: Exception) { Log.w(TAG, "setSearchArea failed: ${e.message}") }
        }

        @JavascriptInterface
        fun getSearchArea(): String = OfflineNotifPrefs.lastSearchArea(this@MainActivity) ?: ""

        // ✅ همگام‌سازی اسنپ‌شات: requestIds و matchIds که وب دیده + شمارنده‌ها
        @JavascriptInterface
        fun syncSnapshot(json: String?) {
            try {
                if (json.isNullOrEmpty()) return
                val o = org.json.JSONObject(json)
                val reqs = ArrayList<Int>()
                o.optJSONArray("seenRequestIds")?.let { arr ->
                    for (i in 0 until arr.length()) reqs.add(arr.getInt(i))
                }
                val matches = ArrayList<Int>()
                o.optJSONArray("seenMatchIds")?.let { arr ->
                    for (i in 0 until arr.length()) matches.add(arr.getInt(i))
                }
                OfflineNotifPrefs.saveSnapshot(
                    this@MainActivity,
                    seenRequestIds = reqs,
                    seenMatchIds = matches,
                    hasActiveProperty = o.optBoolean("hasActiveProperty", false),
                    totalRequestCount = o.optInt("totalRequestCount", -1),
                    totalMatchCount = o.optInt("totalMatchCount", -1)
                )
                Log.d(TAG, "🔔 Snapshot ذخیره شد: req=${reqs.size} match=${matches.size}")
            } catch (e: Exception) { Log.w(TAG, "syncSnapshot failed: ${e.message}") }
        }

        // ✅ علامتِ مشاهده: شناسه‌های ۱ تا شمارندهٔ فعلی (درخواست‌ها یا تطبیق‌ها) دیده‌شده ثبت می‌شوند.
        @JavascriptInterface
        fun markSeen(type: String?) {
            try {
                if (type == "requests") {
                    val n = OfflineNotifPrefs.totalRequestCount(this@MainActivity)
                    OfflineNotifPrefs.saveSnapshot(
                        this@MainActivity,
                        (1..n).toList(),
                        OfflineNotifPrefs.seenMatchIds(this@MainActivity).toList(),
                        OfflineNotifPrefs.hasActiveProperty(this@MainActivity),
                        n,
                        OfflineNotifPrefs.totalMatchCount(this@MainActivity)
                    )
                } else if (type == "matches") {
                    val n = OfflineNotifPrefs.totalMatchCount(this@MainActivity)
                    OfflineNotifPrefs.saveSnapshot(
                        this@MainActivity,
                        OfflineNotifPrefs.seenRequestIds(this@MainActivity).toList(),
                        (1..n).toList(),
                        OfflineNotifPrefs.hasActiveProperty(this@MainActivity),
                        OfflineNotifPrefs.totalRequestCount(this@MainActivity),
                        n
                    )
                }
                Log.d(TAG, "🔔 markSeen($type)")
            } catch (e: Exception) { Log.w(TAG, "markSeen failed: ${e.message}") }
        }

        // در این نسخه فقط هشدار ثبت می‌شود.
        @JavascriptInterface
        fun testOfflineNotif(ruleId: String?) {
            try {
                Log.w(TAG, "testOfflineNotif فقط در Debug فعال است")
            } catch (e: Exception) { Log.w(TAG, "testOfflineNotif failed: ${e.message}") }
        }

        @JavascriptInterface
        fun getPackageName(): String = this@MainActivity.packageName

        // Method to get app source
        @JavascriptInterface
        fun getAppSource(): String {
            return BuildConfigHelper.APP_SOURCE
        }

        // Method to check if Bazaar payment is enabled
        @JavascriptInterface
        fun isBazaarPaymentEnabled(): Boolean {
            return BuildConfigHelper.ENABLE_BAZAAR_PAYMENT
        }

        // Method to check if Zarinpal payment is enabled
        @JavascriptInterface
        fun isZarinpalPaymentEnabled(): Boolean {
            return BuildConfigHelper.ENABLE_ZARINPAL_PAYMENT
        }

        // Method to check if Myket payment is enabled
        @JavascriptInterface
        fun isMyketPaymentEnabled(): Boolean {
            return BuildConfigHelper.ENABLE_MYKET_PAYMENT
        }

        // Generic purchase endpoint from WebView
        @JavascriptInterface
        fun purchaseProduct(productId: String, payload: String) {
            runOnUiThread {
                Log.d("Payment", "🟢🟢🟢 PURCHASE PRODUCT CALLED 🟢🟢🟢")
                Log.d("Payment", "🟢 Product ID: $productId")
                Log.d("Payment", "🟢 Payload: $payload")
                Log.d("Payment", "🟢 APP_SOURCE: ${BuildConfigHelper.APP_SOURCE}")
                Log.d("Payment", "🟢 ENABLE_BAZAAR_PAYMENT: ${BuildConfigHelper.ENABLE_BAZAAR_PAYMENT}")
                Log.d("Payment", "🟢 ENABLE_MYKET_PAYMENT: ${BuildConfigHelper.ENABLE_MYKET_PAYMENT}")

                // دریافت JWT token
                val jwt = getJwtToken()
                Log.d("Payment", "🔑 JWT Token: ${if (jwt.isNotEmpty()) "***" + jwt.takeLast(6) else "EMPTY"}")
                
                // Without a token the purchase stops before any billing manager is created or
                // disconnected.
                if (jwt.isEmpty()) {
                    Log.e("Payment", "❌ JWT Token is empty!")
                    sendPurchaseResultToWeb("error", "احراز هویت انجام نشده است")
                    return@runOnUiThread
                }

                // استخراج اطلاعات از payload
                val planId = extractPlanIdFromPayload(payload)
                val amount = extractAmountFromPayload(payload)
                val description = extractDescriptionFromPayload(payload)
                val appSource = extractAppSourceFromPayload(payload)

                Log.d("Payment", "📦 PlanId: $planId")
                Log.d("Payment", "📦 Amount: $amount")
                Log.d("Payment", "📦 Description: $description")
                Log.d("Payment", "📦 AppSource: $appSource")

                // Disconnect previous billing manager if exists
                try {
                    // The previous manager is released and nulled first, so a failed creation
                    // below never leaves an old connection in use.
                    billingManager?.disconnect()
                    billingManager = null
                } catch (e: Exception) {
                    Log.e("Payment", "Error disconnecting previous manager: ${e.message}")
                }

                // آماده‌سازی billing manager بر اساس config
                Log.d("Payment", "🔵 Creating billing manager...")
                // The factory decides which manager fits this build. A DummyBillingManager result
                // is treated as having no payment method enabled.
                billingManager = billingFactory.create(this@MainActivity)
                
                // بررسی اینکه آیا billing manager معتبر ایجاد شده
                if (billingManager is DummyBillingManager) {
                    Log.e("Payment", "❌ Created DummyBillingManager - No payment method enabled!")
                    sendPurchaseResultToWeb("error", "هیچ روش پرداختی برای این نسخه فعال نیست")
                    return@runOnUiThread
                }
                
                Log.d("Payment", "✅ Billing manager created: ${billingManager?.javaClass?.simpleName}")

                // The page's productId is passed as the sku, and the raw payload string is
                // forwarded unchanged together with the JWT.
                billingManager?.let { manager ->
                    manager.connect(
                        activity = this@MainActivity,
                        sku = productId, // استفاده از productId که از Vue.js ارسال شده
                        jwtToken = jwt,
                        payload = payload,
                        onPurchaseCallback = PurchaseCallback(this@MainActivity),
                        onSetupFinished = PurchaseSetupFinished
                    )
                } ?: run {
                    Log.e("Payment", "❌ Billing manager is null after creation!")
                    sendPurchaseResultToWeb("error", "خطا در راه‌اندازی پرداخت")
                }
            }
        }

        // Helper methods for payload extraction
        private fun extractPlanIdFromPayload(payload: String): String {
            return try {
                val json = org.json.JSONObject(payload)
                json.optString("planId", "")
            } catch (e: Exception) {
                Log.e("Payment", "Error extracting planId: ${e.message}")
                ""
            }
        }

        private fun extractAmountFromPayload(payload: String): String {
            return try {
                val json = org.json.JSONObject(payload)
                json.optString("amount", "")
            } catch (e: Exception) {
                Log.e("Payment", "Error extracting amount: ${e.message}")
                ""
            }
        }

        private fun extractDescriptionFromPayload(payload: String): String {
            return try {
                val json = org.json.JSONObject(payload)
                json.optString("description", "")
            } catch (e: Exception) {
                Log.e("Payment", "Error extracting description: ${e.message}")
                ""
            }
        }

        private fun extractAppSourceFromPayload(payload: String): String {
            return try {
                val json = org.json.JSONObject(payload)
                json.optString("appSource", "")
            } catch (e: Exception) {
                Log.e("Payment", "Error extracting appSource: ${e.message}")
                ""
            }
        }

        @JavascriptInterface
        fun sendJwtToAndroid(token: String) {
            getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("jwt_token", token).apply()
            jwtToken = token
            Log.d("JWT", "Received JWT from Vue: ${if (token.isNotEmpty()) "***" + token.takeLast(6) else "EMPTY"}")
        }

        @JavascriptInterface
        fun makePhoneCall(phoneNumber: String) {
            runOnUiThread {
                try {
                    if (phoneNumber.isBlank()) {
                        Toast.makeText(this@MainActivity, "شماره تماس معتبر نیست", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    
                    // Try multiple approaches
                    try {
                        // Method 1: ACTION_DIAL (opens dialer without permission)
                        val dialIntent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse("tel:$phoneNumber")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                        startActivity(dialIntent)
                        Log.d("PhoneCall", "Dialer opened for: $phoneNumber")
                        return@runOnUiThread
                    } catch (e: Exception) {
                        Log.e("PhoneCall", "ACTION_DIAL failed: ${e.message}")
                    }
                    
                    try {
                        // Method 2: ACTION_VIEW
                        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("tel:$phoneNumber")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(viewIntent)
                        Log.d("PhoneCall", "VIEW intent opened for: $phoneNumber")
                        return@runOnUiThread
                    } catch (e: Exception) {
                        Log.e("PhoneCall", "VIEW intent failed: ${e.message}")
                    }
                    
                    // Method 3: Fallback - copy to clipboard
                    try {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("PhoneNumber", phoneNumber)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this@MainActivity, "شماره تماس: $phoneNumber (کپی شد)", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    } catch (e: Exception) {
                    }
                    
                    // Final fallback - show phone number
                    Toast.makeText(this@MainActivity, "شماره تماس: $phoneNumber", Toast.LENGTH_LONG).show()
                    
                } catch (e: Exception) {
                    Log.e("PhoneCall", "Error in makePhoneCall: ${e.message}", e)
                    Toast.makeText(this@MainActivity, "خطا در برقراری تماس", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun isApp(): Boolean = true

        // ✅ Called from the page after the server verified the Myket purchase
        @JavascriptInterface
        fun onMyketVerified(purchaseToken: String) {
            runOnUiThread {
                Log.d("Payment", "✅✅✅ [MYKET] Verified by server: ***${purchaseToken.takeLast(6)}")
                Log.d("Payment", "🔄 [MYKET] Consuming product...")
                
                // Consume the purchase for consumable items
                billingManager?.consume(purchaseToken)
                
                sendPurchaseResultToWeb("verified", "پرداخت تأیید شد و محصول مصرف شد")
                Toast.makeText(this@MainActivity, "✅ پرداخت با موفقیت تأیید شد", Toast.LENGTH_SHORT).show()
            }
        }

        // ✅ Called from the page when Myket verification failed
        @JavascriptInterface
        fun onMyketFailed(message: String) {
            runOnUiThread {
                Log.e("Payment", "❌❌❌ [MYKET] Verification failed: $message")
                sendPurchaseResultToWeb("verification_failed", message)
                Toast.makeText(this@MainActivity, "❌ تأیید پرداخت ناموفق: $message", Toast.LENGTH_LONG).show()
            }
        }

        // در این نسخه بدون عملکرد است.
        @JavascriptInterface
        fun testResetNotifState() {}
    }

    /**
     * JSONObject.quote produces JavaScript string literals. For example, status error becomes
     * "error", with quotes and any inner quotes escaped. The callback runs only if the page has
     * defined window.onPurchaseResult. It is internal, so other classes in the module can call it
     * from any thread.
     */
    internal fun sendPurchaseResultToWeb(status: String, message: String) {
        val safeStatus = JSONObject.quote(status)
        val safeMessage = JSONObject.quote(message)
        val js = "if (typeof window.onPurchaseResult === 'function') { window.onPurchaseResult($safeStatus, $safeMessage); }"
        runOnUiThread {
            try {
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.e("WebView", "sendPurchaseResultToWeb error: ${e.message}")
            }
        }
    }

    /**
     * Exactly one of the WebView and the no-internet layout is visible at a time, and the progress
     * bar is hidden until onProgressChanged shows it.
     */
    private fun showWebView() {
        webView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        noInternetLayout.visibility = View.GONE
    }

    private fun showNoInternet() {
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        noInternetLayout.visibility = View.VISIBLE
    }

    /**
     * Reloads the current URL, or the site root if there is none. addAppParamsToUrl leaves a URL
     * that already contains "fromApp=" as it is, so reloading does not stack parameters.
     */
    private fun reloadCurrentPage() = loadUrlNoCache(addAppParamsToUrl(webView.url?.takeIf { it.isNotEmpty() } ?: "https://www.sample-estate.example/"))

    /**
     * A Wi-Fi, cellular or ethernet transport on the active network is enough. With no active
     * network or no capabilities, the result is false.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun addAppParamsToUrl(inputUrl: String): String {
        // Default to main site if empty
        val url = if (inputUrl.isEmpty()) "https://www.sample-estate.example/" else inputUrl
        if (url.contains("sample-estate.example") && !url.contains("fromApp=")) {
            return deviceId?.let { devId ->
                val separator = if (url.contains("?")) "&" else "?"
                url + separator +
                        "fromApp=true" +
                        "&source=native_app" +
                        "&package=$packageName" +
                        "&deviceId=$devId" +
                        "&appSource=${BuildConfigHelper.APP_SOURCE}" +
                        "&bazaarPayment=${BuildConfigHelper.ENABLE_BAZAAR_PAYMENT}" +
                        "&zarinpalPayment=${BuildConfigHelper.ENABLE_ZARINPAL_PAYMENT}" +
                        "&myketPayment=${BuildConfigHelper.ENABLE_MYKET_PAYMENT}"
            } ?: url
        }
        return url
    }

    /**
     * Only the file-chooser request is handled here. A cancelled result or missing data answers
     * the WebView with null, and the callback is cleared after every answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == fileChooserRequestCode) {
            if (uploadMessage == null) return
            val results: Array<Uri>? = if (resultCode == RESULT_OK && data != null) {
                val dataString = data.dataString
                val clip = data.clipData
                var res: Array<Uri>? = null
                if (clip != null) res = Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                if (dataString != null) res = arrayOf(Uri.parse(dataString))
                res
            } else null
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }
    }

    /**
     * Back steps through WebView history first. It leaves the activity only when there is no page
     * to go back to, or before the WebView exists.
     */
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "onRequestPermissionsResult - requestCode: $requestCode")
        if (requestCode == permissionRequestCode) {
            val granted = (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                NotificationManagerCompat.from(this).areNotificationsEnabled()
            Log.d(TAG, "Permission result - granted: $granted")
            if (granted) {
                Persistence.resetNotifCounters(this)
                Persistence.setNotifLastChoice(this, "allowed")
                Toast.makeText(this, "اعلان‌ها فعال شدند.", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "✅ Notifications permission granted")
            } else {
                Persistence.setNotifLastChoice(this, "declined")
                Persistence.setGroup1DeclineCounter(this, 0)
                Log.d(TAG, "❌ Notifications permission denied")
            }
        }
    }

    /**
     * Runs on each resume. Enabled notifications reset the counters. A guest (user id 0) sees the
     * dialog every time. Other users go by their last choice: "declined" shows it on the 3rd
     * resume for group-one users and the 5th for others, and "remind" on the 5th for both.
     * "allowed" never shows it, and no choice shows it at once.
     */
    private fun checkAndShowNotificationPromptIfNeeded() {
        Log.d(TAG, "=== checkAndShowNotificationPromptIfNeeded called ===")
        val enabled = areNotificationsEnabled()
        Log.d(TAG, "Notifications enabled check: $enabled")
        if (enabled) {
            Log.d(TAG, "Notifications already enabled, resetting counters")
            Persistence.resetNotifCounters(this); return
        }
        val userId = Persistence.getUserId(this)
        val userType = Persistence.getUserType(this) ?: ""
        Log.d(TAG, "User ID: $userId, User Type: $userType")
        if (userId == 0) {
            Log.d(TAG, "User ID is 0 (guest), showing notification dialog immediately")
            showNotificationDialog(); return
        }
        // A user belongs to group one when the stored user type contains either of the two labels.
        val utLower = userType.lowercase(); val isGroup1 = utLower.contains("املاکی") || utLower.contains("مشاور فروش")
        val lastChoice = Persistence.getNotifLastChoice(this)
        Log.d(TAG, "isGroup1: $isGroup1, lastChoice: $lastChoice")
        if (isGroup1) {
            when (lastChoice) {
                "declined" -> {
                    // For example, a group-one user who declined has the counter at 0. Resumes
                    // raise it to 1 and then 2, and the third resume reaches 3, resets it to 0 and
                    // shows the dialog.
                    val decline = Persistence.getGroup1DeclineCounter(this) + 1
                    Log.d(TAG, "Group1 decline counter: $decline")
                    if (decline >= 3) {
                        Log.d(TAG, "Decline counter reached 3, showing dialog")
                        Persistence.setGroup1DeclineCounter(this, 0); showNotificationDialog()
                    } else Persistence.setGroup1DeclineCounter(this, decline)
                }
                "remind" -> {
                    val remind = Persistence.getGroup1RemindCounter(this) + 1
                    Log.d(TAG, "Group1 remind counter: $remind")
                    if (remind >= 5) {
                        Log.d(TAG, "Remind counter reached 5, showing dialog")
                        Persistence.setGroup1RemindCounter(this, 0); showNotificationDialog()
                    } else Persistence.setGroup1RemindCounter(this, remind)
                }
                "allowed" -> {
                    Log.d(TAG, "User already allowed notifications, skipping")
                    return
                }
                else -> {
                    Log.d(TAG, "No valid lastChoice, showing dialog")
                    showNotificationDialog()
                }
            }
        } else {
            when (lastChoice) {
                "declined" -> {
                    // Other users reuse the same decline counter as group one, but the dialog
                    // comes back only when it reaches 5.
                    val decline = Persistence.getGroup1DeclineCounter(this) + 1
                    Log.d(TAG, "Normal user decline counter: $decline")
                    if (decline >= 5) {
                        Log.d(TAG, "Decline counter reached 5, showing dialog")
                        Persistence.setGroup1DeclineCounter(this, 0); showNotificationDialog()
                    } else Persistence.setGroup1DeclineCounter(this, decline)
                }
                "remind" -> {
                    // The remind path has the same threshold of 5 for both groups and shares the
                    // group-one remind counter.
                    val remind = Persistence.getGroup1RemindCounter(this) + 1
                    Log.d(TAG, "Normal user remind counter: $remind")
                    if (remind >= 5) {
                        Log.d(TAG, "Remind counter reached 5, showing dialog")
                        Persistence.setGroup1RemindCounter(this, 0); showNotificationDialog()
                    } else Persistence.setGroup1RemindCounter(this, remind)
                }
                "allowed" -> {
                    Log.d(TAG, "User already allowed notifications, skipping")
                    return
                }
                else -> {
                    Log.d(TAG, "No valid lastChoice for normal user, showing dialog")
                    showNotificationDialog()
                }
            }
        }
    }

    /**
     * If the check throws, it reports false, so the prompt logic goes ahead as if notifications
     * were off.
     */
    private fun areNotificationsEnabled(): Boolean {
        return try { NotificationManagerCompat.from(this).areNotificationsEnabled().also { Log.d(TAG, "areNotificationsEnabled returning: $it") } } catch (e: Exception) { Log.e(TAG, "Error checking notification status: ${e.message}", e); false }
    }

    /**
     * The listener records the user's choice. "decline" and "remind" store the choice and restart
     * the matching counter at 0, while "allow_requested" is only logged. "allowed" is recorded in
     * onRequestPermissionsResult once the system answers.
     */
    private fun showNotificationDialog() {
        if (notifDialogShowing) { Log.d(TAG, "Notification dialog already showing, skipping"); return }
        Log.d(TAG, "Showing notification permission dialog")
        val dlg = NotificationPermissionFragment()
        dlg.setListener(object : NotificationPermissionFragment.PermissionResultListener {
            override fun onPermissionAction(action: String) {
                Log.d(TAG, "Dialog action received: $action")
                when (action) {
                    "allow_requested" -> Log.d(TAG, "User requested to allow notifications")
                    "decline" -> {
                        Log.d(TAG, "User declined notifications"); Persistence.setNotifLastChoice(this@MainActivity, "declined"); Persistence.setGroup1DeclineCounter(this@MainActivity, 0)
                    }
                    "remind" -> {
                        Log.d(TAG, "User chose 'remind later'"); Persistence.setNotifLastChoice(this@MainActivity, "remind"); Persistence.setGroup1RemindCounter(this@MainActivity, 0)
                    }
                }
                notifDialogShowing = false
            }
        })
        try {
            // The flag is set only after show returns, so a failed show leaves it false and the
            // next resume can try again.
            dlg.show(supportFragmentManager, "notif_permission")
            notifDialogShowing = true
            Log.d(TAG, "✅ Notification dialog shown successfully")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to show notification dialog: ${e.message}", e)
            notifDialogShowing = false
        }
    }

    private fun isPaymentGateway(url: String): Boolean {
        val list = listOf(
            "zarinpal",
            "pay.ir",
            "idpay",
            "nextpay",
            "payping",
            "saman",
            "mellat",
            "tejarat",
            "parsian",
            "pasargad",
            "pec",
            "sep",
            "pay",
            "payment",
            "gateway",
            "verify",
            "bank",
            "shaparak",
            "mabna",
            "sadad",
            "irankish",
            "asanpardakht",
            "payfa",
            "paystar"
        )
        val lower = url.lowercase(); return list.any { lower.contains(it) }
    }

    // Zarinpal gateway pages (zarinpal.com and its subdomains) are kept inside the WebView.
    private fun isZarinpalGateway(url: String): Boolean {
        val host = (Uri.parse(url).host ?: "").lowercase()
        return host == "zarinpal.com" || host.endsWith(".zarinpal.com")
    }

    /**
     * Expects an already lowercased host. For example, sample-estate.example and
     * m.sample-estate.example match, but xsample-estate.example does not.
     */
    private fun isInternalHost(host: String): Boolean = host == "sample-estate.example" || host.endsWith(".sample-estate.example")

    /**
     * Both overloads go to handleUrl. Returning false lets the WebView load the URL itself, and
     * returning true means the URL was passed to another app or dropped.
     */
    private inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean = handleUrl(request.url)
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = handleUrl(Uri.parse(url))

        // Checks run in this order: the app's custom scheme, a Zarinpal gateway kept inside, other
        // gateways sent out, internal http(s) kept inside, other http(s) sent out, then tel,
        // mailto, sms, geo, market and intent. Anything else, or any exception, returns true and
        // is not loaded.
        private fun handleUrl(uri: Uri): Boolean {
            try {
                val scheme = (uri.scheme ?: "").lowercase()
                val host = (uri.host ?: "").lowercase()
                val raw = uri.toString()

                // Custom app links
                if (scheme == "melkforiapp") {
                    // The app scheme is always consumed. If no activity resolves the intent,
                    // nothing opens.
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    if (intent.resolveActivity(packageManager) != null) startActivity(intent)
                    return true
                }

                // Zarinpal gateway stays inside the WebView to preserve the Referer.
                if (isZarinpalGateway(raw) && !isInternalHost(host)) {
                    Log.d("Payment", "Zarinpal gateway kept INSIDE WebView (to preserve Referer): $raw")
                    return false
                }

                // Other payment gateways open in the external browser
                if (isPaymentGateway(raw) && !isInternalHost(host)) {
                    // If the external browser cannot be started, it returns false, and the gateway
                    // page loads inside the WebView instead.
                    return try {
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        startActivity(intent)
                        Log.d("Payment", "Opening payment in external browser: $raw")
                        Toast.makeText(this@MainActivity, "در حال انتقال به درگاه پرداخت...", Toast.LENGTH_SHORT).show()
                        true
                    } catch (e: Exception) { Log.e("Payment", "Failed to open payment URL: ${e.message}"); false }
                }

                // Internal http/https hosts load in the WebView; other hosts open outside the app
                if (scheme == "http" || scheme == "https") {
                    if (isInternalHost(host)) return false
                    // Links to other sites never load in the WebView. They open in a resolving
                    // app, and nothing happens when none resolves.
                    return try {
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        }
                        true
                    } catch (e: Exception) {
                        Log.e("WebView", "Failed to open external link: ${e.message}")
                        false
                    }
                }

                // External app schemes
                when (scheme) {
                    "tel" -> { return try { val intent = Intent(Intent.ACTION_DIAL, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }; startActivity(intent); true } catch (e: Exception) { Toast.makeText(this@MainActivity, "شماره: ${uri.schemeSpecificPart}", Toast.LENGTH_LONG).show(); true } }
                    "mailto", "sms", "geo", "market" -> { val a = if (scheme == "mailto" || scheme == "sms") Intent.ACTION_SENDTO else Intent.ACTION_VIEW; val intent = Intent(a, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }; if (intent.resolveActivity(packageManager) != null) startActivity(intent); return true }
                    "intent" -> { return try { val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null; addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }; if (intent.resolveActivity(packageManager) != null) startActivity(intent); true } catch (e: Exception) { Log.e("WebView", "Intent URI parse failed: ${e.message}"); true } }
                }

                // Unknown schemes are consumed so that the WebView does not try to load them.
                Log.d("WebView", "Blocked unknown scheme: $uri"); return true
            } catch (e: Exception) { Log.e("WebView", "URL handling error: ${e.message}", e); return true }
        }

        // HTTP errors are only logged. The page the server returned still shows.
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Log.e("WEBVIEW_ERROR", "HTTP Error: ${errorResponse?.statusCode} - ${request?.url}")
        }

        // On every finished page, the Android bridge values are copied into window globals, each
        // block guarded by an undefined check so it runs once per page context. deviceId and
        // appSource are written to localStorage only when absent, so a value already stored there
        // is kept even if the bridge now returns another.
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            try {
                // Expose app info to the page through the Android bridge getters
                val js = """
                    (function() {
                      try {
                        if (typeof window.deviceId === 'undefined') {
                          window.deviceId = Android.getDeviceId();
                          if (!localStorage.getItem('deviceId')) {
                            localStorage.setItem('deviceId', window.deviceId);
                          }
                        }
                        if (typeof window.isApp === 'undefined') {
                          window.isApp = Android.isApp();
                          window.appPackageName = Android.getPackageName();
                        }
                        if (typeof window.appSource === 'undefined') {
                          window.appSource = Android.getAppSource();
                          if (!localStorage.getItem('appSource')) {
                            localStorage.setItem('appSource', window.appSource);
                          }
                        }
                        if (typeof window.isBazaarPaymentEnabled === 'undefined') {
                          window.isBazaarPaymentEnabled = Android.isBazaarPaymentEnabled();
                          window.isZarinpalPaymentEnabled = Android.isZarinpalPaymentEnabled();
                          window.isMyketPaymentEnabled = Android.isMyketPaymentEnabled();
                        }
                        // ===== تزریق JWT به localStorage =====
                        if (typeof window.getJwtFromAndroid === 'undefined') {
                          window.getJwtFromAndroid = function() {
                            // JWT از طریق متد sendJwtToAndroid ارسال میشه
                          }
                        }
                      } catch (e) {}
                    })();
                """.trimIndent()
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.e("WebView", "JS inject error: ${e.message}", e)
            }
        }
    }
}
