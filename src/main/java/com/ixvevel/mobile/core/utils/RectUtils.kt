/*
 * Geometry helpers for a crop overlay. They build a rectangle centred in an area, rescale a
 * rectangle when the area's size changes, pick a default corner point and swap a rectangle's axes.
 */
package com.ixvevel.mobile.core.utils

import android.graphics.Point
import android.graphics.Rect
import kotlin.math.abs

object RectUtils {
    /**
     * Mirrors (x, y) about the centre of the area, so the point becomes one corner of a centred
     * rectangle. For example, (900, 350) in a 1000 by 500 area gives Rect(100, 150, 900, 350).
     */
    fun calculateRectOverlay(x: Int, y: Int, width: Int, height: Int): Rect {
        val centerW = width / 2
        val centerH = height / 2
        val distanceX = abs(x - centerW)
        val distanceY = abs(y - centerH)
        return Rect(centerW - distanceX, centerH - distanceY, centerW + distanceX, centerH + distanceY)
    }

    fun calculateProportionalRectOverlay(
        initialRec: Rect,
        oldWidth: Int,
        oldHeight: Int,
        newWidth: Int,
        newHeight: Int
    ): Rect {
        // Each edge is scaled by the ratio for its own axis, so the shape is stretched when the
        // aspect ratios differ. toInt truncates each coordinate toward zero.
        val (proportionW, proportionH) =
            calculateProportionalValues(newWidth, oldWidth, newHeight, oldHeight)
        return Rect(
            (initialRec.left * proportionW).toInt(),
            (initialRec.top * proportionH).toInt(),
            (initialRec.right * proportionW).toInt(),
            (initialRec.bottom * proportionH).toInt()
        )
    }

    fun calculateProportionalRectOverlay(
        cropOverlayInformation: CropOverlayInterface.CropOverlayInformation,
        newWidth: Int,
        newHeight: Int
    ): Rect {
        return calculateProportionalRectOverlay(
            cropOverlayInformation.rect,
            cropOverlayInformation.width,
            cropOverlayInformation.height,
            newWidth,
            newHeight
        )
    }

    private fun calculateProportionalValues(
        newWidth: Int,
        oldWidth: Int,
        newHeight: Int,
        oldHeight: Int
    ): Pair<Double, Double> {
        // Each ratio is the new size divided by the old one, e.g. 500 over 1000 gives 0.5. An old
        // size of zero gives an infinite or NaN ratio.
        val proportionW = newWidth.toDouble() / oldWidth
        val proportionH = newHeight.toDouble() / oldHeight
        return Pair(proportionW, proportionH)
    }

    /**
     * For example, width 1000, height 500 gives widthTenth 100, rectWidth 800, rectHeight 200,
     * rectTop 150, and so returns (900, 350).
     */
    fun getDefaultPoint(width: Int, height: Int): Point {
        val widthTenth = width / 10
        val rectWidth = (widthTenth * 8)
        val rectHeight = (rectWidth / 4).coerceAtMost(height)
        val rectTop = (height / 2) - (rectHeight / 2)
        return Point(rectWidth + widthTenth, rectTop + rectHeight)
    }

    /**
     * Each coordinate swaps with its other-axis counterpart, e.g. Rect(10, 20, 30, 40) becomes
     * Rect(20, 10, 40, 30).
     */
    fun permuteAxesRect(initialRec: Rect): Rect {
        return Rect(initialRec.top, initialRec.left, initialRec.bottom, initialRec.right)
    }
}
