package com.elnenex.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.elnenex.app.R
import com.elnenex.app.TestSupport
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import com.elnenex.app.security.LicenseManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareReceiverActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = ProductDbHelper(ctx)
    private val server = MockWebServer()
    private val img = "IMG-FROM-PAGE".toByteArray()
    private val seen = CopyOnWriteArrayList<String>()
    private val page = """<meta property="og:title" content="Kaos Polos"><meta property="og:description" content="Katun adem">
        <meta property="og:image" content="http://img.test/a.jpg">"""

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen.add(request.requestLine + " " + request.body.readUtf8())
                val line = request.requestLine
                return when {
                    "img.test" in line -> MockResponse().setBody(Buffer().write(img))
                    "shop.test" in line -> MockResponse().setBody(page)
                    else -> MockResponse().setBody("""{"success":true}""")
                }
            }
        }
        server.start()
        TestSupport.routeAllTo(server)
        LicenseManager(ctx).serverUrl = server.url("/").toString()
    }

    @After fun tearDown() {
        TestSupport.resetRouting()
        server.shutdown()
    }

    private fun launch(intent: Intent): Activity {
        intent.setClass(ctx, ShareReceiverActivity::class.java)
        return Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
    }

    private fun loaded(a: Activity): Activity {
        TestSupport.waitUntil { a.findViewById<View>(R.id.layoutLoading).visibility == View.GONE }
        return a
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun shareText(text: String) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun sharedTextFillsPreviewAndSavesNewProduct() {
        val a = loaded(launch(shareText("Lihat produk ini http://shop.test/p")))
        assertEquals("http://shop.test/p", text(a, R.id.etUrl))
        assertEquals("Kaos Polos", text(a, R.id.etTitle))
        assertEquals("Katun adem", text(a, R.id.etDescription))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardImagePreview).visibility)
        assertEquals("✓ Data Lengkap", text(a, R.id.tvCompletenessBadge))

        a.findViewById<View>(R.id.btnSave).performClick()
        val p = db.getAll().single()
        assertEquals(listOf("general", "Kaos Polos", "Katun adem", "http://shop.test/p", ProductItem.STATUS_COMPLETE),
            listOf(p.platform, p.title, p.description, p.originalUrl, p.completenessStatus))
        assertArrayEquals(img, File(p.imagePaths.single()).readBytes())
        assertEquals(p.imagePaths[0], p.primaryImagePath)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        TestSupport.waitUntil { seen.any { "/products/sync" in it && "Kaos Polos" in it } }
    }

    @Test fun sharedImageStaysPrimaryOverPageImage() {
        TestSupport.clearFileProviderCache()
        val shared = File(ctx.cacheDir, "exports/shared.jpg").apply { parentFile!!.mkdirs(); writeBytes("SHARED-JPEG".toByteArray()) }
        val uri = FileProvider.getUriForFile(ctx, "com.elnenex.app.fileprovider", shared)
        val a = loaded(launch(Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, "http://shop.test/p")))
        a.findViewById<View>(R.id.btnSave).performClick()
        val p = db.getAll().single()
        assertArrayEquals("SHARED-JPEG".toByteArray(), File(p.primaryImagePath!!).readBytes())
        assertArrayEquals(img, File(p.imagePaths.single()).readBytes())
        TestSupport.waitUntil { seen.any { "/products/sync" in it } }
    }

    @Test fun duplicateLinkUpdatesExistingRow() {
        val id = db.insert(ProductItem(title = "Lama", originalUrl = "http://shop.test/p"))
        val a = launch(shareText("http://shop.test/p"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardDuplicate).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnUpdateExisting).visibility)
        loaded(a).findViewById<View>(R.id.btnUpdateExisting).performClick()
        val p = db.getAll().single()
        assertEquals(id, p.id)
        assertEquals("Kaos Polos", p.title)
        assertEquals(1, p.imagePaths.size)
    }

    @Test fun manualUrlLaunchProcessesLinkAndBlankCloses() {
        val a = loaded(launch(Intent().putExtra("manual_url", "http://shop.test/p")))
        assertEquals("http://shop.test/p", text(a, R.id.etUrl))
        assertEquals("Kaos Polos", text(a, R.id.etTitle))
        assertTrue(launch(Intent().putExtra("manual_url", " ")).isFinishing)
    }
}
