/*
 * Runs the floating bubble service end to end against one mock server that plays both the product
 * site and the collector server. setUp routes all traffic there, activates the license against it,
 * grants overlay permission and creates the service. Tests then act through the capture intent,
 * bubble touches, the clipboard and the static handleCapturedClipboard entry. Outcomes are read
 * from the bubble's notice text, the product database, sent broadcasts and the Downloads folder.
 */
package com.elnenex.app.service

import android.app.Notification
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.elnenex.app.R
import com.elnenex.app.TestSupport
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.parser.ProductUrlParser
import com.elnenex.app.ui.ClipboardCaptureActivity
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingCollectorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = ProductDbHelper(app)
    private val server = MockWebServer()
    private lateinit var controller: ServiceController<FloatingCollectorService>
    /**
     * This is a getter, so every access reads whichever service the controller currently holds.
     */
    private val service get() = controller.get()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Rerouting sends every host to this one server, so the Host header tells a product
            // page request from a sync request.
            override fun dispatch(request: RecordedRequest) = if (request.getHeader("Host") == "shop.test") {
                MockResponse().setBody("<meta property=\"og:title\" content=\"Jual Kaos Katun Premium | Shopee Indonesia\">" +
                    "<meta property=\"og:description\" content=\"Bahan adem\">")
            } else MockResponse().setBody("{\"success\":true}") // the collector server's sync
        }
        server.start()
        TestSupport.routeAllTo(server)
        // The license base URL is the server root with the trailing slash removed.
        TestSupport.activateLicenseForTest(app, server.url("/").toString().trimEnd('/'))
        ShadowSettings.setCanDrawOverlays(true)
        controller = Robolectric.buildService(FloatingCollectorService::class.java).create()
    }

    @After
    fun tearDown() {
        // The service is destroyed first, then any accessibility instance a test connected, then
        // rerouting and the server.
        controller.destroy()
        CollectorAccessibilityService.getInstance()?.onDestroy()
        TestSupport.resetRouting()
        server.shutdown()
    }

    private fun bubble(): View {
        val wm = service.getSystemService(WindowManager::class.java)
        // single() also asserts that the bubble is the only view this service has added to the
        // window manager.
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.single()
    }

    private fun notice() = bubble().findViewById<TextView>(R.id.tvNoticeTitle).text.toString()

    /**
     * idleFor advances the main looper clock by ms and runs the tasks that fall due in that span,
     * including delayed ones.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun shopeeDownloads(vararg hashes: String) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // Files are named "Shopee_<hash>.jpg" in the public Downloads folder, three bytes each.
        hashes.forEach { File(dir, "Shopee_$it.jpg").writeBytes(byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun runsInForegroundWithCaptureActionAndBubbleThatCloses() {
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Pendata Produk Melayang Aktif", notification.extras.getString(Notification.EXTRA_TITLE))
        val action = notification.actions.single()
        assertEquals("📦 Ambil Produk Sekarang", action.title)
        // The one notification action is a pending intent that delivers ACTION_CAPTURE back to the
        // service.
        assertEquals(FloatingCollectorService.ACTION_CAPTURE, shadowOf(action.actionIntent).savedIntent.action)
        assertTrue(FloatingCollectorService.isRunning())

        bubble().findViewById<View>(R.id.btnCloseBubble).performClick()
        // The close button makes the service stop itself rather than waiting to be stopped from
        // outside.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun captureActionTapsShareAndCopyAndTheLinkIsSavedWithScreenData() {
        val clicks = mutableListOf<String>()
        connectAccessibility(productScreen(clicks))
        controller.withIntent(Intent(FloatingCollectorService.ACTION_CAPTURE)).startCommand(0, 1)
        // One second of looper time lets the delayed share and copy taps run.
        idle(1000)
        assertEquals(listOf("row", "Salin Link"), clicks)

        FloatingCollectorService.handleCapturedClipboard(app, "Cek ini http://shop.test/p")
        // Saving happens off the main thread, so the test waits for the success notice.
        TestSupport.waitUntil { notice().startsWith("✓") }
        val product = db.getAll().single()
        // The title comes from the screen, not from the page's og:title.
        assertEquals(SCREEN_TITLE, product.title)
        // The description is assembled from the screen's price, shop, sales count and description,
        // in that order, each under its own labelled line.
        assertEquals("💰 Harga: Rp59.000\n🏪 Toko: Toko Kaos Jaya\n📈 Penjualan: 1,2RB terjual\n📝 Deskripsi:\n$SCREEN_DESC",
            product.description)
    }

    @Test
    fun bubbleTapWithoutAccessibilityUsesClipboardCaptureAndShowsHint() {
        val card = bubble().findViewById<View>(R.id.bubbleCard)
        // Down and up 50 ms apart with only a 3 px move, so the bubble treats it as a tap, not a
        // drag.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 8f, 8f, 0))
        idle()
        assertEquals(ClipboardCaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The hint appears only after a delay, so the looper is advanced a further second.
        idle(1000)
        assertEquals("👉 Cara Cepat", notice())
    }

    @Test
    fun copiedLinkGoesThroughClipboardCaptureActivityToTheService() {
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", "Kaos keren http://shop.test/p"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ClipboardCaptureActivity::class.java.name, started.component!!.className)
        // The activity reads the clipboard once it gains window focus, then finishes at once.
        val activity = Robolectric.buildActivity(ClipboardCaptureActivity::class.java, started).setup().windowFocusChanged(true).get()
        assertTrue(activity.isFinishing)
        TestSupport.waitUntil { db.getAll().size == 1 }
    }

    @Test
    fun copiedLinkIsSavedWithPageDataAndDownloadsThenRepeatsDroppedAndUpdated() {
        shopeeDownloads("id-11134207-7r98o-lk1a2b3c", "id-11134207-7r98o-lk4d5e6f")
        FloatingCollectorService.handleCapturedClipboard(app, "Lihat http://shop.test/p")
        TestSupport.waitUntil { notice().startsWith("✓") }
        // "2 foto" counts the two Shopee files placed in Downloads before the link came in.
        assertEquals("✓ Tersimpan (2 foto) & Tersinkron!", notice())
        val product = db.getAll().single()
        // "Jual " and " | Shopee Indonesia" are cut from the page's og:title.
        assertEquals("Kaos Katun Premium", product.title)
        assertEquals("📝 Deskripsi:\nBahan adem", product.description)
        assertEquals(2, product.imagePaths.count { File(it).isFile })
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == FloatingCollectorService.ACTION_PRODUCTS_UPDATED })
        // The downloads are locked to this product.
        assertEquals(emptyList<Any>(), ProductUrlParser(app).scanRecentShopeeDownloads())

        // The same link again within 5 s is dropped; after another link it updates its row.
        FloatingCollectorService.handleCapturedClipboard(app, "http://shop.test/p")
        // The repeat is dropped before any network work, so idling once is enough to show that the
        // notice is unchanged.
        idle()
        assertEquals("✓ Tersimpan (2 foto) & Tersinkron!", notice())
        FloatingCollectorService.handleCapturedClipboard(app, "http://shop.test/q")
        TestSupport.waitUntil { db.getAll().size == 2 && notice().startsWith("✓") }
        FloatingCollectorService.handleCapturedClipboard(app, "http://shop.test/p")
        // Capturing p again after q, outside the repeat window, updates the existing row rather
        // than adding one.
        TestSupport.waitUntil { notice() == "✓ Diperbarui!" }
        assertEquals(2, db.getAll().size)
        // No new photos: the row keeps its own.
        assertEquals(product.imagePaths, db.getById(product.id)!!.imagePaths)
    }

    @Test
    fun galleryWatcherAttachesPhotosDownloadedAfterTheClick() {
        // The accessibility service is connected with no screen, only to record a click promising
        // two photos before the link arrives.
        connectAccessibility(null).onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { text.add("Simpan 2 Foto") })
        FloatingCollectorService.handleCapturedClipboard(app, "http://shop.test/p")
        // No photos exist yet, so the product is saved first and the notice says photos are still
        // being gathered.
        TestSupport.waitUntil { notice() == "✓ Tersimpan! Melengkapi foto..." }
        shopeeDownloads("id-11134207-7r98o-ab1c2d3e", "id-11134207-7r98o-ab4f5g6h")
        // The photos appear after the save, and the watcher must attach both within 8 s.
        TestSupport.waitUntil(8000) { notice() == "📸 Galeri Lengkap (2 foto)!" }
        assertEquals(2, db.getAll().single().imagePaths.size)
    }
}
