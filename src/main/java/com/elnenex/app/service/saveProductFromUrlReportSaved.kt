/*
 * Shows one confirmation notice after a product save, choosing the first case that matches:
 * gallery still loading, duplicate updated, synced, or saved locally.
 */
package com.elnenex.app.service

import com.elnenex.app.data.ProductItem

/** Post-save confirmation notice. */
internal fun FloatingCollectorService.saveProductFromUrlReportSaved(
    imgList: List<String>,
    needsBackgroundGallery: Boolean,
    finalTitle: String,
    duplicate: ProductItem?,
    isSynced: Boolean,
) {
    // Three images give " (3 foto)", while one image or none adds nothing; the gallery-pending
    // notice never shows this count.
    val countMsg = if (imgList.size > 1) " (${imgList.size} foto)" else ""
    when {
        needsBackgroundGallery -> {
            showFloatingNotice("✓ Tersimpan! Melengkapi foto...", finalTitle)
        }
        duplicate != null -> {
            showFloatingNotice("✓ Diperbarui$countMsg!", finalTitle)
        }
        isSynced -> {
            showFloatingNotice("✓ Tersimpan$countMsg & Tersinkron!", finalTitle)
        }
        else -> {
            showFloatingNotice("✓ Tersimpan Lokal$countMsg", finalTitle)
        }
    }
}
