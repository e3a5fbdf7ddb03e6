/*
 * Shows one saved product, looked up in the local database by the "product_id" extra, and offers
 * actions on it. onCreate reads the id, then loadProduct fills the views and builds the thumbnail
 * strip, and setupActions wires the buttons. The fields product and currentDisplayedImagePath are
 * shared by every step: thumbnail clicks change the preview path, and the photo-delete button
 * reads it. deleteSpecificPhoto writes the shortened gallery to the database, removes the file,
 * re-runs loadProduct to redraw, and syncs in the background when a license is activated. The
 * single-product export zips the product and shares it through a FileProvider URI.
 */
package com.elnenex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.card.MaterialCardView
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import com.elnenex.app.databinding.ActivityProductDetailBinding
import com.elnenex.app.export.ProductExporter
import com.elnenex.app.network.CollectorApiClient
import com.elnenex.app.security.LicenseManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProductDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProductDetailBinding
    private lateinit var dbHelper: ProductDbHelper
    private lateinit var licenseManager: LicenseManager
    private lateinit var apiClient: CollectorApiClient
    /**
     * Null until loadProduct finds a row. Click handlers read it when they run, so after a reload
     * they see the updated item.
     */
    private var product: ProductItem? = null
    /**
     * Path shown in the large preview. It is set by loadProduct and by thumbnail clicks, and it
     * decides which photo the delete-photo button removes.
     */
    private var currentDisplayedImagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dbHelper = ProductDbHelper(this)
        licenseManager = LicenseManager(this)
        apiClient = CollectorApiClient(this)

        // A missing extra falls back to -1L, which is treated as "no product" and closes the
        // screen before any database access.
        val productId = intent.getLongExtra("product_id", -1L)
        if (productId == -1L) {
            finish()
            return
        }

        // loadProduct must run before setupActions' handlers are used, since they depend on
        // product being set.
        loadProduct(productId)
        setupActions()
    }

    /**
     * Also called again after a photo is deleted, so it overwrites every view and both fields
     * instead of assuming a fresh screen.
     */
    private fun loadProduct(id: Long) {
        product = dbHelper.getById(id)
        val p = product ?: run {
            Toast.makeText(this, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding.tvDetailTitle.text = if (p.title.isNotBlank()) p.title else "Tanpa Judul"
        binding.tvDetailDescription.text = if (p.description.isNotBlank()) p.description else "Tidak ada deskripsi penjual."
        binding.tvDetailUrl.text = p.originalUrl
        // createdAt is read as epoch milliseconds by Date and formatted in the device locale.
        binding.tvDetailDate.text = "Disimpan: " + SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(Date(p.createdAt))

        // Setup Platform Badge
        binding.tvDetailPlatform.text = p.platform.uppercase()
        // Matching on the lowercased platform lets "Shopee" or "SHOPEE" get the same badge; any
        // other value, including blank, falls to the neutral style.
        when (p.platform.lowercase()) {
            "shopee" -> {
                binding.tvDetailPlatform.setBackgroundColor(Color.parseColor("#EE4D2D"))
                binding.tvDetailPlatform.setTextColor(Color.WHITE)
            }
            "tiktok" -> {
                binding.tvDetailPlatform.setBackgroundColor(Color.parseColor("#FE2C55"))
                binding.tvDetailPlatform.setTextColor(Color.WHITE)
            }
            "tokopedia" -> {
                binding.tvDetailPlatform.setBackgroundColor(Color.parseColor("#03AC0E"))
                binding.tvDetailPlatform.setTextColor(Color.WHITE)
            }
            else -> {
                binding.tvDetailPlatform.setBackgroundColor(Color.parseColor("#E2E8F0"))
                binding.tvDetailPlatform.setTextColor(Color.parseColor("#475569"))
            }
        }

        // Any status other than STATUS_COMPLETE is shown as needing completion.
        if (p.completenessStatus == ProductItem.STATUS_COMPLETE) {
            binding.tvDetailStatus.text = "Lengkap"
            binding.tvDetailStatus.setBackgroundColor(Color.parseColor("#D1FAE5"))
            binding.tvDetailStatus.setTextColor(Color.parseColor("#059669"))
        } else {
            binding.tvDetailStatus.text = "Perlu Dilengkapi"
            binding.tvDetailStatus.setBackgroundColor(Color.parseColor("#FEF3C7"))
            binding.tvDetailStatus.setTextColor(Color.parseColor("#D97706"))
        }

        // Setup Image Preview
        val imgPath = p.getDisplayImage()
        // Recorded even when the file is missing, so the delete-photo handler still has a path,
        // though its button is hidden in that case.
        currentDisplayedImagePath = imgPath
        // The preview and delete-photo button appear only when the path is non-blank and the file
        // exists on disk; the catch hides both if decoding throws.
        if (imgPath != null && imgPath.isNotBlank() && File(imgPath).exists()) {
            try {
                val bm = BitmapFactory.decodeFile(imgPath)
                binding.ivDetailImage.setImageBitmap(bm)
                binding.ivDetailImage.visibility = View.VISIBLE
                binding.btnDeletePhoto.visibility = View.VISIBLE
            } catch (e: Exception) {
                binding.ivDetailImage.visibility = View.GONE
                binding.btnDeletePhoto.visibility = View.GONE
            }
        } else {
            binding.ivDetailImage.visibility = View.GONE
            binding.btnDeletePhoto.visibility = View.GONE
        }

        // Initialize multi-photo gallery thumbnails strip
        setupGalleryThumbnails(p)
    }

    /**
     * Draws the strip again from scratch on every loadProduct call, which is why the old
     * thumbnails are removed first; without that, each photo deletion would append duplicates.
     */
    private fun setupGalleryThumbnails(p: ProductItem) {
        // Paths whose files no longer exist are dropped, and the strip is shown only for two or
        // more remaining images; with one or none it is hidden.
        val validImages = p.imagePaths.filter { File(it).exists() }
        if (validImages.size > 1) {
            binding.scrollGallery.visibility = View.VISIBLE
            binding.layoutGalleryThumbnails.removeAllViews()

            val density = resources.displayMetrics.density
            // Converts dp to pixels. With density 2.75, a thumbnail is (64 * 2.75).toInt() = 176
            // px and the margin is (4 * 2.75).toInt() = 11 px on each side.
            val thumbSizePx = (64 * density).toInt()
            val marginPx = (4 * density).toInt()

            for (path in validImages) {
                val card = MaterialCardView(this).apply {
                    radius = 8 * density
                    strokeWidth = (1.5 * density).toInt()
                    // The thumbnail whose path equals the display image starts with the active
                    // stroke colour, and the rest use the inactive one.
                    strokeColor = Color.parseColor(if (path == p.getDisplayImage()) "#EE4D2D" else "#CBD5E1")
                    
                    val lp = LinearLayout.LayoutParams(thumbSizePx, thumbSizePx)
                    lp.setMargins(marginPx, 0, marginPx, 0)
                    layoutParams = lp

                    val iv = ImageView(this@ProductDetailActivity).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        try {
                            val bmThumb = BitmapFactory.decodeFile(path)
                            setImageBitmap(bmThumb)
                        } catch (e: Exception) {
                            // ignore decoding error
                        }
                    }
                    addView(iv)

                    // Clicking a thumbnail changes the preview and currentDisplayedImagePath
                    // together, so a later delete-photo press targets this image.
                    setOnClickListener {
                        try {
                            // Swap preview photo
                            currentDisplayedImagePath = path
                            val bmMain = BitmapFactory.decodeFile(path)
                            binding.ivDetailImage.setImageBitmap(bmMain)
                            binding.ivDetailImage.visibility = View.VISIBLE
                            binding.btnDeletePhoto.visibility = View.VISIBLE

                            // Visual feedback on active thumbnail wrapper card
                            for (i in 0 until binding.layoutGalleryThumbnails.childCount) {
                                val child = binding.layoutGalleryThumbnails.getChildAt(i) as? MaterialCardView
                                child?.strokeColor = Color.parseColor("#CBD5E1")
                            }
                            strokeColor = Color.parseColor("#EE4D2D")
                        } catch (ex: Exception) {
                            // ignore
                        }
                    }
                }
                binding.layoutGalleryThumbnails.addView(card)
            }
        } else {
            binding.scrollGallery.visibility = View.GONE
        }
    }

    private fun setupActions() {
        binding.btnBack.setOnClickListener { finish() }

        binding.btnOpenLink.setOnClickListener {
            // Nothing happens for a null or blank URL. A device with no app for ACTION_VIEW makes
            // startActivity throw, which the catch turns into a toast.
            val url = product?.originalUrl
            if (!url.isNullOrBlank()) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Tidak dapat membuka link", Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.btnCopyLink.setOnClickListener {
            // With no product an empty string is copied, and the success toast is still shown.
            val url = product?.originalUrl ?: ""
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Product URL", url)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Tautan berhasil disalin!", Toast.LENGTH_SHORT).show()
        }

        binding.btnDeletePhoto.setOnClickListener {
            // The path is captured when the button is pressed, so the dialog deletes the photo
            // shown at that moment even if the preview changes meanwhile.
            val targetPath = currentDisplayedImagePath ?: return@setOnClickListener
            val p = product ?: return@setOnClickListener
            
            AlertDialog.Builder(this)
                .setTitle("Hapus Foto Ini")
                .setMessage("Yakin ingin menghapus foto yang sedang ditampilkan dari produk ini?")
                .setPositiveButton("Hapus") { _, _ ->
                    deleteSpecificPhoto(p, targetPath)
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        binding.btnDelete.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Hapus Produk")
                .setMessage("Yakin ingin menghapus produk ini dari koleksi lokal?")
                .setPositiveButton("Hapus") { _, _ ->
                    product?.let { dbHelper.delete(it.id) }
                    Toast.makeText(this, "Produk dihapus", Toast.LENGTH_SHORT).show()
                    finish()
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        binding.btnSingleExportZip.setOnClickListener {
            val p = product ?: return@setOnClickListener
            // lifecycleScope runs this on the main thread and cancels it when the activity is
            // destroyed.
            lifecycleScope.launch {
                val exporter = ProductExporter(this@ProductDetailActivity)
                val zipFile = exporter.exportToZip(listOf(p))
                
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws if the zip lies outside that provider's configured paths.
                val externalUri = FileProvider.getUriForFile(
                    this@ProductDetailActivity,
                    "${packageName}.fileprovider",
                    zipFile
                )
                
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/zip"
                shareIntent.putExtra(Intent.EXTRA_STREAM, externalUri)
                // Without this flag the receiving app could not read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(shareIntent, "Bagikan Paket ZIP Produk"))
            }
        }
    }

    /**
     * Example: imagePaths [a, b, c] with primary a; deleting a leaves [b, c] with primary b.
     * Deleting b instead keeps primary a, and deleting the only photo leaves an empty list with a
     * null primary.
     */
    private fun deleteSpecificPhoto(p: ProductItem, targetPath: String) {
        // Filter out the targeted photo path
        val updatedPaths = p.imagePaths.filter { it != targetPath }
        
        // Select a new primary image if we just deleted the primary photo
        val newPrimary = if (p.primaryImagePath == targetPath) {
            // The filter removes every entry equal to targetPath, so duplicates of the same path
            // all go at once.
            updatedPaths.firstOrNull()
        } else {
            p.primaryImagePath
        }

        // Recalculate product completeness
        val (newStatus, newMissing) = ProductItem.calculateCompleteness(
            p.title,
            p.description,
            p.originalUrl,
            updatedPaths // the filtered multi photo list
        )

        // copy keeps every other field, such as id, title and createdAt, and only refreshes
        // updatedAt.
        val updated = p.copy(
            imagePaths = updatedPaths,
            primaryImagePath = newPrimary,
            completenessStatus = newStatus,
            missingFields = newMissing,
            updatedAt = System.currentTimeMillis()
        )

        // Save local persistence
        dbHelper.update(updated)

        // Delete physical file, only when it lies in internal app storage
        try {
            val f = File(targetPath)
            // Only files whose absolute path starts with the app's filesDir are deleted; a photo
            // stored elsewhere is unlinked from the product but left on disk.
            if (f.exists() && f.absolutePath.startsWith(filesDir.absolutePath)) {
                f.delete()
            }
        } catch (e: Exception) {
            // ignore
        }

        // Reload product to refresh UI preview and thumbnails strip
        loadProduct(p.id)
        Toast.makeText(this, "Foto dihapus dari galeri produk", Toast.LENGTH_SHORT).show()

        // Sync the updated product if a license is activated
        if (licenseManager.isActivated) {
            // Runs on the IO dispatcher after the local save, with the already-built updated item.
            // A failed sync is swallowed, so the local change stays in place either way.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    apiClient.syncProduct(updated, replaceGallery = true)
                } catch (e: Exception) {
                    // ignore silent sync failure
                }
            }
        }
    }
}
