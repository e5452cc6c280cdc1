package com.ixvevel.mobile.core.utils

import android.graphics.Rect

/**
 * Receives the crop window that the user set on a view of the given size.
 */
interface CropOverlayInterface {
    fun setCropOverlayInformation(cropOverlayInformation: CropOverlayInformation)

    /**
     * width and height are the size of the view that rect is measured on.
     */
    data class CropOverlayInformation(val rect: Rect, val width: Int, val height: Int)
}
