package com.elnenex.app.service

/** Report a failure from the save pipeline. */
internal fun FloatingCollectorService.saveProductFromUrlReportError(e: Exception) {
    // An exception without a message falls back to a generic network text.
    showFloatingNotice(
        "⚠️ Gagal Menyimpan",
        e.message ?: "Kesalahan jaringan",
    )
}
