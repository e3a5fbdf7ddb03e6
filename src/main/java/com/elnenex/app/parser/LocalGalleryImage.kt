/*
 * Pairs a gallery image's local path with its CDN URL and hash.
 */
package com.elnenex.app.parser

data class LocalGalleryImage(
    val localPath: String,
    val cdnUrl: String,
    val hash: String,
    val fileName: String = ""
)
