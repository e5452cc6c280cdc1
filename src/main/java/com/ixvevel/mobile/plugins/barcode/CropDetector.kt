/*
 * Crops each camera frame to the overlay region before passing it to a wrapped detector, so
 * decoding runs on fewer pixels. detect first refreshes the shared default crop point and computes
 * the crop rectangle in the raw frame's orientation. It then picks a YUV or JPEG path by image
 * format, while other formats go to the wrapped detector uncropped. Results come from the wrapped
 * detector run on the cropped image, so their positions are relative to the crop.
 */
package com.ixvevel.mobile.plugins.barcode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import android.util.Size
import android.util.SparseArray

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.ixvevel.mobile.core.utils.CropOverlayInterface
import com.ixvevel.mobile.core.utils.RectUtils

import java.io.ByteArrayOutputStream

/**
 * Wrapper for a barcode detector that preProcess the camera's feed
 * cropping it to avoid unnecessary computation
 */
class CropDetector(private val mDelegate: Detector<Any>) : Detector<Any>(), CropOverlayInterface {

    /**
     * Set through setCropOverlayInformation; while it is null, the default rectangle built from
     * resizePosition is used.
     */
    private var cropOverlayInformation: CropOverlayInterface.CropOverlayInformation? = null

    companion object {
        /**
         * Shared by every instance and rewritten on each detect call from the latest frame's
         * height and width.
         */
        lateinit var resizePosition: Point
    }

    override fun detect(frame: Frame): SparseArray<Any> {
        resizePosition = RectUtils.getDefaultPoint(frame.metadata.height, frame.metadata.width)
        val cropRect = getCalculatedCropRectangle(frame)
        return when (frame.metadata.format) {
            ImageFormat.NV16, ImageFormat.NV21 -> {
                preProcessYuv(frame, cropRect)
            }
            ImageFormat.JPEG -> {
                preProcessJPEG(frame, cropRect)
            }
            else -> {
                Log.e("CropDetector", "Bad image format value: ${frame.metadata.format}")
                mDelegate.detect(frame)
            }
        }
    }

    private fun getCalculatedCropRectangle(frame: Frame): Rect {
        // For a frame rotated 90 or 270 degrees, width and height are swapped so the rectangle is
        // computed in upright coordinates; a 640x480 frame at 90 degrees gives a 480x640 size, and
        // the result is permuted back to raw buffer axes below.
        val isFrameRotated: Boolean = frame.metadata.rotation == Frame.ROTATION_90 ||
                frame.metadata.rotation == Frame.ROTATION_270
        val frameSize: Size = if (isFrameRotated)
            Size(frame.metadata.height, frame.metadata.width)
        else
            Size(frame.metadata.width, frame.metadata.height)

        var cropRect =
                cropOverlayInformation?.let { RectUtils.calculateProportionalRectOverlay(it, frameSize.width, frameSize.height) }
        if (cropRect == null) {
            cropRect = RectUtils.calculateRectOverlay(
                resizePosition.x, resizePosition.y, frameSize.width,
                frameSize.height
            )
        }
        // if the frame is rotated, swap the rectangle's axes back
        if (isFrameRotated) {
            cropRect = RectUtils.permuteAxesRect(cropRect)
        }
        return cropRect
    }

    private fun preProcessYuv(frame: Frame, rect: Rect): SparseArray<Any> {
        val grayscaleImageData = frame.grayscaleImageData
            ?: throw Error("Empty Gray Scale Image Data")

        // The luminance buffer is read in the frame's own YUV format; only the cropped area is
        // encoded to JPEG at full quality and then decoded back into a bitmap the delegate
        // accepts.
        val yuvImage = YuvImage(
            grayscaleImageData.array(),
            frame.metadata.format,
            frame.metadata.width,
            frame.metadata.height,
            null
        )
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(rect, 100, out)
        val imageBytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // Do detection
        val newFrame = Frame.Builder().setBitmap(bitmap).setRotation(frame.metadata.rotation).build()
        return mDelegate.detect(newFrame)
    }

    private fun preProcessJPEG(frame: Frame, rect: Rect): SparseArray<Any> {
        val bitmap = frame.bitmap ?: throw Error("Empty Bitmap Data")
        // The rectangle must lie inside the bitmap, or createBitmap throws.
        val cropRotated = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
        // Do detection
        val newFrame =
            Frame.Builder().setBitmap(cropRotated).setRotation(frame.metadata.rotation).build()
        return mDelegate.detect(newFrame)
    }

    override fun release() {
        // The wrapped detector holds the decoding resources, so it is released with this one.
        mDelegate.release()
        super.release()
    }

    override fun isOperational(): Boolean {
        return mDelegate.isOperational
    }

    override fun setCropOverlayInformation(cropOverlayInformation: CropOverlayInterface.CropOverlayInformation) {
        this.cropOverlayInformation = cropOverlayInformation
    }
}
