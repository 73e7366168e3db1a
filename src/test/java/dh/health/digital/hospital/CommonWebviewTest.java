/*
 * Drives the CommonWebview activity in Robolectric through intents that carry url, title,
 * appbar_visibility and back_enabled extras, and reaches the page bridge registered as appChannel
 * on its WebView. Most tests end by reading the result the screen set as it finished: message()
 * requires that the screen is finishing with RESULT_OK and returns its message extra. The
 * WebViewClient and WebChromeClient are taken from the WebView's shadow and called directly to
 * play page loads, load errors, permission requests and file picks. page() is package-visible
 * because MainActivityTest uses it to post messages into a screen it opened.
 */
package dh.health.digital.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import dh.health.digital.hospital.common.CommonWebview;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonWebviewTest {
    private static final String URL = "https://shop.example/cart";

    private static CommonWebview open(String title, boolean appbar, boolean back) {
        Intent intent = new Intent().putExtra("url", URL).putExtra("title", title)
                .putExtra("appbar_visibility", appbar).putExtra("back_enabled", back);
        // setup() runs the activity through creation and resume, so the URL has already been
        // handed to the WebView when this returns.
        return Robolectric.buildActivity(CommonWebview.class, intent).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    static CommonWebview.JsObject page(CommonWebview a) {
        // The object registered under appChannel is cast to CommonWebview.JsObject so that tests
        // can call its postMessage overloads directly.
        return (CommonWebview.JsObject) shadowOf(web(a)).getJavascriptInterface("appChannel");
    }

    /**
     * Fails the test unless the screen is finishing with RESULT_OK, then returns the message extra
     * of the result intent.
     */
    private static String message(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("message");
    }

    @Test
    public void showsTitleAndLoadsBehindTheAnimation() {
        CommonWebview a = open("Cart", true, false);
        assertEquals(URL, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("Cart", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_app_toolbar).getVisibility());
        // Until the page commits, the loading animation is shown and the WebView is hidden;
        // onPageCommitVisible swaps the two.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lottiView).getVisibility());
        assertEquals(View.GONE, web(a).getVisibility());
        shadowOf(web(a)).getWebViewClient().onPageCommitVisible(web(a), URL);
        assertEquals(View.GONE, a.findViewById(R.id.lottiView).getVisibility());
        assertEquals(View.VISIBLE, web(a).getVisibility());

        // appbar_visibility false hides the toolbar.
        assertEquals(View.GONE, open("Cart", false, false).findViewById(R.id.main_app_toolbar).getVisibility());
        ViewGroup toolbar = a.findViewById(R.id.main_app_toolbar);
        // The toolbar's navigation button is found by type among the toolbar's children and
        // clicked, and that ends the screen with no_update.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals("no_update", message(a));
    }

    @Test
    public void pageMessagesEndTheScreenOrAreKept() {
        CommonWebview a = open("Cart", true, true);
        // postMessage returns true for chatsuccess and cart_added, and neither ends the screen.
        assertTrue(page(a).postMessage("chatsuccess"));
        assertTrue(page(a).postMessage("cart_added", "x"));
        assertFalse(a.isFinishing());
        // With two arguments, the second becomes the result message. The one-argument closed below
        // hands back its own name.
        page(a).postMessage("paid", "{\"order\":5}");
        assertEquals("{\"order\":5}", message(a));

        a = open("Cart", true, true);
        page(a).postMessage("closed");
        assertEquals("closed", message(a));
    }

    @Test
    public void closeAndVideoPagesEndTheScreen() {
        CommonWebview a = open("", true, false);
        // Starting to load either URL ends the screen. The upper-case host in the video URL still
        // gives videosuccess.
        shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), "https://closewindow", null);
        assertEquals("closewindow", message(a));
        a = open("", true, false);
        shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), "https://VIDEO.example/private/1", null);
        assertEquals("videosuccess", message(a));
    }

    @Test
    public void failedLoadOfOwnHostShowsTheError() {
        CommonWebview a = open("", false, false);
        // A main-frame request on the same host as the opened URL, which is the case where the
        // error is shown.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL + "/item"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), request, error);
        // After the error, a later commit no longer swaps in the WebView, and the toolbar is shown
        // even though appbar_visibility was false.
        shadowOf(web(a)).getWebViewClient().onPageCommitVisible(web(a), URL);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lottiView).getVisibility());
        assertEquals(View.GONE, web(a).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_app_toolbar).getVisibility());
    }

    @Test
    public void backAsksAboutTheCartOrEndsTheScreen() {
        // With back_enabled true and an item added to the cart, back opens a dialog: No keeps the
        // screen and Yes ends it with no_update.
        CommonWebview a = open("Cart", true, true);
        page(a).postMessage("cart_added");
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals("no_update", message(a));

        // With back_enabled false, back ends the screen at once despite the cart.
        a = open("Cart", true, false);
        page(a).postMessage("cart_added");
        a.onBackPressed();
        assertEquals("no_update", message(a));
    }

    /**
     * Plays a camera permission request from the given origin and returns what was granted, an
     * empty array on deny, or null if neither was called. The one-element array lets the anonymous
     * class write the answer.
     */
    private static String[] ask(CommonWebview a, String origin) {
        String[][] got = {null};
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { got[0] = resources; }
            public void deny() { got[0] = new String[0]; }
        });
        return got[0];
    }

    @Test
    public void cameraIsGrantedToTheOpenedSiteOnlyAndNoMixedContent() {
        CommonWebview a = open("", true, false);
        // The opened site's origin is granted its one requested resource, and another origin is
        // denied.
        assertEquals(1, ask(a, "https://shop.example/").length);
        assertEquals(0, ask(a, "https://other.example/").length);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(a).getSettings().getMixedContentMode());
    }

    @Test
    public void pickedImageIsCompressedAndHandedToThePage() throws Exception {
        CommonWebview a = open("", true, false);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real 40 by 30 JPEG in the cache folder gives the screen a readable image to compress.
        File picked = new File(a.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Uri[][] got = new Uri[1][];
        boolean[] answered = {false};
        ValueCallback<Uri[]> callback = value -> { got[0] = value; answered[0] = true; };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return null; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public String getFilenameHint() { return null; }
            public int getMode() { return MODE_OPEN; }
            public CharSequence getTitle() { return null; }
            public boolean isCaptureEnabled() { return false; }
        };
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(web(a), callback, params));
        // The chooser goes out as an ACTION_GET_CONTENT intent started for result.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The compressed file comes back asynchronously, so the main looper is idled every 20 ms
        // for up to 500 rounds, about ten seconds, until the callback fires.
        for (int i = 0; i < 500 && !answered[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, got[0].length);
        File compressed = new File(got[0][0].getPath());
        assertTrue(compressed.isFile());
        // What comes back is a new file, not the one that was picked.
        assertFalse(compressed.equals(picked));

        // A cancel hands back nothing.
        answered[0] = false;
        assertTrue(chrome.onShowFileChooser(web(a), callback, params));
        // A cancel answers at once with null, with no wait loop needed.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
        assertNull(got[0]);

        // Several picked files go back as they are.
        assertTrue(chrome.onShowFileChooser(web(a), callback, params));
        // Two content URIs in the ClipData come back unchanged; the second one is checked at index
        // 1.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://x/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://x/2")));
        Intent many = new Intent();
        many.setClipData(clip);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, many);
        assertEquals(Uri.parse("content://x/2"), got[0][1]);

        // A pick that cannot be read goes back as nothing.
        answered[0] = false;
        // A file that does not exist still gets an answer, null, after the asynchronous work.
        assertTrue(chrome.onShowFileChooser(web(a), callback, params));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "gone.jpg"))));
        for (int i = 0; i < 500 && !answered[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(got[0]);
    }
}
