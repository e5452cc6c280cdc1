/*
 * Robolectric tests of the barcode scanner and of the answer it sends back to the page, run with a
 * signed-in account on a stub server. Camera frames are simulated by pushing bitmaps straight into
 * the scanner's private qrDetector: QR images are drawn with ZXing, or left blank for a frame
 * without a code. The first test follows a scan the page asks for until its answer reaches the
 * page, and shows that a crop window dragged once is kept for a later scanner. The other tests
 * check that blank frames keep the scanner open and that a refused camera permission closes it
 * with a cancelled result.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.answer;
import static com.ixvevel.mobile.TestSupport.call;
import static com.ixvevel.mobile.TestSupport.lastAnswer;
import static com.ixvevel.mobile.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvevel.mobile.plugins.barcode.ui.BarcodeScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private StubServer server;

    @Before
    public void signInAccount() throws Exception {
        server = TestSupport.startServer();
        signIn(server, "admin", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void grantCamera() {
        // Grants CAMERA on the shadow application, so any scanner built afterwards finds the
        // permission already held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Draws code as a 240 by 240 black-on-white ARGB QR bitmap. When code is null the bitmap is
     * all white, because a new BitMatrix has no bits set.
     */
    private static Bitmap image(String code) throws Exception {
        int size = 240;
        BitMatrix matrix = code == null ? new BitMatrix(size) : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are stored row by row: index i maps to column i % size and row i / size. For
            // example, i = 241 is column 1 of row 1.
            pixels[i] = matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Drags the crop window open over the whole preview, which keeps that window for the next
     * scanner.
     */
    private static void openCropWindow(BarcodeScanActivity scanner) {
        View overlay = scanner.findViewById(R.id.qrScanSurfaceView);
        long now = SystemClock.uptimeMillis();
        // A press near the top-left corner followed by a move to the overlay's far corner makes
        // the crop window span the whole view.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, overlay.getWidth(), overlay.getHeight(), 0));
    }

    /**
     * Feeds the frames to the detector as the camera would.
     */
    @SuppressWarnings("unchecked")
    private static void scan(BarcodeScanActivity scanner, Bitmap bitmap, int frames) throws Exception {
        // Reflection reaches the private detector so the test can feed it frames directly, with no
        // camera.
        java.lang.reflect.Field field = BarcodeScanActivity.class.getDeclaredField("qrDetector");
        field.setAccessible(true);
        Detector<Object> detector = (Detector<Object>) field.get(scanner);
        for (int i = 0; i < frames; i++) {
            // Each frame carries the same bitmap with no rotation, so the detector reads it
            // exactly as drawn.
            detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).setRotation(Frame.ROTATION_0).build());
        }
    }

    @Test
    public void scannedCodeIsAnsweredToThePage() throws Exception {
        grantCamera();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        call(web, "barcode", "scanBarcode", "{}");
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, started.intent).setup().get();

        openCropWindow(scanner);
        scan(scanner, image("EAN-4006381333931"), 5);
        // Five frames of the code are enough for the scanner to finish with RESULT_OK.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Delivers the scanner's result intent to the web client, which answers the page with the
        // scanned text as a JSON string.
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(answer(true, "\"EAN-4006381333931\""), lastAnswer(web));

        // the next scanner reads through the kept crop window without a drag
        BarcodeScanActivity again = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        scan(again, image("EAN-4006381333931"), 5);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        call(web, "barcode", "scanBarcode", "{}");
        // A cancelled scan is answered to the page as a failure carrying false.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(answer(false, "false"), lastAnswer(web));
    }

    @Test
    public void framesWithoutACodeAnswerNothing() throws Exception {
        grantCamera();
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        openCropWindow(scanner);
        // Six blank frames decode to nothing, so the scanner must stay open.
        scan(scanner, image(null), 6);
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void refusedCameraClosesTheScanner() {
        // No camera grant is made here, so building the scanner makes it request the permission.
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers that request with a denial, using the same request code and permissions, to
        // simulate the user refusing.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(scanner.getString(R.string.toast_camera_permission_required_qr), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
