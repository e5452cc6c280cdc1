/*
 * Turns web-page download requests for the "file_manager" plugin into native downloads.
 * downloadFile builds the full URL from the active user's host and the requested path. A GET form
 * appends the encoded data as a query string, guesses a file name off the UI thread in
 * guessFileName, and passes both to the web view's downloader. Any other method goes through
 * getFilePOST: fillParams first completes the form fields with a token and a CSRF token, then the
 * fields are posted with the session cookie and optional HTTP credentials. A finished POST
 * download is announced by a notification that opens the file, or by a toast when notifications
 * are not permitted.
 */
package com.ixvevel.mobile.plugins.files;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixvevel.mobile.R;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.OdooAPI;
import com.ixvevel.mobile.core.coupler.WebPlugin;
import com.ixvevel.mobile.core.coupler.helper.WebPluginArgs;
import com.ixvevel.mobile.core.utils.AsyncTaskCoroutine;
import com.ixvevel.mobile.core.utils.ContentResolverKt;
import com.ixvevel.mobile.core.utils.CookieManagerKt;
import com.ixvevel.mobile.core.utils.FileUtils;
import com.ixvevel.mobile.core.utils.IntentUtils;
import com.ixvevel.mobile.core.utils.NotificationChannelUtils;
import com.ixvevel.mobile.core.utils.UriKt;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import mozilla.components.support.utils.DownloadUtils;

public class FileManager extends WebPlugin {

    public FileManager(@NonNull Context context) {
        super(context, "file_manager");

        // Storage read and write permissions are declared as required only below Android 10 (API
        // 29); from that level on this plugin requests none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public void downloadFile(WebPluginArgs data) throws UnsupportedEncodingException {
        StringBuilder fileURL = new StringBuilder();
        Uri host = Uri.parse(getUser().host);

        // The host and the path are joined by plain string concatenation, so a host "H" and url
        // "/web/x" give "H/web/x"; in the GET case the query string is appended to this same
        // builder.
        fileURL.append(host).append(data.getString("url"));

        WebPluginArgs options = data.getMap("form");
        // Objects.equals makes a missing method null-safe; only an exact "GET" takes this branch,
        // so a missing method or lowercase "get" is sent as a POST.
        if (Objects.equals(options.getString("method"), "GET")) {
            WebPluginArgs params = data.getMap("data");
            fileURL.append("?").append(UriKt.urlEncodeUTF8(params));
            // The file name is resolved asynchronously, so the web view download starts only when
            // the callback fires, after the toast below has already been shown.
            guessFileName(fileURL.toString(), fileName -> getWebView().downloadFile(fileURL.toString(), fileName));

            Toast.makeText(getContext(), R.string.waiting_for_download_to_start, Toast.LENGTH_SHORT).show();
        } else {
            getFilePOST(fileURL.toString(), data);
        }
    }

