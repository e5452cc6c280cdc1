/*
 * Holds a fixed array of plugin classes in one static field that subclasses can read. The abstract
 * class has no instances and no methods, so the array is its whole content.
 */
package com.ixvevel.mobile.core.coupler.utils;

import com.ixvevel.mobile.plugins.barcode.BarcodeScanPlugin;
import com.ixvevel.mobile.plugins.base.BasePlugins;
import com.ixvevel.mobile.plugins.contacts.ContactSyncPlugin;
import com.ixvevel.mobile.plugins.displays.DisplaysPlugin;
import com.ixvevel.mobile.plugins.fcm.FCMPlugin;
import com.ixvevel.mobile.plugins.fields.DateTimePickerPlugin;
import com.ixvevel.mobile.plugins.fields.ManyToOneFieldPlugin;
import com.ixvevel.mobile.plugins.files.FileManager;
import com.ixvevel.mobile.plugins.notify.NotifyPlugin;
import com.ixvevel.mobile.plugins.voip.VoIPPlugins;

public abstract  class WebPluginConstants {
    /**
     * Each class is listed once; the order here is the order in which anything iterating this
     * array will see them.
     */
    protected static final Class[] PLUGIN_CLASSES = {
            BasePlugins.class,
            BarcodeScanPlugin.class,
            FCMPlugin.class,
            DateTimePickerPlugin.class,
            ManyToOneFieldPlugin.class,
            FileManager.class,
            NotifyPlugin.class,
            ContactSyncPlugin.class,
            VoIPPlugins.class,
            DisplaysPlugin.class
    };
}
