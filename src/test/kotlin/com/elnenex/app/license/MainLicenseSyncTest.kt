package com.elnenex.app.license

import android.view.View
import android.widget.TextView
import com.elnenex.app.R
import com.elnenex.app.TestSupport
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import com.elnenex.app.security.LicenseManager
import com.elnenex.app.ui.LicenseActivity
import com.elnenex.app.ui.MainActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The license card and "sync all" on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainLicenseSyncTest {
    private val server = MockWebServer()
    private val url = server.url("/").toString().trimEnd('/')
    private val context = RuntimeEnvironment.getApplication()

    @After fun tearDown() = server.shutdown()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun addProducts(n: Int) = repeat(n) {
        ProductDbHelper(context).insert(ProductItem(title = "Produk $it", originalUrl = "https://shopee.co.id/$it", platform = "shopee"))
    }
    private fun MainActivity.nextStarted() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun unlicensedCardOpensLicenseScreen() {
        val activity = open()
        assertEquals("Lisensi Belum Terhubung", activity.findViewById<TextView>(R.id.tvLicenseTitle).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnSyncAll).visibility)
        activity.findViewById<View>(R.id.cardLicense).performClick()
        assertEquals(LicenseActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun syncAllWithoutLicenseIsRefused() {
        LicenseManager(context).serverUrl = url
        addProducts(1)
        val activity = open()
        activity.findViewById<View>(R.id.btnSyncAll).performClick()
        assertEquals("Silakan aktifkan lisensi terlebih dahulu", ShadowToast.getTextOfLatestToast())
        assertEquals(LicenseActivity::class.java.name, activity.nextStarted())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun syncAllSendsEveryProductAndCountsSuccesses() {
        TestSupport.activateLicenseForTest(context, url)
        addProducts(2)
        server.enqueue(MockResponse().setBody("""{"success":true}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":false,"message":"galat"}"""))
        val activity = open()
        val button = activity.findViewById<View>(R.id.btnSyncAll)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("✓") == true }
        assertEquals("✓ 1 produk berhasil disinkronkan ke Dashboard!", ShadowToast.getTextOfLatestToast())
        assertEquals(2, server.requestCount)
        repeat(2) { assertEquals("/api/v1/collector/products/sync", server.takeRequest().path) }
    }
}
