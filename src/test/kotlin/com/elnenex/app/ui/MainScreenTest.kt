/*
 * Drives MainActivity over the same product database that tests fill before launch. Clicks are
 * followed by idling the main looper. Rows are read after forcing RecyclerView layout, since it
 * has no children until laid out. Exports are followed from the chooser intent to the FileProvider
 * URI, then mapped back to the real file under cacheDir/exports.
 */
package com.elnenex.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnenex.app.R
import com.elnenex.app.TestSupport
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The main screen: list, search, filters, selection and export, help, manual input and refresh
 * (license card, sync and floating switch are tested elsewhere).
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = ProductDbHelper(context)

    private fun launch(): MainActivity {
        // The media permission is granted before launch so no permission request joins the
        // started-activity queue ahead of the export chooser.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        TestSupport.clearFileProviderCache()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.titles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rvProducts)
        // measure(0, 0) is unspecified, and laying out at 1000 by 2000 makes room to bind every
        // row these tests insert.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvProductTitle).text.toString() }
    }

    private fun MainActivity.sharedFile(): File {
        // Export finishes asynchronously, so the test waits for the chooser before taking it.
        TestSupport.waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority and the "exports" segment fix where the file lives, which the next line
        // relies on.
        assertEquals("content://com.elnenex.app.fileprovider/exports/${uri.lastPathSegment}", uri.toString())
        return File(context.cacheDir, "exports/${uri.lastPathSegment}")
    }

    private fun MainActivity.selectAll() {
        val list = findViewById<RecyclerView>(R.id.rvProducts)
        // Rows exist only after layout, which titles() forces.
        titles()
        for (i in 0 until list.childCount) list.getChildAt(i).findViewById<CheckBox>(R.id.cbSelect).performClick()
    }

    @Test
    fun emptyStateWithoutProducts() {
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutEmpty).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvProducts).visibility)
        assertEquals("0 produk tersimpan", a.findViewById<TextView>(R.id.tvTotalCount).text.toString())
    }

    @Test
    fun searchFiltersAsYouType() {
        db.insert(ProductItem(title = "Kaos Polos", description = "katun"))
        db.insert(ProductItem(title = "Sepatu Lari", description = "sol karet"))
        val a = launch()
        val search = a.findViewById<EditText>(R.id.etSearch)
        search.setText("kaos")
        assertEquals(listOf("Kaos Polos"), a.titles())
        // "karet" occurs only in a description, so search covers descriptions as well as titles,
        // and "kaos" shows it ignores case.
        search.setText("karet")
        assertEquals(listOf("Sepatu Lari"), a.titles())
        assertEquals("1 produk tersimpan", a.findViewById<TextView>(R.id.tvTotalCount).text.toString())
    }

    @Test
    fun filterButtonsAllCompletePartial() {
        db.insert(ProductItem(title = "Lengkap", completenessStatus = ProductItem.STATUS_COMPLETE))
        // A ProductItem with no status given counts as partial.
        db.insert(ProductItem(title = "Kurang"))
        val a = launch()
        assertTrue(a.findViewById<View>(R.id.btnFilterAll).isSelected)
        a.click(R.id.btnFilterComplete)
        assertEquals(listOf("Lengkap"), a.titles())
        assertTrue(a.findViewById<View>(R.id.btnFilterComplete).isSelected)
        a.click(R.id.btnFilterPartial)
        assertEquals(listOf("Kurang"), a.titles())
        a.click(R.id.btnFilterAll)
        // "Lengkap" was inserted first, yet the later insert is listed first.
        assertEquals(listOf("Kurang", "Lengkap"), a.titles())
        assertTrue(!a.findViewById<View>(R.id.btnFilterPartial).isSelected)
    }

    @Test
    fun selectTwoAndExportJson() {
        db.insert(ProductItem(title = "Kaos"))
        db.insert(ProductItem(title = "Sepatu"))
        val a = launch()
        a.selectAll()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardSelectionBar).visibility)
        assertEquals("2 produk terpilih", a.findViewById<TextView>(R.id.tvSelectedCount).text.toString())
        a.click(R.id.btnExportJson)
        val json = JSONObject(a.sharedFile().readText())
        val products = json.getJSONArray("products")
        // The comparison uses a set, because export order is not asserted.
        assertEquals(setOf("Kaos", "Sepatu"), (0..1).map { products.getJSONObject(it).getString("title") }.toSet())
    }

    @Test
    fun exportZipWithImage() {
        val img = File(context.filesDir, "foto1.jpg").apply { writeText("jpeg") }
        db.insert(ProductItem(title = "Kaos", imagePaths = listOf(img.path)))
        val a = launch()
        a.selectAll()
        a.click(R.id.btnExportZip)
        ZipFile(a.sharedFile()).use { zip ->
            assertEquals(listOf("products.json", "images/foto1.jpg"), zip.entries().toList().map { it.name })
        }
    }

    @Test
    fun helpDialog() {
        val a = launch()
        a.click(R.id.btnHelp)
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(found, "Panduan Pengumpulan Produk", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
    }

    @Test
    fun manualInputStartsShareReceiverOnlyWithText() {
        val a = launch()
        // The blank entry must start nothing, and only the second entry launches the share
        // receiver.
        for (text in listOf("  ", "http://shop.test/p")) {
            a.click(R.id.btnManualInput)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val custom = dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!
            (custom.getChildAt(0) as EditText).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ShareReceiverActivity::class.java.name, started.component!!.className)
        assertEquals("http://shop.test/p", started.getStringExtra("manual_url"))
        // Exactly one activity was started, so the blank input was dropped.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun productsUpdatedBroadcastRefreshesList() {
        val a = launch()
        db.insert(ProductItem(title = "Baru"))
        // The broadcast is limited to this package so the activity's receiver picks it up and
        // reloads the count.
        context.sendBroadcast(Intent("com.elnenex.app.PRODUCTS_UPDATED").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 produk tersimpan", a.findViewById<TextView>(R.id.tvTotalCount).text.toString())
    }
}
