/*
 * Turns a shared product link into metadata, local image files and gallery lists for the app, and
 * finds product photos the user has just downloaded to the device. resolveAndParseMetadata fetches
 * the page and reads its meta tags, cleans them with cleanTitle, cleanDescription and
 * cleanImageUrl, and for Shopee links adds images from the item API and from hashes found in the
 * HTML. saveImagesLocally and saveImageLocally copy chosen images into the app's private
 * product_images folder. scanRecentShopeeDownloads and markDownloadsConsumed share a preferences
 * list of file names already taken, so each downloaded photo is picked up at most once across
 * scans.
 */
package com.elnenex.app.parser

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds one HTTP client and one preferences handle. The suspend methods move their network and
 * file work onto the IO dispatcher; the scanning and marking methods do not switch threads, so
 * callers should run them off the main thread.
 */
class ProductUrlParser(private val context: Context) {

    /**
     * Redirects are followed for both plain and TLS hops, so after a call the response's request
     * URL is the final landing URL. resolveAndParseMetadata reports that URL as resolvedUrl, and
     * the Shopee ID patterns are matched against it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Opened lazily on first use. It stores the consumed download names read by
     * getConsumedFileNames and written by markDownloadsConsumed.
     */
    private val downloadPrefs by lazy {
        context.getSharedPreferences("consumed_shopee_downloads", Context.MODE_PRIVATE)
    }

    /**
     * Returns names oldest first. The newline-joined string is split, and blank entries from empty
     * lines are dropped. With no stored data at all the result is an empty list.
     */
    private fun getConsumedFileNames(): List<String> {
        // The ordered list keeps recency; the unordered set stored by earlier versions is read
        // only when it is absent.
        return downloadPrefs.getString("consumed_order", null)?.split("\n")?.filter { it.isNotBlank() }
            ?: downloadPrefs.getStringSet("consumed_names", emptySet())?.toList() ?: emptyList()
    }

    companion object {
        // WhatsApp link-preview User-Agent used for the page request
        const val BOT_USER_AGENT = "WhatsApp/2.23.20.76 A"

        // Fallback bot UA
        const val FALLBACK_BOT_UA = "Twitterbot/1.0"

        private val URL_REGEX = Pattern.compile("(https?://[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(?:/[^\\s]*)?)", Pattern.CASE_INSENSITIVE)
    }

    /**
     * Only the first URL in the text is returned. Text with no match gives null.
     */
    fun extractUrlFromText(text: String): String? {
        val matcher = URL_REGEX.matcher(text)
        return if (matcher.find()) {
            matcher.group(1)?.trim()
        } else {
            null
        }
    }

    fun extractSharedTextWithoutUrl(text: String, url: String): String {
        return text.replace(url, "").trim().replace(Regex("\\s+"), " ")
    }

    fun detectPlatform(url: String): String {
        val lower = url.lowercase()
        return when {
            lower.contains("tiktok") || lower.contains("tokopedia.com") -> "tiktok"
            lower.contains("shopee") || lower.contains("shp.ee") -> "shopee"
            lower.contains("tokopedia.link") -> "tokopedia"
            else -> "general"
        }
    }

