/*
 * Robolectric tests of how MainActivity and its helper activities route URLs, intents and bridge
 * calls around the WebView. Most tests start MainActivity, act through intents, the shadow
 * WebView's clients or the JavaScript bridges, and then read what the WebView loaded or evaluated
 * and what the application started. params is the query the activity appends to every site URL it
 * loads, so each expected URL is built from SITE and params. nextStartedActivity returns each
 * started intent only once, so null means nothing was started since the last read.
 */
package com.selvenia.melkfori

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.pushstorm.PushStorm
import com.selvenia.melkfori.data.Persistence
import com.selvenia.melkfori.offline.data.OfflineNotifPrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: android.app.Application
    /**
     * The key order is part of the expected URL; deviceId is the test device id.
     */
    private val params = "fromApp=true&source=native_app&package=com.selvenia.melkfori&deviceId=$DEVICE_ID" +
        "&appSource=mars&bazaarPayment=false&zarinpalPayment=true&myketPayment=false"

    @Before
    fun setUp() {
        app = phone()
    }

    /**
     * The activity registers this bridge under the name Android; tests call its methods directly
     * instead of through page script.
     */
    private fun bridge(main: MainActivity) = shadowOf(main.webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface

    @Test
    fun launchCreatesTheChannelAndTheSplashOpensMainAfter700ms() {
        // The channel already exists before any activity is built.
        assertEquals(1, app.getSystemService(NotificationManager::class.java).notificationChannels.size)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 650 ms and then 50 more bracket the splash delay: nothing is started at 650 ms, and
        // MainActivity is started at 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun onlineLoadsTheSiteWithAppParamsAndShowsProgressWhileLoading() {
        val main = startMain().get()
        // A plain launch loads the site root with params after /?.
        assertEquals("$SITE/?$params", shadowOf(main.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, main.webView.visibility)
        val progress = main.findViewById<View>(R.id.progressBar) as android.widget.ProgressBar
        // Progress below 100 shows the bar with that value; 100 hides it.
        shadowOf(main.webView).webChromeClient.onProgressChanged(main.webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        shadowOf(main.webView).webChromeClient.onProgressChanged(main.webView, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun offlineShowsNoInternetAndItsImageRetries() {
        // Going offline before the start makes MainActivity show the offline layout and load no
        // URL at all.
        setOnline(false)
        val main = startMain().get()
        val noInternet = main.findViewById<View>(R.id.noInternetLayout)
        assertEquals(View.VISIBLE, noInternet.visibility)
        assertEquals(View.GONE, main.webView.visibility)
        assertNull(shadowOf(main.webView).lastLoadedUrl)

        // While still offline, a tap on the image only shows a toast; once online, the same tap
        // hides the layout and loads the root URL.
        main.findViewById<View>(R.id.noInternetImage).performClick()
        assertEquals("اینترنت هنوز قطع است.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, noInternet.visibility)

        setOnline(true)
        main.findViewById<View>(R.id.noInternetImage).performClick()
        assertEquals(View.GONE, noInternet.visibility)
        assertEquals("$SITE/?$params", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun deepLinkExtrasAndAppLinksOpenTheirPages() {
        // EXTRA_OPEN_PATH is appended to SITE and followed by ? and params.
        val controller = startMain(Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "/admin/RequestList"))
        val main = controller.get()
        assertEquals("$SITE/admin/RequestList?$params", shadowOf(main.webView).lastLoadedUrl)
        // A path without its leading slash stays on the site.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "Search"))
        assertEquals("$SITE/Search?$params", shadowOf(main.webView).lastLoadedUrl)

        // An app link on the site keeps its own query, and params are joined to it with &.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/property/12?tab=map")))
        assertEquals("$SITE/property/12?tab=map&$params", shadowOf(main.webView).lastLoadedUrl)

        // Another host, or the home page, leaves the page as it is.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/property/12")))
        // Neither intent loads anything, so the last URL is still the property page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/")))
        assertEquals("$SITE/property/12?tab=map&$params", shadowOf(main.webView).lastLoadedUrl)

        // EXTRA_OPEN_EXTERNAL is not loaded in the WebView but handed to the system as an
        // ACTION_VIEW intent.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_EXTERNAL, "https://news.example/a"))
        val external = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://news.example/a", external.dataString)
    }

    @Test
    fun notificationTargetOpensItsPageAndRecordsOpenedTarget() {
        val controller = startMain()
        val main = controller.get()
        // The queue is emptied after start, so the opened_target event is the entry at index 0.
        OfflineNotifPrefs.clearQueue(app)
        controller.newIntent(Intent()
            .putExtra(MainActivity.EXTRA_OPEN_TARGET, "properties")
            .putExtra(MainActivity.EXTRA_OPEN_ENTITY, 7)
            .putExtra(MainActivity.EXTRA_NOTIF_KEY, "property_stats-1")
            .putExtra(MainActivity.EXTRA_NOTIF_RULE, "property_stats"))
        // The target properties maps to the admin property list; the entity id does not appear in
        // the URL, only in the recorded event.
        assertEquals("$SITE/admin/ListProperty?$params", shadowOf(main.webView).lastLoadedUrl)
        val event = OfflineNotifPrefs.peekQueue(app).getJSONObject(0)
        assertEquals("opened_target", event.getString("eventType"))
        assertEquals("property_stats-1", event.getString("notificationKey"))
        assertEquals("property_stats", event.getString("ruleId"))
        assertEquals("properties", event.getString("target"))
        assertEquals(7, event.getInt("entityId"))
        assertEquals(DEVICE_ID, event.getString("deviceId"))
    }

    @Test
    fun pushTapForwardsAppHostPathsAndOtherUrls() {
        // A URL on the app host is cut down to its path and query and forwarded to MainActivity as
        // EXTRA_OPEN_PATH.
        val inside = Robolectric.buildActivity(PushActivity::class.java,
            Intent().putExtra(PushActivity.EX_URL_WEB, "https://app-host.example/admin/Dashboard?tab=2")).setup().get()
        val forward = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forward.component!!.className)
        assertEquals("/admin/Dashboard?tab=2", forward.getStringExtra(MainActivity.EXTRA_OPEN_PATH))
        assertTrue(inside.isFinishing)

        // A host that only ends with the app host's name counts as another host and goes out as
        // EXTRA_OPEN_EXTERNAL.
        Robolectric.buildActivity(PushActivity::class.java,
            Intent().putExtra(PushActivity.EX_URL_WEB, "https://evil-app-host.example/x")).setup()
        val outside = shadowOf(app).nextStartedActivity
        assertNull(outside.getStringExtra(MainActivity.EXTRA_OPEN_PATH))
        assertEquals("https://evil-app-host.example/x", outside.getStringExtra(MainActivity.EXTRA_OPEN_EXTERNAL))

        // With no URL extra, the activity starts nothing and finishes.
        val empty = Robolectric.buildActivity(PushActivity::class.java).setup().get()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(empty.isFinishing)
    }

    @Test
    fun pushRegistrationFollowsTheStoredAndThePagesUserId() {
        // A stored user id is registered for push at launch.
        Persistence.setUserId(app, 7)
        val main = startMain().get()
        assertEquals(7L, PushStorm.registeredUserId)

        // The second bridge, ok, is reached by reflection through the lowercase method setuserid
        // with an int parameter.
        val ok = shadowOf(main.webView).getJavascriptInterface("ok")
        val setUserId = ok.javaClass.getMethod("setuserid", Int::class.javaPrimitiveType)
        setUserId.invoke(ok, 42)
        assertEquals(42, Persistence.getUserId(app))
        assertEquals(42L, PushStorm.registeredUserId)

        // After clearing the registration, setting the same id 42 again registers nothing, so only
        // a changed id is registered.
        PushStorm.registeredUserId = null
        setUserId.invoke(ok, 42)
        assertNull(PushStorm.registeredUserId)
    }

    @Test
    fun bridgeKeepsThePagesStateAndPageFinishedInjectsIt() {
        val main = startMain().get()
        val android = bridge(main)
        // An empty search area does not replace the stored one, as the getter below shows.
        android.setUserType("مشتری")
        android.setSearchArea("سعادت‌آباد")
        android.setSearchArea("")
        assertEquals("مشتری", android.getUserType())
        assertEquals("سعادت‌آباد", android.getSearchArea())

        // The snapshot JSON fills the preferences; a string that is not JSON is ignored and leaves
        // the earlier values, e.g. totalRequestCount stays 4.
        android.syncSnapshot("""{"seenRequestIds":[1,2],"seenMatchIds":[5],"hasActiveProperty":true,"totalRequestCount":4,"totalMatchCount":3}""")
        assertEquals(setOf(1, 2), OfflineNotifPrefs.seenRequestIds(app))
        assertEquals(setOf(5), OfflineNotifPrefs.seenMatchIds(app))
        assertTrue(OfflineNotifPrefs.hasActiveProperty(app))
        android.syncSnapshot("not json")
        assertEquals(4, OfflineNotifPrefs.totalRequestCount(app))

        // markSeen replaces the seen set with ids 1 to the total count: requests gives 1 to 4 from
        // a total of 4, and matches turns {5} into 1 to 3 from a total of 3.
        android.markSeen("requests")
        assertEquals(setOf(1, 2, 3, 4), OfflineNotifPrefs.seenRequestIds(app))
        assertEquals(setOf(5), OfflineNotifPrefs.seenMatchIds(app))
        android.markSeen("matches")
        assertEquals(setOf(1, 2, 3), OfflineNotifPrefs.seenMatchIds(app))

        assertEquals(DEVICE_ID, android.getDeviceId())
        assertEquals("com.selvenia.melkfori", android.getPackageName())
        assertEquals("mars", android.getAppSource())
        // These flags match the payment flags in params.
        assertFalse(android.isBazaarPaymentEnabled() || android.isMyketPaymentEnabled())
        assertTrue(android.isZarinpalPaymentEnabled() && android.isApp())

        // onPageFinished evaluates a script that copies each bridge value onto window, e.g.
        // window.deviceId.
        shadowOf(main.webView).webViewClient.onPageFinished(main.webView, "$SITE/")
        val js = shadowOf(main.webView).lastEvaluatedJavascript
        assertTrue(js.contains("window.deviceId = Android.getDeviceId()"))
        assertTrue(js.contains("window.isZarinpalPaymentEnabled = Android.isZarinpalPaymentEnabled()"))
    }

    @Test
    fun linkRoutingKeepsInternalAndZarinpalPagesAndSendsTheRestOut() {
        val main = startMain().get()
        val client = shadowOf(main.webView).webViewClient
        // shouldOverrideUrlLoading returns false to keep a URL in the WebView and true when the
        // activity takes it, whether or not anything is started.
        fun route(url: String) = @Suppress("DEPRECATION") client.shouldOverrideUrlLoading(main.webView, url)
        fun started() = shadowOf(app).nextStartedActivity

        // These three URLs stay in the WebView and start nothing.
        assertFalse(route("$SITE/Search"))
        assertFalse(route("https://m.sample-estate.example/payment/verify"))
        assertFalse(route("https://www.zarinpal.com/pg/StartPay/123"))
        assertNull(started())

        // This payment URL is sent out as a view intent, with a toast about moving to the payment
        // gateway.
        assertTrue(route("https://idpay.ir/p/ws/123"))
        assertEquals("https://idpay.ir/p/ws/123", started().dataString)
        assertEquals("در حال انتقال به درگاه پرداخت...", ShadowToast.getTextOfLatestToast())

        // Other hosts and app schemes open only when some app handles them.
        assertTrue(route("https://news.example/a"))
        assertTrue(route("mailto:info@sample-estate.example"))
        assertTrue(route("melkforiapp://open"))
        // Without a matching handler, these still return true but start nothing.
        assertNull(started())
        // installHandler makes the scheme resolve to an installed activity; mailto is registered
        // for ACTION_SENDTO.
        installHandler("https")
        installHandler("mailto", Intent.ACTION_SENDTO)
        installHandler("geo")
        assertTrue(route("https://news.example/a"))
        assertEquals("https://news.example/a", started().dataString)
        // A page that only names the gateway is another host.
        assertTrue(route("https://news.example/zarinpal-review"))
        assertEquals("https://news.example/zarinpal-review", started().dataString)
        assertTrue(route("mailto:info@sample-estate.example"))
        assertEquals(Intent.ACTION_SENDTO, started().action)
        assertTrue(route("geo:35.7,51.4"))
        assertEquals("geo:35.7,51.4", started().dataString)
        // An intent: URL is parsed, and its https target is opened as a view intent.
        assertTrue(route("intent://news.example/a#Intent;scheme=https;package=org.example.https;end"))
        assertEquals("https://news.example/a", started().dataString)

        // tel: opens the dialer with ACTION_DIAL, although no tel handler was installed.
        assertTrue(route("tel:02188776655"))
        assertEquals(Intent.ACTION_DIAL, started().action)

        // The bridge scheme is taken (true) and starts nothing.
        assertTrue(route("javascript-bridge://x"))
        assertNull(started())
    }

    @Test
    fun phoneCallOpensTheDialerAndABlankNumberGivesAToast() {
        val android = bridge(startMain().get())
        android.makePhoneCall("09121234567")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:09121234567", dial.dataString)

        // A number made only of spaces counts as blank: no dialer, a toast instead.
        android.makePhoneCall("  ")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("شماره تماس معتبر نیست", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserHandsThePickedUrisOrNullBackToThePage() {
        val main = startMain().get()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        // Minimal chooser parameters whose createIntent gives an image GET_CONTENT intent; the
        // activity starts it wrapped in ACTION_CHOOSER.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(main.webView).webChromeClient
        assertTrue(chrome.onShowFileChooser(main.webView, callback, params))
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val photo = Uri.parse("content://media/external/images/1")
        // RESULT_OK with a data URI gives the page a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked.single()!!.toList())

        chrome.onShowFileChooser(main.webView, callback, params)
        // A cancel gives the callback null, recorded as the second entry, so each chooser call
        // gets its own result.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val main = startMain().get()
        // With history, back calls goBack once and the activity stays; without history, back
        // finishes it.
        shadowOf(main.webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertFalse(main.isFinishing)
        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun purchaseReportsToThePage() {
        val main = startMain().get()
        val android = bridge(main)
        fun reported() = shadowOf(main.webView).lastEvaluatedJavascript
        // Without a JWT, the purchase fails with an authentication error reported to
        // window.onPurchaseResult.
        android.purchaseProduct("plan_gold", """{"planId":"7","amount":"1500000"}""")
        assertTrue(reported().contains("""window.onPurchaseResult("error", "احراز هویت انجام نشده است")"""))

        // With a JWT set, this build still reports that no payment method is enabled, even when
        // the details are not JSON.
        android.sendJwtToAndroid("header.payload.sig123456")
        android.purchaseProduct("plan_gold", "not json")
        assertTrue(reported().contains("""window.onPurchaseResult("error", "هیچ روش پرداختی برای این نسخه فعال نیست")"""))

        // Each verification callback reports verified or verification_failed to the page and shows
        // a toast with the result.
        android.onMyketVerified("purchase-token-abcdef")
        assertTrue(reported().contains("""window.onPurchaseResult("verified", """))
        assertEquals("✅ پرداخت با موفقیت تأیید شد", ShadowToast.getTextOfLatestToast())
        android.onMyketFailed("رسید نامعتبر")
        assertTrue(reported().contains("""window.onPurchaseResult("verification_failed", "رسید نامعتبر")"""))
        assertEquals("❌ تأیید پرداخت ناموفق: رسید نامعتبر", ShadowToast.getTextOfLatestToast())
    }
}
