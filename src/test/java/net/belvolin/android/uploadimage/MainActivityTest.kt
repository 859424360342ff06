/*
 * Checks MainActivity, opened through the launcher intent: saving the default upload URL with its
 * validation, keyboard, snackbar and persistence, and the toolbar menu's store and licence
 * actions. Each start builds a fresh activity. The saved URL lives in default shared preferences
 * under default_save_server, so a second start reads back what the first saved.
 */
package net.belvolin.android.uploadimage

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import com.google.android.material.textfield.TextInputEditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savesTheDefaultUploadUrl() {
        val activity = start<MainActivity>(launcherIntent()).get()
        // Starting the activity is expected to have created the notification channel
        // notification_1.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("notification_1"))
        val field = activity.findViewById<TextInputEditText>(R.id.upload_url_input_text)
        val save = activity.findViewById<View>(R.id.upload_url_save_button)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Each invalid text must set its error on the field and leave the preference unset; a host
        // with no scheme counts as not a URL.
        for ((text, error) in listOf(
            "" to R.string.default_save_server_empty_error,
            "example.com/upload.php" to R.string.default_save_server_not_url_error
        )) {
            field.setText(text)
            save.performClick()
            assertEquals(app.getString(error), field.error)
            assertFalse(prefs.contains("default_save_server"))
        }

        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Shows the keyboard first so the assertion below can prove that saving hides it.
        imm.showSoftInput(field, 0)
        field.setText("http://example.com/upload.php")
        save.performClick()
        // Runs work posted to the main looper so the snackbar and keyboard state are settled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://example.com/upload.php", prefs.getString("default_save_server", null))
        assertFalse(shadowOf(imm).isSoftInputVisible)
        assertEquals(
            app.getString(R.string.save_message),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        )

        // A second launch must fill the field from the saved preference.
        val again = start<MainActivity>(launcherIntent()).get()
        assertEquals(
            "http://example.com/upload.php",
            again.findViewById<TextInputEditText>(R.id.upload_url_input_text).text.toString()
        )
    }

    @Test
    fun menuOpensTheStoreAndTheLicences() {
        val menu = start<MainActivity>(launcherIntent()).get().findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.evaluate_app, 0)
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)

        val store = "https://play.google.com/store/apps/details?id=${app.packageName}"
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(store)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        shadowOf(app).checkActivities(true)
        menu.performIdentifierAction(R.id.evaluate_app, 0)
        assertEquals(store, shadowOf(app).nextStartedActivity.dataString)

        menu.performIdentifierAction(R.id.oss_license, 0)
        val licences = shadowOf(app).nextStartedActivity
        assertEquals(OssLicensesMenuActivity::class.java.name, licences.component!!.className)
        // The licence screen gets its title through the title extra.
        assertEquals(app.getString(R.string.oss_license), licences.getStringExtra("title"))
    }
}
