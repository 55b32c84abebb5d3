/*
 * Runs under Robolectric to check that the activity loads its bundled page with the bridge
 * attached, and that each bridge method starts the expected chooser. Before each test, startApp
 * builds a new activity and takes the bridge object back out of the WebView's shadow, so the tests
 * call the same instance page script would reach. The chosen and sentStream helpers take the next
 * started activity and unwrap the intent inside the chooser, so each share that should start
 * something uses up exactly one entry. readBack then opens the resulting content URI through the
 * FileProvider and returns its bytes for comparison with BYTES.
 */
package com.brivania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebShareBridgeTest {

    private static final byte[] BYTES = "hello, brivania".getBytes(StandardCharsets.UTF_8);
    /**
     * NO_WRAP keeps line breaks out of the encoded text, and every file test expects decoding to
     * give back exactly BYTES.
     */
    private static final String B64 = Base64.encodeToString(BYTES, Base64.NO_WRAP);

    private Application app;
    private WebView webView;
    private WebShareBridge bridge;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static cache, while each test gets a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and can only be reached through reflection; clearing it makes the next
        // FileProvider lookup rebuild its roots for this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Returns the object registered under that name in MainActivity, or null if the name
        // differs.
        bridge = (WebShareBridge) shadowOf(webView).getJavascriptInterface("WebShareBridge");
        app = RuntimeEnvironment.getApplication();
    }

    /** The intent inside the chooser that the app started, or null when it started nothing. */
    private Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // A null result is how tests show that a call started nothing, as with an empty link or
        // undecodable data.
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Every chooser the bridge starts is expected to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Checks a file SEND of the given type and returns its stream URI. */
    private Uri sentStream(String type) {
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must also be the first ClipData item; together with the read grant flag,
        // this lets the receiving app open it.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return uri;
    }

    private byte[] readBack(Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        // Only URIs from this provider authority are accepted.
        assertEquals("com.brivania.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startShowsPageWithBridge() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        String page;
        try (InputStream in = app.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each bridge method must appear in the page source as a call; the method name becomes the
        // failure message.
        for (String call : new String[] {"shareText", "shareLink", "shareFile", "shareImage", "saveFile"}) {
            assertTrue(call, page.contains("WebShareBridge." + call + "("));
        }
    }

    @Test
    public void shareTextSendsTextAndTitle() {
        bridge.shareText("some text", "a title");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("some text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("a title", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareTextWithNullsOpensWithEmptyTextAndNoSubject() {
        bridge.shareText(null, null);
        Intent send = chosen();
        // A null text is expected to arrive as an empty string, while a null title leaves the
        // subject out entirely.
        assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareLinkSendsUrl() {
        bridge.shareLink("a page", "https://example.com/a");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("a page", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // An empty URL must start nothing, so the next chosen() call returns null.
        bridge.shareLink("a page", "");
        assertNull(chosen());
    }

    @Test
    public void shareFileWritesFileAndSendsItsUri() throws Exception {
        bridge.shareFile(B64, "report.txt", "text/plain");
        Uri uri = sentStream("text/plain");
        assertEquals("/shared_files/report.txt", uri.getPath());
        assertArrayEquals(BYTES, readBack(uri));
    }

    @Test
    public void shareFileWithEmptyOrUndecodableDataStartsNothing() {
        bridge.shareFile("", "a.txt", "text/plain");
        // A single Base64 character cannot encode a whole byte, so neither this call nor the empty
        // string may start a chooser.
        bridge.shareFile("A", "a.txt", "text/plain");
        assertNull(chosen());
    }

    @Test
    public void shareFileStripsDataUrlPrefixAndDefaultsToOctetStream() throws Exception {
        // The data-URL prefix must be stripped before decoding, and a null type falls back to
        // application/octet-stream.
        bridge.shareFile("data:text/plain;base64," + B64, "a.bin", null);
        assertArrayEquals(BYTES, readBack(sentStream("application/octet-stream")));
    }

    @Test
    public void shareFileMakesNamesSafe() {
        // Each of / \ : * ? " < > | and newline, carriage return and tab becomes an underscore,
        // leaving thirteen letters joined by twelve underscores.
        bridge.shareFile(B64, "a/b\\c:d*e?f\"g<h>i|j\nk\rl\tm", "text/plain");
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m", sentStream("text/plain").getLastPathSegment());

        // Each sentStream call uses up one started activity in order, so these shares are checked
        // one at a time.
        bridge.shareFile(B64, null, "text/plain");
        assertEquals("shared-file", sentStream("text/plain").getLastPathSegment());
        bridge.shareFile(B64, "   ", "text/plain");
        assertEquals("shared-file", sentStream("text/plain").getLastPathSegment());

        // A 200-character run of x is expected to be cut to its first 120 characters.
        String longName = new String(new char[200]).replace('\0', 'x');
        bridge.shareFile(B64, longName, "text/plain");
        assertEquals(longName.substring(0, 120), sentStream("text/plain").getLastPathSegment());
    }

    @Test
    public void shareImageDefaultsToPng() throws Exception {
        // An empty type falls back to image/png.
        bridge.shareImage(B64, "picture.png", "");
        Uri uri = sentStream("image/png");
        assertEquals("/shared_files/picture.png", uri.getPath());
        assertArrayEquals(BYTES, readBack(uri));
    }

    @Test
    public void saveFileOpensWithViewerForItsType() throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        // Registers a fake activity whose ACTION_VIEW filter accepts application/pdf, so the
        // package manager finds a viewer for the saved file.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        bridge.saveFile(B64, "doc.pdf", "application/pdf");
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Saved files live under the downloads path, not shared_files.
        assertEquals("/downloads/doc.pdf", view.getData().getPath());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(BYTES, readBack(view.getData()));
    }

    @Test
    public void saveFileWithoutViewerSendsIt() throws Exception {
        // No viewer is registered in this test, so saveFile must fall back to a SEND of the same
        // file.
        bridge.saveFile(B64, "doc.pdf", "application/pdf");
        Uri uri = sentStream("application/pdf");
        assertEquals("/downloads/doc.pdf", uri.getPath());
        assertArrayEquals(BYTES, readBack(uri));
    }
}
