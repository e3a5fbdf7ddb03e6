/*
 * Tests how the Downloads scan picks a single burst of recent downloads named by hash. Each file's
 * age is set through its last-modified time before a 180 s scan. The "bbbbbb" file is the newest
 * but excluded, and the 120 s file lies too far before the others, so only the two "aaaaaa" files
 * remain. Newest first, that is 5 s then 20 s. A second scan with no exclusions returns the same
 * pair.
 */
package com.elnenex.app.parser

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShopeeDownloadScanTest {
    @Test
    fun excludedBatchIsConsumedAndAnOlderBurstIsLeftOut() {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val now = System.currentTimeMillis()
        fun download(hash: String, ageSeconds: Long) =
            File(dir, "$hash.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(now - ageSeconds * 1000) }
        download("id-11134207-7r98o-aaaaaa01", 5)
        download("sg-11134207-7r98o-bbbbbb01", 1) // newest, but from the previous product's batch
        download("id-11134207-7r98o-aaaaaa02", 20)
        download("id-11134207-7r98o-cccccc01", 120) // more than 90 s before the newest: another burst
        // This name does not follow the hash form, so the scan never reports it, even though it is
        // recent.
        download("Screenshot_2024.jpg", 2)

        val parser = ProductUrlParser(RuntimeEnvironment.getApplication())
        val hashes = { exclude: Set<String> ->
            parser.scanRecentShopeeDownloads(180, copyFiles = false, excludePrefixes = exclude).map { it.hash }
        }
        val burst = listOf("id-11134207-7r98o-aaaaaa01", "id-11134207-7r98o-aaaaaa02")
        assertEquals(burst, hashes(setOf("bbbbbb")))
        // The excluded file was marked consumed: later scans skip it too.
        assertEquals(burst, hashes(emptySet()))
    }
}