    /**
     * Never throws for network or parse errors. The catch returns whatever fields had been set by
     * then, without the gallery extras. If the fetch itself fails, resolvedUrl is the raw URL and
     * every other field is null. A failure after Step 2 can return title, description and image
     * values that have not been cleaned.
     */
    suspend fun resolveAndParseMetadata(rawUrl: String): ParsedMetadata = withContext(Dispatchers.IO) {
        val detectedPlatform = detectPlatform(rawUrl)
        var workingUrl = rawUrl
        var title: String? = null
        var description: String? = null
        var imageUrl: String? = null

        try {
            // Step 1: Fetch the page
            val request = Request.Builder()
                .url(rawUrl)
                .header("User-Agent", BOT_USER_AGENT)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "id-ID,id;q=0.9,en-US;q=0.8,en;q=0.7")
                .build()

            val response = client.newCall(request).execute()
            // Final URL after redirects
            workingUrl = response.request.url.toString()
            // A missing body becomes an empty string. Every extractor then finds nothing and the
            // fields stay null.
            val html = response.body?.string() ?: ""

            // ── Step 2: Parse HTML meta tags ──
            title = extractMetaContent(html, "og:title")
            // Each field falls back to the next source only when the previous result is null or
            // blank. The title's last resort is the HTML <title> element.
            if (title.isNullOrBlank()) title = extractMetaContent(html, "twitter:title")
            if (title.isNullOrBlank()) title = extractTagContent(html, "title")

            description = extractMetaContent(html, "og:description")
            if (description.isNullOrBlank()) description = extractMetaContent(html, "twitter:description")
            if (description.isNullOrBlank()) description = extractMetaContent(html, "description")

            imageUrl = extractMetaContent(html, "og:image")
            if (imageUrl.isNullOrBlank()) imageUrl = extractMetaContent(html, "twitter:image")
            if (imageUrl.isNullOrBlank()) imageUrl = extractMetaContent(html, "og:square_image")

            // Step 3: Clean results
            title = cleanTitle(title)
            description = cleanDescription(description)
            imageUrl = cleanImageUrl(imageUrl)

            // Step 4: Build gallery list
            val allGalleryUrls = mutableListOf<String>()
            // The cleaned meta image comes first in the gallery. Shopee images are then appended
            // in their own order, skipping any that are already listed.
            if (!imageUrl.isNullOrBlank()) allGalleryUrls.add(imageUrl!!)

            // Step 5: Shopee-specific gallery extraction
            if (detectedPlatform == "shopee") {
                val extractedShopeeImages = extractShopeeGallery(workingUrl, html)
                for (img in extractedShopeeImages) {
                    if (!allGalleryUrls.contains(img)) {
                        allGalleryUrls.add(img)
                    }
                }
            }

            // If cleanImageUrl rejected the meta image, the first Shopee gallery image becomes the
            // primary image. If the gallery is empty too, imageUrl is null.
            val primaryImage = imageUrl ?: allGalleryUrls.firstOrNull()

            ParsedMetadata(
                title = title,
                description = description,
                imageUrl = primaryImage,
                galleryImages = allGalleryUrls,
                resolvedUrl = workingUrl,
                platform = detectedPlatform
            )
        } catch (e: Exception) {
            ParsedMetadata(
                title = title,
                description = description,
                imageUrl = imageUrl,
                galleryImages = if (imageUrl != null) listOf(imageUrl!!) else emptyList(),
                resolvedUrl = workingUrl,
                platform = detectedPlatform
            )
        }
    }

    /**
     * Tries three ID formats on the resolved URL, then gathers image URLs from the item API and
     * from two regex scans of the HTML. Each source adds to one list, and the list is
     * de-duplicated at the end. The two HTML scans run even when no IDs were found.
     */
    private fun extractShopeeGallery(resolvedUrl: String, html: String): List<String> {
        val images = mutableListOf<String>()
        var shopId: String? = null
        var itemId: String? = null

        // Shop and item IDs from the resolved URL
        val idPattern1 = Pattern.compile("-i\\.(\\d+)\\.(\\d+)")
        // Example: a URL path ending "Sepatu-i.123.456789" yields shop ID 123 and item ID 456789.
        val m1 = idPattern1.matcher(resolvedUrl)
        if (m1.find()) {
            shopId = m1.group(1)
            itemId = m1.group(2)
        } else {
            val idPattern2 = Pattern.compile("/(?:product|opaanlp)/(\\d+)/(\\d+)")
            val m2 = idPattern2.matcher(resolvedUrl)
            if (m2.find()) {
                shopId = m2.group(1)
                itemId = m2.group(2)
            } else {
                // In the query-string form the item ID comes before the shop ID, so the two groups
                // are assigned the other way round from the first two patterns.
                val idPattern3 = Pattern.compile("item_?id=(\\d+).*?shop_?id=(\\d+)")
                val m3 = idPattern3.matcher(resolvedUrl)
                if (m3.find()) {
                    itemId = m3.group(1)
                    shopId = m3.group(2)
                }
            }
        }

        // --- STRATEGY 1: Fetch JSON from Shopee's item API ---
        if (!shopId.isNullOrBlank() && !itemId.isNullOrBlank()) {
            // Any network error, HTTP failure or JSON parse error here leaves the image list
            // unchanged, and the HTML strategies still run.
            try {
                val apiUrl = "https://shopee.co.id/api/v4/item/get?itemid=$itemId&shopid=$shopId"
                val apiRequest = Request.Builder()
                    .url(apiUrl)
                    .header("Referer", "https://shopee.co.id/product/$shopId/$itemId")
                    .header("X-Api-Source", "rweb")
                    .header("X-Shopee-Language", "id")
                    .header("Accept", "application/json")
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; RMX3151) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .build()
                val response = client.newCall(apiRequest).execute()
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    // A quick text check that skips JSON parsing for bodies that cannot hold image
                    // fields. Malformed JSON throws, and the catch below absorbs it.
                    if (body.contains("\"images\"") || body.contains("\"image\"")) {
                        val jsonObj = JSONObject(body)
                        // Different response structure variations in Shopee API
                        val dataObj = jsonObj.optJSONObject("data")
                        // Looks for the item object under data.item first, then treats data itself
                        // as the item, then tries a top-level item.
                        val item = dataObj?.optJSONObject("item") ?: jsonObj.optJSONObject("data") ?: jsonObj.optJSONObject("item")
                        if (item != null) {
                            // Parse base images array
                            val imagesArray = item.optJSONArray("images")
                            if (imagesArray != null) {
                                // Each entry is taken as a file hash and turned into a CDN URL.
                                // Blank entries are skipped.
                                for (i in 0 until imagesArray.length()) {
                                    val hash = imagesArray.optString(i)
                                    if (hash.isNotBlank()) {
                                        images.add("https://down-id.img.susercontent.com/file/$hash")
                                    }
                                }
                            }

                            // Parse models' variant images
                            val modelsArray = item.optJSONArray("models")
                            if (modelsArray != null) {
                                for (i in 0 until modelsArray.length()) {
                                    val modelObj = modelsArray.optJSONObject(i)
                                    val modelImg = modelObj?.optString("extinfo") ?: modelObj?.optString("image")
                                    if (!modelImg.isNullOrBlank() && modelImg != "null") {
                                        images.add("https://down-id.img.susercontent.com/file/$modelImg")
                                    }
                                }
                            }
                        }
                    }
                } else response.close()
            } catch (e: Exception) {
                // Silently fail and continue with other strategies
            }
        }

        // --- STRATEGY 2: Regex extraction for DOWN-ID format hashes found inline in the HTML text ---
        val richHashPattern = Pattern.compile("(?:down-id\\.img\\.susercontent\\.com/file/|https?://cf\\.shopee\\.co\\.id/file/)([a-zA-Z0-9_-]{20,})")
        // Picks up hashes that follow a known image-host path in the page text. The pattern itself
        // requires at least 20 characters.
        val richHashMatcher = richHashPattern.matcher(html)
        while (richHashMatcher.find()) {
            val hash = richHashMatcher.group(1)
            // Accepts only hashes of 25 to 55 characters and drops matches that end like script or
            // stylesheet names.
            if (!hash.isNullOrBlank() && hash.length >= 25 && hash.length < 56 && !hash.endsWith(".js") && !hash.endsWith(".css")) {
                images.add("https://down-id.img.susercontent.com/file/$hash")
            }
        }

        // --- STRATEGY 3: Region-prefixed image hashes anywhere in the HTML ---
        val simpleHashPattern = Pattern.compile("((?:id|sg|my|th|vn|ph|br)-[a-zA-Z0-9_-]{20,})")
        // Finds region-prefixed tokens such as "id-" followed by 20 or more characters anywhere in
        // the HTML. The prefix stays part of the hash in the built URL.
        val simpleHashMatcher = simpleHashPattern.matcher(html)
        while (simpleHashMatcher.find()) {
            val hash = simpleHashMatcher.group(1)
            // Uses the same 25 to 55 character bound. The prefix counts toward the length.
            if (!hash.isNullOrBlank() && hash.length >= 25 && hash.length < 56) {
                images.add("https://down-id.img.susercontent.com/file/$hash")
            }
        }

        // distinct keeps the first occurrence of each URL, so API images stay ahead of the regex
        // finds.
        return images.distinct()
    }

    /**
     * Returns the absolute path of a new non-empty file in product_images, or null. Only http(s),
     * content and file sources are accepted, and any exception also gives null.
     */
    suspend fun saveImageLocally(source: String): String? = withContext(Dispatchers.IO) {
        try {
            val imagesDir = File(context.filesDir, "product_images")
            if (!imagesDir.exists()) {
                imagesDir.mkdirs()
            }
            // A millisecond timestamp plus six UUID characters makes each call write to a new file
            // name.
            val destFile = File(imagesDir, "prod_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.jpg")

            // The http branch returns early on success. The content and file branch falls through
            // to the existence and size check below, which also catches an input stream that could
            // not be opened.
            when {
                source.startsWith("http://") || source.startsWith("https://") -> {
                    // Strip a trailing @suffix from the image URL
                    val cleanedUrl = source.replace(Regex("@[a-zA-Z0-9_]+$"), "")

                    // Browser-like User-Agent and Shopee referer for the image download
                    val downloadRequest = Request.Builder()
                        .url(cleanedUrl)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .header("Referer", "https://shopee.co.id/")
                        .build()

                    val response = client.newCall(downloadRequest).execute()
                    val body = response.body
                    // An error status (its body is an error page, not an image) or an empty or
                    // missing body writes nothing, so the final existence check below returns null.
                    val bytes = response.use { if (it.isSuccessful) body?.bytes() else null }
                    if (bytes != null && bytes.isNotEmpty()) {
                        destFile.writeBytes(bytes)
                        return@withContext destFile.absolutePath
                    }
                }
                // openInputStream returning null skips the copy, so destFile is never created and
                // the final check returns null.
                source.startsWith("content://") || source.startsWith("file://") -> {
                    val uri = Uri.parse(source)
                    context.contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(destFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                }
                else -> return@withContext null
            }

            // A file that exists but is empty is still reported as null.
            if (destFile.exists() && destFile.length() > 0) destFile.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Downloads one at a time, in order. The result keeps the source order and leaves out
     * failures, so it can hold fewer than maxImages paths.
     */
    suspend fun saveImagesLocally(sources: List<String>, maxImages: Int = 18): List<String> = withContext(Dispatchers.IO) {
        val results = mutableListOf<String>()
        // Blanks are dropped and duplicates removed before the cap. With the default cap of 18
        // that means up to 18 distinct sources are tried.
        val uniqueSources = sources
            .filter { it.isNotBlank() }
            .distinct()
            .take(maxImages)

        for (src in uniqueSources) {
            val localPath = saveImageLocally(src)
            if (!localPath.isNullOrBlank() && File(localPath).exists() && File(localPath).length() > 0L) {
                results.add(localPath)
            }
        }
        results
    }

    /**
     * Removing and then re-adding each name moves it to the newest end. Example: stored [a, b, c]
     * marked with [b] becomes [a, c, b]. Blank names are ignored, and an all-blank input writes
     * nothing.
     */
    fun markDownloadsConsumed(fileNames: Collection<String>) {
        val names = fileNames.filter { it.isNotBlank() }
        if (names.isEmpty()) return
        val existing = getConsumedFileNames().toMutableList()
        for (name in names) {
            existing.remove(name)
            existing.add(name)
        }
        // takeLast keeps the most recently marked 300 names, so the oldest fall out first.
        val trimmed = if (existing.size > 300) existing.takeLast(300) else existing
        // apply() writes asynchronously. The stored value is an ordered list of at most 300 names.
        downloadPrefs.edit().putString("consumed_order", trimmed.joinToString("\n")).apply()
    }

    /**
     * Finds a "id-" or "sg-" name with an eight-digit segment and returns up to six characters of
     * the text after the last dash. Example: "id-12345678-AbCdEfGh" gives "AbCdEf", and
     * "id-12345678-abc-xyz" gives "xyz". Returns null when there is no match.
     */
    fun extractBatchPrefix(hashOrUrl: String?): String? {
        if (hashOrUrl.isNullOrBlank()) return null
        val m = Pattern.compile("((?:id|sg)-\\d{8}-[a-zA-Z0-9_-]+)").matcher(hashOrUrl)
        if (!m.find()) return null
        val hash = m.group(1) ?: return null
        val parts = hash.split("-")
        val tail = parts.lastOrNull() ?: return null
        // A tail shorter than six characters is returned whole. A hash ending in a dash leaves an
        // empty tail and so returns an empty string.
        return if (tail.length >= 6) tail.substring(0, 6) else tail
    }

    /**
     * Queries MediaStore for images added inside a recent time window, newest first. It keeps only
     * names that carry a region hash and are not already consumed, and returns each hash at most
     * once. If that finds nothing, it falls back to listing the public Downloads folder.
     */
    fun scanRecentShopeeDownloads(
        maxAgeSeconds: Long = 180,
        minTimestampSec: Long? = null,
        copyFiles: Boolean = true,
        excludePrefixes: Set<String> = emptySet()
    ): List<LocalGalleryImage> {
        val result = mutableListOf<LocalGalleryImage>()
        val seenHashes = mutableSetOf<String>()
        val consumedNames = getConsumedFileNames()

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
        )

        // Example: now 1,000,000 s and maxAgeSeconds 180 give a window start of 999,820. A
        // minTimestampSec of 999,900 raises the bound to 999,900; one of 999,000 leaves it at
        // 999,820.
        val windowStartSec = System.currentTimeMillis() / 1000 - maxAgeSeconds
        val effectiveMin = if (minTimestampSec != null) maxOf(windowStartSec, minTimestampSec) else windowStartSec
        val selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?"
        val selectionArgs = arrayOf(effectiveMin.toString())
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        val hashPattern = Pattern.compile("((?:id|sg)-\\d{8}-[a-zA-Z0-9_-]+)")
        
        val imagesDir = File(context.filesDir, "product_images")
        if (!imagesDir.exists()) imagesDir.mkdirs()

        try {
            context.contentResolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val addedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)

                var newestScannedTime: Long? = null
                // Rows arrive newest first because of the DATE_ADDED DESC sort. The 90-second
                // cutoff below depends on this order.
                while (cursor.moveToNext()) {
                    val fileName = cursor.getString(nameCol) ?: ""
                    val rawPath = cursor.getString(dataCol) ?: ""

                    // consumedNames is read once before the loop. Names marked during this call
                    // are not in it, but those rows are skipped by their own continue.
                    if (consumedNames.contains(fileName)) continue

                    val id = cursor.getLong(idCol)
                    val itemCreationTime = cursor.getLong(addedCol)

                    val matcher = hashPattern.matcher(fileName)
                    if (matcher.find()) {
                        val hashStr = matcher.group(1) ?: continue
                        val prefix = extractBatchPrefix(hashStr)

                        // A name whose batch prefix the caller excludes is marked consumed, so
                        // later scans skip it without matching it again.
                        if (prefix != null && excludePrefixes.contains(prefix)) {
                            markDownloadsConsumed(listOf(fileName))
                            continue
                        }

                        // The first kept row sets the batch time. Example: newest at 1,000 s, a
                        // row at 905 s gives 95 > 90 and stops the scan, and every older row is
                        // skipped with it.
                        if (newestScannedTime == null) {
                            newestScannedTime = itemCreationTime
                        } else {
                            if (newestScannedTime - itemCreationTime > 90) {
                                break
                            }
                        }

                        // add returns false for a hash seen earlier, so a second copy of the same
                        // image is ignored.
                        if (seenHashes.add(hashStr)) {
                            val cdnUrl = "https://down-id.img.susercontent.com/file/$hashStr"
                            
                            if (copyFiles) {
                                val copiedPath = copyStreamToPrivate(imagesDir, collection, id, rawPath, hashStr)
                                // If neither copy method succeeds, the shared-storage path is used
                                // instead.
                                val finalPath = copiedPath ?: rawPath
                                if (finalPath.isNotBlank()) {
                                    result.add(LocalGalleryImage(localPath = finalPath, cdnUrl = cdnUrl, hash = hashStr, fileName = fileName))
                                }
                            } else if (rawPath.isNotBlank()) {
                                result.add(LocalGalleryImage(localPath = rawPath, cdnUrl = cdnUrl, hash = hashStr, fileName = fileName))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ProductUrlParser", "scanRecentShopeeDownloads error: ${e.message}")
        }

        // This runs only when the MediaStore pass produced nothing, whether it found no rows or
        // threw. seenHashes carries over, but by then it holds no kept hashes.
        if (result.isEmpty()) {
            try {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir.exists() && downloadsDir.isDirectory) {
                    // File times are in milliseconds, so the window bound and the 90-second gap
                    // (90,000 ms below) are scaled by 1000.
                    val cutoffMillis = effectiveMin * 1000L
                    val files = downloadsDir.listFiles { file -> 
                        file.isFile && file.lastModified() >= cutoffMillis && file.name.endsWith(".jpg", ignoreCase = true) && !consumedNames.contains(file.name) 
                    }?.sortedByDescending { it.lastModified() } ?: emptyList()

                    var newestScanMillis: Long? = null
                    for (f in files) {
                        val matcher = hashPattern.matcher(f.name)
                        if (matcher.find()) {
                            val hashStr = matcher.group(1) ?: continue
                            val prefix = extractBatchPrefix(hashStr)

                            if (prefix != null && excludePrefixes.contains(prefix)) {
                                markDownloadsConsumed(listOf(f.name))
                                continue
                            }

                            if (newestScanMillis == null) {
                                newestScanMillis = f.lastModified()
                            } else if (newestScanMillis - f.lastModified() > 90000L) {
                                break
                            }

                            if (seenHashes.add(hashStr)) {
                                val cdnUrl = "https://down-id.img.susercontent.com/file/$hashStr"
                                if (copyFiles) {
                                    // A copy that throws or leaves an empty file is skipped
                                    // silently, and that hash stays in seenHashes.
                                    val dest = File(imagesDir, "prod_${System.currentTimeMillis()}_${hashStr}.jpg")
                                    try {
                                        f.copyTo(dest, overwrite = true)
                                        if (dest.exists() && dest.length() > 0) {
                                            result.add(LocalGalleryImage(localPath = dest.absolutePath, cdnUrl = cdnUrl, hash = hashStr, fileName = f.name))
                                        }
                                    } catch (e: Exception) { }
                                } else {
                                    result.add(LocalGalleryImage(localPath = f.absolutePath, cdnUrl = cdnUrl, hash = hashStr, fileName = f.name))
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
        }
        return result
    }

    /**
     * Copies through the raw file path first. If that fails, it reads through the MediaStore URI
     * built from the row ID. Returns the copied path, or null when both ways fail.
     */
    private fun copyStreamToPrivate(imagesDir: File, collection: Uri, id: Long, rawPath: String, hash: String): String? {
        try {
            val sourceFile = File(rawPath)
            if (sourceFile.exists() && sourceFile.length() > 0) {
                val destFile = File(imagesDir, "prod_${System.currentTimeMillis()}_${hash}.jpg")
                sourceFile.copyTo(destFile, overwrite = true)
                if (destFile.exists() && destFile.length() > 0) return destFile.absolutePath
            }
        } catch (e: Exception) {
        }
        // This is reached when the raw file is missing, is empty, or the copy threw.
        try {
            val fileUri = ContentUris.withAppendedId(collection, id)
            context.contentResolver.openInputStream(fileUri)?.use { input ->
                val destFile = File(imagesDir, "prod_${System.currentTimeMillis()}_${hash}.jpg")
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
                return if (destFile.exists() && destFile.length() > 0) destFile.absolutePath else null
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Accepts the name or property attribute either before or after content. The name is placed
     * into the regex unescaped. Example: <meta property="og:title" content="Tas &amp; Dompet">
     * returns "Tas & Dompet".
     */
    private fun extractMetaContent(html: String, propertyName: String): String? {
        val p1 = Pattern.compile("<meta\\s+[^>]*?(?:property|name)=[\"']$propertyName[\"'][^>]*?content=[\"'](.*?)[\"']", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val matcher1 = p1.matcher(html)
        if (matcher1.find()) {
            return decodeHtmlEntities(matcher1.group(1)?.trim() ?: "")
        }

        // This second order does not allow quote characters inside the captured content.
        val p2 = Pattern.compile("<meta\\s+[^>]*?content=[\"']([^\"']*)[\"'][^>]*?(?:property|name)=[\"']$propertyName[\"']", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val matcher2 = p2.matcher(html)
        if (matcher2.find()) {
            return decodeHtmlEntities(matcher2.group(1)?.trim() ?: "")
        }
        return null
    }

    /**
     * Returns the first matching element's inner text, found lazily. DOTALL lets it span line
     * breaks.
     */
    private fun extractTagContent(html: String, tagName: String): String? {
        val p = Pattern.compile("<$tagName[^>]*>(.*?)</$tagName>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val matcher = p.matcher(html)
        return if (matcher.find()) {
            decodeHtmlEntities(matcher.group(1)?.trim() ?: "")
        } else null
    }

    /**
     * Strips a leading selling verb, cuts a trailing platform name after a pipe or dash, and then
     * rejects generic storefront titles. Example: "Jual Sepatu Lari | Shopee Indonesia" becomes
     * "Sepatu Lari".
     */
    fun cleanTitle(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var cleaned = raw.trim()
        
        // Remove selling prefixes such as "Jual "
        cleaned = cleaned.replace(Regex("^(?:Jual|Beli|Promo|Diskon)\\s+", RegexOption.IGNORE_CASE), "")
        
        // Cut off at pipe or dash if it's a platform nav
        cleaned = cleaned.replace(Regex("\\|\\s*(?:Shopee|TikTok|Tokopedia).*$", RegexOption.IGNORE_CASE), "")
        // Cuts from the first dash followed by a platform name. Example: "Kaos - TikTok Shop"
        // becomes "Kaos ", which is trimmed below.
        cleaned = cleaned.replace(Regex("-\\s*(?:Shopee|TikTok|Tokopedia).*$", RegexOption.IGNORE_CASE), "")
        
        cleaned = cleaned.trim()
        val lower = cleaned.lowercase()
        // The checks run on the already cut text, so a whole title such as "Shopee Indonesia" has
        // no pipe to cut and is rejected here.
        if (lower.contains("situs belanja online") ||
            lower.contains("shopee indonesia") ||
            lower == "shopee" ||
            lower.contains("voucher") ||
            lower.contains("pesanan terlambat") ||
            lower.contains("bagikan link") ||
            lower.contains("dapatkan komisi") ||
            lower.contains("produk shopee") ||
            lower.startsWith("http")) {
            return null
        }
        return if (cleaned.isBlank()) null else cleaned
    }

    /**
     * Returns null for fixed storefront blurb phrases, some of which must appear together.
     * Otherwise it returns the trimmed text unchanged.
     */
    fun cleanDescription(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val cleaned = raw.trim()
        val lower = cleaned.lowercase()
        
        if (lower.contains("belanja online di shopee indonesia!") ||
            lower.contains("situs belanja online terlengkap") ||
            lower.contains("nikmati keuntungan jual beli online") ||
            lower.contains("shopee cod (bayar di tempat)") ||
            (lower.startsWith("beli ") && lower.contains("di shopee") && lower.contains("cek review")) ||
            (lower.startsWith("beli ") && lower.contains("terbaru harga murah di shopee")) ||
            (lower.contains("ada gratis ongkir") && lower.contains("cek review produk terlengkap")) ||
            (lower.startsWith("beli ") && lower.contains("di tiktok shop")) ||
            (lower.contains("dapatkan diskon") && lower.contains("di tiktok shop"))) {
            return null
        }
        return if (cleaned.isBlank()) null else cleaned
    }

    fun cleanImageUrl(raw: String?): String? {
        // Rejects URLs that contain a fixed hash or the marker words below, case-insensitively.
        // Any other non-blank URL is returned trimmed.
        if (raw.isNullOrBlank()) return null
        val cleaned = raw.trim()
        val lower = cleaned.lowercase()
        
        // Skip default Shopee favicon / app icon / placeholder
        if (lower.contains("05a1e2f9d6517a22a36b38466e0176d0") ||
            lower.contains("assets/favicon") ||
            lower.contains("placeholder") ||
            lower.contains("logo_shopee")) {
            return null
        }
        return if (cleaned.isBlank()) null else cleaned
    }

    /**
     * Handles only these six named entities, in this order. Any other entity, including numeric
     * ones besides &#39;, stays as written.
     */
    private fun decodeHtmlEntities(input: String): String {
        return input
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
    }
}
