/*
 * Serves the "many2one" web plugin: each call fetches the shared M2OFieldDialog, attaches the new
 * callback, sets the clear button, shows the dialog, loads the given records and hands the dialog
 * to the activity's addDialog.
 */
package com.ixvevel.mobile.plugins.fields;

import android.content.Context;

import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.coupler.helper.WebPluginCallback;

import java.util.ArrayList;

public class ManyToOneFieldPlugin extends WebPlugin {

  public ManyToOneFieldPlugin(Context context) {
    super(context, "many2one");
  }

  public void many2oneDialog(WebPluginArgs param, WebPluginCallback callback) {

    M2OFieldDialog singleton = M2OFieldDialog.getSingleton(getContext(), param.getString("label"));
    // Replacing the callback makes later searches and selections go to this call's caller.
    singleton.setCallback(callback);
    setClearButtonVisibility(param, singleton);
    singleton.show();
    // Records are bound after show(); the adapter refreshes the visible list.
    singleton.bindRecords((ArrayList) param.get("records"));
    getWebView().getActivity().addDialog(singleton);
  }

  private void setClearButtonVisibility(WebPluginArgs param, M2OFieldDialog singleton) {
    boolean hideClearButton = param.getBoolean("hideClearButton");
    // The clear button is shown unless hideClearButton is true.
    singleton.setClearButtonVisibility(!hideClearButton);
  }
}
