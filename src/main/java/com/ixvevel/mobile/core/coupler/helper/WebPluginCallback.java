package com.ixvevel.mobile.core.coupler.helper;

import com.ixvevel.mobile.core.widgets.OdooWebView;

import org.json.JSONObject;

/**
 * Answers one call of the page: each success or fail runs the page's answer function with the
 * call's id, the outcome and the value as JSON.
 */
public class WebPluginCallback {
    public static final String ANSWER_FUNCTION = "deviceBridgeAnswer";
    private final OdooWebView webView;
    private final String callbackId;

    public WebPluginCallback(OdooWebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    public void success(Object value) {
        answer(true, value);
    }

    public void fail(Object value) {
        answer(false, value);
    }

    private void answer(boolean success, Object value) {
        // The id goes in as a quoted JS string and the value as a JSON literal, e.g.
        // deviceBridgeAnswer("7", true, {"a":1});
        webView.runJavaScript(String.format("%s(%s, %s, %s);", ANSWER_FUNCTION,
                JSONObject.quote(callbackId), success, toJson(value)), null);
    }

    static String toJson(Object value) {
        // wrap converts maps, collections and arrays. A value it cannot convert is sent as null.
        Object json = JSONObject.wrap(value);
        if (json == null || json == JSONObject.NULL) {
            return "null";
        }
        // wrap leaves strings unquoted, so they are quoted here to stay valid script.
        return json instanceof String ? JSONObject.quote((String) json) : json.toString();
    }
}
