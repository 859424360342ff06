/*
 * Drives the upload service end to end against a local HTTP server and checks the multipart
 * request it sends and the notification it leaves. upload starts the service with the extras
 * SendActivity uses, waits for a notification and returns its text lines. The server handler
 * records each request into bodies, in upload order, for the assertions that follow.
 */
package net.belvolin.android.uploadimage

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePostServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry is a request's Content-Type header followed directly by its body, one entry per
     * request, in order.
     */
    private val bodies = mutableListOf<String>()

    /** Runs the service on the intent that SendActivity starts it with; returns the finished notification's lines. */
    private fun upload(url: String, mimeType: String = "image/png"): List<String> {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Clears earlier runs' notifications so the wait loop and single() see only this run's
        // one.
        notifications.cancelAll()
        val intent = Intent(app, ImagePostService::class.java).putExtra("intent_url", url)
            .putExtra("intent_filename", "photo.png").putExtra("intent_image", GalleryProvider.share(mimeType).toString())
        Robolectric.buildService(ImagePostService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 50 ms for up to 30 seconds until any notification is active.
        while (notifications.activeNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals(app.getString(R.string.saved_message), notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(0, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        return notification.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() }
    }

    @Test
    fun postsTheImageAndShowsTheReply() {
        // Port 0 lets the system pick a free port, read back below to build the url.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/upload.php") { exchange ->
            bodies += exchange.requestHeaders.getFirst("Content-Type") + String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            val reply = "saved\nphoto.png".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/upload.php"
        try {
            assertEquals(listOf("saved", "photo.png"), upload(url))
            // The header ends with the boundary and the body follows it at once, so with boundary
            // XYZ the text reads boundary=XYZ--XYZ CRLF ... CRLF --XYZ-- CRLF: the body must open
            // with the first delimiter and close with the final one.
            assertTrue(Regex("multipart/form-data; boundary=(.+)--\\1\r\n.+\r\n--\\1--\r\n", RegexOption.DOT_MATCHES_ALL).matches(bodies[0]))
            assertTrue(bodies[0].contains("name=\"file\";filename=\"photo.png\""))
            assertTrue(bodies[0].contains(String(GalleryProvider.file.readBytes(), Charsets.ISO_8859_1)))

            upload(url, "image/jpeg")
            // With image/jpeg the part's content, after the blank line that ends its headers, is
            // expected to begin with these bytes.
            assertTrue(bodies[1].contains("\r\n\r\n\u00ff\u00d8\u00ff"))
        } finally {
            server.stop(0)
        }
        // The server is stopped, so both uploads fail and the notification shows the upload_error
        // text split into lines.
        assertEquals(app.getString(R.string.upload_error).split("\n"), upload(url))
        assertEquals(app.getString(R.string.upload_error).split("\n"), upload(url, "image/broken"))
    }
}
