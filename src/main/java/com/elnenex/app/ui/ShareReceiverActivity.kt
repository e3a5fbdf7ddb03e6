/*
 * Turns a shared text, a shared image or a link passed by hand into a product preview form, then
 * stores it as a product. onCreate wires the buttons and routes the intent to processSharedText,
 * which pulls out a URL and title, looks for a stored item with the same URL, and for http(s)
 * links fetches page metadata and downloads images before refreshing the preview. The duplicate,
 * primary image path, platform and gallery paths are shared state read by updatePreviewUI and
 * saveProduct. A save pressed before the metadata coroutine finishes uses whatever has been filled
 * in so far.
 */
package com.elnenex.app.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import com.elnenex.app.databinding.ActivitySharePreviewBinding
import com.elnenex.app.network.CollectorApiClient
import com.elnenex.app.parser.ProductUrlParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareReceiverActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySharePreviewBinding
    private lateinit var dbHelper: ProductDbHelper
    private lateinit var urlParser: ProductUrlParser

    /**
     * Stored item whose URL matches the shared one; when set, the update button is shown and
     * saveProduct can overwrite it.
     */
    private var duplicateItem: ProductItem? = null
    /**
     * Path of the primary image; a shared image is written here before any scraped image, and
     * scraped images fill it only while it is still null.
     */
    private var downloadedImagePath: String? = null
    /**
     * Starts at "general", is set from the extracted URL, and is then overwritten by the platform
     * that the fetched metadata reports.
     */
    private var detectedPlatform: String = "general"
    /**
     * Local paths of the downloaded catalogue images; when not empty, this list takes precedence
     * over downloadedImagePath as the item's image list.
     */
    private val allGalleryPaths = mutableListOf<String>()
    private var rawSharedText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySharePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dbHelper = ProductDbHelper(this)
        urlParser = ProductUrlParser(this)

        setupListeners()
        handleIncomingIntent(intent)
    }

    private fun setupListeners() {
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { saveProduct(isUpdate = false) }
        binding.btnUpdateExisting.setOnClickListener { saveProduct(isUpdate = true) }
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }

        // A null MIME type becomes "", so it falls to the last branch and is handled as text.
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val mimeType = intent.type ?: ""
                if (mimeType.startsWith("text/")) {
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
                    processSharedText(sharedText)
                } else if (mimeType.startsWith("image/")) {
                    val imageUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                    val extraText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
                    // Save this image and search for a URL in the extra text
                    processSharedImageAndText(imageUri, extraText)
                } else {
                    // Other mime types
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
                    processSharedText(sharedText)
                }
            }
            else -> {
                // Launched manually
                val sharedText = intent.getStringExtra("manual_url") ?: ""
                if (sharedText.isNotBlank()) {
                    processSharedText(sharedText)
                } else {
                    finish()
                }
            }
        }
    }

    private fun processSharedImageAndText(imageUri: Uri?, sharedText: String) {
        binding.layoutLoading.visibility = View.VISIBLE
        // The image is saved before processSharedText runs, so downloadedImagePath is already set
        // and scraped images only go into the gallery list.
        lifecycleScope.launch {
            if (imageUri != null) {
                // Save the shared image URI to local storage
                downloadedImagePath = urlParser.saveImageLocally(imageUri.toString())
            }
            // Process any URL inside the shared text
            processSharedText(sharedText)
        }
    }

    private fun processSharedText(text: String) {
        rawSharedText = text
        // When the text holds no URL, the whole trimmed text is used as the URL, and the title
        // below stays empty.
        val extractedUrl = urlParser.extractUrlFromText(text) ?: text.trim()

        // 1. Initial State Setup
        binding.etUrl.setText(extractedUrl)
        
        val extractedTitle = if (urlParser.extractUrlFromText(text) != null) {
            urlParser.extractSharedTextWithoutUrl(text, extractedUrl)
        } else {
            ""
        }
        val cleanedTitle = urlParser.cleanTitle(extractedTitle)
        if (!cleanedTitle.isNullOrBlank()) {
            binding.etTitle.setText(cleanedTitle)
        }

        // This platform is only a first guess; for http(s) links the metadata result replaces it.
        detectedPlatform = urlParser.detectPlatform(extractedUrl)

        // 2. Check duplicate in database
        duplicateItem = dbHelper.findDuplicate(extractedUrl)
        if (duplicateItem != null) {
            binding.cardDuplicate.visibility = View.VISIBLE
            binding.btnUpdateExisting.visibility = View.VISIBLE
            binding.tvDuplicateDetail.text = "Tautan ini sudah pernah disimpan pada ${duplicateItem!!.title}."
        }

        // 3. Check if shared text contains URL to fetch web metadata
        if (extractedUrl.startsWith("http://") || extractedUrl.startsWith("https://")) {
            binding.layoutLoading.visibility = View.VISIBLE
            lifecycleScope.launch {
                val metadata = urlParser.resolveAndParseMetadata(extractedUrl)
                
                detectedPlatform = metadata.platform
                
                // Autofill title from metadata
                if (!metadata.title.isNullOrBlank()) {
                    // A metadata title replaces the title cleaned from the shared text, while the
                    // description is filled only when the field is still blank.
                    binding.etTitle.setText(metadata.title)
                }
                // Autofill description if blank
                if (binding.etDescription.text.isNullOrBlank() && !metadata.description.isNullOrBlank()) {
                    binding.etDescription.setText(metadata.description)
                }
                
                // Gather all potential scraped image URLs
                val scrapedImageUrls = if (metadata.galleryImages.isNotEmpty()) {
                    metadata.galleryImages
                } else {
                    listOfNotNull(metadata.imageUrl)
                }
                
                // Download up to 9 images to local storage
                val fetchedPaths = urlParser.saveImagesLocally(scrapedImageUrls, 9)
                // The list is cleared before it is refilled, so a later run never keeps paths from
                // an earlier link.
                allGalleryPaths.clear()
                allGalleryPaths.addAll(fetchedPaths)
                
                // Update primary preview image path if it's missing
                if (downloadedImagePath == null && fetchedPaths.isNotEmpty()) {
                    downloadedImagePath = fetchedPaths.firstOrNull()
                }
                
                updatePreviewUI()
                binding.layoutLoading.visibility = View.GONE
            }
        } else {
            // Plain text shared
            binding.layoutLoading.visibility = View.GONE
            updatePreviewUI()
        }
    }

    private fun updatePreviewUI() {
        // Show image preview
        if (!downloadedImagePath.isNullOrBlank() && File(downloadedImagePath!!).exists()) {
            binding.cardImagePreview.visibility = View.VISIBLE
            // The catch swallows any exception from decoding or setting the bitmap, leaving the
            // card visible without a new image.
            try {
                val bm = BitmapFactory.decodeFile(downloadedImagePath)
                binding.ivPreview.setImageBitmap(bm)
            } catch (e: Exception) {
                // Ignore decoding failures
            }
        } else {
            binding.cardImagePreview.visibility = View.GONE
        }

        // Evaluate Completeness
        val title = binding.etTitle.text?.toString() ?: ""
        val desc = binding.etDescription.text?.toString() ?: ""
        val url = binding.etUrl.text?.toString() ?: ""
        
        // Example: with three gallery paths the list has three entries and the badge reads " (3
        // Foto Katalog)". With no gallery and only a shared image it has one entry and gets no
        // count suffix.
        val imgList = if (allGalleryPaths.isNotEmpty()) allGalleryPaths else (downloadedImagePath?.let { listOf(it) } ?: emptyList())
        val (status, missing) = ProductItem.calculateCompleteness(title, desc, url, imgList)
        
        // The colours mark the two states: one pair for complete data, another for the list of
        // missing fields returned by calculateCompleteness.
        if (status == ProductItem.STATUS_COMPLETE) {
            val imgCountText = if (imgList.size > 1) " (${imgList.size} Foto Katalog)" else ""
            binding.tvCompletenessBadge.text = "✓ Data Lengkap$imgCountText"
            binding.tvCompletenessBadge.setBackgroundColor(Color.parseColor("#D1FAE5"))
            binding.tvCompletenessBadge.setTextColor(Color.parseColor("#059669"))
        } else {
            binding.tvCompletenessBadge.text = "⚠️ Belum Lengkap: ${missing.joinToString(", ")}"
            binding.tvCompletenessBadge.setBackgroundColor(Color.parseColor("#FEF3C7"))
            binding.tvCompletenessBadge.setTextColor(Color.parseColor("#D97706"))
        }
    }

    private fun saveProduct(isUpdate: Boolean) {
        val title = binding.etTitle.text?.toString()?.trim() ?: ""
        val description = binding.etDescription.text?.toString()?.trim() ?: ""
        val url = binding.etUrl.text?.toString()?.trim() ?: ""

        // This uses the same list rule as updatePreviewUI, so the saved status matches the badge
        // the user saw, but here the fields are trimmed first.
        val imagePathsList = if (allGalleryPaths.isNotEmpty()) allGalleryPaths else (downloadedImagePath?.let { listOf(it) } ?: emptyList())
        val (status, missing) = ProductItem.calculateCompleteness(title, description, url, imagePathsList)

        // An update needs both the button and a found duplicate; otherwise a new item is inserted.
        if (isUpdate && duplicateItem != null) {
            // Blank fields and an empty image list keep the stored values. URL and platform are
            // not in the copy, so they stay as stored.
            val updated = duplicateItem!!.copy(
                title = title.ifBlank { duplicateItem!!.title },
                description = description.ifBlank { duplicateItem!!.description },
                imagePaths = imagePathsList.ifEmpty { duplicateItem!!.imagePaths },
                primaryImagePath = downloadedImagePath ?: duplicateItem!!.primaryImagePath,
                completenessStatus = status,
                missingFields = missing,
                updatedAt = System.currentTimeMillis()
            )
            dbHelper.update(updated)
            Toast.makeText(this, "Produk berhasil diperbarui!", Toast.LENGTH_SHORT).show()
        } else {
            // Both originalUrl and affiliateUrl take the edited URL field text.
            val item = ProductItem(
                title = title,
                description = description,
                originalUrl = url,
                affiliateUrl = url,
                platform = detectedPlatform,
                imagePaths = imagePathsList,
                primaryImagePath = downloadedImagePath,
                completenessStatus = status,
                missingFields = missing,
                sourceMethod = "SHARE_INTENT"
            )
            dbHelper.insert(item)

            // Push to the collector API in the background
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val client = CollectorApiClient(applicationContext)
                    // A failure result is reported by a toast on the main thread, while exceptions
                    // thrown by the client are caught below and produce no message.
                    client.syncProduct(item).onFailure { e ->
                        withContext(Dispatchers.Main) {
                            Toast.makeText(applicationContext, "Gagal sinkron ke Cloud: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) { // silenced
                }
            }

            Toast.makeText(this, "Produk tersimpan!", Toast.LENGTH_SHORT).show()
        }

        // Open main screen in a new task, clearing activities above it
        val mainIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes the activities above an existing MainActivity, and NEW_TASK lets it
        // start from a share entry that may run in another app's task.
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mainIntent)
        finish()
    }
}
