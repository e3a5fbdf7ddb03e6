/*
 * Holds one saved product record, with its text, links, image paths and completeness flags, and
 * writes it out as indented JSON. The companion's completeness check returns a status and a label
 * list that match the completenessStatus and missingFields fields, with STATUS_PARTIAL as the
 * default status.
 */
package com.elnenex.app.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Defaults are evaluated at each construction, so every new instance gets a fresh random localUid
 * and current timestamps.
 */
data class ProductItem(
    val id: Long = 0,
    val localUid: String = UUID.randomUUID().toString(),
    val title: String = "",
    val description: String = "",
    val originalUrl: String = "",
    val affiliateUrl: String = "",
    val platform: String = "general",
    val imagePaths: List<String> = emptyList(),
    val primaryImagePath: String? = null,
    val completenessStatus: String = STATUS_PARTIAL,
    val missingFields: List<String> = emptyList(),
    val sourceMethod: String = "SHARE_INTENT",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val STATUS_COMPLETE = "COMPLETE"
        const val STATUS_PARTIAL = "PARTIAL"

        /** Determines completeness status & missing fields for a product. */
        fun calculateCompleteness(
            title: String,
            description: String,
            url: String,
            images: List<String>
        ): Pair<String, List<String>> {
            // Whitespace-only text counts as missing, but images are only checked for emptiness.
            // For example, a blank description and no images give ("PARTIAL", ["Deskripsi", "Foto
            // Produk"]), with labels always in this fixed order.
            val missing = mutableListOf<String>()
            if (title.isBlank()) missing.add("Judul")
            if (description.isBlank()) missing.add("Deskripsi")
            if (url.isBlank()) missing.add("Link Produk")
            if (images.isEmpty()) missing.add("Foto Produk")
            
            val status = if (missing.isEmpty()) STATUS_COMPLETE else STATUS_PARTIAL
            return Pair(status, missing)
        }
    }

    /** Returns the primary image path, or the first image path if none is set. */
    fun getDisplayImage(): String? = primaryImagePath ?: imagePaths.firstOrNull()

    /** Export to formatted JSON string. */
    @Throws(JSONException::class)
    fun toJsonString(): String {
        // Neither id nor primaryImagePath is written, so the JSON carries only localUid as an
        // identifier.
        val obj = JSONObject()
        obj.put("local_uid", localUid)
        obj.put("title", title)
        obj.put("description", description)
        obj.put("original_url", originalUrl)
        obj.put("affiliate_url", affiliateUrl)
        obj.put("platform", platform)
        obj.put("completeness_status", completenessStatus)
        obj.put("source_method", sourceMethod)
        obj.put("created_at", createdAt)
        obj.put("updated_at", updatedAt)
        
        val imgArr = JSONArray()
        imagePaths.forEach { imgArr.put(it) }
        obj.put("image_paths", imgArr)
        
        val missingArr = JSONArray()
        missingFields.forEach { missingArr.put(it) }
        obj.put("missing_fields", missingArr)
        
        // The argument 2 indents nested levels by two spaces.
        return obj.toString(2)
    }
}
