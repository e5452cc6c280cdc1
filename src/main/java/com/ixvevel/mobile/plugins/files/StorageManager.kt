package com.ixvevel.mobile.plugins.files

import android.net.Uri
import android.util.Log

/**
 * StorageManager is an extensible to implement a SDK dependent storage manager
 */
abstract class StorageManager {
    companion object {
        private val TAG = StorageManager::class.java.canonicalName
    }

    /**
     * Default behavior is creating suffix +n to avoid overwriting the too same name
     *
     * @param fileName
     * @return a name without overwriting path
     */
    fun getFileName(fileName: String): String {
        var filename = fileName
        var dotPos = fileName.lastIndexOf('.')

        // The name splits at the last dot, so "report.v2.pdf" gives "report.v2" and ".pdf", and a
        // name with no dot keeps an empty suffix.
        var name = if(dotPos > -1) fileName.substring(0, dotPos) else fileName
        var suffix = if(dotPos > -1) fileName.substring(dotPos) else ""
        var counter = 1

        while(fileExist(filename)) {
            // The counter moves past 1 before it is first used, so "a.pdf" is tried as "a-2.pdf",
            // then "a-3.pdf", and so on.
            counter++
            filename = "$name-$counter$suffix"
            Log.d(TAG, "File already exist try this file : ${filename}")
        }
        return filename
    }

    /**
     * TODO Maybe we should normalize
     */
    abstract fun fileExist(fileName: String): Boolean
    abstract fun saveToFile(fileName: String, response: ByteArray): Uri
}
