package com.elnenex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the list, search, filter and duplicate check rest on. */
@RunWith(RobolectricTestRunner::class)
class ProductRulesTest {
    private val db = ProductDbHelper(RuntimeEnvironment.getApplication())

    @Test
    fun searchInTitleOrDescriptionWithStatusFilter() {
        db.insert(ProductItem(title = "Kaos Merah", completenessStatus = ProductItem.STATUS_COMPLETE))
        db.insert(ProductItem(title = "Topi", description = "kaos kaki bonus"))
        db.insert(ProductItem(title = "Kaos Biru"))
        assertEquals(listOf("Kaos Merah"), db.getAll("kaos", "COMPLETE").map { it.title })
        assertEquals(listOf("Kaos Biru", "Topi"), db.getAll("kaos", "PARTIAL").map { it.title })
    }

    @Test
    fun findDuplicateByOriginalOrAffiliateUrl() {
        val id = db.insert(ProductItem(originalUrl = "https://shopee.co.id/a", affiliateUrl = "https://s.shopee.co.id/x"))
        assertEquals(id, db.findDuplicate(" https://shopee.co.id/a ")!!.id)
        assertEquals(id, db.findDuplicate("https://s.shopee.co.id/x")!!.id)
        assertNull(db.findDuplicate("https://shopee.co.id/b"))
        assertNull(db.findDuplicate("  "))
    }

    @Test
    fun updateKeepsUidAndCreatedAtAndChangesTheRest() {
        val id = db.insert(ProductItem(title = "Lama", createdAt = 1000, updatedAt = 1000))
        val old = db.getById(id)!!
        val changed = old.copy(
            localUid = "lain", createdAt = 5, title = "Baru", description = "d", affiliateUrl = "https://aff.test/x",
            imagePaths = listOf("/a.jpg"), completenessStatus = ProductItem.STATUS_COMPLETE, missingFields = listOf("Judul")
        )
        assertEquals(1, db.update(changed))
        val now = db.getById(id)!!
        assertEquals(changed.copy(localUid = old.localUid, createdAt = 1000, updatedAt = now.updatedAt), now)
        assertTrue(now.updatedAt > 1000)
    }

    @Test
    fun completenessListsMissingFieldsInOrder() {
        assertEquals(Pair("COMPLETE", emptyList<String>()),
            ProductItem.calculateCompleteness("T", "D", "https://x.test/p", listOf("/a.jpg")))
        assertEquals(Pair("PARTIAL", listOf("Judul", "Deskripsi", "Link Produk", "Foto Produk")),
            ProductItem.calculateCompleteness(" ", "", "", emptyList()))
    }
}
