/*
 * Stands in for the device's MediaStore Downloads provider (authority "media"), which Robolectric
 * lacks: insert hands out a content URI per row, openFile gives a file named by the row's
 * DISPLAY_NAME under files/Downloads. Tests and the start command install it with [install].
 */
package com.ralmeria.leahcim

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class DownloadsProvider : ContentProvider() {
    private val names = mutableListOf<String>()

    /** The Downloads folder the rows are written to. */
    val dir get() = File(context!!.filesDir, "Downloads")

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        synchronized(names) { names += values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME) }
        return ContentUris.withAppendedId(uri, names.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(dir, names[ContentUris.parseId(uri).toInt() - 1]).apply { parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun getType(uri: Uri) = "text/plain"

    companion object {
        fun install(): DownloadsProvider = Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
    }
}
