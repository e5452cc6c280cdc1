/*
 * Writes downloaded bytes as a file in the public Downloads directory through java.io.File and
 * returns a FileProvider content Uri for it. Both saveToFile and fileExist go through
 * resolveInDestination, which canonicalizes the name against the Downloads folder and rejects any
 * name that resolves outside it. Before writing, the base class getFileName calls fileExist
 * repeatedly to pick a free name.
 */
package com.ixvevel.mobile.plugins.files

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import com.ixvevel.mobile.R

import java.io.File

class StorageManagerLegacy(private val context: Context) : StorageManager() {
    companion object {
        private val TAG = StorageManagerLegacy::class.java.canonicalName
        private val destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }

    override fun saveToFile(fileName: String, response: ByteArray): Uri {
        val destinationFile = resolveInDestination(getFileName(fileName))
        Log.i(TAG, "Saving file to ${destinationFile.absolutePath}")
        destinationFile.writeBytes(response)
        return FileProvider.getUriForFile(context, context.getString(R.string.file_provider), destinationFile)
    }

    override fun fileExist(fileName: String): Boolean {
        val destinationFile = resolveInDestination(fileName)
        return destinationFile.exists()
    }

    private fun resolveInDestination(fileName: String): File {
        val base = destinationPath.canonicalFile
        val file = File(base, fileName).canonicalFile
        // The added separator makes the directory itself, or a sibling whose path only starts with
        // the same text, fail the check; a name like ../a.txt resolves outside and throws.
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $fileName")
        }
        return file
    }
}
