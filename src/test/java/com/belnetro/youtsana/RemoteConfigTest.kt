/*
 * Each test sets StandInServer.initConfig before start() to control what the app is told at
 * launch. It then checks the resulting announcement, banner, maintenance dialog or update dialog,
 * and what their buttons open or end.
 */
package com.belnetro.youtsana

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belnetro.youtsana.host.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RemoteConfigTest : AppTest() {

    private fun dialog(): AlertDialog {
        // Waits until the latest dialog is showing, then returns it as an AlertDialog.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun openedLink(): Pair<String?, String?> {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Takes the next started intent and returns its action and data URI.
        return shadowOf(activity).nextStartedActivity.let { it.action to it.dataString }
    }

    @Test
    fun startShowsAnnouncementAndBannerThatOpensItsLink() {
        StandInServer.initConfig = null
        start()
        waitFor { binding.cardBannerAd.visibility == View.VISIBLE && binding.ivBannerAd.drawable != null }
        assertEquals("📢 Welcome to YouTSana! Paste a link or search to begin.", binding.tvAnnouncement.text.toString())
        assertEquals(View.VISIBLE, binding.tvAnnouncement.visibility)
        binding.cardBannerAd.performClick()
        assertEquals(Intent.ACTION_VIEW to "https://app-api.example/promo", openedLink())
        // That answer shows no dialog at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun maintenanceWinsOverUpdateAndCloseAppEndsTheActivity() {
        // The config turns on maintenance, an update and an announcement at once.
        StandInServer.initConfig = """{"maintenance_mode": true, "maintenance_message": "Back soon.", "update_available": true,
            "update_url": "https://app-api.example/new.apk", "announcement": {"enabled": true, "text": "Hi"}}"""
        start()
        val dialog = dialog()
        // Only the maintenance dialog is shown, with its message, and the announcement stays
        // hidden.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals("Back soon.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, binding.tvAnnouncement.visibility)
        // It cannot be dismissed; its positive button finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }

    @Test
    fun updateDialogOpensTheApkLinkAndAForcedOneCannotBeDismissed() {
        StandInServer.initConfig = """{"update_available": true, "update_url": "https://app-api.example/new.apk", "update_message": "1.1 is out"}"""
        start()
        var dialog = dialog()
        // A normal update offers "Later", and its positive button opens the APK link and leaves
        // the activity running.
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Intent.ACTION_VIEW to "https://app-api.example/new.apk", openedLink())
        assertFalse(activity.isFinishing)

        // The first activity is torn down before starting one with a forced update.
        controller.pause().stop().destroy()
        StandInServer.initConfig = """{"update_available": true, "update_url": "https://app-api.example/new.apk", "force_update": true}"""
        start()
        dialog = dialog()
        // A forced update hides "Later", cannot be cancelled, and finishes the activity after its
        // button opens the link.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }
}
