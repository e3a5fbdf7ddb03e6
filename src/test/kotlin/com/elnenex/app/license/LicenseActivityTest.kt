package com.elnenex.app.license

import android.view.View
import com.elnenex.app.R
import com.elnenex.app.TestSupport
import com.elnenex.app.security.LicenseManager
import com.elnenex.app.ui.LicenseActivity
import com.google.android.material.textfield.TextInputLayout
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The license screen against a collector server on this machine. */
@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    private val server = MockWebServer()
    private val url = server.url("/").toString().trimEnd('/')
    private val context = RuntimeEnvironment.getApplication()

    @After fun tearDown() = server.shutdown()

    private fun open() = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
    private fun LicenseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LicenseActivity.fill(key: String) {
        findViewById<TextView>(R.id.etLicenseKey).text = key
        findViewById<TextView>(R.id.etServerUrl).text = url
        findViewById<View>(R.id.btnActivate).performClick()
    }

    @Test
    fun emptyKeyIsRefusedOnTheForm() {
        val activity = open()
        activity.fill("  ")
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.tilLicenseKey).error)
        assertNull(activity.findViewById<TextInputLayout>(R.id.tilServerUrl).error)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun refusingServerMessageIsShownAndNothingIsActivated() {
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"success":false,"message":"Lisensi tidak ditemukan"}"""))
        val activity = open()
        activity.fill("ABCD-1234")
        TestSupport.waitUntil { activity.text(R.id.tvStatusMsg).startsWith("✗") }
        assertEquals("✗ Lisensi tidak ditemukan", activity.text(R.id.tvStatusMsg))
        assertFalse(LicenseManager(context).isActivated)
        val request = server.takeRequest()
        assertEquals("/api/v1/collector/activate", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("ABCD-1234", body.getString("license_key"))
        assertEquals("ID Perangkat: " + body.getString("hardware_fingerprint"), activity.text(R.id.tvHardwareId))
    }

    @Test
    fun activeLicenseIsVerifiedOnOpenAndCanBeDeactivated() {
        TestSupport.activateLicenseForTest(context, url)
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"success":false,"message":"Perangkat lain"}"""))
        val activity = open()
        val card = activity.findViewById<View>(R.id.cardActiveLicense)
        val form = activity.findViewById<View>(R.id.tilLicenseKey)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(View.GONE, form.visibility)
        assertEquals("🔑 TEST-ONLY", activity.text(R.id.tvActiveKey))
        TestSupport.waitUntil { activity.text(R.id.tvStatusMsg).startsWith("⚠️") }
        assertEquals("⚠️ Perangkat lain", activity.text(R.id.tvStatusMsg))
        val request = server.takeRequest()
        assertEquals("/api/v1/collector/verify", request.path)
        assertEquals("TEST-ONLY", JSONObject(request.body.readUtf8()).getString("license_key"))

        activity.findViewById<View>(R.id.btnDeactivate).performClick()
        assertFalse(LicenseManager(context).isActivated)
        assertEquals(View.GONE, card.visibility)
        assertEquals(View.VISIBLE, form.visibility)
        assertEquals("Lisensi dinonaktifkan dari perangkat ini", activity.text(R.id.tvStatusMsg))
    }

    @Test
    fun presetButtonFillsServerUrl() {
        val activity = open()
        activity.findViewById<View>(R.id.btnPresetProd).performClick()
        assertEquals(LicenseManager.PRODUCTION_SERVER_URL, activity.text(R.id.etServerUrl))
        assertEquals(0, server.requestCount)
    }
}
