/*
 * Checks that the floating switch on MainActivity starts FloatingCollectorService only when
 * overlay permission is granted. Without permission, the switch reverts and its dialog leads to
 * overlay settings. With permission, the service starts and a dialog suggests accessibility
 * settings. Unchecking the switch stops the service.
 */
package com.elnenex.app.ui

import android.content.DialogInterface
import android.provider.Settings
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import com.elnenex.app.R
import com.elnenex.app.service.FloatingCollectorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingSwitchTest {
    /**
     * The positive button's start request runs only after the main looper idles, so the returned
     * action is that of the activity it started.
     */
    private fun acceptLatestDialog(): String? {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action
    }

    @Test
    fun switchStartsTheServiceOnlyWithOverlayPermission() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switch = activity.findViewById<CompoundButton>(R.id.switchFloating)
        // The media permission request from launch is cleared here, so the next started activity
        // is the one the dialog starts.
        shadowOf(app).clearNextStartedActivities() // the media permission request

        ShadowSettings.setCanDrawOverlays(false)
        switch.isChecked = true
        // Without permission the switch unchecks itself and no service is started.
        assertFalse(switch.isChecked)
        assertEquals(null, shadowOf(app).nextStartedService)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, acceptLatestDialog())

        ShadowSettings.setCanDrawOverlays(true)
        switch.isChecked = true
        assertEquals(FloatingCollectorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // No accessibility service yet: it is suggested.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, acceptLatestDialog())
        switch.isChecked = false
        // Unchecking the switch stops the service it started.
        assertEquals(FloatingCollectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
