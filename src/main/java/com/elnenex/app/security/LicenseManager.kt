/*
 * Stores license activation state in a private SharedPreferences file. Each property reads its key
 * on get, falling back to a fixed default when the key is absent, and writes it with its own
 * asynchronous apply on set. saveActivation fills in the key, the server URL, the activated flag
 * and fields taken from a JSON object, so it issues seven separate edits rather than one batch.
 * clearLicense removes those entries but leaves the server URL in place.
 */
package com.elnenex.app.security

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class LicenseManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("collector_license_prefs", Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_SERVER_URL = "https://activation.example"
        const val LOCAL_DEV_URL = "http://192.168.1.229:8000" // IP komputer lokal untuk testing
        const val PRODUCTION_SERVER_URL = "https://activation.example"
    }

    var serverUrl: String
        get() = prefs.getString("server_url", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(value) {
            // Strip trailing slash
            val cleanUrl = value.trimEnd('/')
            prefs.edit().putString("server_url", cleanUrl).apply()
        }

    var licenseKey: String
        get() = prefs.getString("license_key", "") ?: ""
        set(value) {
            // Surrounding whitespace is trimmed, so a pasted key with spaces is stored without
            // them.
            prefs.edit().putString("license_key", value.trim()).apply()
        }

    var isActivated: Boolean
        get() = prefs.getBoolean("is_activated", false)
        set(value) {
            prefs.edit().putBoolean("is_activated", value).apply()
        }

    var productName: String
        get() = prefs.getString("product_name", "Pendata Produk Affiliate") ?: "Pendata Produk Affiliate"
        set(value) {
            prefs.edit().putString("product_name", value).apply()
        }

    var expiresAt: String
        get() = prefs.getString("expires_at", "Lifetime") ?: "Lifetime"
        set(value) {
            prefs.edit().putString("expires_at", value).apply()
        }

    var ownerName: String
        get() = prefs.getString("owner_name", "Pelanggan") ?: "Pelanggan"
        set(value) {
            prefs.edit().putString("owner_name", value).apply()
        }

    var deviceAlias: String
        get() = prefs.getString("device_alias", "Realme 8i") ?: "Realme 8i"
        set(value) {
            prefs.edit().putString("device_alias", value).apply()
        }

    fun saveActivation(key: String, url: String, licenseData: JSONObject) {
        licenseKey = key
        serverUrl = url
        isActivated = true
        // A field missing from the JSON keeps its current stored value or default, except
        // expiresAt, which resets to "Lifetime".
        productName = licenseData.optString("product_name", productName)
        expiresAt = licenseData.optString("expires_at", "Lifetime")
        ownerName = licenseData.optString("owner_name", ownerName)
        deviceAlias = licenseData.optString("device_alias", deviceAlias)
    }

    fun clearLicense() {
        // All removals share one editor and one apply, after which each getter returns its default
        // and isActivated reads false.
        prefs.edit().apply {
            remove("is_activated")
            remove("license_key")
            remove("product_name")
            remove("expires_at")
            remove("owner_name")
            remove("device_alias")
            apply()
        }
    }
}
