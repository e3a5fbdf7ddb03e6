package com.elnenex.app.service

/** Switch the bubble into its loading state. */
internal fun FloatingCollectorService.saveProductFromUrlStartLoading() {
    // Paired with saveProductFromUrlStopLoading, which restores the idle label afterwards.
    setBubbleLoading(true, "Mengunduh...")
}
