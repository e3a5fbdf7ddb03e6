package com.elnenex.app.service

/** Coroutine body of [FloatingCollectorService.onClipboardTextReceived]. */
internal suspend fun FloatingCollectorService.onClipboardTextReceivedCoroutine(
    initialScreenData: ScreenProductData?,
    url: String,
    sharedText: String,
) {
    var screenData = initialScreenData

    // Fall back to reading the current screen when no usable title was passed in
    if (screenData?.title.isNullOrBlank()) {
        // A null instance means no screen read is possible, so the passed-in data is kept.
        val accessService = CollectorAccessibilityService.getInstance()
        if (accessService != null) {
            val freshScreenData = accessService.extractProductDataFromScreen()
            // Only a titled read replaces the input, so a blank screen never overwrites it.
            if (!freshScreenData.title.isNullOrBlank()) {
                screenData = freshScreenData
            }
        }
    }

    showFloatingNotice("📦 Tautan Terdeteksi", "Mengunduh data & foto...")
    saveProductFromUrl(url, screenData, sharedText)
}
