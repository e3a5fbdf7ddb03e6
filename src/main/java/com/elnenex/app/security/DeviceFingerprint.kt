package com.elnenex.app.security

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

object DeviceFingerprint {

    /**
     * Builds a hardware fingerprint from the Widevine DRM device ID, board/device codes and Android ID,
     * hashed with SHA-256 and returned as upper-case hex.
     */
    fun getUniqueFingerprint(context: Context): String {
        // Always set before step 2: DRM hex, a serial with the DRM_FALLBACK_ prefix, or the method
        // has already returned.
        var widevineIdHex = ""
        
        try {
            // 1. Ambil ID perangkat DRM Widevine
            val widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
            val mediaDrm = MediaDrm(widevineUuid)
            val widevineIdBytes = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // Formats each byte as two lower-case hex digits, with negative bytes unsigned, so -1
            // becomes "ff".
            widevineIdHex = widevineIdBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Jika tidak punya DRM Widevine, gunakan fallback Build.SERIAL; jika gagal, pakai fallback darurat
            widevineIdHex = try {
                "DRM_FALLBACK_" + (Build.SERIAL ?: "NOSERIAL")
            } catch (er: Exception) {
                // Masking with 0x7FFFFFFF clears the sign bit so the suffix is never negative,
                // e.g. -5 gives 2147483643.
                return "FALLBACK_HWID_" + ("${Build.FINGERPRINT}".hashCode() and 0x7FFFFFFF)
            }
        }

        try {
            // 2. Ambil ID Perangkat Lunak / Android ID bawaan OS
            var androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

            // 3. Gabung kode-kode perangkat keras Android
            val hardwareFingerprint = "${widevineIdHex}|${Build.BOARD}|${Build.BRAND}|${Build.DEVICE}|${Build.HARDWARE}|${Build.MODEL}|${androidId}"

            // 4. Hash fingerprint gabungan menggunakan SHA-256
            val digest = MessageDigest.getInstance("SHA-256")
            // Kotlin's toByteArray defaults to UTF-8.
            val hashBytes = digest.digest(hardwareFingerprint.toByteArray())
            val fingerprintHash = hashBytes.joinToString("") { "%02x".format(it) }.uppercase()

            return fingerprintHash
        } catch (e: Exception) {
            // Fallback darurat
            val rawId = "${Build.FINGERPRINT}"
            // This result is not 64-character hex, so callers can tell it apart from a real hash
            // by its prefix.
            return "FALLBACK_HWID_" + (rawId.hashCode() and 0x7FFFFFFF)
        }
    }

    /**
     * Returns hardware metadata of the device.
     */
    fun getDeviceInfo(context: Context): JSONObject {
        val json = JSONObject()
        json.put("brand", Build.BRAND)
        json.put("model", Build.MODEL)
        json.put("market_name", "${Build.MANUFACTURER} ${Build.MODEL}")
        json.put("os_version", "Android ${Build.VERSION.RELEASE}")
        json.put("sdk_int", Build.VERSION.SDK_INT)

        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            json.put("screen_resolution", "${metrics.widthPixels}x${metrics.heightPixels}")
        } catch (e: Exception) {
            // Any failure, including the cast, still leaves the key present.
            json.put("screen_resolution", "Unknown")
        }

        return json
    }
}
