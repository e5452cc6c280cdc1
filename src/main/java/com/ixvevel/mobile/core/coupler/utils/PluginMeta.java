/*
 * Wraps one plugin class by creating an instance reflectively with a Context. It keeps the class
 * and its instance, and exposes the instance's alias and method map.
 */
package com.ixvevel.mobile.core.coupler.utils;

import android.content.Context;

import com.ixvevel.mobile.core.coupler.WebPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class PluginMeta {
    private final Class classObj;
    private final WebPlugin plugin;

    /**
     * The plugin is created eagerly, so any reflection failure comes out of this constructor.
     */
    PluginMeta(Class classObj, Context context) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        this.classObj = classObj;
        this.plugin = getPlugin(context);
    }

    public String getAlias() {
       return plugin.aliasName();
    }

    public HashMap  getMethods() {
        return plugin.getMethods();
    }

    private WebPlugin getPlugin(Context context) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The class needs a public constructor taking exactly a Context, or NoSuchMethodException
        // is thrown; a non-WebPlugin class fails the cast.
        return (WebPlugin) classObj.getConstructor(Context.class).newInstance(context);
    }

    WebPlugin getPlugin() {
        return plugin;
    }

    Class getClassObj() {
        return classObj;
    }
}
