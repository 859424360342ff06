/*
 * Shared helpers for the share screen and the upload service. They read a shared image from a
 * content URI, look up one metadata column of it, re-encode it as PNG or JPEG bytes, hide the soft
 * keyboard, and post the app's single status notification. Every notification goes out under the
 * same fixed id, so the "saving" notice posted by SendActivity is later replaced by the result
 * that ImagePostService posts.
 */
package net.belvolin.android.uploadimage

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.io.ByteArrayOutputStream

object ImageHelper {
    /**
     * Hiding uses the view's window token, so the view must be attached to a window; clearing
     * focus afterwards leaves no field focused.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        view.clearFocus()
    }

    /**
     * autoCancel true gives the finished state: dismissable, no progress bar. False gives an
     * ongoing notification with an indeterminate bar. The channel id must match the one
     * MainActivity creates on Android O and later.
     */
    fun showNotification(context: Context, subtext: String, lines: Array<String>?, autoCancel: Boolean) {
        val builder = NotificationCompat.Builder(context, "notification_1").apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle(context.getString(R.string.save_title))
            setContentText(subtext)
            setAutoCancel(autoCancel)
            setOngoing(!autoCancel)
            // indeterminate progress while the upload is still running
            setProgress(0, 0, !autoCancel)
            setContentIntent(PendingIntent.getActivity(context, 0, Intent(), 0))
        }

        val inboxStyle = NotificationCompat.InboxStyle(builder)
            .setSummaryText(subtext)
            .setBigContentTitle(context.getString(R.string.save_title))
        // With null lines, no lines are added and the expanded view shows only the title and
        // summary.
        lines?.forEach {
            inboxStyle.addLine(it)
        }

        // A fixed id means each call replaces the previous notification instead of stacking a new
        // one.
        NotificationManagerCompat.from(context).notify(
            24825437,
            inboxStyle.build()
        )
    }

    /**
     * Only an exact "image/png" MIME type stays PNG. Anything else, including "" when the column
     * is missing, is encoded as JPEG at quality 100. The whole encoded image is held in memory.
     */
    fun compressBitmap(context: Context, imageUri: Uri, image: Bitmap): ByteArray =
        ByteArrayOutputStream().also {
            if (queryColumn(context, imageUri, MediaStore.Images.ImageColumns.MIME_TYPE) == "image/png") {
                image.compress(Bitmap.CompressFormat.PNG, 100, it)
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        }.toByteArray()

    /**
     * Returns "" when the provider gives no cursor or no rows. getColumnIndexOrThrow throws if the
     * provider omits the requested column.
     */
    fun queryColumn(context: Context, imageUri: Uri, column: String): String {
        var result = ""
        context.contentResolver.query(
            imageUri, arrayOf(column), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(column))
            }
        }
        return result
    }

    /**
     * Returns null when the provider yields no descriptor or the bytes cannot be decoded; use
     * closes the descriptor once decoding finishes.
     */
    fun loadBitmap(context: Context, imageUri: Uri): Bitmap? =
        context.contentResolver.openFileDescriptor(imageUri, "r")?.use { pfd ->
            BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor)
        }
}
