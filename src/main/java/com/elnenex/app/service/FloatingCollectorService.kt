/*
 * Runs a foreground service that keeps a draggable overlay button on screen and turns a product
 * link that lands on the clipboard into a saved and synced product record. A tap on the button, or
 * the notification action, asks the accessibility service to read the current screen and tap share
 * and copy. The resulting clipboard text reaches onClipboardTextReceived, which drops repeats and
 * launches saveProductFromUrl on the service scope. Saving merges screen data, page metadata and
 * recently downloaded images, writes to the local database, syncs through the API client,
 * broadcasts an update and may start a gallery watcher. State that carries over between captures
 * lives in fields of the single instance, which the companion object publishes.
 */
package com.elnenex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import com.elnenex.app.R
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import com.elnenex.app.network.CollectorApiClient
import com.elnenex.app.parser.ProductUrlParser
import com.elnenex.app.ui.ClipboardCaptureActivity
import com.elnenex.app.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Service Floating Bubble:
 * Menampilkan tombol melayang sehingga pengguna bisa langsung merekam
 * produk yang sedang dibuka di aplikasi lain (seperti Shopee)
 * tanpa harus berpindah ke aplikasi Pendata Produk.
 */
class FloatingCollectorService : Service() {

    /**
     * Static entry points that let activities and other services reach the live instance without
     * binding to it.
     */
    companion object {
        const val TAG = "FloatingCollector"
        const val ACTION_PRODUCTS_UPDATED = "com.elnenex.app.PRODUCTS_UPDATED"
        private const val NOTIF_ID = 9001
        private const val NOTIF_CHANNEL_ID = "floating_collector_channel"
        const val ACTION_CAPTURE = "com.elnenex.app.ACTION_CAPTURE"

        /**
         * Set in onCreate and cleared in onDestroy; Volatile so a read from another thread sees
         * the latest write.
         */
        @Volatile
        private var instance: FloatingCollectorService? = null

        @Volatile
        private var isRunning: Boolean = false

        /**
         * Returns null whenever no instance is alive, so every caller has to handle null.
         */
        fun getInstance(): FloatingCollectorService? = instance

        fun isRunning(): Boolean = isRunning

        /**
         * startForegroundService obliges the service to call startForeground soon afterwards,
         * which onCreate does before it sets up the overlay.
         */
        fun startService(context: Context) {
            val intent = Intent(context, FloatingCollectorService::class.java)
            context.startForegroundService(intent)
        }

        fun stopService(context: Context) {
            val intent = Intent(context, FloatingCollectorService::class.java)
            context.stopService(intent)
        }

        /**
         * Meneruskan teks clipboard yang tertangkap ke service yang sedang aktif.
         */
        fun handleCapturedClipboard(context: Context, rawText: String) {
            // With no live service the text is only logged; nothing is parsed or stored on that
            // path.
            val service = getInstance()
            if (service != null) {
                service.onClipboardTextReceived(rawText)
            } else {
                Log.w(TAG, "FloatingCollectorService tidak aktif, menyimpan langsung...")
            }
        }
    }

    /**
     * Parent job of every coroutine launched here, including saves and the gallery watcher;
     * cancelling it in onDestroy stops all of them.
     */
    private val serviceJob = Job()
    /**
     * The Main dispatcher lets code inside launch touch views and show toasts directly; heavy work
     * switches to IO explicitly.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Used only to hide the notice card; showFloatingNotice clears all of its pending posts before
     * scheduling a new one.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned inside initFloatingBubble before floatingView is set, so removeFloatingBubble only
     * touches it once it is initialised.
     */
    private lateinit var windowManager: WindowManager
    private lateinit var clipboardManager: ClipboardManager
    internal lateinit var urlParser: ProductUrlParser
    internal lateinit var dbHelper: ProductDbHelper

    /**
     * Non-null from inflation until removeFloatingBubble; every UI helper returns early when it is
     * null.
     */
    private var floatingView: View? = null
    /**
     * Its x and y are changed in place by the drag listener and passed back to updateViewLayout.
     */
    private var windowParams: WindowManager.LayoutParams? = null

