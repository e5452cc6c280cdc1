/*
 * True only when there is an active network and it reports itself connected.
 */
package com.ixvevel.mobile.core.utils

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network the left side is null, which is not equal to true, so the result is
    // false.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
