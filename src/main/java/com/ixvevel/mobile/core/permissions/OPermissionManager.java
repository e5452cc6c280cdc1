/*
 * Checks permissions and asks for them through the activity. getPermissions stores the listener
 * and has the activity send the request under a fresh code. When the activity passes the answer
 * back, onRequestPermissionsResult splits it into granted and denied lists for that listener.
 */
package com.ixvevel.mobile.core.permissions;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvevel.mobile.R;
import com.ixvevel.mobile.core.OdooAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for runtime permissions through the activity, which hands the answer back to
 * onRequestPermissionsResult.
 */
public class OPermissionManager {
    private final OdooAppCompatActivity activity;
    /**
     * A second getPermissions on the same manager replaces this listener, so the earlier request's
     * answer would reach the new one.
     */
    private PermissionStatusListener listener;

    public OPermissionManager(OdooAppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            // A single missing permission gives false; an empty list gives true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void getPermissions(PermissionStatusListener listener, String... permissions) {
        this.listener = listener;
        activity.askPermissions(this, permissions);
    }

    /**
     * The listener hears the granted and the denied permissions, each possibly empty, and a
     * rationale request for each denied one the system says needs explaining.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing result counts as denied, as when grantResults is shorter than permissions
            // because the request was interrupted.
            boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            (isGranted ? granted : denied).add(permissions[i]);
        }
        // Both lists are always delivered, granted first.
        listener.granted(granted.toArray(new String[0]));
        listener.denied(denied.toArray(new String[0]));
        for (String permission : denied) {
            // True when the user denied the permission before without choosing not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                listener.requestRationale(permission);
            }
        }
    }

    public void showRequestRationale(String permission) {
        // The message shows the permission's raw name as passed in.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.permission_rationale, permission))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
