// Stand-in for the app's backend, which can't be had here: update_check, track_install and
// notif_events, served over HTTPS on 127.0.0.1:443. The hosts file stubs/hosts points the code's
// host names here, and the build's trust store holds this stand-in's certificate (pom.xml net.props).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object BackendStandIn {
    // What update_check offers: the latest version, and the minimum below which the update is forced.
    @Volatile var latestVersionCode = 0
    @Volatile var latestVersionName = ""
    @Volatile var minVersionCode = 0
    @Volatile var title = ""
    @Volatile var message = ""
    @Volatile var storeUrl = ""

    /** The versionCode of each update_check call, and the form fields of each track_install call. */
    val updateChecks = CopyOnWriteArrayList<Int>()
    val installs = CopyOnWriteArrayList<Map<String, String>>()
    /** Each distinct event that notif_events received, and the size of each batch. */
    val events: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
    val batchSizes = CopyOnWriteArrayList<Int>()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        FileInputStream(System.getProperty("standin.keystore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/update_check") { reply(it, updateCheck(it)) }
            createContext("/api/track_install") { reply(it, trackInstall(it)) }
            createContext("/api/notif_events") { reply(it, notifEvents(it)) }
            start()
        }
    }

    private fun updateCheck(ex: HttpExchange): JSONObject {
        val versionCode = form(ex.requestURI.rawQuery ?: "")["versionCode"]?.toIntOrNull() ?: 0
        updateChecks.add(versionCode)
        return JSONObject()
            .put("success", true)
            .put("updateAvailable", versionCode < latestVersionCode)
            .put("force", versionCode < minVersionCode)
            .put("title", title)
            .put("message", message)
            .put("storeUrl", storeUrl)
            .put("actionType", "url")
            .put("latestVersionName", latestVersionName)
    }

    private fun trackInstall(ex: HttpExchange): JSONObject {
        installs.add(form(String(ex.requestBody.readBytes(), Charsets.UTF_8)))
        return JSONObject().put("success", true)
    }

    private fun notifEvents(ex: HttpExchange): JSONObject {
        val batch = JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)).getJSONArray("events")
        batchSizes.add(batch.length())
        var saved = 0
        for (i in 0 until batch.length()) if (events.add(batch.get(i).toString())) saved++
        return JSONObject().put("success", true).put("saved", saved).put("skipped", batch.length() - saved)
    }

    private fun form(encoded: String): Map<String, String> = encoded.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
