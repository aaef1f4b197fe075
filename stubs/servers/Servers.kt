// Stand-in for the outside HTTPS hosts the app calls by fixed URL: serves the backend, phone verification, ChangeNOW and MoonPay stand-ins on this machine.
package servers

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * One HTTPS server for every stand-in host, picked by the Host header. Run settings: the hosts file
 * stubs/hosts (-Djdk.net.hosts.file) points the hosts at 127.0.0.1; the key store stubs/servers/standins.p12
 * (system property servers.keystore, password "standins") holds the certificate for those names, and
 * start() makes this process trust it (default SSLContext and HttpsURLConnection factory). The server
 * listens on a free port of its own (so test JVMs running side by side don't collide, and no root is
 * needed); this process's HTTPS connections to 127.0.0.1:443 are led to that port.
 */
object Servers {
    class Request(val method: String, val path: String, val query: Map<String, String>, private val headers: Headers, val body: String) {
        fun header(name: String): String? = headers.getFirst(name)
        fun json() = JSONObject(body.ifBlank { "{}" })
        fun form() = parse(body)
    }

    class Reply(val status: Int, val body: String)

    fun ok(body: Any) = Reply(200, body.toString())
    fun fail(status: Int, message: String) = Reply(status, JSONObject().put("error", message).toString())

    private val hosts = mapOf<String, (Request) -> Reply>(
        "api.spotpay.example" to Backend::handle,
        "api.tipservice.example" to Phone::handle,
        "api.changenow.io" to Exchange::handle,
        "api.moonpay.io" to MoonPay::handle)

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Starts (or restarts, with fresh data) the servers; an earlier start, also from another class loader, is stopped. */
    @Synchronized
    fun start(port: Int = 0) {
        (System.getProperties()["servers.stop"] as? Runnable)?.run()
        Backend.reset(); Phone.reset(); Exchange.reset()
        // Robolectric puts Conscrypt first; the JDK's TLS tables (NamedGroup) then fail to initialise. Set them up without it.
        val first = Security.getProviders().withIndex().filter { it.value.name.startsWith("Conscrypt") }
        first.forEach { Security.removeProvider(it.value.name) }
        try { SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }.createSSLEngine() }
        finally { first.forEach { Security.insertProviderAt(it.value, it.index + 1) } }
        val pass = "standins".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("servers.keystore") ?: "stubs/servers/standins.p12").inputStream().use { ks.load(it, pass) }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standins", ks.getCertificate("standins")) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        SSLContext.setDefault(ctx)
        val http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        HttpsURLConnection.setDefaultSSLSocketFactory(ToPort(ctx.socketFactory, http.address.port))
        http.httpsConfigurator = HttpsConfigurator(ctx)
        val pool = Executors.newCachedThreadPool()
        http.executor = pool
        http.createContext("/") { ex ->
            val reply = try {
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                val handler = hosts[host]
                val req = Request(ex.requestMethod, ex.requestURI.path, parse(ex.requestURI.rawQuery), ex.requestHeaders,
                    String(ex.requestBody.readBytes(), Charsets.UTF_8))
                handler?.invoke(req) ?: fail(404, "Unknown host $host")
            } catch (e: Exception) {
                e.printStackTrace()
                fail(500, e.toString())
            }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        System.getProperties()["servers.stop"] = Runnable { http.stop(0); pool.shutdownNow() }
    }

    /** TLS sockets whose connections to port 443 of this machine go to [port] (the URL's host name still names the server). */
    private class ToPort(private val tls: SSLSocketFactory, private val port: Int) : SSLSocketFactory() {
        private fun map(a: InetAddress?, p: Int) = if (p == 443 && a?.isLoopbackAddress == true) port else p
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val a = endpoint as InetSocketAddress
                super.connect(if (a.isUnresolved) a else InetSocketAddress(a.address, map(a.address, a.port)), timeout)
            }
        }
        override fun createSocket(s: Socket, host: String, p: Int, autoClose: Boolean): Socket = tls.createSocket(s, host, p, autoClose)
        override fun createSocket(host: String, p: Int): Socket = tls.createSocket(host, map(InetAddress.getByName(host), p))
        override fun createSocket(host: String, p: Int, local: InetAddress?, localPort: Int): Socket =
            tls.createSocket(host, map(InetAddress.getByName(host), p), local, localPort)
        override fun createSocket(a: InetAddress, p: Int): Socket = tls.createSocket(a, map(a, p))
        override fun createSocket(a: InetAddress, p: Int, local: InetAddress?, localPort: Int): Socket = tls.createSocket(a, map(a, p), local, localPort)
        override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites
    }
}
