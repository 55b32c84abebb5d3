/*
 * Exposes methods to WebView JavaScript that pass text, links or base64-encoded files to other
 * apps through the Android chooser. The file methods decode the payload, either plain base64 or a
 * data URL. They write it under the app cache directory, wrap it in a FileProvider content URI and
 * grant read access to matching apps before starting a chooser. Failures are caught and only
 * logged, so JavaScript gets no result and no error signal. The only shared state is the
 * application Context taken at construction.
 */
package com.brivania;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class WebShareBridge {

    private static final String TAG = "WebShareBridge";
    /**
     * The application context is used instead of the caller's context, so an activity passed in is
     * not kept alive by this object. Because of this, every startActivity call needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context appContext;

    public WebShareBridge(Context context) {
        this.appContext = context.getApplicationContext();
    }

    // ===== Helpers =====

    private static String safeFilename(String name, String fallback) {
        // A null or empty name uses the fallback. Each backslash, slash, colon, asterisk, question
        // mark, quote, angle bracket, pipe, newline, CR or tab then becomes an underscore, so
        // "a/b:c.png" becomes "a_b_c.png".
        String base = !TextUtils.isEmpty(name) ? name : fallback;
        // جایگزینی کاراکترهای ناامن
        String cleaned = base.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_");
        // An all-whitespace name such as "   " would survive the replacement, so it is swapped for
        // the fallback here. Names longer than 120 chars keep only their first 120.
        if (cleaned.trim().isEmpty()) cleaned = fallback;
        if (cleaned.length() > 120) cleaned = cleaned.substring(0, 120);
        return cleaned;
    }

    private static byte[] decodeBase64Smart(String base64OrDataUrl) {
        if (base64OrDataUrl == null) return new byte[0];
        String b64 = base64OrDataUrl.trim();
        // Only a string that starts with "data:" is cut after its first comma. A plain base64
        // string is never cut, even if it contains a comma.
        int comma = b64.indexOf(',');
        if (b64.startsWith("data:") && comma >= 0) {
            b64 = b64.substring(comma + 1);
        }
        // Malformed input makes Base64.decode throw. That is turned into an empty array, which the
        // callers treat as "nothing to share".
        try {
            return Base64.decode(b64, Base64.DEFAULT);
        } catch (Throwable t) {
            Log.e(TAG, "decodeBase64Smart failed", t);
            return new byte[0];
        }
    }

    private File writeToCache(byte[] data, String subdir, String filename) throws Exception {
        File dir = new File(appContext.getCacheDir(), subdir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create cache dir: " + dir.getAbsolutePath());
        }
        // A file with the same name in the same subdirectory is overwritten, because
        // FileOutputStream truncates an existing file.
        File out = new File(dir, filename);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(data);
            fos.flush();
        }
        return out;
    }

    /**
     * getUriForFile throws IllegalArgumentException if the file is outside the paths set up for
     * this authority. The callers' catch blocks then log it.
     */
    private Uri fileToContentUri(File f) {
        // نیاز به FileProvider با authority = packageName + ".fileprovider"
        return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", f);
    }

    /**
     * به همه‌ی resolverهای واجد شرایط مجوز خواندن URI داده می‌شود.
     */
    private void grantUriToAllResolvers(Intent intent, Uri uri) {
        PackageManager pm = appContext.getPackageManager();
        // Flags 0 list the activities that match the intent as built. The grant below is made per
        // package, on top of the read flag and ClipData already set on the intent.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : resInfos) {
            String pkg = ri.activityInfo.packageName;
            appContext.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    // ===== APIs =====

    /** اشتراک متن ساده */
    @JavascriptInterface
    public void shareText(String text, String title) {
        // Null arguments become empty strings, so a null text still opens the chooser with an
        // empty body.
        if (text == null) text = "";
        if (title == null) title = "";
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (!title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Starting from a non-activity context without FLAG_ACTIVITY_NEW_TASK would throw, so
            // each chooser adds it.
            Intent chooser = Intent.createChooser(intent, "اشتراک\u200cگذاری");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(chooser);
        } catch (Throwable t) {
            Log.e(TAG, "shareText error", t);
        }
    }

    /** اشتراک تصویر (با استفاده از shareFile تحت پوشش) */
    @JavascriptInterface
    public void shareImage(String base64OrDataUrl, String filename, String mimeType) {
        // Only the MIME type defaults differently, to image/png; the rest is shareFile.
        String mt = TextUtils.isEmpty(mimeType) ? "image/png" : mimeType;
        shareFile(base64OrDataUrl, filename, mt);
    }

    /** اشتراک هر فایل */
    @JavascriptInterface
    public void shareFile(String base64OrDataUrl, String filename, String mimeType) {
        try {
            String mt = TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
            String name = safeFilename(filename, "shared-file");

            // The name is cleaned before decoding, so a bad payload still costs only the decode
            // step. Zero bytes abort quietly, with no chooser.
            byte[] data = decodeBase64Smart(base64OrDataUrl);
            if (data.length == 0) {
                Log.e(TAG, "shareFile: decoded bytes are empty");
                return;
            }

            File file = writeToCache(data, "shared_files", name);
            Uri uri = fileToContentUri(file);

            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(mt)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI goes in both EXTRA_STREAM and ClipData, because the intent's read-grant flag
            // applies to URIs held in ClipData.
            share.setClipData(ClipData.newRawUri("shared-file", uri));
            grantUriToAllResolvers(share, uri);

            Intent chooser = Intent.createChooser(share, "اشتراک\u200cگذاری فایل");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(chooser);
        } catch (Throwable t) {
            Log.e(TAG, "shareFile error", t);
        }
    }

    /**
     * دانلود/ذخیره: در عمل با FileProvider سراغ «باز کردن» یا «اشتراک» می‌رویم.
     */
    @JavascriptInterface
    public void saveFile(String base64OrDataUrl, String filename, String mimeType) {
        try {
            String mt = TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
            String name = safeFilename(filename, "download");

            byte[] data = decodeBase64Smart(base64OrDataUrl);
            if (data.length == 0) {
                Log.e(TAG, "saveFile: decoded bytes are empty");
                return;
            }

            File file = writeToCache(data, "downloads", name);
            Uri uri = fileToContentUri(file);

            // اول ACTION_VIEW
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mt)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.setClipData(ClipData.newRawUri("open-file", uri));

            PackageManager pm = appContext.getPackageManager();
            // Viewer apps are looked up before deciding. If at least one activity can VIEW this
            // URI and type, the chooser offers opening; otherwise it falls back to a SEND share.
            List<ResolveInfo> viewApps = pm.queryIntentActivities(view, 0);
            Intent toSend;
            String chooserTitle;
            if (viewApps != null && !viewApps.isEmpty()) {
                toSend = view;
                chooserTitle = "باز کردن فایل";
                grantUriToAllResolvers(toSend, uri);
            } else {
                // fallback: SEND
                toSend = new Intent(Intent.ACTION_SEND)
                        .setType(mt)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                toSend.setClipData(ClipData.newRawUri("share-file", uri));
                grantUriToAllResolvers(toSend, uri);
                chooserTitle = "اشتراک\u200cگذاری فایل";
            }

            Intent chooser = Intent.createChooser(toSend, chooserTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(chooser);
        } catch (Throwable t) {
            Log.e(TAG, "saveFile error", t);
        }
    }

    /** اشتراک لینک (بدون فایل) */
    @JavascriptInterface
    public void shareLink(String title, String url) {
        try {
            // An empty or null url returns without any chooser. A missing title only leaves out
            // EXTRA_SUBJECT.
            if (TextUtils.isEmpty(url)) return;
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            if (!TextUtils.isEmpty(title)) i.putExtra(Intent.EXTRA_SUBJECT, title);
            i.putExtra(Intent.EXTRA_TEXT, url);
            Intent chooser = Intent.createChooser(i, "اشتراک\u200cگذاری لینک");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(chooser);
        } catch (Throwable t) {
            Log.e(TAG, "shareLink error", t);
        }
    }
}
