/*
 * Robolectric tests of file transfer between the web client and the device. They cover downloads
 * the page asks for through the file_manager plugin, the file chooser the WebView opens, files
 * shared into the app, and the file-name rules of DownloadUtils. The stub server serves REPORT as
 * report.pdf. A GET download is handed to the DownloadManager, while a POST download's bytes end
 * up in the MediaFiles provider and a notification is posted. Shared files wait until the page
 * next opens a file chooser, which then receives them without starting a chooser activity.
 */
package com.ixvevel.mobile;

import static com.ixvevel.mobile.TestSupport.call;
import static com.ixvevel.mobile.TestSupport.signIn;
import static com.ixvevel.mobile.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.utils.DeviceFileManager;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mozilla.components.support.utils.DownloadUtils;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Served by the stub as report.pdf, and compared byte for byte with what the media store
     * receives.
     */
    private static final byte[] REPORT = "%PDF-1.4 report".getBytes();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer().addFile("report.pdf", REPORT);
        signIn(server, "admin", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static DownloadManager downloads(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void getDownloadGoesToTheDownloadManagerUnderTheGuessedName() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        call(activity, "file_manager", "downloadFile",
                "{\"url\":\"/web/content\",\"form\":{\"method\":\"GET\"},\"data\":{\"name\":\"report.pdf\"}}");
        // The request is queued later, so the test waits until the download manager holds exactly
        // one.
        waitFor(() -> shadowOf(downloads(activity)).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(downloads(activity)).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        // A GET download adds data to the server URL as query parameters and sends the session
        // cookie as a request header.
        assertEquals(server.getUrl() + "/web/content?name=report.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().get(0).second.startsWith("session_id="));
    }

    /**
     * The device's media store: each inserted file is kept in a temporary file.
     */
    public static class MediaFiles extends ContentProvider {
        /**
         * rows and files are static and kept in parallel: the n-th insert stores its values and
         * its temporary file at index n-1.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static final List<File> files = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Copies values, so later changes made by the caller cannot alter the stored row.
            rows.add(new ContentValues(values));
            try {
                files.add(File.createTempFile("media", null));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri's id counts from 1, so id 1 opens files.get(0). The mode string is turned
            // into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // Only a query without a selection returns a row, holding the display name stored for
            // the uri's id. Any selection yields an empty cursor.
            if (selection == null) {
                cursor.addRow(new Object[]{rows.get((int) ContentUris.parseId(uri) - 1).getAsString(OpenableColumns.DISPLAY_NAME)});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Every update reports one row changed.
            return 1;
        }
    }

    /**
     * The page's POST download of the named file, with its CSRF token.
     */
    private static void downloadByPost(WebViewActivity activity, String name) {
        call(activity, "file_manager", "downloadFile", "{\"url\":\"/web/content\",\"form\":{\"method\":\"POST\"},"
                + "\"data\":{\"name\":\"" + name + "\"},\"csrf_token\":\"abc\"}");
    }

    @Test
    public void postDownloadIsSavedAndAnnounced() throws IOException {
        // Grants POST_NOTIFICATIONS so the finished-download notification can be posted.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        downloadByPost(activity, "report.pdf");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download finishes later; a single active notification marks its end.
        waitFor(() -> notifications.getActiveNotifications().length == 1);
        assertEquals("report.pdf", MediaFiles.rows.get(0).getAsString(MediaStore.Files.FileColumns.DISPLAY_NAME));
        assertArrayEquals(REPORT, Files.readAllBytes(MediaFiles.files.get(0).toPath()));
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals(activity.getString(R.string.download_finish), shadowOf(notification).getContentTitle());
        assertEquals("report.pdf", shadowOf(notification).getContentText());

        // A name the server does not serve must end in the download error toast.
        downloadByPost(activity, "missing.pdf");
        String error = activity.getString(R.string.download_error_notification);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void postDownloadIsAnnouncedBeforeAndroid13WithoutAGrant() {
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // Makes the app see an SDK level below Android 13, where no notification grant is needed.
        // The finally block restores the saved real value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            downloadByPost(activity, "report.pdf");
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> notifications.getActiveNotifications().length == 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aRedirectToAnotherHostCarriesNoSessionOrCredentials() throws Exception {
        OdooAccountManager accounts = new OdooAccountManager(RuntimeEnvironment.getApplication());
        OdooUser user = accounts.getActiveAccount();
        // Stores HTTP credentials on the active account, so the test can check that the redirected
        // request does not carry them.
        user.http_user_credentials = "proxy:secret";
        accounts.updateDetails(user);
        StubServer other = TestSupport.startServer();
        try {
            server.setRedirect(308, other.getUrl().replace("127.0.0.1", "localhost"));
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            downloadByPost(activity, "report.pdf");
            // waitFor hands back the headers once the second server has received a request.
            Headers received = waitFor(other::getLastRequestHeaders);
            assertNull(received.getFirst("Cookie"));
            assertNull(received.getFirst("Authorization"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void fileChooserHandsThePickOrTheCancelToThePage() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Starts non-null, so a cancel that sets null can be told apart from no callback at all.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;
        Uri file = Uri.parse("content://media/external/file/7");

        chrome.onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser must be started with the file manager's request code, so that its result is
        // routed back to the callback.
        assertEquals(DeviceFileManager.REQUEST_FILE_CHOOSER, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get());

        chrome.onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled chooser hands null to the callback.
        assertNull(picked.get());
    }

    @Test
    public void sharedFilesWaitForTheNextFileChooser() {
        Uri shared = Uri.parse("content://com.example.files/photo.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, send).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Finishing the page load is followed by a snackbar announcing that shared attachments are
        // waiting.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.getUrl() + "/web");
        TextView snackbar = waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals(activity.getString(R.string.attachments_waiting), snackbar.getText().toString());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::set, null);
        assertArrayEquals(new Uri[]{shared}, picked.get());
        // The shared uri goes straight to the callback, and no chooser activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void filesSharedToTheOpenPageGoToTheNextFileChooser() {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.getUrl() + "/web");
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.parse("content://com.example.files/a.pdf"),
                Uri.parse("content://com.example.files/b.pdf")));
        // Delivers a multiple-file share through newIntent to the activity that is already open.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        TextView snackbar = waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals(activity.getString(R.string.attachments_waiting), snackbar.getText().toString());

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::set, null);
        assertArrayEquals(shared.toArray(new Uri[0]), picked.get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void downloadNameRules() {
        // A quoted filename containing a space is kept as it is.
        assertEquals("a b.pdf", DownloadUtils.guessFileName("attachment; filename=\"a b.pdf\"", "Download", "http://h/x", null));
        // filename* with UTF-8 percent-encoding wins over the plain filename.
        assertEquals("résumé.txt", DownloadUtils.guessFileName(
                "attachment; filename=\"resume.txt\"; filename*=UTF-8''r%C3%A9sum%C3%A9.txt", "Download", "http://h/x", null));
        // With no disposition, the last path segment of the URL is used and the pdf extension is
        // added from the MIME type.
        assertEquals("invoice.pdf", DownloadUtils.guessFileName(null, "Download", "http://h/files/invoice?id=3", "application/pdf"));
        // The extension from the disposition is kept even when the MIME type differs.
        assertEquals("data.csv", DownloadUtils.guessFileName("attachment; filename=data.csv", "Download", "http://h/x", "text/plain"));
        // Directory parts are stripped, leaving only the last segment of the name.
        assertEquals("passwd", DownloadUtils.guessFileName("attachment; filename=\"../../etc/passwd\"", "Download", "http://h/", null));
        // With neither a name nor a path segment to use, the name falls back to downloadfile.
        assertEquals("downloadfile", DownloadUtils.guessFileName(null, "Download", "http://h/", null));
    }
}
