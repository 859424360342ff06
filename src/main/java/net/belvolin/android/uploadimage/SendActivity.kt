/*
 * Receives images shared from other apps. It shows the image from EXTRA_STREAM and prefills the
 * upload URL from the saved default and the filename from the provider's display name. After
 * validation it posts the ongoing "saving" notification, hands the URL, filename and URI string to
 * ImagePostService, and finishes. The upload runs in the service, so the activity closes right
 * away.
 */
package net.belvolin.android.uploadimage

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.PreferenceManager

class SendActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send)

        // The URI is kept as a string so it can travel as a plain extra and be parsed again in
        // ImagePostService.
        val imageUriString = intent.extras?.get(Intent.EXTRA_STREAM).toString()

        val imageUri = try {
            Uri.parse(imageUriString)
        } catch (e: Exception) {
            finish()
            return
        }

        val imageView = findViewById<ImageView>(R.id.image_view)
        // loadBitmap may return null, in which case the view shows no image.
        imageView.setImageBitmap(ImageHelper.loadBitmap(applicationContext, imageUri))

        findViewById<EditText>(R.id.url_input_text).apply {
            setText(
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .getString("default_save_server", "")
            )
        }
        // Uses the provider's display name; if the column is missing or empty the field starts
        // blank and must be filled in.
        findViewById<EditText>(R.id.filename_input_text).apply {
            setText(
                ImageHelper.queryColumn(
                    applicationContext,
                    imageUri,
                    OpenableColumns.DISPLAY_NAME
                )
            )
        }
        // Checks, in order: URL empty, URL pattern (the same one as MainActivity), filename empty.
        // The first failure sets that field's error and returns without starting the upload.
        findViewById<AppCompatButton>(R.id.send_button).setOnClickListener { view: View ->
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.url_input_text).text)) {
                findViewById<EditText>(R.id.url_input_text).error =
                    getString(R.string.save_server_empty_error)
                return@setOnClickListener
            }
            if (!Regex("^(http|https)://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?$")
                    .matches(findViewById<EditText>(R.id.url_input_text).text)
            ) {
                findViewById<EditText>(R.id.url_input_text).error =
                    getString(R.string.save_server_not_url_error)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.filename_input_text).text)) {
                findViewById<EditText>(R.id.filename_input_text).error =
                    getString(R.string.filename_empty_error)
                return@setOnClickListener
            }

            // autoCancel false posts an ongoing notification with an indeterminate bar; the
            // service replaces it later through the shared notification id.
            ImageHelper.hideKeyboard(applicationContext, view)
            ImageHelper.showNotification(
                applicationContext,
                getString(R.string.saving_message),
                null,
                false
            )

            // The extra keys must match what ImagePostService reads; the image goes as the
            // original URI string.
            val intent = Intent(this@SendActivity, ImagePostService::class.java).apply {
                putExtra(
                    "intent_url",
                    findViewById<EditText>(R.id.url_input_text).text.toString()
                )
                putExtra(
                    "intent_filename",
                    findViewById<EditText>(R.id.filename_input_text).text.toString()
                )
                putExtra("intent_image", imageUriString)
            }
            startService(intent)
            Toast.makeText(applicationContext, R.string.save_start_message, Toast.LENGTH_SHORT).show()

            // The activity closes right after starting the service, and the upload continues in
            // the service.
            finish()
        }
        // Cancel closes the screen without uploading or posting any notification.
        findViewById<ImageButton>(R.id.cancel_button).apply {
            setOnClickListener {
                finish()
            }
        }
    }
}
