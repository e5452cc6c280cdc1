/*
 * Exposes two methods to the web layer under the plugin name voip: one obtains microphone
 * permission, and the other switches the device audio mode and speaker for call states. Both
 * answer through the WebPluginCallback. They send success with a boolean, or fail with the
 * exception message when anything throws.
 */
package com.ixvevel.mobile.plugins.voip

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.util.Log

import com.ixvevel.mobile.core.coupler.WebPlugin
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback
import com.ixvevel.mobile.core.permissions.OPermissionManager
import com.ixvevel.mobile.core.permissions.PermissionStatusListener

class VoIPPlugins(context: Context): WebPlugin(context, "voip") {
    fun setupVoip(
        args: WebPluginArgs?,
        callback: WebPluginCallback
    ) {
        try {
            val permissionManager = OPermissionManager(webView.activity)

            // When RECORD_AUDIO is already held, success(true) is sent at once and no request is
            // started.
            if (permissionManager.hasPermissions(Manifest.permission.RECORD_AUDIO)) {
                callback.success(true)
                return
            }

            permissionManager.getPermissions(object : PermissionStatusListener {
                override fun granted(permissions: Array<out String>) {
                    // A result with an empty permission array sends no callback, so the web side
                    // gets an answer only when the array has entries.
                    if (permissions.isNotEmpty()) {
                        callback.success(true)
                    }
                }

                override fun denied(permissions: Array<out String>) {
                    if (permissions.isNotEmpty()) {
                        callback.success(false)
                    }
                }

                override fun requestRationale(permission: String) {
                    permissionManager.showRequestRationale(permission)
                }
            }, Manifest.permission.RECORD_AUDIO)
        } catch (e: Exception) {
            Log.e(TAG, "requestDevicePermission: Unable to ask permission", e)
            // An exception from creating the manager or starting the request is reported through
            // fail, not success(false).
            callback.fail("Unable to ask permission: " + e.message)
        }
    }

    fun changeAudioMode(
        args: WebPluginArgs,
        callback: WebPluginCallback
    ) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val mode = args.getString("mode")
            Log.d(TAG, "changeAudioMode to ${mode}")

            // RINGING_CALL selects ringtone mode with the speaker on, and CALL selects
            // in-communication mode with the speaker off. Any other string restores normal mode
            // with the speaker on.
            when(mode){
                "RINGING_CALL" -> {
                    audioManager.mode = AudioManager.MODE_RINGTONE
                    audioManager.isSpeakerphoneOn = true
                }
                "CALL" -> {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = false
                }
                else -> {
                    audioManager.mode = AudioManager.MODE_NORMAL
                    audioManager.isSpeakerphoneOn = true
                }
            }
            callback.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to change audio mode !", e)
            callback.fail(e.message)
        }
    }

}
