/*
 * Checks SendActivity as the target of an image share: share() sends ACTION_SEND with the gallery
 * provider's uri, and start resolves it through the manifest. One test fills both fields from the
 * preference and the provider, then sends and expects the service intent, an ongoing notification,
 * a toast and a finished activity. The other shows that invalid input and cancel start no service.
 */
package net.belvolin.android.uploadimage

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun share() = start<SendActivity>(
        Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, GalleryProvider.share())
    ).get()

    @Test
    fun sendStartsTheUpload() {
        // commit writes synchronously, so the URL is stored before the activity reads it on start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("default_save_server", "http://example.com/upload.php").commit()
        val activity = share()
        // Width 4 is the bitmap GalleryProvider.share draws, so the preview shows the shared
        // image.
        assertEquals(4, (activity.findViewById<ImageView>(R.id.image_view).drawable as BitmapDrawable).bitmap.width)
        assertEquals("http://example.com/upload.php", activity.findViewById<EditText>(R.id.url_input_text).text.toString())
        // The filename comes from the provider's DISPLAY_NAME column.
        assertEquals("photo.png", activity.findViewById<EditText>(R.id.filename_input_text).text.toString())

        activity.findViewById<View>(R.id.send_button).performClick()
        // Under Robolectric startService only records the intent and the service does not run, so
        // the notification below comes from the send step itself.
        val service = shadowOf(app).nextStartedService
        assertEquals(ImagePostService::class.java.name, service.component!!.className)
        assertEquals("http://example.com/upload.php", service.getStringExtra("intent_url"))
        assertEquals("photo.png", service.getStringExtra("intent_filename"))
        assertEquals(GalleryProvider.uri.toString(), service.getStringExtra("intent_image"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.saving_message), notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertEquals(app.getString(R.string.save_start_message), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun invalidFieldsAndCancelStartNothing() {
        val activity = share()
        val url = activity.findViewById<EditText>(R.id.url_input_text)
        val filename = activity.findViewById<EditText>(R.id.filename_input_text)
        // Sets both fields, taps send and expects the error on the given field; no call here
        // finishes the activity.
        fun send(urlText: String, filenameText: String, field: EditText, error: Int) {
            url.setText(urlText)
            filename.setText(filenameText)
            activity.findViewById<View>(R.id.send_button).performClick()
            assertEquals(app.getString(error), field.error)
        }
        send("", "photo.png", url, R.string.save_server_empty_error)
        // An ftp URL is rejected as not a URL, while the http URL in the next case passes.
        send("ftp://example.com/upload", "photo.png", url, R.string.save_server_not_url_error)
        send("http://example.com/upload.php", "", filename, R.string.filename_empty_error)
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(activity.isFinishing)
        // nextStartedService would hold any service the failed sends or cancel had started, so
        // null shows none was.
        assertNull(shadowOf(app).nextStartedService)
    }
}
