/*
 * Holds optional product fields, each null unless supplied.
 */
package com.elnenex.app.service

data class ScreenProductData(
    val title: String? = null,
    val price: String? = null,
    val sellerName: String? = null,
    val soldCount: String? = null,
    val description: String? = null
)
