/*
 * Tests the product-link parser, partly with direct calls and partly over HTTP against a local
 * mock server. URL extraction, platform detection and the title, description and image cleaners
 * need no network, so they are called directly. Metadata resolution, gallery collection and image
 * download send real requests, which TestSupport reroutes to the mock server. Each networked test
 * sets up its responses, starts the server, reroutes traffic and only then builds the parser.
 * tearDown undoes the rerouting and stops the server after every test.
 */
package com.elnenex.app.parser

import com.elnenex.app.TestSupport
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProductUrlParserTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own unstarted server.
     */
    private val server = MockWebServer()

    @After fun tearDown() {
        // Rerouting is done through TestSupport and can outlive this test, so it is undone before
        // the server it points at goes away.
        TestSupport.resetRouting()
        server.shutdown()
    }

    /** Serves [pages] by a path fragment of the request line; routes the parser made afterwards to it. */
    private fun parserServing(vararg pages: Pair<String, MockResponse>): ProductUrlParser {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                pages.first { it.first in request.requestLine }.second
        }
        // The server's port is bound only here, and routeAllTo needs that port, so start must come
        // first.
        server.start()
        TestSupport.routeAllTo(server)
        return ProductUrlParser(RuntimeEnvironment.getApplication())
    }

    /**
     * A MockResponse defaults to status 200, so this is a plain successful HTML page.
     */
    private fun html(body: String) = MockResponse().setBody(body)

    @Test fun extractsFirstUrlAndDetectsPlatform() {
        val p = ProductUrlParser(RuntimeEnvironment.getApplication())
        // The expected link keeps the trailing comma. The match ends at the space, not at
        // punctuation, and only the first of the two links is returned.
        assertEquals("http://a.test/x?y=1,", p.extractUrlFromText("lihat http://a.test/x?y=1, lalu https://b.test/z"))
        assertNull(p.extractUrlFromText("tanpa tautan di sini"))
        val platforms = listOf("https://vt.tiktok.com/ZS1", "https://www.tokopedia.com/toko/a", "https://shp.ee/x1",
            "https://tokopedia.link/b", "https://example.org/p").map { p.detectPlatform(it) }
        assertEquals(listOf("tiktok", "tiktok", "shopee", "tokopedia", "general"), platforms)
    }

    @Test fun cleansTitlesDescriptionsAndImages() {
        val p = ProductUrlParser(RuntimeEnvironment.getApplication())
        // The store suffix after " | " is cut and the leading "Jual " is dropped. " - " works as a
        // separator too, as the next line shows.
        assertEquals("Kaos Polos", p.cleanTitle("Jual Kaos Polos | Shopee Indonesia"))
        assertEquals("Sepatu Lari", p.cleanTitle("Sepatu Lari - Tokopedia Official Store"))
        // A title that is only the store's own branding, or only whitespace, gives null rather
        // than an empty string.
        assertNull(p.cleanTitle("Shopee Indonesia | Situs Belanja Online"))
        assertNull(p.cleanTitle("  "))
        // A store boilerplate description is rejected, while real text is only trimmed.
        assertNull(p.cleanDescription("Beli Kaos di Shopee. Cek review produk"))
        assertEquals("Bahan katun adem", p.cleanDescription(" Bahan katun adem "))
        // Placeholder image URLs give null, and any other URL is kept as given.
        assertNull(p.cleanImageUrl("https://cf.shopee.co.id/file/placeholder.png"))
        assertEquals("http://img.test/a.jpg", p.cleanImageUrl("http://img.test/a.jpg"))
    }

    /**
     * The first page has only twitter: tags, one of them with content before name, so attribute
     * order must not matter. The second URL answers 302 to a page that has only <title> and a meta
     * description.
     */
    @Test fun fallsBackToTwitterTagsThenTitleAndMetaDescription() = runBlocking {
        val p = parserServing(
            "a.test/tw" to html("""<meta name="twitter:title" content="Topi Rajut"><meta content="Hangat" name="twitter:description">
                <meta name="twitter:image" content="http://img.test/t.jpg">"""),
            "a.test/r" to MockResponse().setResponseCode(302).setHeader("Location", "http://a.test/plain"),
            "a.test/plain" to html("""<title>Kaos &amp; Celana</title><meta name="description" content="Adem &quot;katun&quot;">"""))
        val tw = p.resolveAndParseMetadata("http://a.test/tw")
        assertEquals(listOf("Topi Rajut", "Hangat", "http://img.test/t.jpg", "general"), listOf(tw.title, tw.description, tw.imageUrl, tw.platform))
        // With no og: image, the twitter image alone makes up the gallery.
        assertEquals(listOf("http://img.test/t.jpg"), tw.galleryImages)
        val plain = p.resolveAndParseMetadata("http://a.test/r")
        // HTML entities are decoded (&amp; becomes &, &quot; becomes a quote), and the page has no
        // image, so imageUrl is null.
        assertEquals(listOf("Kaos & Celana", "Adem \"katun\"", null), listOf(plain.title, plain.description, plain.imageUrl))
        // resolvedUrl is the address after the redirect, not the one passed in.
        assertEquals("http://a.test/plain", plain.resolvedUrl)
    }

    /**
     * The og:image is a placeholder, so it is dropped. The gallery is built from CDN file hashes
     * in an inline script instead.
     */
    @Test fun shopeeGalleryFromInlineHashes() = runBlocking {
        val a = "id-11134207-7r98o-lmn0pqrs1tuv2w"
        val b = "0123456789abcdef0123456789abcdef"
        val p = parserServing("shopee.test/p" to html("""<meta property="og:image" content="https://cf.shopee.co.id/file/placeholder">
            <script>{"x":"https://down-id.img.susercontent.com/file/$a","y":"https://cf.shopee.co.id/file/$b",
            "z":"down-id.img.susercontent.com/file/abcdefghij0123456789xy","w":"down-id.img.susercontent.com/file/$a"}</script>"""))
        val m = p.resolveAndParseMetadata("http://shopee.test/p")
        val cdn = "https://down-id.img.susercontent.com/file/"
        assertEquals("shopee", m.platform)
        // x and w carry the same hash, so it appears once. The cf host in y is rewritten to the
        // down-id CDN prefix. z, written without a scheme and with a different hash form, is not
        // in the result.
        assertEquals(listOf(cdn + a, cdn + b), m.galleryImages)
        // With the og image rejected, imageUrl becomes the first gallery entry.
        assertEquals(cdn + a, m.imageUrl)
    }

    /**
     * The parser calls the item API over HTTPS at shopee.co.id. The request is tunnelled through
     * the mock server, so a throwaway certificate for that host is made trusted through the JVM
     * truststore system properties.
     */
    @Test fun shopeeGalleryFromItemApiFirst() = runBlocking {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("shopee.co.id").build()
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").run { load(null); setCertificateEntry("t", cert.certificate); trust.outputStream().use { store(it, "pw".toCharArray()) } }
        val props = mapOf("javax.net.ssl.trustStore" to trust.path, "javax.net.ssl.trustStorePassword" to "pw", "javax.net.ssl.trustStoreType" to "PKCS12")
        try {
            props.forEach { (k, v) -> System.setProperty(k, v) }
            // The true argument makes the server expect a proxy CONNECT first and then TLS on the
            // same connection.
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
            // The first queued response is the product page: an og image plus an "sg-" hash in
            // plain page text.
            server.enqueue(html("<meta property=\"og:image\" content=\"http://img.test/og.jpg\"><i>sg-abcdefghij0123456789abcde</i>"))
            // This answers the CONNECT, then switches the connection to TLS for the next queued
            // response.
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
            // The API body has one empty image entry and one null extinfo, and neither may reach
            // the gallery.
            server.enqueue(MockResponse().setBody("""{"data":{"item":{"images":["h1",""],"models":[{"extinfo":"v1"},{"extinfo":null}]}}}"""))
            server.start()
            TestSupport.routeAllTo(server)
            val m = ProductUrlParser(RuntimeEnvironment.getApplication()).resolveAndParseMetadata("http://shopee.test/Kaos-i.123.456")
            val cdn = "https://down-id.img.susercontent.com/file/"
            // The order is the og image first, then the API images, then model extinfo values,
            // then hashes found in the page. "" and null are skipped.
            assertEquals(listOf("http://img.test/og.jpg", cdn + "h1", cdn + "v1", cdn + "sg-abcdefghij0123456789abcde"), m.galleryImages)
            repeat(2) { server.takeRequest() } // the page, then the CONNECT
            // From the path segment "i.123.456", the first number becomes shopid and the second
            // becomes itemid.
            assertEquals("/api/v4/item/get?itemid=456&shopid=123", server.takeRequest().path)
        } finally { props.keys.forEach { System.clearProperty(it) } }
    }

    @Test fun imageDownloadKeepsOnlySuccessfulResponses() = runBlocking {
        val p = parserServing("img.test/ok.jpg" to MockResponse().setBody("JPEGDATA"),
            "img.test/gone.jpg" to MockResponse().setResponseCode(404).setBody("<html>Not Found</html>"))
        // On success the returned path names a file holding exactly the response body.
        assertEquals("JPEGDATA", File(p.saveImageLocally("http://img.test/ok.jpg")!!).readText())
        // A 404 gives null, even though the server sent an HTML body that could have been saved.
        assertNull(p.saveImageLocally("http://img.test/gone.jpg"))
    }

    @Test fun failedFetchGivesEmptyMetadataWithRawUrl() = runBlocking {
        val p = parserServing()
        // The server is stopped straight after rerouting, so the parser's request cannot connect.
        server.shutdown()
        val m = p.resolveAndParseMetadata("http://shop.test/p")
        assertEquals(listOf(null, null, null), listOf(m.title, m.description, m.imageUrl))
        assertEquals(emptyList<String>(), m.galleryImages)
        // On failure every field is empty, the gallery is empty rather than null, and resolvedUrl
        // falls back to the input URL.
        assertEquals("http://shop.test/p", m.resolvedUrl)
    }
}
