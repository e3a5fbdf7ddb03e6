/*
 * Watches for fresh downloads after a download click and attaches them to one stored product.
 * run() polls every 2 seconds, up to 60 times. Each time the scan finds files, it marks them
 * consumed, adds their batch prefixes to the service's shared state, and rewrites the product row.
 * It then broadcasts ACTION_PRODUCTS_UPDATED and syncs to the server. The loop stops early when
 * the row is gone, the seen count reaches expectedCount, or eight empty polls follow a first hit.
 * A completion notice is then posted on the main thread if more than one image is stored.
 */
package com.elnenex.app.service

import android.content.Intent
import android.util.Log
import com.elnenex.app.data.ProductItem
import com.elnenex.app.network.CollectorApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Background watcher yang "menempel" ke produk setelah user klik
 * tombol download.
 *
 * Tiap 2s (maks 60x) kumpulkan foto Shopee baru, lampirkan ke produk
 * (dedupe per path/hash), lalu sinkron ke server.
 *   Idle exit setelah 8x poll tanpa foto baru SETELAH foto pertama masuk.
 *   Berhenti lebih awal begitu jumlah foto mencapai target.
 */
internal class BackgroundGalleryWatcher(
    private val dlClickMs: Long,
    private val initialUrls: List<String>,
    private val initialSeedCount: Int,
    private val service: FloatingCollectorService,
    private val excludePrefixes: Set<String>,
    private val productId: Long,
    private val expectedCount: Int,
    private val productTitle: String,
) {

    suspend fun run() {
        var idlePolls = 0
        var n = 1
        // Starting from initialSeedCount counts earlier images toward expectedCount, and a nonzero
        // seed also arms the idle counter from the first poll.
        var shopeeFilesSeen = initialSeedCount
        // Integer division drops the milliseconds, e.g. 12345 ms becomes 12 s.
        val minTs = dlClickMs / 1000L
        val collectedUrls = initialUrls.toMutableList()

        // n counts every poll, idle or not, so the watch lasts about 60 × 2 s plus scan time.
        while (n <= 60) {
            delay(2000)
            val newDownloads = service.urlParser.scanRecentShopeeDownloads(
                maxAgeSeconds = 240,
                minTimestampSec = minTs,
                copyFiles = true,
                excludePrefixes = excludePrefixes
            )

            if (newDownloads.isNotEmpty()) {
                idlePolls = 0
                // Marked as consumed so the next scan skips them; otherwise the
                // same files would be counted again.
                service.urlParser.markDownloadsConsumed(newDownloads.map { it.fileName })
                shopeeFilesSeen += newDownloads.size

                val freshBatchPrefixes = newDownloads.mapNotNull { service.urlParser.extractBatchPrefix(it.hash) }
                if (freshBatchPrefixes.isNotEmpty()) {
                    // Prefixes are appended to the service's existing set, not replacing it.
                    service.prevProductPrefixes = service.prevProductPrefixes + freshBatchPrefixes
                    service.prevProductSavedAtMs = System.currentTimeMillis()
                }

                // A missing row ends the loop, but the final count below still runs and yields 0.
                val existing = service.dbHelper.getById(productId) ?: break
                val updatedPaths = existing.imagePaths.toMutableList()
                for (img in newDownloads) {
                    // A path that equals the new local path or contains its hash counts as a
                    // duplicate.
                    val alreadyHave = updatedPaths.any { it == img.localPath || it.contains(img.hash) }
                    if (!alreadyHave) updatedPaths.add(img.localPath)
                    if (img.cdnUrl !in collectedUrls) collectedUrls.add(img.cdnUrl)
                }
                val (newStatus, newMissing) = ProductItem.calculateCompleteness(
                    existing.title, existing.description, existing.originalUrl, updatedPaths
                )
                val updated = existing.copy(
                    imagePaths = updatedPaths,
                    primaryImagePath = existing.primaryImagePath ?: updatedPaths.firstOrNull(),
                    completenessStatus = newStatus,
                    missingFields = newMissing,
                    updatedAt = System.currentTimeMillis()
                )
                service.dbHelper.update(updated)
                service.sendBroadcast(
                    Intent(FloatingCollectorService.ACTION_PRODUCTS_UPDATED).setPackage(service.packageName)
                )
                Log.i(
                    FloatingCollectorService.TAG,
                    "Watcher melampirkan +${newDownloads.size} foto (total=${updatedPaths.size}, target=$expectedCount)"
                )
                // Each sync sends every URL collected so far, not just this batch.
                try {
                    CollectorApiClient(service).syncProduct(updated, collectedUrls.toList())
                } catch (e: Exception) {
                    // Kegagalan sync diabaikan; watcher tetap jalan.
                }

                // The raw file count is compared, not the deduped path count: seed 2 plus 3 new
                // meets a target of 5.
                if (expectedCount > 0 && shopeeFilesSeen >= expectedCount) {
                    break
                }
            } else if (shopeeFilesSeen > 0) {
                idlePolls++
                if (idlePolls >= 8) break
            }
            n++
        }

        // The product is re-read from the database because the loop may have ended before any
        // update.
        val finalCount = service.dbHelper.getById(productId)?.imagePaths?.size ?: 0
        if (finalCount > 1) {
            withContext(Dispatchers.Main) {
                service.notifyGalleryComplete(finalCount, productTitle)
            }
        }
    }
}
