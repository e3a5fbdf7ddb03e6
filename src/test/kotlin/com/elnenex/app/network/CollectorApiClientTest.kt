package com.elnenex.app.network

import com.elnenex.app.TestSupport
import com.elnenex.app.data.ProductItem
import com.elnenex.app.security.LicenseManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CollectorApiClient: sync bodies, the gallery retry, and saving a successful activation. */
@RunWith(RobolectricTestRunner::class)
class CollectorApiClientTest {
    private val server = MockWebServer()
    private val url = server.url("/").toString().trimEnd('/')
    private val context = RuntimeEnvironment.getApplication()
    private val ok = """{"success":true}"""

    @Before fun setUp() = TestSupport.activateLicenseForTest(context, url)
    @After fun tearDown() = server.shutdown()

    private fun sync(item: ProductItem, replace: Boolean = false) =
        runBlocking { CollectorApiClient(context).syncProduct(item, replaceGallery = replace) }

    @Test
    fun multipartWithImageFileElseJsonWithDerivedGallery() {
        val photo = File(context.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val empty = File(context.cacheDir, "kosong.jpg").apply { writeBytes(ByteArray(0)) }
        val paths = listOf("/a/sg-12345678-ab_c.jpg", "/b/sg-12345678-ab_c.png", "/c/foto.jpg")
        server.enqueue(MockResponse().setBody(ok))
        server.enqueue(MockResponse().setBody(ok))

        assertTrue(sync(ProductItem(title = "A", primaryImagePath = photo.path, imagePaths = paths)).isSuccess)
        val multipart = server.takeRequest()
        assertTrue(multipart.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        assertTrue(multipart.body.readUtf8().contains("name=\"image_file\"; filename=\"foto.jpg\""))

        assertTrue(sync(ProductItem(title = "B", primaryImagePath = empty.path, imagePaths = paths)).isSuccess)
        val json = server.takeRequest()
        assertEquals("/api/v1/collector/products/sync", json.path)
        val body = JSONObject(json.body.readUtf8())
        assertEquals(empty.path, body.getString("primary_image"))
        assertEquals(3, body.getJSONArray("image_paths").length())
        assertEquals("""["https://down-id.img.susercontent.com/file/sg-12345678-ab_c"]""",
            body.getJSONArray("gallery_images").toString().replace("\\/", "/"))
        assertFalse(body.has("replace_gallery"))
    }

    @Test
    fun replaceGallerySendsEmptyListAndRetriesWithoutItWhenRejected() {
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"message":"unknown field gallery_images"}"""))
        server.enqueue(MockResponse().setBody(ok))

        assertTrue(sync(ProductItem(title = "C"), replace = true).isSuccess)
        val first = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("[]", first.getJSONArray("gallery_images").toString())
        assertTrue(first.getBoolean("replace_gallery"))
        val retry = JSONObject(server.takeRequest().body.readUtf8())
        assertFalse(retry.has("gallery_images"))
        assertTrue(retry.getBoolean("replace_gallery"))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun successfulActivationIsSaved() {
        LicenseManager(context).clearLicense()
        server.enqueue(MockResponse().setBody(
            """{"success":true,"license":{"product_name":"Paket Pro","expires_at":"2030-12-31"}}"""))

        assertTrue(runBlocking { CollectorApiClient(context).activateLicense("KUNCI-9", "$url/") }.isSuccess)
        val manager = LicenseManager(context)
        assertTrue(manager.isActivated)
        assertEquals("KUNCI-9", manager.licenseKey)
        assertEquals(url, manager.serverUrl)
        assertEquals("Paket Pro", manager.productName)
        assertEquals("2030-12-31", manager.expiresAt)
        assertEquals("/api/v1/collector/activate", server.takeRequest().path)
    }
}
