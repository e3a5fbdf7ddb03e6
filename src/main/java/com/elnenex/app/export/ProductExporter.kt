/*
 * Serializes a list of products to a pretty-printed JSON file, or packs that JSON with the
 * products' image files into a ZIP. Both files go in an "exports" folder under the app cache, and
 * the work runs on the IO dispatcher. exportToZip first calls exportToJson, copies that file in as
 * products.json, adds each existing image once under images/, and then deletes the intermediate
 * JSON. The JSON keeps only image file names, so they line up with the images/ entries in the ZIP.
 */
package com.elnenex.app.export

import android.content.Context
import com.elnenex.app.data.ProductItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ProductExporter(private val context: Context) {

    /**
     * Created once when the exporter is built, so both export methods can write straight into it.
     */
    private val exportDir = File(context.cacheDir, "exports").apply {
        if (!exists()) mkdirs()
    }

    suspend fun exportToJson(products: List<ProductItem>): File = withContext(Dispatchers.IO) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val outFile = File(exportDir, "pendata_produk_$timestamp.json")

        val root = JSONObject().apply {
            put("app", "Pendata Produk Android")
            put("version", "1.0.0")
            put("exported_at", System.currentTimeMillis())
            put("total_products", products.size)
            
            val arr = JSONArray()
            for (p in products) {
                val obj = JSONObject().apply {
                    put("local_uid", p.localUid)
                    put("title", p.title)
                    put("description", p.description)
                    put("original_url", p.originalUrl)
                    put("affiliate_url", p.affiliateUrl)
                    put("platform", p.platform)
                    put("completeness_status", p.completenessStatus)
                    // The missing field names become a nested JSON array rather than a single
                    // joined string.
                    put("missing_fields", JSONArray(p.missingFields))
                    put("source_method", p.sourceMethod)
                    put("created_at", p.createdAt)
                    
                    val imgArr = JSONArray()
                    for (path in p.imagePaths) {
                        // Only the base name is kept, with no directory, so it matches the
                        // images/<name> entry that exportToZip writes.
                        imgArr.put(File(path).name)
                    }
                    put("images", imgArr)
                }
                arr.put(obj)
            }
            put("products", arr)
        }

        // Indent of 2 gives readable, multi-line output.
        outFile.writeText(root.toString(2))
        outFile
    }

    suspend fun exportToZip(products: List<ProductItem>): File = withContext(Dispatchers.IO) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val zipFile = File(exportDir, "koleksi_produk_$timestamp.zip")

        // This is a separate timestamped file whose name differs from the ZIP's. Its contents are
        // copied in under the fixed name products.json.
        val jsonFile = exportToJson(products)

        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            // Add JSON file
            zos.putNextEntry(ZipEntry("products.json"))
            FileInputStream(jsonFile).use { fis ->
                fis.copyTo(zos)
            }
            zos.closeEntry()

            // Add images to zip file
            val copiedImageNames = mutableSetOf<String>()
            for (p in products) {
                for (path in p.imagePaths) {
                    val imgFile = File(path)
                    // Images are deduplicated by file name only. If two different paths share a
                    // name, only the first one is zipped. Missing paths are skipped, although the
                    // JSON still lists their names.
                    if (imgFile.exists() && imgFile.isFile && imgFile.name !in copiedImageNames) {
                        copiedImageNames.add(imgFile.name)

                        zos.putNextEntry(ZipEntry("images/${imgFile.name}"))
                        FileInputStream(imgFile).use { fis ->
                            fis.copyTo(zos)
                        }
                        zos.closeEntry()
                    }
                }
            }
        }

        // Clean up temp json
        jsonFile.delete()
        zipFile
    }
}
