/*
 * Main settings screen. On Android O and later it creates the "notification_1" channel that
 * ImageHelper posts to. It lets the user store a default upload URL under "default_save_server" in
 * the default SharedPreferences, which SendActivity uses to prefill its URL field. The options
 * menu opens the store listing or the open-source license list.
 */
package net.belvolin.android.uploadimage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Notification channels exist only from Android O. This runs on every onCreate, and for an
        // existing id the platform keeps the channel along with any settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.also { notificationManager ->
                val channel = NotificationChannel(
                    "notification_1",
                    getString(R.string.notification_channel_title),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    // Vibration, lights and the badge are off. Public visibility shows the full
                    // upload result on the lock screen.
                    description = getString(R.string.notification_channel_description)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    enableVibration(false)
                    enableLights(false)
                    setShowBadge(false)
                }

                notificationManager.createNotificationChannel(channel)
            }
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        findViewById<TextInputEditText>(R.id.upload_url_input_text).apply {
            // Shows the saved server URL, or an empty field on first run.
            setText(pref.getString("default_save_server", ""), TextView.BufferType.NORMAL)
        }
        // Checks run in order, empty first and then the URL pattern. The first failure sets the
        // field error and stops, so nothing is saved until both pass.
        findViewById<AppCompatButton>(R.id.upload_url_save_button).setOnClickListener { view ->
            if (TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.upload_url_input_text).text)) {
                findViewById<TextInputEditText>(R.id.upload_url_input_text).error =
                    getString(R.string.default_save_server_empty_error)
                return@setOnClickListener
            }
            if (!Regex("^(http|https)://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?$")
                    .matches(findViewById<TextInputEditText>(R.id.upload_url_input_text).text!!)
            ) {
                findViewById<TextInputEditText>(R.id.upload_url_input_text).error =
                    getString(R.string.default_save_server_not_url_error)
                return@setOnClickListener
            }
            // apply() writes in the background; the value is readable from memory immediately.
            pref.edit()
                .putString(
                    "default_save_server",
                    findViewById<TextInputEditText>(R.id.upload_url_input_text).text.toString()
                )
                .apply()
            // After a successful save, the keyboard is hidden and a snackbar confirms it.
            ImageHelper.hideKeyboard(applicationContext, view)
            Snackbar.make(view, R.string.save_message, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Handled items return true; others go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.evaluate_app -> {
            // Tries the market: scheme first; if no app handles it, ActivityNotFoundException
            // falls back to the web listing URL.
            val packageName = "net.belvolin.android.uploadimage"
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
                startActivity(intent)
            }
            true
        }
        R.id.oss_license -> {
            val intent = Intent(this, OssLicensesMenuActivity::class.java)
            // The "title" extra sets the license screen's title.
            intent.putExtra("title", getString(R.string.oss_license))
            startActivity(intent)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
