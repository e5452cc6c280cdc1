/*
 * Loads every class in PLUGIN_CLASSES through PluginMeta, hands each plugin the web view and keys
 * it by alias. A class that fails to load is logged and skipped. execute moves the page's call to
 * the UI thread. There call finds the plugin and method, parses the arguments, and checks the
 * plugin's required permissions, asking for them when missing. invoke then runs the method
 * according to its type. Every outcome goes back to the page through a WebPluginCallback.
 */
package com.ixvevel.mobile.core.coupler.utils;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixvevel.mobile.core.OdooAppCompatActivity;
import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback;
import com.ixvevel.mobile.core.permissions.OPermissionManager;
import com.ixvevel.mobile.core.permissions.PermissionStatusListener;
import com.ixvevel.mobile.core.widgets.OdooWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The JavaScript interface through which the page calls the plugins of PLUGIN_CLASSES:
 * execute(alias, method, JSON arguments, callback id). The plugin instances belong to the web
 * view's activity; the call runs on its UI thread and is answered through a WebPluginCallback.
 */
public class WebPluginBridge extends WebPluginConstants {
    public static final String ALIAS = "DeviceBridge";
    private static final String TAG = WebPluginBridge.class.getSimpleName();
    private final OdooAppCompatActivity activity;
    private final OdooWebView webView;
    private final HashMap<String, PluginMeta> plugins = new HashMap<>();

    public WebPluginBridge(OdooAppCompatActivity activity, OdooWebView webView) {
        this.activity = activity;
        this.webView = webView;
        // A later class with the same alias replaces an earlier one in the map.
        for (Class pluginClass : PLUGIN_CLASSES) {
            try {
                PluginMeta meta = new PluginMeta(pluginClass, activity);
                meta.getPlugin().setWebView(webView);
                plugins.put(meta.getAlias(), meta);
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Unable to load plugin " + pluginClass, e);
            }
        }
    }

    @JavascriptInterface
    public void execute(String alias, String methodName, String args, String callbackId) {
        // Methods marked @JavascriptInterface are called on a WebView background thread, so the
        // work is posted to the UI thread, where plugins and the permission request can run.
        activity.runOnUiThread(() -> call(alias, methodName, args, new WebPluginCallback(webView, callbackId)));
    }

    private void call(String alias, String methodName, String args, WebPluginCallback callback) {
        PluginMeta meta = plugins.get(alias);
        // An unknown alias or method fails the call with both names, for example "Unknown plugin
        // method camera.scan".
        PluginMethodMeta method = meta == null ? null : (PluginMethodMeta) meta.getMethods().get(methodName);
        if (method == null) {
            callback.fail("Unknown plugin method " + alias + "." + methodName);
            return;
        }
        WebPlugin plugin = meta.getPlugin();
        WebPluginArgs pluginArgs;
        try {
            // Null or empty arguments become "{}", giving the method an empty map. Invalid JSON
            // fails the call with the parser's message.
            pluginArgs = new WebPluginArgs(new JSONObject(args == null || args.isEmpty() ? "{}" : args));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to call " + alias + "." + methodName, e);
            callback.fail(e.getMessage());
            return;
        }
        String[] permissions = plugin.getRequiredPermissions();
        OPermissionManager permissionManager = new OPermissionManager(activity);
        // An empty permission list passes this check, so plugins that require nothing run at once.
        if (permissionManager.hasPermissions(permissions)) {
            invoke(plugin, method, pluginArgs, callback);
            return;
        }
        permissionManager.getPermissions(new PermissionStatusListener() {
            @Override
            public void granted(String[] granted) {
                // Runs only if every requested permission was granted.
                if (granted.length == permissions.length) {
                    invoke(plugin, method, pluginArgs, callback);
                }
            }

            @Override
            public void denied(String[] denied) {
                // granted and denied are both called on each answer, each possibly empty. The call
                // fails only when something was denied, so a partial grant fails without running
                // the method.
                if (denied.length > 0) {
                    callback.fail("Permission denied");
                }
            }

            @Override
            public void requestRationale(String permission) {
                // The rationale dialog comes after the call has already failed; the call is not
                // retried.
                permissionManager.showRequestRationale(permission);
            }
        }, permissions);
    }

    private void invoke(WebPlugin plugin, PluginMethodMeta methodMeta, WebPluginArgs args, WebPluginCallback callback) {
        Method method = methodMeta.getMethod();
        try {
            // An asynchronous method receives the callback and answers by itself. An execute-only
            // method is answered with true after it returns. A method with a return value has that
            // value sent as the answer.
            switch (methodMeta.getMethodType()) {
                case TYPE_ASYNCHRONOUS:
                    method.invoke(plugin, args, callback);
                    break;
                case TYPE_EXECUTE_ONLY:
                    method.invoke(plugin, args);
                    callback.success(true);
                    break;
                case TYPE_EXECUTE_WITH_RETURN:
                    callback.success(method.invoke(plugin, args));
                    break;
            }
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Plugin method " + method.getName() + " failed", e.getCause());
            // Sends the message of the plugin's own exception; String.valueOf turns a null message
            // into the text "null".
            callback.fail(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            // Raised when reflection may not call the method; its message is sent as the failure.
            callback.fail(e.getMessage());
        }
    }
}
