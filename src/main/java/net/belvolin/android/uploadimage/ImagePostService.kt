/*
 * Uploads one shared image per queued intent on the IntentService worker thread. It reads the
 * target URL, filename and image URI from the extras, then loads and re-encodes the image through
 * ImageHelper. The bytes go out as a single multipart/form-data part. On success the server's
 * response lines become the notification's lines; on any failure, or when the image cannot be
 * loaded, the upload_error string split on newlines is shown instead.
 */
package net.belvolin.android.uploadimage

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.crashlytics.android.Crashlytics

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * 画像ファイルをWEBサーバーに保存を試み、結果を通知に表示する
 */
class ImagePostService : IntentService("ImagePostService") {
    /**
     * Runs on the worker thread, one intent at a time; a null intent returns without posting any
     * notification.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // These keys must match the extras SendActivity puts on the intent.
        val url = intent.getStringExtra("intent_url")
        val filename = intent.getStringExtra("intent_filename")
        val imageUriString = intent.getStringExtra("intent_image")

        val imageUri = try {
            Uri.parse(imageUriString)
        } catch (e: Exception) {
            return
        }
        // A null bitmap skips the upload and falls through to the elvis branch, which shows the
        // error notification.
        ImageHelper.loadBitmap(applicationContext, imageUri)
            ?.let { bitmap ->
                val bytes = ImageHelper.compressBitmap(applicationContext, imageUri, bitmap)

                // The random UUID keeps the boundary from plausibly occurring inside the image
                // bytes. The same string is used in the Content-Type header and in both body
                // delimiters.
                val boundary = "*****${UUID.randomUUID()}*****"
                val twoHyphens = "--"
                val crlf = "\r\n"
                val attachmentName = "file"
                var conn: HttpURLConnection? = null

                try {
                    // A malformed or null url throws here, and the catch below turns that into the
                    // error notification.
                    conn = URL(url).openConnection() as HttpURLConnection
                    conn.apply {
                        requestMethod = "POST" // メソッドの設定
                        doOutput = true
                        doInput = true // 入力を許可
                        useCaches = false // キャッシュを使用しない
                        // Connect and read each time out after 10 000 ms; a timeout throws and is
                        // handled by the catch.
                        readTimeout = 10 * 1000
                        connectTimeout = 10 * 1000
                        setRequestProperty("Connection", "Keep-Alive")
                        setRequestProperty(
                            "Content-Type",
                            "multipart/form-data; boundary=$boundary"
                        )
                    }

                    // Body order: opening delimiter, part header, blank line, raw image bytes,
                    // CRLF, then the closing delimiter with a trailing "--". Closing the stream
                    // before reading the response completes the request body.
                    DataOutputStream(conn.outputStream).use { output ->
                        output.writeBytes(twoHyphens + boundary + crlf)
                        output.writeBytes(
                            "Content-Disposition: form-data; name=\"$attachmentName\";"
                                    + "filename=\"$filename\"" + crlf
                        )
                        output.writeBytes(crlf)
                        output.write(bytes)
                        output.writeBytes(crlf)
                        output.writeBytes(twoHyphens + boundary + twoHyphens + crlf)
                    }

                    // For HTTP error statuses (400 and above), getInputStream throws, so those
                    // responses also end in the catch.
                    val responseResult = arrayListOf<String>()
                    BufferedReader(
                        InputStreamReader(
                            conn.inputStream,
                            StandardCharsets.UTF_8
                        )
                    ).use {
                        // Each response line becomes one inbox line of the result notification.
                        responseResult.addAll(it.readLines())
                    }
                    ImageHelper.showNotification(
                        applicationContext,
                        applicationContext.getString(R.string.saved_message),
                        responseResult.toTypedArray(),
                        true
                    )
                } catch (e: Exception) {
                    // The exception is logged locally, the user gets the generic error text, and
                    // the exception is also reported to Crashlytics.
                    Log.e("ImagePostService", "upload error", e)
                    ImageHelper.showNotification(
                        applicationContext,
                        applicationContext.getString(R.string.saved_message),
                        applicationContext.getString(R.string.upload_error).split("\n").toTypedArray(),
                        true
                    )
                    Crashlytics.logException(e)
                } finally {
                    // Runs on both paths; conn is still null if opening the connection failed.
                    conn?.disconnect()
                }
            }
            ?: ImageHelper.showNotification(
                applicationContext,
                applicationContext.getString(R.string.saved_message),
                applicationContext.getString(R.string.upload_error).split("\n").toTypedArray(),
                true
            )
    }
}
