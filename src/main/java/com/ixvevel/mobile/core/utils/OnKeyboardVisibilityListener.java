/*
 * Receives the soft keyboard's visibility: true when it is shown, false when it is hidden.
 */
package com.ixvevel.mobile.core.utils;

public interface OnKeyboardVisibilityListener {
    void onKeyboardVisibilityChanged(boolean keyboardVisible);
}
