package com.elnenex.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.elnenex.app.service.FloatingCollectorService

/**
 * Transparent activity that exists only to take window focus: on recent Android only the focused
 * app may read the clipboard, so the service starts this to read the copied link for it.
 */
class ClipboardCaptureActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ClipboardCaptureActivity::class.java)
            // Started from a service, so it needs a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(intent)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(this)?.toString() else null
        if (!text.isNullOrBlank()) {
            FloatingCollectorService.handleCapturedClipboard(this, text)
        }
        finish()
    }
}
