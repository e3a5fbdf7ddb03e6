package com.elnenex.app.export

import com.elnenex.app.data.ProductItem
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProductExporterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val exporter = ProductExporter(context)

    @Test
    fun jsonHasTotalAndImageNamesOnly() {
        val file = runBlocking { exporter.exportToJson(listOf(ProductItem(title = "Kaos", imagePaths = listOf("/data/x/a.jpg")))) }
        val json = JSONObject(file.readText())
        assertEquals(1, json.getInt("total_products"))
        val p = json.getJSONArray("products").getJSONObject(0)
        assertEquals("Kaos", p.getString("title"))
        assertEquals("[\"a.jpg\"]", p.getJSONArray("images").toString())
    }

    @Test
    fun zipSkipsMissingFilesAndRepeatedNames() {
        val first = File(context.filesDir, "a/foto.jpg").apply { parentFile!!.mkdirs(); writeText("satu") }
        val second = File(context.filesDir, "b/foto.jpg").apply { parentFile!!.mkdirs(); writeText("dua") }
        val items = listOf(
            ProductItem(imagePaths = listOf(first.path, File(context.filesDir, "hilang.jpg").path)),
            ProductItem(imagePaths = listOf(second.path))
        )
        val zip = runBlocking { exporter.exportToZip(items) }
        ZipFile(zip).use {
            assertEquals(listOf("products.json", "images/foto.jpg"), it.entries().toList().map { e -> e.name })
            assertEquals("satu", it.getInputStream(it.getEntry("images/foto.jpg")).reader().readText())
        }
        assertEquals(listOf(zip.name), zip.parentFile!!.list()!!.toList())
    }
}