    /**
     * True from the start of a save until its finally block; it rejects bubble taps and tells the
     * fallback path that a save has already begun.
     */
    private var isProcessing = false
    /**
     * Together with lastHandledTime, this drops a repeat of the same URL within five seconds.
     */
    private var lastHandledUrl: String? = null
    private var lastHandledTime: Long = 0L

    /** Data layar yang dibaca saat tombol ditekan, dipakai ketika link dari clipboard tiba */
    private var cachedScreenData: ScreenProductData? = null
    /** Runs one clipboard save at a time, since saves share the fields above and below. */
    private val saveMutex = Mutex()

    // ─ Deteksi Square dengan data session ─────────────────────────────────────
    /** Prefix hash gambar dari produk sebelumnya — dikecualikan saat memindai unduhan produk berikutnya */
    internal var prevProductPrefixes: Set<String> = emptySet()
    /** Waktu produk sebelumnya disimpan — untuk cek window 2,5 menit */
    internal var prevProductSavedAtMs: Long = 0L
    /** Job watcher yang sedang berjalan — dibatalkan jika produk baru masuk */
    private var galleryWatcherJob: Job? = null

    /**
     * Runs on every primary clip change, including the copy that the share automation itself
     * triggers.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        Log.i(TAG, "Perubahan clipboard terdeteksi! Memulai pengambilan fokus jendela...")
        // Memicu Activity transparan untuk mendapatkan akses input clipboard resmi
        ClipboardCaptureActivity.start(this)
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The instance is published first so companion callers can reach it, and startForeground comes
     * right after setup to meet the foreground-start deadline.
     */
    override fun onCreate() {
        super.onCreate()
        isRunning = true
        instance = this
        dbHelper = ProductDbHelper(this)
        urlParser = ProductUrlParser(this)

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        createNotificationChannel()
        startForeground(NOTIF_ID, buildForegroundNotification())

        // Daftarkan listener perubahan clipboard
        try {
            // A registration failure is only logged; the bubble and the notification action still
            // work.
            clipboardManager.addPrimaryClipChangedListener(clipListener)
        } catch (e: Exception) {
            Log.e(TAG, "Gagal register clipboard listener: ${e.message}")
        }

        initFloatingBubble()
        Log.i(TAG, "Floating Collector Service aktif")
    }

