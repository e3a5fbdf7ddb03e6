/*
 * Talks to a license and collector server over HTTP. It activates a license key bound to this
 * device's hardware fingerprint, verifies that license again later, and uploads product records.
 * Activation stores the key and server URL through LicenseManager, and verifyLicense and
 * syncProduct read them back from it, so those two calls depend on an earlier successful
 * activation. Every call runs blocking OkHttp requests on Dispatchers.IO and wraps the outcome in
 * a Result. A call counts as a success only when the HTTP status is successful and the JSON body
 * has success set to true.
 */
package com.elnenex.app.network

import android.content.Context
import android.util.Log
import com.elnenex.app.data.ProductItem
import com.elnenex.app.security.DeviceFingerprint
import com.elnenex.app.security.LicenseManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class CollectorApiClient(private val context: Context) {

    /**
     * Holds the activated license key and server URL that the verify and sync calls read.
     */
    private val licenseManager = LicenseManager(context)

    /**
     * Shared by all three calls. A connect timeout after 15 s or a read timeout after 30 s throws,
     * and each method's catch turns that into Result.failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun activateLicense(licenseKey: String, serverUrl: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val fingerprint = DeviceFingerprint.getUniqueFingerprint(context)
            val deviceInfo = DeviceFingerprint.getDeviceInfo(context)

            val requestBody = JSONObject().apply {
                put("license_key", licenseKey)
                put("hardware_fingerprint", fingerprint)
                put("device_info", deviceInfo)
            }

            val request = Request.Builder()
                .url(serverUrl.trimEnd('/') + "/api/v1/collector/activate")
                .post(requestBody.toString().toRequestBody(jsonMedia))
                .build()

            val response = client.newCall(request).execute()
            // A missing body parses as "{}", which has no success flag and so ends as a failure. A
            // body that is not JSON throws here and is caught below.
            val responseJson = JSONObject(response.body?.string() ?: "{}")

            if (response.isSuccessful && responseJson.optBoolean("success", false)) {
                // If the server sends no "license" object, an empty one is stored in its place.
                val licData = responseJson.optJSONObject("license") ?: JSONObject()
                // The key and URL are persisted only on success, so a failed activation leaves the
                // earlier stored values untouched.
                licenseManager.saveActivation(licenseKey, serverUrl, licData)
                Result.success(responseJson)
            } else {
                // The server's "message" is preferred. Otherwise the fallback text includes the
                // HTTP status code.
                val msg = responseJson.optString("message", "Gagal aktivasi lisensi (HTTP ${response.code})")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e("CollectorApiClient", "Activation error", e)
            Result.failure(e)
        }
    }

    suspend fun verifyLicense(): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val fingerprint = DeviceFingerprint.getUniqueFingerprint(context)
            val licenseKey = licenseManager.licenseKey
            // Stops before any network call when no key has been stored yet.
            if (licenseKey.isEmpty()) return@withContext Result.failure(Exception("Kunci lisensi belum diisi"))

            val requestBody = JSONObject().apply {
                put("license_key", licenseKey)
                put("hardware_fingerprint", fingerprint)
            }

            // The stored serverUrl is joined to the path as it stands, with no slash trimming.
            val request = Request.Builder()
                .url(licenseManager.serverUrl + "/api/v1/collector/verify")
                .post(requestBody.toString().toRequestBody(jsonMedia))
                .build()

            val response = client.newCall(request).execute()
            val responseJson = JSONObject(response.body?.string() ?: "{}")

            if (response.isSuccessful && responseJson.optBoolean("success", false)) {
                Result.success(responseJson)
            } else {
                val msg = responseJson.optString("message", "Lisensi tidak valid")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Failures here are returned without being logged, unlike in activation.
            Result.failure(e)
        }
    }

    suspend fun syncProduct(
        item: ProductItem,
        galleryUrls: List<String> = emptyList(),
        replaceGallery: Boolean = false
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val fingerprint = DeviceFingerprint.getUniqueFingerprint(context)
            val licenseKey = licenseManager.licenseKey
            val requestUrl = licenseManager.serverUrl + "/api/v1/collector/products/sync"

            val primaryImagePath = item.primaryImagePath
            // Null when the item has no primary image path. Whether the file exists is checked
            // later, inside executeRequest.
            val imageFile = if (!primaryImagePath.isNullOrEmpty()) File(primaryImagePath) else null

            // Matches "id-" or "sg-", then exactly eight digits, a hyphen, and a run of letters,
            // digits, underscores or hyphens.
            val sgIdRegex = "((?:id|sg)-\\d{8}-[a-zA-Z0-9_-]+)".toRegex()

            // Without explicit gallery URLs, derive CDN URLs from the image ids found in local paths
            fun buildEffectiveGallery(): List<String> {
                if (galleryUrls.isNotEmpty()) return galleryUrls

                fun getOrigin(path: String): String? {
                    // Paths that already start with "http" are used unchanged as gallery entries.
                    if (path.startsWith("http")) return path
                    // For "/x/sg-12345678-abc_1.jpg" the match stops at the dot, giving
                    // "sg-12345678-abc_1", which is appended to the fixed image URL prefix. Paths
                    // with no match are skipped.
                    val match = sgIdRegex.find(path)
                    val sgId = match?.groupValues?.getOrNull(1)
                    return if (sgId != null) "https://down-id.img.susercontent.com/file/$sgId" else null
                }

                val list = ArrayList<String>()
                for (p in item.imagePaths) {
                    val origin = getOrigin(p)
                    if (origin != null) {
                        list.add(origin)
                    }
                }
                // distinct keeps the first occurrence of each URL in its original order.
                return list.distinct()
            }

            val effectiveGallery = buildEffectiveGallery()

            // Defined as a local function so the retry below can rebuild the same request, with or
            // without the gallery field.
            fun executeRequest(includeGallery: Boolean): Response {
                // Multipart is used only when the primary image file exists and is non-empty.
                // Otherwise a JSON body carries the image path string as "primary_image".
                return if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                    multipart.addFormDataPart("license_key", licenseKey)
                    multipart.addFormDataPart("hardware_fingerprint", fingerprint)
                    multipart.addFormDataPart("local_uid", item.localUid)
                    multipart.addFormDataPart("title", item.title)
                    multipart.addFormDataPart("description", item.description)
                    multipart.addFormDataPart("affiliate_url", item.affiliateUrl)
                    multipart.addFormDataPart("original_url", item.originalUrl)
                    multipart.addFormDataPart("platform", item.platform)
                    multipart.addFormDataPart("completeness_status", item.completenessStatus)
                    multipart.addFormDataPart("source_method", item.sourceMethod)
                    multipart.addFormDataPart("created_at", item.createdAt.toString())

                    val jpegMediaType = "image/jpeg".toMediaTypeOrNull()
                    multipart.addFormDataPart("image_file", imageFile.name, imageFile.asRequestBody(jpegMediaType))

                    // The local image paths are sent as one JSON-array string, because form fields
                    // carry only text.
                    if (item.imagePaths.isNotEmpty()) {
                        val pathsArray = JSONArray(item.imagePaths)
                        multipart.addFormDataPart("image_paths", pathsArray.toString())
                    }

                    // When replaceGallery is set, the array is sent even if it is empty, so "[]"
                    // goes out together with the replace flag.
                    if (includeGallery && (effectiveGallery.isNotEmpty() || replaceGallery)) {
                        val galArray = JSONArray(effectiveGallery)
                        multipart.addFormDataPart("gallery_images", galArray.toString())
                    }

                    if (replaceGallery) {
                        // Form fields are strings, so the flag is "1" here, while the JSON branch
                        // sends a boolean true.
                        multipart.addFormDataPart("replace_gallery", "1")
                    }

                    val req = Request.Builder()
                        .url(requestUrl)
                        .post(multipart.build())
                        .build()
                    client.newCall(req).execute()
                } else {
                    val jsonBody = JSONObject().apply {
                        put("license_key", licenseKey)
                        put("hardware_fingerprint", fingerprint)
                        put("local_uid", item.localUid)
                        put("title", item.title)
                        put("description", item.description)
                        put("affiliate_url", item.affiliateUrl)
                        put("original_url", item.originalUrl)
                        put("platform", item.platform)
                        // primaryImagePath may be null or point to a missing file, since that is
                        // how this branch was reached.
                        put("primary_image", item.primaryImagePath)

                        if (item.imagePaths.isNotEmpty()) {
                            put("image_paths", JSONArray(item.imagePaths))
                        }

                        if (includeGallery && (effectiveGallery.isNotEmpty() || replaceGallery)) {
                            put("gallery_images", JSONArray(effectiveGallery))
                        }

                        if (replaceGallery) {
                            put("replace_gallery", true)
                        }

                        put("completeness_status", item.completenessStatus)
                        put("source_method", item.sourceMethod)
                        // Put as its raw value here, while the multipart branch sends
                        // createdAt.toString().
                        put("created_at", item.createdAt)
                    }
                    val req = Request.Builder()
                        .url(requestUrl)
                        .post(jsonBody.toString().toRequestBody(jsonMedia))
                        .build()
                    client.newCall(req).execute()
                }
            }

            // The first attempt always includes the gallery field, subject to the conditions
            // inside executeRequest.
            var response = executeRequest(true)
            // The body can be read only once, so it is kept as a string for both the retry check
            // and the JSON parse.
            val responseBody = response.body?.string() ?: "{}"
            var responseJson = JSONObject(responseBody)

            // Older servers reject the gallery field; retry once without it
            if (!response.isSuccessful && responseBody.contains("gallery_images")) {
                Log.w("CollectorApiClient", "Server belum mendukung gallery_images, mencoba ulang tanpa kolom galeri...")
                response = executeRequest(false)
                responseJson = JSONObject(response.body?.string() ?: "{}")
            }

            // Success and failure are judged on whichever response came last, the retry if one was
            // made.
            if (response.isSuccessful && responseJson.optBoolean("success", false)) {
                Log.d("CollectorApiClient", "Sync success: ${item.title}")
                Result.success(responseJson)
            } else {
                val msg = responseJson.optString("message", "Gagal sinkron (HTTP ${response.code})")
                Log.w("CollectorApiClient", "Sync failed: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Also catches JSON parse errors and I/O failures from either attempt.
            Log.e("CollectorApiClient", "Error during product sync", e)
            Result.failure(e)
        }
    }
}
