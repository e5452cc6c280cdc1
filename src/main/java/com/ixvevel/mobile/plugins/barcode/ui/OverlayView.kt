/*
 * Draws a camera preview with a cleared scan rectangle and a drag handle. The user can drag to
 * move it. The handle's centre is resizePosition, and RectUtils derives the rectangle from it.
 * After each layout and each drag, the rectangle and view size are passed to the
 * CropOverlayInterface, normally the scanner's detector. The handle's position is stored in shared
 * preferences under keys built from the active account and the screen orientation. It is restored
 * on layout and falls back to a default point.
 */
package com.ixvevel.mobile.plugins.barcode.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceView
import androidx.preference.PreferenceManager
import com.ixvevel.mobile.R
import com.ixvevel.mobile.accounts.OdooAccountManager
import com.ixvevel.mobile.core.utils.CropOverlayInterface
import com.ixvevel.mobile.core.utils.RectUtils
import com.ixvevel.mobile.core.utils.getBitmapFromVectorDrawable
import com.ixvevel.mobile.exception.OdooUserException
import kotlin.math.roundToInt

class OverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SurfaceView(context, attrs, defStyleAttr) {
    /**
     * Drawing transparent paint with SRC_OUT gives zero alpha, so the rectangle's pixels are
     * cleared.
     */
    private val duffXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    private val preferenceManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * May be null, in which case drawResize skips the handle.
     */
    private val resizeBitmap: Bitmap?
    private lateinit var rectOverlay: Rect
    private lateinit var resizePosition: Point
    /**
     * True from ACTION_DOWN until ACTION_UP; MOVE events move the handle only while it is set.
     */
    private var resizeMode = false
    private var overlayInterface: CropOverlayInterface? = null
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        resizePosition = RectUtils.getDefaultPoint(width, height)
        // fullKey throws OdooUserException when no account is active, so layout fails instead of
        // falling back to the default point.
        val x = preferenceManager.getInt(fullKey(orientation, "X"), resizePosition.x)
        val y = preferenceManager.getInt(fullKey(orientation, "Y"), resizePosition.y)
        // Kotlin index syntax calls Point.set(x, y), which sets both coordinates.
        resizePosition[x] = y
        rectOverlay = RectUtils.calculateRectOverlay(resizePosition.x, resizePosition.y, width, height)
        overlayInterface?.setCropOverlayInformation(CropOverlayInterface.CropOverlayInformation(rectOverlay, width, height))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.TRANSPARENT
        // The mode stays on the shared paint until drawResize clears it.
        paint.xfermode = duffXfermode
        canvas.drawRect(rectOverlay, paint)
        drawResize(canvas)
    }

    private fun drawResize(canvas: Canvas) {
        resizeBitmap?.let {
            paint.color = Color.BLACK
            paint.xfermode = null
            // Centres the bitmap on the handle; with a 48-pixel bitmap at (300, 500) it is drawn
            // at (276, 476).
            canvas.drawBitmap(resizeBitmap, resizePosition.x.toFloat() - resizeBitmap.width / 2, resizePosition.y.toFloat() - resizeBitmap.height / 2, paint)
        }
    }

    /**
     * A touch anywhere on the view starts a drag, and the handle jumps to the finger on the first
     * move. Returning true on ACTION_DOWN is what brings the later MOVE events to this view.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            val eventX = event.x.roundToInt()
            val eventY = event.y.roundToInt()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    resizeMode = true
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (resizeMode) {
                        setPosition(eventX, eventY)
                        return true
                    }
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    resizeMode = false
                    return false
                }
            }
        }
        // Reached for a null event and for actions other than DOWN, MOVE and UP.
        return super.onTouchEvent(event)
    }

    private fun setPosition(x: Int, y: Int) {
        resizePosition[x] = y
        rectOverlay = RectUtils.calculateRectOverlay(resizePosition.x, resizePosition.y, width, height)
        // The detector is told about the new crop after each layout and each drag.
        overlayInterface?.setCropOverlayInformation(CropOverlayInterface.CropOverlayInformation(rectOverlay, width, height))
        // Called on every move event, and apply writes asynchronously.
        savePosition(resizePosition)
        // Schedules onDraw, which redraws the cleared rectangle and the handle in their new place.
        invalidate()
    }

    private fun savePosition(point: Point) {
        preferenceManager.edit()
            .putInt(fullKey(orientation, "X"), point.x)
            .putInt(fullKey(orientation, "Y"), point.y)
            .apply()
    }

    /**
     * Read live, so portrait and landscape each keep their own saved position.
     */
    private val orientation: Int
        get() = resources.configuration.orientation

    fun setCropOverlayInterface(overlayInterface: CropOverlayInterface) {
        this.overlayInterface = overlayInterface
    }

    /**
     * A key looks like "overlay_" plus the account name, orientation and tag, for example ending
     * "_1_X".
     */
    private fun fullKey(orientation: Int, tag: String): String {
        return OdooAccountManager(context).activeAccount?.let {
            "overlay_" + it.accountName + "_" + orientation + "_" + tag
        } ?: throw OdooUserException()
    }

    init {
        resizeBitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_transform)
    }
}
