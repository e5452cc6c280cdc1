/*
 * Callbacks reporting a permission request's outcome: granted, denied, or one permission needing
 * rationale.
 */
package com.ixvevel.mobile.core.permissions;

public interface PermissionStatusListener {
    void granted(String[] permissions);
    void denied(String[] permissions);
    void requestRationale(String permission);
}
