// Stand-in for Mozilla Android Components' DownloadUtils (not served by Maven Central): works out
// the file name of a download.
package mozilla.components.support.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {
    private static final Pattern ENCODED_FILE_NAME =
            Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME =
            Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The name that Content-Disposition gives (filename* before filename), else the URL's last
     * path segment, else "downloadfile"; without an extension, the one of the MIME type is added.
     * Folders in the name are dropped. The directory is where the file will be saved; the name is
     * not made unique here.
     */
    public static String guessFileName(String contentDisposition, String directory, String url, String mimeType) {
        String name = fromContentDisposition(contentDisposition);
        if (isBlank(name) && url != null) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (name != null) {
            name = name.substring(name.lastIndexOf('/') + 1).trim();
        }
        if (isBlank(name)) {
            name = "downloadfile";
        }
        if (name.indexOf('.') <= 0 && mimeType != null) {
            String type = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null) {
                name += "." + extension;
            }
        }
        return name;
    }

    private static String fromContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher encoded = ENCODED_FILE_NAME.matcher(contentDisposition);
        if (encoded.find()) {
            String charset = encoded.group(1).trim();
            try {
                return URLDecoder.decode(encoded.group(2).trim().replace("+", "%2B"),
                        charset.isEmpty() ? "UTF-8" : charset);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // fall back to the plain file name
            }
        }
        Matcher plain = FILE_NAME.matcher(contentDisposition);
        if (plain.find()) {
            return plain.group(2) != null ? plain.group(2) : plain.group(1).trim();
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
