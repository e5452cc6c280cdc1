/*
 * Gives the web side access to the device's displays under the "displays" name. getDisplays
 * returns each display's id and name as JSON. showDisplayAndGoToUrl opens a URL on one chosen
 * display, but only for about:blank or a URL whose host and port match the active account's host.
 * ODisplay wrappers are kept per display id in the map held by ODisplayManager.INSTANCE, so
 * repeated calls reuse the same wrapper.
 */
package com.ixvevel.mobile.plugins.displays

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.Uri
import android.view.Display

import com.ixvevel.mobile.accounts.OdooAccountManager
import com.ixvevel.mobile.core.coupler.WebPlugin
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback
import com.ixvevel.mobile.plugins.displays.ui.ODisplay

import org.json.JSONArray
import org.json.JSONObject

class DisplaysPlugin(context: Context) : WebPlugin(context, "displays") {

    private val odooAccountManager = OdooAccountManager(context)

    private val displayManager =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /**
     * Builds one JSON object per display, with its displayId and name, in the order of the array;
     * an empty array gives an empty JSONArray.
     */
    private fun displaysToJson(displays: Array<Display>): JSONArray {
        return JSONArray(displays.map {
            JSONObject().apply {
                put("displayId", it.displayId)
                put("name", it.name)
            }
        })
    }

    fun showDisplayAndGoToUrl(args: WebPluginArgs, callback: WebPluginCallback) {

        val account = odooAccountManager.activeAccount

        // Null when there is no active account or it has no host; then the port comparison below
        // compares null with an Int and never matches, so every URL except about:blank is
        // rejected.
        val instance = account?.host?.run { Uri.parse(this) }

        // The display id arrives as a number and is compared with Display.displayId.
        val displayId = args.getInt("displayId")

        val url = args.getString("url")

        val uri = Uri.parse(url)

        // Only navigate to about:blank or to the host and port of the active account's instance
        if(url != "about:blank" && (instance?.host != uri.host || instance?.port != uri.port)){

            // Host and port must both match; for example, an instance parsed without an explicit
            // port has port -1, so the requested URL must also omit its port.
            callback.fail(true)

            return
        }

        val display = displayManager
            .displays.firstOrNull { it.displayId == displayId }

        if (display != null) {

            with(ODisplayManager.INSTANCE) {

                // Creates the wrapper only the first time this display id is used, so later calls
                // reuse it and its state.
                if (!oDisplayInstances.containsKey(display.displayId)) {

                    oDisplayInstances[display.displayId] = ODisplay(context, display)
                }

                val oDisplay = oDisplayInstances[display.displayId]

                val activity = context as? Activity

                // show and openUrl run on the UI thread, and success is reported only after both
                // have been called.
                activity?.runOnUiThread {

                    oDisplay?.show()

                    oDisplay?.openUrl(uri)

                    callback.success(true)
                }

            }
        }
    }

    fun getDisplays(args: WebPluginArgs, callback: WebPluginCallback) {

        val onlyPresentation = args.getBoolean("onlyPresentation")

        val allDisplays =
            if (onlyPresentation) {

                // When onlyPresentation is true, only displays in the presentation category are
                // listed; otherwise every display is listed.
                displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            }
            else {

                displayManager.displays
            }

        callback.success(displaysToJson(allDisplays))
    }

}
