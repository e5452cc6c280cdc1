package com.ixvevel.mobile.core.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The AsyncTask pattern on coroutines: doInBackground runs off the main thread, then
 * onPostExecute gets its result on the main thread.
 */
abstract class AsyncTaskCoroutine<Params, Result> {
    /**
     * An exception thrown here ends the coroutine, so onPostExecute is not called.
     */
    abstract fun doInBackground(vararg params: Params?): Result

    open fun onPostExecute(result: Result?) {}

    fun execute(vararg params: Params?) {
        CoroutineScope(Dispatchers.Main).launch {
            // Runs on the IO dispatcher, then resumes on Main with the result.
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            onPostExecute(result)
        }
    }
}
