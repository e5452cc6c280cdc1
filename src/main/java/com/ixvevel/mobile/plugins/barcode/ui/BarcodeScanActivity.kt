/*
 * Runs a camera barcode scanner and returns the first value confirmed by the match queue to the
 * caller. The camera permission is checked or requested first, and only once it is held does
 * initDetector build the barcode detector, wrap it in a CropDetector and hand that to the overlay
 * view, which sends it the crop rectangle. Camera frames flow from CameraSource through the
 * CropDetector into receiveDetections, then into the MatchQueue, which calls back onMatch. The
 * result starts as cancelled, so every exit except onBarcodeScanned reports RESULT_CANCELED. The
 * camera starts only once the preview surface exists.
 */
package com.ixvevel.mobile.plugins.barcode.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.ixvevel.mobile.R
import com.ixvevel.mobile.core.OdooAppCompatActivity
import com.ixvevel.mobile.core.permissions.OPermissionManager
import com.ixvevel.mobile.core.permissions.PermissionStatusListener
import com.ixvevel.mobile.core.utils.MatchInterface
import com.ixvevel.mobile.core.utils.MatchQueue
import com.ixvevel.mobile.plugins.barcode.CropDetector
import java.io.IOException

class BarcodeScanActivity : OdooAppCompatActivity(), SurfaceHolder.Callback,
    Detector.Processor<Barcode>, MatchInterface<String> {
    /**
     * Assigned only in initDetector, which runs only once the permission is held, so onDestroy
     * checks isInitialized before releasing it.
     */
    private lateinit var cameraSource: CameraSource
    private lateinit var cameraPreview: OverlayView
    private lateinit var qrDetector: CropDetector
    /**
     * Built with the same arguments on both permission paths, and it calls onMatch on this
     * activity.
     */
    private lateinit var matchQueue: MatchQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.barcode_scan_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.scan_code)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Set before any other step so that pressing back, denying the permission or a camera
        // failure all close with RESULT_CANCELED; only onBarcodeScanned replaces it.
        setResult(Activity.RESULT_CANCELED)
        val manager = OPermissionManager(this)
        if (!manager.hasPermissions(Manifest.permission.CAMERA)) {
            manager.getPermissions(object : PermissionStatusListener {
                override fun requestRationale(permission: String) {
                    manager.showRequestRationale(Manifest.permission.CAMERA)
                }

                override fun granted(permissions: Array<String>) {
                    if (permissions.isNotEmpty()) {
                        // Acts only when the granted array is not empty, so an empty callback
                        // leaves the scanner waiting with no camera.
                        matchQueue = MatchQueue(5, this@BarcodeScanActivity)
                        initDetector()
                    }
                }

                // An empty denied array is ignored; otherwise a toast is shown and the scanner
                // closes cancelled.
                override fun denied(permissions: Array<String>) {
                    if (permissions.isNotEmpty()) {
                        Toast.makeText(this@BarcodeScanActivity, R.string.toast_camera_permission_required_qr, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }, Manifest.permission.CAMERA)
        } else {
            // The permission is already held, so setup runs at once, with the same queue as the
            // granted path.
            matchQueue = MatchQueue(5, this)
            initDetector()
        }
    }

    fun initDetector() {
        cameraPreview = findViewById(R.id.qrScanSurfaceView)
        // Registering here, not in onCreate, keeps surfaceCreated from starting a camera source
        // that does not exist yet.
        cameraPreview.holder.addCallback(this)
        val detector: Detector<Barcode> = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()
        @Suppress("UNCHECKED_CAST")
        qrDetector = CropDetector(detector as Detector<Any>)
        // From now on the overlay view pushes its crop rectangle into this detector after each
        // layout and each drag.
        cameraPreview.setCropOverlayInterface(qrDetector)
        if (!qrDetector.isOperational) {
            Toast.makeText(this, R.string.toast_dependencies_download_in_progress, Toast.LENGTH_SHORT).show()
            finish()
        }
        @Suppress("UNCHECKED_CAST")
        qrDetector.setProcessor(this as Detector.Processor<Any>)
        // The camera starts in surfaceCreated, once the preview surface exists, or here when the
        // surface was already made before camera access was given.
        cameraSource = CameraSource.Builder(this, qrDetector)
            .setAutoFocusEnabled(true)
            .build()
        if (cameraPreview.holder.surface?.isValid == true) startCameraPreview()
    }

    private fun onBarcodeScanned(content: String) {
        Log.i("BarcodeScanActivity", content)
        val intent = Intent()
        intent.putExtra("key_content", content)
        // The caller reads the scanned text from the "key_content" extra.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes the scanner with the cancelled result set in onCreate.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun startCameraPreview() {
        try {
            cameraSource.start(cameraPreview.holder)
        } catch (e: IOException) {
            e.printStackTrace()
            // The scanner closes with its cancelled result, so the page's call fails.
            finish()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startCameraPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    /**
     * The camera stops whenever the preview surface goes away, and surfaceCreated starts it again
     * when the surface returns.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        cameraSource.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the camera source also releases the detector it feeds.
        if (::cameraSource.isInitialized) cameraSource.release()
    }

    /**
     * Only the first barcode in a frame is taken, so with two codes in view the value depends on
     * the detector's ordering. Frames with no barcode, or from a detector that is not operational,
     * add nothing to the queue.
     */
    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        val barcodes = detections.detectedItems
        if (detections.detectorIsOperational() && barcodes.size() != 0) {
            val code = barcodes.valueAt(0).rawValue
            matchQueue.add(code)
        }
    }

    override fun onMatch(match: String) {
        onBarcodeScanned(match)
    }

    /**
     * Required by Detector.Processor; nothing here holds resources of its own.
     */
    override fun release() {}
}
