// Stand-in for the more-apps server (moreapps.example), which can't be reached here. It serves, over HTTPS on
// loopback, from the data file that the system property "moreapps.data" names (default stubs/moreapps/apps.json):
//   /NewApps.php?pn=<package>                 {"detail":[{app_package, app_name, app_desc, app_icon}]}, every app but pn
//   /?p=api_get_interstitial&pkg=<package>     {"status":true,"img_url":…,"package_name":…} for the first other app
//                                             with an interstitial image, else {"status":false}
//   /<file>.png                                an image beside the data file.
// Its certificate comes from the keystore that "moreapps.keystore" names (made by prepare-build.sh); the JVM's
// jdk.net.hosts.file and javax.net.ssl.trustStore settings (pom.xml) point moreapps.example here and trust it.
package moreapps

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object MoreAppsServer {
    const val BASE_URL = "https://moreapps.example"
    private var server: HttpsServer? = null

    private val dataFile get() = File(System.getProperty("moreapps.data", "stubs/moreapps/apps.json"))

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("moreapps.keystore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val port = System.getProperty("moreapps.port", "443").toInt()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val path = exchange.requestURI.path
        // Only the JSON answers read the data file; an image request does not.
        val others by lazy {
            val apps = JSONObject(dataFile.readText()).getJSONArray("apps")
            (0 until apps.length()).map { apps.getJSONObject(it) }
                .filter { it.getString("app_package") != (query["pn"] ?: query["pkg"]) }
        }
        when {
            path == "/NewApps.php" -> send(exchange, JSONObject().put("detail", JSONArray(others.map {
                JSONObject().put("app_package", it.getString("app_package")).put("app_name", it.getString("app_name"))
                    .put("app_desc", it.getString("app_desc")).put("app_icon", "$BASE_URL/" + it.getString("icon"))
            })))
            path == "/" && query["p"] == "api_get_interstitial" -> {
                val app = others.firstOrNull { it.has("interstitial") }
                send(exchange, if (app == null) JSONObject().put("status", false) else JSONObject().put("status", true)
                    .put("img_url", "$BASE_URL/" + app.getString("interstitial"))
                    .put("package_name", app.getString("app_package")))
            }
            else -> {
                val file = File(dataFile.parentFile, path.substringAfterLast("/"))
                if (path.endsWith(".png") && file.isFile) send(exchange, file.readBytes(), "image/png")
                else send(exchange, "Not found".toByteArray(), "text/plain", 404)
            }
        }
    }

    private fun send(exchange: HttpExchange, json: JSONObject) =
        send(exchange, json.toString().toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, body: ByteArray, type: String, code: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
