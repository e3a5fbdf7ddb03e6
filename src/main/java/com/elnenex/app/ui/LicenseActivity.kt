package com.elnenex.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elnenex.app.databinding.ActivityLicenseBinding
import com.elnenex.app.network.CollectorApiClient
import com.elnenex.app.security.DeviceFingerprint
import com.elnenex.app.security.LicenseManager
import kotlinx.coroutines.launch

class LicenseActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLicenseBinding
    private lateinit var licenseManager: LicenseManager
    private lateinit var apiClient: CollectorApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        licenseManager = LicenseManager(this)
        apiClient = CollectorApiClient(this)

        binding.tvHardwareId.text = "ID Perangkat: ${DeviceFingerprint.getUniqueFingerprint(this)}"
        setupActions()
        refreshUi()

        // An active license is checked against the server each time the screen opens.
        if (licenseManager.isActivated) {
            verifyLicense()
        }
    }

    private fun setupActions() {
        binding.btnPresetLocal.setOnClickListener {
            binding.etServerUrl.setText(LicenseManager.LOCAL_DEV_URL)
        }
        binding.btnPresetProd.setOnClickListener {
            binding.etServerUrl.setText(LicenseManager.PRODUCTION_SERVER_URL)
        }
        binding.btnActivate.setOnClickListener { activate() }
        binding.btnDeactivate.setOnClickListener {
            licenseManager.clearLicense()
            refreshUi()
            showStatus("Lisensi dinonaktifkan dari perangkat ini", false)
        }
    }

    private fun refreshUi() {
        val active = licenseManager.isActivated
        binding.cardActiveLicense.visibility = if (active) View.VISIBLE else View.GONE
        val formVisibility = if (active) View.GONE else View.VISIBLE
        binding.tilLicenseKey.visibility = formVisibility
        binding.tilServerUrl.visibility = formVisibility
        binding.btnPresetLocal.visibility = formVisibility
        binding.btnPresetProd.visibility = formVisibility
        binding.btnActivate.visibility = formVisibility

        if (active) {
            binding.tvActiveKey.text = "🔑 ${licenseManager.licenseKey}"
            binding.tvActiveExpiry.text = "Berlaku hingga: ${licenseManager.expiresAt}"
            binding.tvDeviceAlias.text = "Perangkat: ${licenseManager.deviceAlias}"
        } else {
            binding.etServerUrl.setText(licenseManager.serverUrl)
        }
    }

    private fun activate() {
        val key = binding.etLicenseKey.text?.toString()?.trim() ?: ""
        val url = binding.etServerUrl.text?.toString()?.trim() ?: ""
        // Both fields are checked on the form before anything is sent.
        binding.tilLicenseKey.error = if (key.isEmpty()) "Kunci lisensi wajib diisi" else null
        binding.tilServerUrl.error = if (url.isEmpty()) "URL server wajib diisi" else null
        if (key.isEmpty() || url.isEmpty()) return

        binding.btnActivate.isEnabled = false
        showStatus("Menghubungkan ke server...", false)
        lifecycleScope.launch {
            val result = apiClient.activateLicense(key, url)
            binding.btnActivate.isEnabled = true
            result.onSuccess {
                refreshUi()
                showStatus("✓ Lisensi berhasil diaktifkan", false)
            }.onFailure {
                showStatus("✗ ${it.message ?: "Gagal aktivasi lisensi"}", true)
            }
        }
    }

    private fun verifyLicense() {
        showStatus("Memverifikasi lisensi...", false)
        lifecycleScope.launch {
            apiClient.verifyLicense()
                .onSuccess { showStatus("✓ Lisensi terverifikasi", false) }
                .onFailure { showStatus("⚠️ ${it.message ?: "Lisensi tidak valid"}", true) }
        }
    }

    private fun showStatus(message: String, isError: Boolean) {
        binding.tvStatusMsg.text = message
        binding.tvStatusMsg.setTextColor(Color.parseColor(if (isError) "#B91C1C" else "#065F46"))
    }
}
