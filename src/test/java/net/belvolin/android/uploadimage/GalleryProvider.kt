/*
 * Serves one shared image to the code under test through a content provider registered under the
 * authority gallery. share draws a 4 by 3 red PNG into a temp file, records the mime type,
 * registers the provider and returns its uri. query, getType and openFile then answer from that
 * companion state, so share must run before the app reads the uri.
 */
package net.belvolin.android.uploadimage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import org.robolectric.Robolectric

import java.io.File

/** The sharing app's part: a gallery's provider that serves one image, photo.png, of the given mime type. */
class GalleryProvider : ContentProvider() {
    companion object {
        val uri: Uri = Uri.parse("content://gallery/images/1")
        /**
         * Created once per test process and rewritten by every share call, so each share replaces
         * the previous image.
         */
        val file: File = File.createTempFile("photo", ".png")
        var mimeType = "image/png"

        fun share(mimeType: String = "image/png"): Uri {
            this.mimeType = mimeType
            val image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Overwrites the PNG with text, so the bytes no longer decode as an image while the
            // mime type still names one.
            if (mimeType == "image/broken") file.writeText("not an image")
            Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
            return uri
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            // Builds one row: DISPLAY_NAME gets photo.png and every other requested column gets
            // the current mime type; a null projection throws.
            addRow(projection!!.map { if (it == OpenableColumns.DISPLAY_NAME) "photo.png" else mimeType })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = mimeType
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
