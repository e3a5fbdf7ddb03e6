package com.elnenex.app.service

/** Take the bubble out of its loading state. */
internal fun FloatingCollectorService.saveProductFromUrlStopLoading() {
    // Restores the idle label that saveProductFromUrlStartLoading replaced while downloading.
    setBubbleLoading(false, "Ambil Produk")
}
