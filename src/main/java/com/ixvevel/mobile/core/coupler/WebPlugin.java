package com.ixvevel.mobile.core.coupler;

import android.content.Context;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.coupler.utils.PluginMethodMeta;
import com.ixvevel.mobile.core.widgets.OdooWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * A group of device features that the page calls by this plugin's alias. Its callable methods are
 * the public ones whose first parameter is the call's WebPluginArgs.
 */
public abstract class WebPlugin {
    protected static final String TAG = WebPlugin.class.getSimpleName();
    private final Context context;
    private final String alias;
    /**
     * Empty by default: such a plugin's methods run without asking for any permission.
     */
    private String[] requiredPermissions = new String[0];
    private OdooWebView webView;
    private OdooUser user;

    public WebPlugin(Context context, String alias) {
        this.context = context;
        this.alias = alias;
    }

    public String aliasName() {
        return alias;
    }

    public HashMap<String, PluginMethodMeta> getMethods() {
        HashMap<String, PluginMethodMeta> methods = new HashMap<>();
        // Only methods declared by the concrete class count, not inherited ones. Methods sharing a
        // name keep one entry, and which one is not fixed.
        for (Method method : getClass().getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())
                    && parameters.length > 0 && parameters[0] == WebPluginArgs.class) {
                methods.put(method.getName(), new PluginMethodMeta(method));
            }
        }
        return methods;
    }

    protected void requirePermissions(String... permissions) {
        // Replaces the list rather than adding to it. The bridge asks for all of them before any
        // method of this plugin runs.
        requiredPermissions = permissions;
    }

    public String[] getRequiredPermissions() {
        return requiredPermissions;
    }

    public Context getContext() {
        return context;
    }

    public OdooWebView getWebView() {
        return webView;
    }

    public void setWebView(OdooWebView webView) {
        this.webView = webView;
    }

    /**
     * The active account. The same object is returned while that account stays active, so the
     * changes a plugin makes to it are the ones updateDetailsForUser stores.
     */
    public OdooUser getUser() {
        OdooUser active = new OdooAccountManager(context).getActiveAccount();
        // The kept object is swapped only when a different account becomes active. It becomes null
        // when none is active.
        if (user == null || !user.isSameAccount(active)) {
            user = active;
        }
        return user;
    }

    public void updateDetailsForUser(OdooUser user) {
        new OdooAccountManager(context).updateDetails(user);
    }

    public String getStringFromResource(int resId) {
        return context.getString(resId);
    }
}
