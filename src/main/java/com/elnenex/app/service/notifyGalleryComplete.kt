package com.elnenex.app.service

/** Confirmation notice once the background gallery is complete. */
internal fun FloatingCollectorService.notifyGalleryComplete(finalCount: Int, productTitle: String) {
    // finalCount is shown as given, so 5 yields "(5 foto)".
    showFloatingNotice("📸 Galeri Lengkap ($finalCount foto)!", productTitle)
}
