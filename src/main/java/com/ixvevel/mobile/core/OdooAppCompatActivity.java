/*
 * Base for the app's screens. It returns the intent's extras as a bundle that is never null and
 * keeps registered dialogs so they can be dismissed together. Each permission request gets its own
 * code, and the result goes back to the OPermissionManager that asked. The soft keyboard's
 * visibility is read from window insets and reported only when it changes.
 */
package com.ixvevel.mobile.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ixvevel.mobile.core.permissions.OPermissionManager;
import com.ixvevel.mobile.core.utils.OnKeyboardVisibilityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the app's screens: the intent's extras, the dialogs a screen shows (dismissed together),
 * runtime permission requests handed back to their OPermissionManager, and the soft keyboard.
 */
public class OdooAppCompatActivity extends AppCompatActivity {
    /**
     * Filled by addDialog and emptied by dismissAllDialog.
     */
    private final List<DialogInterface> dialogs = new ArrayList<>();
    /**
     * Open permission requests by request code; each entry is removed when answered, so a manager
     * hears at most once per request.
     */
    private final HashMap<Integer, OPermissionManager> permissionRequests = new HashMap<>();
    /**
     * Starts at 0, so the first request code is 1.
     */
    private int lastPermissionRequest = 0;
    private boolean keyboardVisible = false;

    public Bundle getDataBundle() {
        return getDataBundle(getIntent());
    }

    public Bundle getDataBundle(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // An empty bundle replaces a missing intent or extras, so callers can read keys with
        // defaults.
        return extras == null ? new Bundle() : extras;
    }

    public Intent getActivityIntent(Class<?> activityClass) {
        return new Intent(this, activityClass);
    }

    public void addDialog(DialogInterface dialog) {
        dialogs.add(dialog);
    }

    public void dismissAllDialog() {
        // Iterates over a copy, so a dismiss listener that changes the list does not break the
        // loop; the list is cleared afterwards.
        for (DialogInterface dialog : new ArrayList<>(dialogs)) {
            dialog.dismiss();
        }
        dialogs.clear();
    }

    public void setKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
            boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Insets arrive often, so only changes are passed on. Because the flag starts false,
            // an initial hidden state is never reported.
            if (visible != keyboardVisible) {
                keyboardVisible = visible;
                listener.onKeyboardVisibilityChanged(visible);
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    public void askPermissions(OPermissionManager manager, String... permissions) {
        int requestCode = ++lastPermissionRequest;
        permissionRequests.put(requestCode, manager);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes not issued by askPermissions find no manager and are ignored.
        OPermissionManager manager = permissionRequests.remove(requestCode);
        if (manager != null) {
            manager.onRequestPermissionsResult(permissions, grantResults);
        }
    }
}