    /**
     * With START_STICKY the system may recreate the service with a null intent; a null action
     * skips capture, and onCreate rebuilds the bubble.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CAPTURE) {
            Log.i(TAG, "Pemicu ACTION_CAPTURE diterima dari intent/notifikasi")
            onFloatingBubbleClicked()
        }
        return START_STICKY
    }

    /**
     * After instance is cleared, handleCapturedClipboard only logs; cancelling serviceJob stops
     * any running save or watcher before the overlay is removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        instance = null
        try {
            clipboardManager.removePrimaryClipChangedListener(clipListener)
        } catch (e: Exception) {}
        serviceJob.cancel()
        removeFloatingBubble()
        Log.i(TAG, "Floating Collector Service dihentikan")
    }

    /**
     * Registering a channel whose id already exists does not create a second one; low importance
     * keeps the notification silent.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Tombol Melayang Pendata Produk",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Menampilkan tombol asisten melayang di atas Shopee dan aplikasi lain."
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(): Notification {
        // Distinct request codes, 0 here and 1 below, keep the two PendingIntents separate, so
        // FLAG_UPDATE_CURRENT never overwrites one with the other.
        val openAppIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Delivers ACTION_CAPTURE to onStartCommand, which runs the same flow as a bubble tap and
        // still works when the overlay could not be added.
        val fallbackCaptureIntent = PendingIntent.getService(
            this, 1,
            Intent(this, FloatingCollectorService::class.java).apply {
                action = ACTION_CAPTURE
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing keeps the notification from being swiped away while the service is in the
        // foreground.
        return NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle("Pendata Produk Melayang Aktif")
            .setContentText("Tombol 📦 siap merekam produk affiliate di atas Shopee")
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentIntent(openAppIntent)
            .addAction(
                android.R.drawable.ic_input_add,
                "📦 Ambil Produk Sekarang",
                fallbackCaptureIntent
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    /**
     * Any failure, such as a missing overlay permission making addView throw, is only logged; the
     * service keeps running without a bubble.
     */
    private fun initFloatingBubble() {
        try {
            windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val contextThemeWrapper = ContextThemeWrapper(this, R.style.Theme_ElneNex)
            val inflater = LayoutInflater.from(contextThemeWrapper)
            // With a null root, layout params declared on the XML root are not applied; the window
            // size comes from windowParams instead.
            floatingView = inflater.inflate(R.layout.view_floating_bubble, null)

            // This window type needs the draw-over-other-apps permission and is the overlay type
            // for API 26 and later.
            // FLAG_NOT_FOCUSABLE sends key input to the app underneath; because the overlay never
            // takes focus, it cannot read the clipboard itself on recent Android versions.
            windowParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                // With TOP and START gravity, x and y are pixel offsets from the top-left corner,
                // so the bubble starts 30 px in and 800 px down.
                gravity = Gravity.TOP or Gravity.START
                x = 30
                y = 800
            }

            // Listeners are attached before addView, so the first touch is already handled.
            setupBubbleTouchAndActions()
            windowManager.addView(floatingView, windowParams)
        } catch (e: Exception) {
            Log.e(TAG, "Gagal membuat floating bubble: ${e.message}", e)
        }
    }

    /**
     * Exceptions from removeView, for example when the view is already detached, are ignored, and
     * the field is cleared so later UI helpers do nothing.
     */
    private fun removeFloatingBubble() {
        val view = floatingView
        if (view != null) {
            try {
                windowManager.removeView(view)
            } catch (e: Exception) {}
            floatingView = null
        }
    }

    /**
     * The close button calls stopSelf, which leads to onDestroy and removal of the overlay.
     */
    private fun setupBubbleTouchAndActions() {
        val view = floatingView ?: return

        val bubbleCard = view.findViewById<CardView>(R.id.bubbleCard)
        val btnClose = view.findViewById<ImageButton>(R.id.btnCloseBubble)

        btnClose.setOnClickListener {
            stopSelf()
        }

        // One listener instance serves both the card and the root view, so a gesture that starts
        // on either one shares the same drag state.
        val touchListener = object : View.OnTouchListener {
            private var initialX: Int = 0
            private var initialY: Int = 0
            private var initialTouchX: Float = 0f
            private var initialTouchY: Float = 0f
            private var isClick = false

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // Without window params there is nothing to move, so the event is left unconsumed.
                val params = windowParams ?: return false

                when (event.action) {
                    // The window position and the raw touch point are stored at touch-down; each
                    // move is applied as an offset from them, not added step by step, so no drift
                    // builds up.
                    MotionEvent.ACTION_DOWN -> {
                        initialX = params.x
                        initialY = params.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        isClick = true
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Raw coordinates are screen-relative, so they do not change as the window
                        // moves under the finger.
                        val dx = (event.rawX - initialTouchX).toInt()
                        val dy = (event.rawY - initialTouchY).toInt()
                        // A 15 px slop: a drift of (10, 12) still counts as a click, while (20, 0)
                        // makes it a drag. Once cleared, the flag stays false until the next
                        // touch-down.
                        if (Math.abs(dx) > 15 || Math.abs(dy) > 15) {
                            isClick = false
                        }
                        // The window follows even inside the slop, so a click can nudge the bubble
                        // by a few pixels.
                        params.x = initialX + dx
                        params.y = initialY + dy
                        try {
                            windowManager.updateViewLayout(floatingView, params)
                        } catch (e: Exception) {}
                        return true
                    }
                    // Only a gesture that never passed the slop triggers the capture flow; a drag
                    // just ends.
                    MotionEvent.ACTION_UP -> {
                        if (isClick) {
                            Log.i(TAG, "Klik pada tombol melayang terdeteksi!")
                            onFloatingBubbleClicked()
                        }
                        return true
                    }
                }
                // Other actions, cancel among them, are not consumed and never trigger a click.
                return false
            }
        }

        bubbleCard.setOnTouchListener(touchListener)
        view.setOnTouchListener(touchListener)
    }

    /**
     * Shared entry for bubble taps and ACTION_CAPTURE; the guard only rejects taps while a save is
     * running.
     */
    fun onFloatingBubbleClicked() {
        if (isProcessing) {
            Toast.makeText(this, "Sedang memproses produk...", Toast.LENGTH_SHORT).show()
            return
        }
        // Any gallery watcher still running for the previous product is stopped before a new
        // capture begins.
        galleryWatcherJob?.cancel()
        galleryWatcherJob = null

        // Runs on Main, so the bubble label and notice can be updated directly between steps.
        serviceScope.launch {
            Log.i(TAG, "Memulai alur pengambilan produk...")
            setBubbleLoading(true, "Menganalisa...")

            // 1. Coba baca layar secara langsung di dalam Accessibility Service
            val accessibility = CollectorAccessibilityService.getInstance()
            if (accessibility != null) {
                // Pindai pohon jendela untuk judul/harga produk di halaman aktif
                cachedScreenData = accessibility.extractProductDataFromScreen()
                Log.i(TAG, "Data layar: judul=${cachedScreenData?.title}, harga=${cachedScreenData?.price}, terjual=${cachedScreenData?.soldCount}")

                // Auto-klik tombol Bagikan & Salin Tautan untuk mendapatkan URL produk
                setBubbleLoading(true, "Mengetuk Salin...")
                // On success nothing else happens here; the save starts later from the clipboard
                // change, not from this coroutine.
                val autoSuccess = accessibility.triggerAutoShareAndCopy()
                if (autoSuccess) {
                    Log.i(TAG, "Otomasi aksesibilitas berhasil menyalin link!")
                    // onClipboardTextReceived akan dipanggil secara asinkron dari clipListener
                } else {
                    // Jika otomasi gagal, jatuh ke mode manual / clipboard biasa
                    setBubbleLoading(false, "Ambil Produk")
                    showFloatingNotice(
                        title = "👉 Buka Halaman Produk",
                        detail = "Buka halaman produk terlebih dahulu, lalu tekan tombol melayang atau pilih 'Salin Link'."
                    )
                }
            } else {
                // 2. Jika izin aksesibilitas belum diaktifkan, coba fallback baca manual clipboard
                ClipboardCaptureActivity.start(this@FloatingCollectorService)
                
                // Beri waktu singkat untuk Activity fokus melapor kembali
                delay(800)
                
                // If a save began during the 800 ms wait, the save flow owns the bubble state;
                // otherwise the label is reset and a hint is shown.
                if (!isProcessing) {
                    setBubbleLoading(false, "Ambil Produk")
                    showFloatingNotice(
                        title = "👉 Cara Cepat",
                        detail = "Tekan 'Bagikan' di Shopee lalu pilih 'Salin Link'. Tombol melayang akan otomatis merekam!"
                    )
                }
            }
        }
    }

    /**
     * Callback yang dipanggil saat teks clipboard diterima.
     */
    fun onClipboardTextReceived(text: String) {
        // Text with no recognisable link returns here early, so cachedScreenData is kept for the
        // next text.
        val extractedUrl = urlParser.extractUrlFromText(text)
        if (extractedUrl.isNullOrBlank()) {
            Log.w(TAG, "Teks di clipboard bukan tautan produk: $text")
            return
        }

        // Cek deduplikasi cepat agar tidak menyimpan URL yang sama dalam rentang 5 detik
        if (extractedUrl == lastHandledUrl && (System.currentTimeMillis() - lastHandledTime < 5000)) {
            Log.i(TAG, "URL sama diabaikan untuk mencegah duplikasi cepat")
            return
        }
        // The timestamp is updated only for accepted URLs. For the same URL at 0 s and 3 s, the
        // second is ignored; at 6 s it is processed again and goes down the duplicate-update path.
        lastHandledUrl = extractedUrl
        lastHandledTime = System.currentTimeMillis()

        // The share message with the URL removed; it serves only as a title fallback.
        val sharedText = urlParser.extractSharedTextWithoutUrl(text, extractedUrl)

        // Ambil data dari layar sebelum async reset
        val capturedScreenData = cachedScreenData
        // Cleared synchronously before the coroutine starts, so screen data belongs to this link
        // alone, and a later link without a new tap gets none.
        cachedScreenData = null  // reset untuk produk berikutnya

        // Launched on the Main scope; saveProductFromUrl moves its own work to IO.
        serviceScope.launch {
            saveMutex.withLock { onClipboardTextReceivedCoroutine(capturedScreenData, extractedUrl, sharedText) }
        }
    }

    /**
     * Menyimpan atau memperbarui produk ke dalam SQLite dan sinkronisasi ke peladen.
     */
    internal suspend fun saveProductFromUrl(url: String, screenData: ScreenProductData?, sharedText: String) {
        // The whole body runs on IO, and each UI step hops to Main explicitly.
        withContext(Dispatchers.IO) {
            // Set before any work, so taps are rejected from here until the finally block clears
            // it.
            isProcessing = true
            withContext(Dispatchers.Main) { saveProductFromUrlStartLoading() }
            try {
                // A failure to resolve or parse throws into the catch below; no row is written in
                // that case.
                val metadata = urlParser.resolveAndParseMetadata(url)
                val cleanedFromShareText = urlParser.cleanTitle(sharedText)

                // Judul prioritas:
                //   1. screenData.title  — dari pohon aksesibilitas layar
                //   2. metadata.title    — dari metadata halaman produk
                //   3. cleanedFromShareText — teks tambahan saat user tekan "Bagikan"
                //   4. fallback generik
                val finalTitle = when {
                    // Example: a screen title of "  Kaos " gives "Kaos"; with every source blank
                    // and platform "web", the result is "Produk WEB".
                    !screenData?.title.isNullOrBlank() -> screenData!!.title!!.trim()
                    !metadata.title.isNullOrBlank()    -> metadata.title!!.trim()
                    !cleanedFromShareText.isNullOrBlank() -> cleanedFromShareText!!.trim()
                    else -> "Produk ${metadata.platform.uppercase()}"
                }

                // Susun deskripsi — prioritas:
                //   1. Deskripsi dari layar
                //   2. Deskripsi cache dari accessibility service
                //   3. Deskripsi dari metadata halaman produk
                val descParts = mutableListOf<String>()
                // Each screen field is added only when non-blank, always in the order price, shop,
                // sales.
                screenData?.price?.let      { if (it.isNotBlank()) descParts += "💰 Harga: $it" }
                screenData?.sellerName?.let { if (it.isNotBlank()) descParts += "🏪 Toko: $it" }
                screenData?.soldCount?.let  { if (it.isNotBlank()) descParts += "📈 Penjualan: $it" }

                // Only the first non-blank of the screen, cached and metadata descriptions is
                // used; the rest are dropped.
                val cachedFromA11y = CollectorAccessibilityService.getInstance()?.getCachedDescription()
                sequenceOf(
                    screenData?.description?.trim(),
                    cachedFromA11y?.trim(),
                    metadata.description?.trim()
                )
                    .firstOrNull { !it.isNullOrBlank() }
                    ?.let { nonBlankDesc ->
                        descParts.add("📝 Deskripsi:")
                        descParts.add(nonBlankDesc)
                    }

                // With no screen fields and no description, the text is, for example, "Produk
                // affiliate WEB dengan judul Kaos".
                val finalDesc = if (descParts.isEmpty()) {
                    "Produk affiliate ${metadata.platform.uppercase()} dengan judul $finalTitle"
                } else {
                    descParts.joinToString("\n")
                }

                // ── Ambil state download dari CollectorAccessibilityService ──────────────
                val accessibilityServiceInstance = CollectorAccessibilityService.getInstance()
                // Read once here; the finally block zeroes these fields, so a later product never
                // inherits this download click.
                val dlClickMs      = accessibilityServiceInstance?.lastDownloadClickTimeMs ?: 0L
                val dlExpectedCount = accessibilityServiceInstance?.expectedDownloadCount  ?: 0

                // ── Deteksi Square dengan data session ──────────────────────────────────
                // currentOgPrefix: prefix hash dari gambar OG request ini (sebelum disimpan)
                val currentOgPrefix = urlParser.extractBatchPrefix(metadata.imageUrl)

                // Hitung prefix yang dikecualikan untuk scan:
                //   - Kalau produk sebelumnya disimpan >2,5 menit yang lalu → kosongkan
                //   - Selain itu kecualikan prefix produk sebelumnya, kecuali prefix OG produk ini
                val betweenProductsMs = 150_000L
                // 150,000 ms is 2.5 minutes. With the previous save at 0 s, a save at 100 s is in
                // the same session, while one at 200 s starts a new one with no exclusions.
                val isNewProductSession = System.currentTimeMillis() - prevProductSavedAtMs > betweenProductsMs
                // This product's own OG prefix is never excluded: previous prefixes {A, B} with a
                // current prefix of A give exclusions of {B}.
                val excludedBatchPrefixesForThisProduct: Set<String> = when {
                    isNewProductSession -> emptySet()
                    currentOgPrefix != null -> prevProductPrefixes - currentOgPrefix
                    else -> prevProductPrefixes
                }

                // ── Pindai gambar Shopee yang baru diunduh ke Downloads ──────────────────
                // 240 detik sejak klik unduh, atau 25 detik terakhir bila belum ada klik unduh;
                // prefix OG dan prefix sesi sebelumnya dikecualikan
                val initialDownloadImages = if (dlClickMs > 0L) {
                    // Integer division turns the click time into whole seconds, so 12,345 ms
                    // becomes 12 s.
                    urlParser.scanRecentShopeeDownloads(
                        maxAgeSeconds   = 240L,
                        minTimestampSec = dlClickMs / 1000L,
                        copyFiles       = true,
                        excludePrefixes = excludedBatchPrefixesForThisProduct
                    )
                } else {
                    // With no recorded download click, only files from the last 25 seconds are
                    // considered.
                    urlParser.scanRecentShopeeDownloads(
                        maxAgeSeconds   = 25L,
                        copyFiles       = true,
                        excludePrefixes = excludedBatchPrefixesForThisProduct
                    )
                }

                // ── Kunci semua file ke produk ini agar tidak dipakai ulang di produk lain ──
                if (initialDownloadImages.isNotEmpty()) {
                    // Marked by file name, so later scans for other products do not pick up these
                    // same files.
                    urlParser.markDownloadsConsumed(initialDownloadImages.map { it.fileName })
                }

                // ── Update cache prefix untuk request berikutnya ─────────────────────────
                val thisProductPrefixes = mutableSetOf<String>()
                // This product's prefixes are collected from the OG image and from every scanned
                // download hash.
                if (currentOgPrefix != null) {
                    thisProductPrefixes.add(currentOgPrefix)
                }
                initialDownloadImages.forEach { img ->
                    val p = urlParser.extractBatchPrefix(img.hash)
                    if (p != null) {
                        thisProductPrefixes.add(p)
                    }
                }
                // An empty set keeps the older prefixes and timestamp, so the session window keeps
                // running from the last product that had images.
                if (thisProductPrefixes.isNotEmpty()) {
                    prevProductPrefixes = thisProductPrefixes
                    prevProductSavedAtMs = System.currentTimeMillis()
                }

                // ── Buat Pool Final Gambar ───────────────────────────────────────────────
                val finalLocalImages = mutableListOf<String>()
                val finalCdnUrls = mutableListOf<String>()

                // The two lists are parallel: for scanned downloads, index i in the local paths
                // matches index i in the CDN URLs.
                finalLocalImages.addAll(initialDownloadImages.map { it.localPath })
                finalCdnUrls.addAll(initialDownloadImages.map { it.cdnUrl })

                // Sematkan og:image sebagai cover di urutan pertama jika belum ada di hasil scan;
                // lalu, bila belum ada gambar sama sekali, unduh galeri dari metadata
                val ogUrl = metadata.imageUrl
                // The cover goes to index 0 in both lists, keeping them paired; if saving it
                // locally fails, it is added to neither list.
                if (!ogUrl.isNullOrBlank() && !finalCdnUrls.contains(ogUrl)) {
                    val localOgPath = urlParser.saveImageLocally(ogUrl)
                    if (!localOgPath.isNullOrBlank()) {
                        finalLocalImages.add(0, localOgPath)
                        finalCdnUrls.add(0, ogUrl)
                    }
                }
                if (finalLocalImages.isEmpty()) {
                    val urlsToSync = if (metadata.galleryImages.isNotEmpty()) {
                        metadata.galleryImages
                    } else {
                        listOfNotNull(metadata.imageUrl)
                    }
                    // Gallery images are fetched only when neither scanning nor the OG cover
                    // produced a file.
                    val localGalleryPaths = urlParser.saveImagesLocally(urlsToSync, 18)
                    finalLocalImages.addAll(localGalleryPaths)
                    finalCdnUrls.addAll(urlsToSync)
                }

                val paths = finalLocalImages.toList()
                val syncUrls = finalCdnUrls.toList()

                // Falls back to the remote OG URL when there are no local files, and may still be
                // null.
                val primaryPath = paths.firstOrNull() ?: metadata.imageUrl

                // Completeness is computed from the final title, description, link and local
                // paths; an update computes it again from the images it keeps.
                val (status, missing) = ProductItem.calculateCompleteness(finalTitle, finalDesc, url, paths)
                // Duplicates are matched by URL; a match updates the existing row and keeps its id
                // and its other fields.
                val duplicate = dbHelper.findDuplicate(url)
                val savedId: Long
                var isSynced = false

                if (duplicate != null) {
                    // An empty new image list keeps the stored images instead of wiping them.
                    val mergedPaths = if (paths.isNotEmpty()) paths else duplicate.imagePaths
                    val mergedPrimary = primaryPath ?: duplicate.primaryImagePath
                    val (mergedStatus, mergedMissing) = ProductItem.calculateCompleteness(finalTitle, finalDesc, url, mergedPaths)

                    val updated = duplicate.copy(
                        title = finalTitle,
                        description = finalDesc,
                        imagePaths = mergedPaths,
                        primaryImagePath = mergedPrimary,
                        completenessStatus = mergedStatus,
                        missingFields = mergedMissing,
                        updatedAt = System.currentTimeMillis()
                    )
                    dbHelper.update(updated)
                    // The id comes from the existing row because update returns none.
                    savedId = updated.id

                    // A sync failure does not undo the local write; it only leaves isSynced false.
                    try {
                        val apiClient = CollectorApiClient(this@FloatingCollectorService)
                        val syncRes = apiClient.syncProduct(updated, syncUrls)
                        isSynced = syncRes.isSuccess
                    } catch (e: Exception) {
                        Log.w(TAG, "Sync error on update: ${e.message}")
                    }
                } else {
                    // Both the original and the affiliate link start as the captured URL.
                    val newProduct = ProductItem(
                        originalUrl = url,
                        affiliateUrl = url,
                        platform = metadata.platform,
                        imagePaths = paths,
                        primaryImagePath = primaryPath,
                        title = finalTitle,
                        description = finalDesc,
                        completenessStatus = status,
                        missingFields = missing,
                        sourceMethod = "FLOATING_OVERLAY"
                    )
                    // The watcher below starts only when this insert returns a positive row id.
                    savedId = dbHelper.insert(newProduct)

                    try {
                        val apiClient = CollectorApiClient(this@FloatingCollectorService)
                        val syncRes = apiClient.syncProduct(newProduct, syncUrls)
                        isSynced = syncRes.isSuccess
                    } catch (e: Exception) {
                        Log.w(TAG, "Sync error on insert: ${e.message}")
                    }
                }

                // Broadcast agar daftar produk segera diperbarui
                sendBroadcast(Intent(ACTION_PRODUCTS_UPDATED).setPackage(packageName))

                // Watcher diperlukan bila ada klik unduh dan jumlah unduhan belum mencapai target
                val needsGalleryWatcher = dlClickMs > 0L &&
                    (dlExpectedCount == 0 || initialDownloadImages.size < dlExpectedCount)

                // Example: a click with 5 expected and 3 found starts a watcher; an expected count
                // of 0 means unknown and starts one after any click; with no click there is never
                // a watcher.
                withContext(Dispatchers.Main) {
                    saveProductFromUrlReportSaved(
                        imgList = paths,
                        needsBackgroundGallery = needsGalleryWatcher,
                        finalTitle = finalTitle,
                        duplicate = duplicate,
                        isSynced = isSynced
                    )
                }

                // Luncurkan watcher background untuk memantau galeri jika unduhan belum lengkap
                if (needsGalleryWatcher && savedId > 0L) {
                    // The watcher gets the same exclusion set this scan used and every CDN URL
                    // already attached, including the OG cover.
                    startBackgroundGalleryWatcher(
                        productId = savedId,
                        productTitle = finalTitle,
                        dlClickMs = dlClickMs,
                        dlExpectedCount = dlExpectedCount,
                        initialSeedCount = initialDownloadImages.size,
                        initialAddedUrls = finalCdnUrls,
                        excludedBatchPrefixes = excludedBatchPrefixesForThisProduct
                    )
                }

            } catch (e: Exception) {
                // Any failure in the steps above lands here; whatever was written before the throw
                // stays in the database.
                Log.e(TAG, "Gagal simpan produk: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    saveProductFromUrlReportError(e)
                }
            } finally {
                // Runs after both success and failure, clearing the accessibility service's cached
                // description and download state so the next capture starts fresh.
                CollectorAccessibilityService.getInstance()?.let { s ->
                    s.clearCachedDescription()
                    s.lastDownloadClickTimeMs = 0L
                    s.expectedDownloadCount = 0
                }
                isProcessing = false
                withContext(Dispatchers.Main) {
                    saveProductFromUrlStopLoading()
                }
            }
        }
    }

    /**
     * Memulai watcher galeri Downloads di background untuk produk yang baru disimpan.
     */
    private fun startBackgroundGalleryWatcher(
        productId: Long,
        productTitle: String,
        dlClickMs: Long,
        dlExpectedCount: Int,
        initialSeedCount: Int,
        initialAddedUrls: List<String>,
        excludedBatchPrefixes: Set<String>
    ) {
        // Only one watcher runs at a time. It is launched on serviceScope, not inside the save, so
        // it outlives the save and stops on the next tap or on destroy.
        galleryWatcherJob?.cancel()
        galleryWatcherJob = serviceScope.launch(Dispatchers.IO) {
            BackgroundGalleryWatcher(
                dlClickMs = dlClickMs,
                initialUrls = initialAddedUrls,
                initialSeedCount = initialSeedCount,
                service = this@FloatingCollectorService,
                excludePrefixes = excludedBatchPrefixes,
                productId = productId,
                expectedCount = dlExpectedCount,
                productTitle = productTitle
            ).run()
        }
    }

    /**
     * The notice hides after 4 s. A new notice removes the pending hide first, so notices at 0 s
     * and 3 s stay visible until 7 s.
     */
    internal fun showFloatingNotice(title: String, detail: String) {
        val view = floatingView ?: return
        val noticeCard = view.findViewById<CardView>(R.id.cardFloatingNotice)
        val tvTitle = view.findViewById<TextView>(R.id.tvNoticeTitle)
        val tvDetail = view.findViewById<TextView>(R.id.tvNoticeDetail)

        tvTitle.text = title
        tvDetail.text = detail
        noticeCard.visibility = View.VISIBLE

        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed({
            noticeCard.visibility = View.GONE
        }, 4000)
    }

    /**
     * The label is always replaced, while the progress bar is shown only while loading.
     */
    internal fun setBubbleLoading(loading: Boolean, label: String) {
        val view = floatingView ?: return
        val pb = view.findViewById<ProgressBar>(R.id.pbBubbleLoading)
        val tv = view.findViewById<TextView>(R.id.tvBubbleLabel)
        pb.visibility = if (loading) View.VISIBLE else View.GONE
        tv.text = label
    }
}
