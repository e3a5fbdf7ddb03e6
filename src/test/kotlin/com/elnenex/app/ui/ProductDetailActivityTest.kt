/*
 * Tests the product detail screen by inserting a product, launching the activity with its id, then
 * clicking its buttons. Confirmations go through the latest AlertDialog followed by an idle main
 * looper. Results are checked in the views, the database, the file system, started intents and,
 * for photo deletion, a sync request caught by the mock server.
 */
package com.elnenex.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elnenex.app.R
import com.elnenex.app.TestSupport
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProductDetailActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = ProductDbHelper(ctx)
    private val url = "https://shopee.co.id/kaos"

    /**
     * Each photo is a three-byte file under filesDir, and its absolute path is what gets stored.
     */
    private fun photo(name: String) = File(ctx.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.absolutePath

    private fun product(vararg photos: String) = ProductItem(title = "Kaos", description = "Adem", originalUrl = url,
        platform = "shopee", imagePaths = photos.toList(), completenessStatus = ProductItem.STATUS_COMPLETE, createdAt = 1_700_000_000_000)

    private fun launch(id: Long): Activity = Robolectric.buildActivity(ProductDetailActivity::class.java,
        Intent(ctx, ProductDetailActivity::class.java).putExtra("product_id", id)).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun showsProductWithPhotoAndThumbnailStrip() {
        val a = launch(db.insert(product(photo("a.jpg"), photo("b.jpg"))))
        // The platform is shown in upper case, and the complete status reads "Lengkap".
        assertEquals(listOf("Kaos", "Adem", url, "SHOPEE", "Lengkap"),
            listOf(R.id.tvDetailTitle, R.id.tvDetailDescription, R.id.tvDetailUrl, R.id.tvDetailPlatform, R.id.tvDetailStatus).map { text(a, it) })
        // The expected date is formatted with the same pattern and default locale, so the check
        // does not depend on the test machine.
        val date = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(Date(1_700_000_000_000))
        assertEquals("Disimpan: $date", text(a, R.id.tvDetailDate))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivDetailImage).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.scrollGallery).visibility)
        // Two photos give two thumbnails.
        assertEquals(2, a.findViewById<ViewGroup>(R.id.layoutGalleryThumbnails).childCount)
    }

    @Test fun opensAndCopiesLink() {
        val a = launch(db.insert(product()))
        click(a, R.id.btnOpenLink)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(url), view.data)
        click(a, R.id.btnCopyLink)
        val clip = (a.getSystemService(ClipboardManager::class.java)).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
    }

    @Test fun deletingOnlyPhotoRecomputesCompletenessAndSyncsReplacingGallery() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"success":true}"""))
        server.start()
        TestSupport.routeAllTo(server)
        try {
            // The license points at the mock server root, so the sync after deleting the photo
            // lands there.
            TestSupport.activateLicenseForTest(ctx, server.url("").toString().trimEnd('/'))
            val path = photo("only.jpg")
            // The sole photo is also the primary image, so deleting it must clear both.
            val id = db.insert(product(path).copy(primaryImagePath = path))
            val a = launch(id)
            click(a, R.id.btnDeletePhoto)
            confirm()
            val p = db.getById(id)!!
            assertEquals(emptyList<String>(), p.imagePaths)
            assertNull(p.primaryImagePath)
            // With no photo left, the product drops to partial and lists "Foto Produk" as missing.
            assertEquals(ProductItem.STATUS_PARTIAL, p.completenessStatus)
            assertEquals(listOf("Foto Produk"), p.missingFields)
            assertFalse(File(path).exists())
            assertEquals(View.GONE, a.findViewById<View>(R.id.ivDetailImage).visibility)
            // Sync runs asynchronously, so this waits up to 10 s, and !! fails the test if nothing
            // arrives.
            val sync = server.takeRequest(10, TimeUnit.SECONDS)!!
            // After a photo is removed, the sync asks the server to replace the gallery rather
            // than add to it.
            assertTrue(sync.body.readUtf8().contains("\"replace_gallery\":true"))
        } finally {
            TestSupport.resetRouting()
            server.shutdown()
        }
    }

    @Test fun deletesProductAndFinishes() {
        val id = db.insert(product())
        val a = launch(id)
        click(a, R.id.btnDelete)
        confirm()
        assertNull(db.getById(id))
        // Deleting the product also finishes the screen.
        assertTrue(a.isFinishing)
    }

    @Test fun exportsProductZipThroughFileProvider() {
        TestSupport.clearFileProviderCache()
        val a = launch(db.insert(product(photo("a.jpg"))))
        click(a, R.id.btnSingleExportZip)
        // The zip is built asynchronously, so the test waits for the chooser.
        TestSupport.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.elnenex.app.fileprovider", "${uri.scheme}://${uri.authority}")
        assertTrue(uri.path!!.endsWith(".zip"))
        // The share carries read permission for the content URI, so the receiving app can open the
        // zip.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
