/*
 * Stores product records in one local SQLite table and maps them to and from ProductItem. Writes
 * go through insert and update, which flatten the image path and missing field lists into JSON
 * array text. Every read path (getById, findDuplicate, getAll) runs a query and passes each row to
 * cursorToItem, which parses that JSON back into lists and fills defaults for null columns. Each
 * call opens the database handle itself, so callers need no setup order beyond constructing the
 * helper with a Context.
 */
package com.elnenex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

/**
 * SQLiteOpenHelper creates the schema lazily on the first writableDatabase or readableDatabase
 * access, not in this constructor.
 */
class ProductDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "pendata_produk.db"
        /**
         * Raising this number runs onUpgrade, which drops the table and every stored row.
         */
        const val DATABASE_VERSION = 1

        const val TABLE_PRODUCTS = "products"
        const val COL_ID = "id"
        /**
         * The only column declared NOT NULL, so an insert with a null localUid fails at the
         * database level.
         */
        const val COL_LOCAL_UID = "local_uid"
        const val COL_TITLE = "title"
        const val COL_DESCRIPTION = "description"
        const val COL_ORIGINAL_URL = "original_url"
        const val COL_AFFILIATE_URL = "affiliate_url"
        const val COL_PLATFORM = "platform"
        /**
         * Holds a JSON array string, not a path; cursorToItem parses it back into a list.
         */
        const val COL_IMAGE_PATHS = "image_paths"
        const val COL_PRIMARY_IMAGE = "primary_image"
        const val COL_COMPLETENESS = "completeness_status"
        const val COL_MISSING_FIELDS = "missing_fields"
        const val COL_SOURCE_METHOD = "source_method"
        const val COL_CREATED_AT = "created_at"
        const val COL_UPDATED_AT = "updated_at"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Built with the column constants so queries and schema cannot drift apart on a name.
        val createTable = """
            CREATE TABLE $TABLE_PRODUCTS (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_LOCAL_UID TEXT NOT NULL,
                $COL_TITLE TEXT,
                $COL_DESCRIPTION TEXT,
                $COL_ORIGINAL_URL TEXT,
                $COL_AFFILIATE_URL TEXT,
                $COL_PLATFORM TEXT,
                $COL_IMAGE_PATHS TEXT,
                $COL_PRIMARY_IMAGE TEXT,
                $COL_COMPLETENESS TEXT,
                $COL_MISSING_FIELDS TEXT,
                $COL_SOURCE_METHOD TEXT,
                $COL_CREATED_AT INTEGER,
                $COL_UPDATED_AT INTEGER
            )
        """.trimIndent()
        db.execSQL(createTable)

        // Indexes on original_url (used by duplicate lookups) and completeness_status
        db.execSQL("CREATE INDEX idx_products_url ON $TABLE_PRODUCTS ($COL_ORIGINAL_URL)")
        db.execSQL("CREATE INDEX idx_products_status ON $TABLE_PRODUCTS ($COL_COMPLETENESS)")
    }

    /**
     * No migration is kept: all products are lost and an empty table and its indexes are
     * recreated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PRODUCTS")
        onCreate(db)
    }

    // --- CRUD Operations ---

    fun insert(item: ProductItem): Long {
        // Returns the new row id, or -1 if SQLiteDatabase.insert reports an error, such as the NOT
        // NULL failure on localUid.
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_LOCAL_UID, item.localUid)
            put(COL_TITLE, item.title)
            put(COL_DESCRIPTION, item.description)
            put(COL_ORIGINAL_URL, item.originalUrl)
            put(COL_AFFILIATE_URL, item.affiliateUrl)
            put(COL_PLATFORM, item.platform)
            // A list such as ["a.jpg", "b.jpg"] is stored as the text ["a.jpg","b.jpg"].
            put(COL_IMAGE_PATHS, JSONArray(item.imagePaths).toString())
            put(COL_PRIMARY_IMAGE, item.primaryImagePath)
            put(COL_COMPLETENESS, item.completenessStatus)
            put(COL_MISSING_FIELDS, JSONArray(item.missingFields).toString())
            put(COL_SOURCE_METHOD, item.sourceMethod)
            put(COL_CREATED_AT, item.createdAt)
            put(COL_UPDATED_AT, item.updatedAt)
        }
        return db.insert(TABLE_PRODUCTS, null, values)
    }

    /**
     * Leaves localUid, sourceMethod and createdAt as first inserted, and stamps updatedAt with the
     * current time instead of item.updatedAt. Returns the number of rows changed, so 0 means no
     * row had item.id.
     */
    fun update(item: ProductItem): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_TITLE, item.title)
            put(COL_DESCRIPTION, item.description)
            put(COL_ORIGINAL_URL, item.originalUrl)
            put(COL_AFFILIATE_URL, item.affiliateUrl)
            put(COL_PLATFORM, item.platform)
            put(COL_IMAGE_PATHS, JSONArray(item.imagePaths).toString())
            put(COL_PRIMARY_IMAGE, item.primaryImagePath)
            put(COL_COMPLETENESS, item.completenessStatus)
            put(COL_MISSING_FIELDS, JSONArray(item.missingFields).toString())
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        // The id goes in as a bound argument rather than being spliced into the SQL text.
        val selection = "$COL_ID = ?"
        val args = arrayOf(item.id.toString())
        return db.update(TABLE_PRODUCTS, values, selection, args)
    }

    /**
     * Returns the count of deleted rows, 0 when the id is absent.
     */
    fun delete(id: Long): Int {
        val db = writableDatabase
        val selection = "$COL_ID = ?"
        val args = arrayOf(id.toString())
        return db.delete(TABLE_PRODUCTS, selection, args)
    }

    /**
     * Matches at most one row because id is the primary key; returns null when nothing matches.
     */
    fun getById(id: Long): ProductItem? {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_PRODUCTS,
            null,
            "$COL_ID = ?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )
        cursor.use {
            if (it.moveToFirst()) {
                return cursorToItem(it)
            }
        }
        return null
    }

    /**
     * Blank input returns null without querying. Only the argument is trimmed, so the match
     * against stored values is exact: " x " finds a row whose URL is "x", but not one stored as "
     * x ". The same text is checked against both URL columns. With several hits, "id DESC" plus
     * limit "1" returns the row inserted last.
     */
    fun findDuplicate(url: String): ProductItem? {
        if (url.isBlank()) return null
        val db = readableDatabase
        val cleanUrl = url.trim()
        val cursor = db.query(
            TABLE_PRODUCTS,
            null,
            "$COL_ORIGINAL_URL = ? OR $COL_AFFILIATE_URL = ?",
            arrayOf(cleanUrl, cleanUrl),
            null,
            null,
            "$COL_ID DESC",
            "1"
        )
        cursor.use {
            if (it.moveToFirst()) {
                return cursorToItem(it)
            }
        }
        return null
    }

    /**
     * Builds the WHERE clause from up to two optional filters. For searchQuery "tas" and
     * filterStatus S, selection becomes "(title LIKE ? OR description LIKE ?) AND
     * completeness_status = ?" with args ["%tas%", "%tas%", S]. The parentheses keep the OR from
     * absorbing the AND.
     */
    fun getAll(searchQuery: String? = null, filterStatus: String? = null): List<ProductItem> {
        val db = readableDatabase
        var selection: String? = null
        val selectionArgsList = mutableListOf<String>()

        if (!searchQuery.isNullOrBlank()) {
            selection = "($COL_TITLE LIKE ? OR $COL_DESCRIPTION LIKE ?)"
            selectionArgsList.add("%$searchQuery%")
            selectionArgsList.add("%$searchQuery%")
        }

        // "ALL", null and blank all mean no status filter.
        if (!filterStatus.isNullOrBlank() && filterStatus != "ALL") {
            selection = if (selection == null) {
                "$COL_COMPLETENESS = ?"
            } else {
                "$selection AND $COL_COMPLETENESS = ?"
            }
            selectionArgsList.add(filterStatus)
        }

        // With no filters, selection and args are both null and every row is returned.
        val args = if (selectionArgsList.isNotEmpty()) selectionArgsList.toTypedArray() else null
        val cursor = db.query(
            TABLE_PRODUCTS,
            null,
            selection,
            args,
            null,
            null,
            "$COL_ID DESC" // sorted latest first
        )
        val results = mutableListOf<ProductItem>()
        cursor.use {
            while (it.moveToNext()) {
                results.add(cursorToItem(it))
            }
        }
        return results
    }

    /**
     * Columns are looked up by name, so the query must select all columns (null projection), or
     * getColumnIndexOrThrow throws.
     */
    private fun cursorToItem(cursor: Cursor): ProductItem {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID))
        val localUid = cursor.getString(cursor.getColumnIndexOrThrow(COL_LOCAL_UID))
        // Null text columns fall back to defaults: "" for text fields, "general" for platform,
        // STATUS_PARTIAL for completeness and "SHARE_INTENT" for sourceMethod.
        val title = cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)) ?: ""
        val description = cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION)) ?: ""
        val originalUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_ORIGINAL_URL)) ?: ""
        val affiliateUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_AFFILIATE_URL)) ?: ""
        val platform = cursor.getString(cursor.getColumnIndexOrThrow(COL_PLATFORM)) ?: "general"
        val imagePathsJson = cursor.getString(cursor.getColumnIndexOrThrow(COL_IMAGE_PATHS)) ?: "[]"
        // primaryImagePath is the one nullable field and stays null when unset.
        val primaryImagePath = cursor.getString(cursor.getColumnIndexOrThrow(COL_PRIMARY_IMAGE))
        val completeness = cursor.getString(cursor.getColumnIndexOrThrow(COL_COMPLETENESS)) ?: ProductItem.STATUS_PARTIAL
        val missingFieldsJson = cursor.getString(cursor.getColumnIndexOrThrow(COL_MISSING_FIELDS)) ?: "[]"
        val sourceMethod = cursor.getString(cursor.getColumnIndexOrThrow(COL_SOURCE_METHOD)) ?: "SHARE_INTENT"
        // A null timestamp column reads back as 0 through getLong.
        val createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT))
        val updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow(COL_UPDATED_AT))

        val imgList = mutableListOf<String>()
        // Unparseable JSON is swallowed, so a corrupt column yields an empty list instead of
        // failing the whole read.
        try {
            val array = JSONArray(imagePathsJson)
            for (i in 0 until array.length()) {
                imgList.add(array.getString(i))
            }
        } catch (_: Exception) {}

        val missingList = mutableListOf<String>()
        try {
            val array = JSONArray(missingFieldsJson)
            for (i in 0 until array.length()) {
                missingList.add(array.getString(i))
            }
        } catch (_: Exception) {}

        return ProductItem(
            id = id,
            localUid = localUid,
            title = title,
            description = description,
            originalUrl = originalUrl,
            affiliateUrl = affiliateUrl,
            platform = platform,
            imagePaths = imgList,
            primaryImagePath = primaryImagePath,
            completenessStatus = completeness,
            missingFields = missingList,
            sourceMethod = sourceMethod,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}
