/*
 * Holds optional title, description and images, with the resolved URL and platform required.
 */
package com.elnenex.app.parser

data class ParsedMetadata(
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val galleryImages: List<String> = emptyList(),
    val resolvedUrl: String,
    val platform: String
)
