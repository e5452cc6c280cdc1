/*
 * Saves files into the shared Downloads collection through the MediaStore ContentResolver and
 * checks for existing names by querying the files collection. In saveToFile, getFileName first
 * probes fileExist for a free display name. A pending row is then inserted and the bytes are
 * streamed into it. Finally an update clears the pending flag so the entry becomes visible.
 */
package com.ixvevel.mobile.plugins.files

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.annotation.RequiresApi

import com.ixvevel.mobile.core.utils.FileUtils

class StorageManagerMediaStore(private val contentResolver: ContentResolver) : StorageManager() {
    companion object {
        private val TAG = StorageManagerMediaStore::class.java.canonicalName

        @RequiresApi(Build.VERSION_CODES.Q)
        private val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun saveToFile(fileName: String, response: ByteArray): Uri {
        val name = getFileName(fileName)

        // Create a new Media File Record in MediaStore
        val fileDetails = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
            put(MediaStore.Files.FileColumns.MIME_TYPE , FileUtils.getMimeTypeFromURL(name))
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // The row stays pending until the update after the write resets this flag to 0.
            put(MediaStore.Files.FileColumns.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(collection, fileDetails)

        // Write data into the pending file
        if (uri != null) {
            contentResolver.openOutputStream(uri)?.use {
                it.write(response)
            }

            // Now that we're finished, release the "pending" status, and allow other apps to view the file
            fileDetails.clear()
            fileDetails.put(MediaStore.Files.FileColumns.IS_PENDING, 0)
            contentResolver.update(uri, fileDetails, null, null)
        }
        // If insert returned null, nothing is written and the !! throws NullPointerException
        // instead of returning a Uri.
        return uri!!
    }

    override fun fileExist(fileName: String): Boolean {
        val projection = arrayOf(MediaStore.Files.FileColumns._ID)
        val selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?"
        val selectionArgs = arrayOf(fileName)

        contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            null).apply {
            // A null cursor falls through to false; otherwise the cursor is closed before
            // returning whether any row has exactly this display name.
            this?.let {
                val count: Int = it.count
                it.close()
                return count > 0
            }
        }
        return false
    }
}
