package com.elnenex.app

import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the tests: routing the app's HTTP to mockwebserver, licence state, waiting. */
object TestSupport {
    private val originalSelector: ProxySelector? = ProxySelector.getDefault()

    /**
     * The app's OkHttp clients take the default ProxySelector when they are built: after this call,
     * every http request of a client built later goes to [server] as its proxy, whatever the host.
     */
    fun routeAllTo(server: MockWebServer) {
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?): List<Proxy> =
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    fun resetRouting() = ProxySelector.setDefault(originalSelector)

    /** Puts the app's license preferences into the activated state: tests only, no key is made. */
    fun activateLicenseForTest(context: Context, serverUrl: String) {
        context.getSharedPreferences("collector_license_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_activated", true)
            .putString("license_key", "TEST-ONLY")
            .putString("server_url", serverUrl)
            .commit()
    }

    /** FileProvider caches its roots statically, while each Robolectric test has another cacheDir. */
    fun clearFileProviderCache() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until [condition] holds, for work the app does on background threads. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met within $timeoutMs ms")
    }
}