    /**
     * Requests requestUrl with the web view's cookies for that URL, then lets DownloadUtils derive
     * a name from the Content-Disposition header, the URL and the content type. The name reaches
     * the caller through onPostExecute, and any exception yields the fixed name "download".
     */
    @SuppressLint("StaticFieldLeak")
    private void guessFileName(String requestUrl, ValueCallback<String> fileName) {
        AsyncTaskCoroutine<Void, String> task = new AsyncTaskCoroutine<Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                try {
                    URL url = new URL(requestUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    String cookie = CookieManager.getInstance().getCookie(requestUrl);
                    // The cookie has to be set before getHeaderField, because reading a header
                    // connects implicitly, and request properties cannot be changed after the
                    // connection is made.
                    connection.setRequestProperty("Cookie", cookie);

                    String contentDisposition = connection.getHeaderField("Content-Disposition");
                    String filename = DownloadUtils.guessFileName(
                            contentDisposition,
                            Environment.DIRECTORY_DOWNLOADS,
                            requestUrl,
                            connection.getContentType()
                    );
                    connection.disconnect();
                    return filename;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // This line is reached only when the try block threw, so the download still gets a
                // name.
                return "download";
            }

            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                fileName.onReceiveValue(result);
            }
        };
        task.execute();
    }

    private void getFilePOST(String fileURL, WebPluginArgs data) {
        fillParams(data, (Map<String, String> args) -> {
            String cookie = CookieManagerKt.getSessionIdByUrl(CookieManager.getInstance(), fileURL);

            // credential stays null when there is no active account, and the request is then sent
            // with the cookie alone.
            OdooUser activeAccount = new OdooAccountManager(getContext()).getActiveAccount();
            String credential = null;
            if (activeAccount != null) {
                credential = activeAccount.http_user_credentials;
            }

            OdooAPI.Companion.getInstance(getContext()).downloadRequest(
                    fileURL,
                    args,
                    cookie,
                    credential,
                    (fileUri) -> {
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13; before
                        // it notifications need no grant.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                                getContext(),
                                Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED) {
                            String displayName = ContentResolverKt.getDisplayName(getContext().getContentResolver(), fileUri);
                            // The channels are created before notifying, so the channel ID used by
                            // getNotificationBuilder exists on Android 8 and later.
                            NotificationChannelUtils.createAllNotificationChannel(getContext());

                            NotificationCompat.Builder builder = getNotificationBuilder(displayName);
                            PendingIntent mContentIntent = getResultPendingIntent(fileUri, displayName);
                            builder.setContentIntent(mContentIntent);

                            // Each download uses the same notification ID, so a newer finished
                            // download replaces the previous notification instead of adding
                            // another.
                            NotificationManagerCompat.from(getContext())
                                    .notify(R.integer.id_notification_download_file, builder.build());
                        } else {
                            Toast.makeText(getContext(), R.string.download_finish, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Log.e(TAG, error.getMessage(), error);
                        String message = getStringFromResource(R.string.download_error_notification);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
            );
            // This toast runs as soon as downloadRequest has been called, without waiting for the
            // success or error callback.
            Toast.makeText(getContext(), R.string.toast_downloading, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds the form fields from data's "data" map, or from an empty map when data or that map is
     * missing. It ensures a token is present, adds a CSRF token, and calls renderResponse exactly
     * once in either branch below.
     */
    private void fillParams(WebPluginArgs data, ValueCallback<Map<String, String>> renderResponse) {
        Map<String, String> args;
        if (data != null && data.containsKey("data")) {
            WebPluginArgs params = data.getMap("data");
            args = params.getMapString();
        } else {
            args = new HashMap<>();
        }

        // A token supplied by the page is never overwritten; the fixed value is added only when
        // the key is absent.
        if (!args.containsKey("token")) {
            args.put("token", "dummy-because-api-expects-one");
        }

        if (data != null && data.containsKey("csrf_token")) {
            args.put("csrf_token", data.getString("csrf_token"));
            renderResponse.onReceiveValue(args);
        } else {
            // args is assigned in two branches, so the lambda needs an effectively final alias;
            // both names point to the same map.
            Map<String, String> finalArgs = args;
            // Without a token from the caller, the value is read from the page's JavaScript; the
            // result arrives as a JSON-quoted string.
            getWebView().runJavaScript("odoo.csrf_token", result -> {
                if (result != null) {
                    // Strip the surrounding quotes of the returned JSON string
                    result = result.substring(1, result.length() - 1);
                    finalArgs.put("csrf_token", result);
                }
                // The callback runs even when the script returned null, in which case the fields
                // carry no csrf_token.
                renderResponse.onReceiveValue(finalArgs);
            });
        }
    }

    private PendingIntent getResultPendingIntent(Uri uri, String name) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Intent.ACTION_VIEW);
        resultIntent.setDataAndType(uri, FileUtils.getMimeTypeFromURL(name));
        // setFlags replaces every existing flag, and addFlags then adds the read grant, so the
        // viewing app may open the content URI with no history entry.
        resultIntent.setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
        );
        resultIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        );
        return IntentUtils.getContentPendingIntent(getContext(), resultIntent, 0);
    }

    private NotificationCompat.Builder getNotificationBuilder(String name) {
        // The channel ID comes from a string resource and must match a channel created by
        // NotificationChannelUtils.
        String notificationChannelId = getStringFromResource(R.string.odoo_notification_channel_id);
        return new NotificationCompat.Builder(getContext(), notificationChannelId)
                .setSmallIcon(R.drawable.ic_odoo_o_white)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setContentTitle(getStringFromResource(R.string.download_finish))
                .setContentText(name)
                .setAutoCancel(true);
    }
}
