/*
 * Main screen of the app: it lists the locally stored products, filtered by a search text and a
 * filter mode, and lets the user export selected products, sync all products to the cloud once a
 * license is activated, and switch a floating collector overlay on or off. onCreate creates the
 * helpers and wires each section of the screen once. onResume reloads the list, copies the service
 * and license state into the views, and registers a receiver so that broadcasts from the floating
 * service reload the list while the screen is in front; onPause removes that receiver. Every
 * reload goes through loadProducts, which reads currentSearch and currentFilter, so handlers
 * update those fields before calling it.
 */
package com.elnenex.app.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.elnenex.app.databinding.ActivityMainBinding
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.export.ProductExporter
import com.elnenex.app.network.CollectorApiClient
import com.elnenex.app.security.LicenseManager
import com.elnenex.app.service.CollectorAccessibilityService
import com.elnenex.app.service.FloatingCollectorService

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var dbHelper: ProductDbHelper
    private lateinit var licenseManager: LicenseManager
    /**
     * Not private, and assigned only in onCreate, so any access before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var apiClient: CollectorApiClient
    /**
     * Created in setupRecyclerView; loadProducts and the export buttons use it, so
     * setupRecyclerView must run before anything can trigger a reload.
     */
    private lateinit var adapter: ProductAdapter

    /**
     * Holds the trimmed text of the search field, and is empty when the field is cleared; it goes
     * to dbHelper.getAll together with currentFilter on every reload.
     */
    private var currentSearch: String = ""
    /**
     * Only these three literals are ever assigned, and updateFilterButtons compares against the
     * same strings, so a new mode needs a button, a listener and a comparison.
     */
    private var currentFilter: String = "ALL" // ALL, COMPLETE, PARTIAL

    // Broadcast receiver to refresh the list when products are updated
    private val productsUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Checks the action even though the registered filter already limits it, so any other
            // intent delivered here is ignored.
            if (intent?.action == FloatingCollectorService.ACTION_PRODUCTS_UPDATED) {
                loadProducts()
            }
        }
    }

    /**
     * On API 33 and later this asks for READ_MEDIA_IMAGES, and on older versions for
     * READ_EXTERNAL_STORAGE; the dialog appears only when the permission is not yet granted. It is
     * called from onCreate and again each time the floating switch is turned on with overlay
     * permission present.
     */
    private fun ensureMediaReadPermission() {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            mediaPermissionLauncher.launch(perm)
        }
    }

    /**
     * This is a property initializer, so registration happens while the activity is being
     * constructed, before onCreate can launch it; registering after the activity has started would
     * throw. A denial only shows a toast, and nothing asks again until the next
     * ensureMediaReadPermission call.
     */
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(
                    this,
                    "Izin akses foto dibutuhkan agar seluruh foto katalog Shopee yang diunduh dapat diambil otomatis.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

    /**
     * The helpers are built before the setup methods because their listeners use them. The list
     * itself is not filled here, since onResume, which always follows onCreate, calls
     * loadProducts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dbHelper = ProductDbHelper(this)
        licenseManager = LicenseManager(this)
        apiClient = CollectorApiClient(this)

        setupRecyclerView()
        setupSearchAndFilters()
        setupSelectionBar()
        setupHelpAndManualInput()
        setupFloatingSwitch()
        setupLicenseAndSync()

        ensureMediaReadPermission()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up products that were changed or added while another
        // screen was in front.
        loadProducts()
        updateFloatingSwitchState()
        updateLicenseUi()
        
        // Register for product update broadcasts
        val filter = IntentFilter(FloatingCollectorService.ACTION_PRODUCTS_UPDATED)
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps do not reach it; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(productsUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(productsUpdatedReceiver, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so the receiver is active only while the
        // screen is resumed. Updates sent while paused are missed, but the next onResume reloads
        // the list anyway.
        try {
            unregisterReceiver(productsUpdatedReceiver)
        } catch (e: Exception) {
            // Ignore if not registered
        }
    }

    private fun setupLicenseAndSync() {
        binding.cardLicense.setOnClickListener {
            startActivity(Intent(this, LicenseActivity::class.java))
        }

        binding.btnSyncAll.setOnClickListener {
            syncAllToCloud()
        }
    }

    private fun updateLicenseUi() {
        // Chooses one of two colour schemes from isActivated. The sync button is shown only in the
        // activated state, and its listener checks the license again as well.
        if (licenseManager.isActivated) {
            binding.cardLicense.setCardBackgroundColor(Color.parseColor("#ECFDF5"))
            binding.cardLicense.strokeColor = Color.parseColor("#10B981")
            binding.tvLicenseIcon.text = "🟢"
            binding.tvLicenseTitle.text = "Lisensi: ${licenseManager.productName}"
            binding.tvLicenseTitle.setTextColor(Color.parseColor("#065F46"))
            binding.tvLicenseSubtitle.text = "${licenseManager.licenseKey} • Cloud Sync Aktif"
            binding.tvLicenseSubtitle.setTextColor(Color.parseColor("#047857"))
            binding.btnSyncAll.visibility = View.VISIBLE
        } else {
            binding.cardLicense.setCardBackgroundColor(Color.parseColor("#FEF3C7"))
            binding.cardLicense.strokeColor = Color.parseColor("#FCD34D")
            binding.tvLicenseIcon.text = "🔑"
            binding.tvLicenseTitle.text = "Lisensi Belum Terhubung"
            binding.tvLicenseTitle.setTextColor(Color.parseColor("#92400E"))
            binding.tvLicenseSubtitle.text = "Ketuk untuk aktivasi & hubungkan ke Dashboard Web"
            binding.tvLicenseSubtitle.setTextColor(Color.parseColor("#B45309"))
            binding.btnSyncAll.visibility = View.GONE
        }
    }

    /**
     * The license is checked first: when it is not active, the license screen opens and nothing is
     * sent. getAll() is called without a search or filter, so every local product is sent,
     * whatever the list currently shows.
     */
    private fun syncAllToCloud() {
        if (!licenseManager.isActivated) {
            Toast.makeText(this, "Silakan aktifkan lisensi terlebih dahulu", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LicenseActivity::class.java))
            return
        }

        val allItems = dbHelper.getAll()
        if (allItems.isEmpty()) {
            Toast.makeText(this, "Tidak ada produk lokal untuk disinkronkan", Toast.LENGTH_SHORT).show()
            return
        }

        // The button is disabled and shows "..." so a second tap cannot start a parallel sync; the
        // block on the main thread restores it to "Sync".
        binding.btnSyncAll.isEnabled = false
        binding.btnSyncAll.text = "..."

        // Products are sent one after another on the IO dispatcher, and only successes are
        // counted. For example, with 10 products of which 7 succeed, the toast reports 7, and the
        // 3 failures are not listed.
        lifecycleScope.launch(Dispatchers.IO) {
            var successCount = 0
            for (item in allItems) {
                val res = apiClient.syncProduct(item)
                if (res.isSuccess) {
                    successCount++
                }
            }
            // Views may only be changed on the main thread, so the result is posted back here
            // after the loop.
            withContext(Dispatchers.Main) {
                binding.btnSyncAll.isEnabled = true
                binding.btnSyncAll.text = "Sync"
                Toast.makeText(
                    this@MainActivity,
                    "✓ $successCount produk berhasil disinkronkan ke Dashboard!",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun setupFloatingSwitch() {
        binding.switchFloating.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Without overlay permission the switch is turned back off, so the user must
                // toggle it again after granting permission in settings.
                if (!Settings.canDrawOverlays(this)) {
                    binding.switchFloating.isChecked = false
                    showOverlayPermissionDialog()
                } else {
                    ensureMediaReadPermission()
                    // After the service starts, the accessibility hint is offered only when that
                    // service is not already running.
                    FloatingCollectorService.startService(this)
                    Toast.makeText(this, "Tombol melayang 📦 telah aktif di layar!", Toast.LENGTH_SHORT).show()
                    
                    // Show hint for accessibility automation
                    if (!CollectorAccessibilityService.isServiceRunning()) {
                        showAccessibilitySuggestionDialog()
                    }
                }
            } else {
                FloatingCollectorService.stopService(this)
                Toast.makeText(this, "Tombol melayang dinonaktifkan", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateFloatingSwitchState() {
        // The listener is detached while the switch only shows the service's state, so neither
        // branch runs again; it is set up afresh afterwards.
        binding.switchFloating.setOnCheckedChangeListener(null)
        // Uses FloatingCollectorService.isRunning(), so the switch matches the service even if the
        // service was stopped outside this screen.
        binding.switchFloating.isChecked = FloatingCollectorService.isRunning()
        setupFloatingSwitch()
    }

    private fun showOverlayPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Izin Tampilkan di Atas Aplikasi Lain")
            .setMessage("Agar tombol 📦 dapat melayang di atas Shopee dan TikTok, izinkan izin 'Tampilkan di atas aplikasi lain' pada menu pengaturan.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showAccessibilitySuggestionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Aktifkan Aksesibilitas (Opsional)")
            .setMessage("Dengan mengaktifkan Layanan Aksesibilitas 'Pendata Produk', tombol melayang dapat otomatis menekan tombol 'Bagikan' dan menyalin tautan saat Anda berada di Shopee.")
            .setPositiveButton("Aktifkan") { _, _ ->
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                startActivity(intent)
            }
            .setNegativeButton("Nanti Saja", null)
            .show()
    }

    private fun setupRecyclerView() {
        // A click opens the detail screen with the product id under the key "product_id". A
        // selection change shows the bar only when the count is above zero; for example, 3 gives
        // "3 produk terpilih", and 0 hides the bar.
        adapter = ProductAdapter(
            onProductClick = { product ->
                val intent = Intent(this, ProductDetailActivity::class.java)
                intent.putExtra("product_id", product.id)
                startActivity(intent)
            },
            onSelectionChanged = { count ->
                if (count > 0) {
                    binding.cardSelectionBar.visibility = View.VISIBLE
                    binding.tvSelectedCount.text = "$count produk terpilih"
                } else {
                    binding.cardSelectionBar.visibility = View.GONE
                }
            }
        )
        binding.rvProducts.layoutManager = LinearLayoutManager(this)
        binding.rvProducts.adapter = adapter
    }

    private fun setupSearchAndFilters() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is trimmed, so "  tas  " searches for "tas", and a null text becomes
                // "". Every change triggers a full reload.
                currentSearch = s?.toString()?.trim() ?: ""
                loadProducts()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Each filter button sets the mode, refreshes the highlighted button, and then reloads, in
        // that order, so the query uses the new mode.
        binding.btnFilterAll.setOnClickListener {
            currentFilter = "ALL"
            updateFilterButtons()
            loadProducts()
        }
        binding.btnFilterComplete.setOnClickListener {
            currentFilter = "COMPLETE"
            updateFilterButtons()
            loadProducts()
        }
        binding.btnFilterPartial.setOnClickListener {
            currentFilter = "PARTIAL"
            updateFilterButtons()
            loadProducts()
        }
        // Highlights the default "ALL" button at startup, before any button has been tapped.
        updateFilterButtons()
    }

    private fun updateFilterButtons() {
        binding.btnFilterAll.isSelected = currentFilter == "ALL"
        binding.btnFilterComplete.isSelected = currentFilter == "COMPLETE"
        binding.btnFilterPartial.isSelected = currentFilter == "PARTIAL"
    }

    private fun loadProducts() {
        // The count label shows the size of the filtered list, not the total in the database. An
        // empty result shows the empty layout in place of the list.
        val list = dbHelper.getAll(currentSearch, currentFilter)
        adapter.submitList(list)
        binding.tvTotalCount.text = "${list.size} produk tersimpan"
        if (list.isEmpty()) {
            binding.layoutEmpty.visibility = View.VISIBLE
            binding.rvProducts.visibility = View.GONE
        } else {
            binding.layoutEmpty.visibility = View.GONE
            binding.rvProducts.visibility = View.VISIBLE
        }
    }

    private fun setupSelectionBar() {
        binding.btnExportJson.setOnClickListener {
            // The selection comes from the adapter, and an empty selection returns without any
            // message.
            val selected = adapter.getSelectedProducts()
            if (selected.isEmpty()) return@setOnClickListener
            // The export runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // before it finishes.
            lifecycleScope.launch {
                val exporter = ProductExporter(this@MainActivity)
                val jsonFile = exporter.exportToJson(selected)
                shareFile(jsonFile, "application/json", "Bagikan File JSON Koleksi")
            }
        }

        binding.btnExportZip.setOnClickListener {
            val selected = adapter.getSelectedProducts()
            if (selected.isEmpty()) return@setOnClickListener
            lifecycleScope.launch {
                val exporter = ProductExporter(this@MainActivity)
                val zipFile = exporter.exportToZip(selected)
                shareFile(zipFile, "application/zip", "Bagikan Paket ZIP Koleksi Produk")
            }
        }
    }

    fun shareFile(file: File, mimeType: String, title: String) {
        // The authority "$packageName.fileprovider" must match a FileProvider declared for the
        // app, and the file must sit under one of its configured paths, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = mimeType
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the app picked in the chooser could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, title))
    }

    private fun setupHelpAndManualInput() {
        binding.btnHelp.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Panduan Pengumpulan Produk")
                .setMessage(
                    "Dua Cara Mendata Produk Affiliate:\n\n" +
                    "CARA 1 (Tombol Melayang - Paling Cepat):\n" +
                    "1. Nyalakan saklar 'Tombol Melayang' di atas.\n" +
                    "2. Buka Shopee atau TikTok.\n" +
                    "3. Tekan tombol 📦 yang melayang di layar, atau cukup tekan 'Salin Tautan' di Shopee.\n" +
                    "4. Data produk dan gambar langsung tersimpan otomatis!\n\n" +
                    "CARA 2 (Menu Bagikan):\n" +
                    "1. Di Shopee, klik Bagikan -> Lainnya -> Pilih 'Pendata Produk'.\n" +
                    "2. Tekan 'Simpan Produk'."
                )
                .setPositiveButton("Mengerti", null)
                .show()
        }

        binding.btnManualInput.setOnClickListener {
            showManualInputDialog()
        }
    }

    private fun showManualInputDialog() {
        // The field is built in code, and its padding values are raw pixels, not dp.
        val input = EditText(this)
        input.hint = "Tempel tautan produk (Shopee/TikTok/Tokopedia)..."
        input.setPadding(40, 40, 40, 40)
        
        AlertDialog.Builder(this)
            .setTitle("Masukkan Tautan Produk")
            .setView(input)
            .setPositiveButton("Proses") { _, _ ->
                val url = input.text.toString().trim()
                // Blank input is ignored silently; otherwise the link goes to
                // ShareReceiverActivity under "manual_url".
                if (url.isNotBlank()) {
                    val intent = Intent(this, ShareReceiverActivity::class.java).apply {
                        putExtra("manual_url", url)
                    }
                    startActivity(intent)
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}
