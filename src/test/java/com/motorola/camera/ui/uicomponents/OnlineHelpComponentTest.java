/*
 * Tests the online help screen, reached from the settings list. The camera runs through
 * CameraScreen, with GL, capture and characteristics replaced by StandInDevice shadows. The
 * Robolectric WebView records the URLs it is asked to load but fetches nothing. So the tests take
 * the WebViewClient the component installed and call its error, finish and override callbacks by
 * hand, then read which layout is visible. A failed main-frame load leads to the offline screen
 * and retry. A failed image in the page leaves the page shown. Links leave the help screen unless
 * they are on the help host. Back returns to the settings state.
 */
package com.motorola.camera.ui.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.motorola.camera.Camera;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.ui.CameraScreen;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The online help screen, opened from the camera's settings list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class})
public class OnlineHelpComponentTest {
    // The CameraScreen helper that started the camera; it sends triggers, waits for states and
    // shuts down in tearDown.
    private CameraScreen mScreen;
    private Camera mCamera;
    private WebView mWeb;
    // The client installed by the help component on its WebView; the tests call its callbacks as
    // the WebView would.
    private WebViewClient mClient;

    @Before
    public void setUp() {
        mScreen = CameraScreen.start();
        mCamera = mScreen.camera;
        // Settings are opened first, because help is reached from there and its back button
        // returns to SETTINGS_OPENED.
        mScreen.openSettings();
        mScreen.send(new Trigger(Trigger.Event.ONLINE_HELP_OPEN));
        // The help screen reports itself open once shown.
        mScreen.waitFor(OnlineHelpStates.ONLINE_HELP_OPENED_KEY);
        mWeb = mCamera.findViewById(R.id.online_help_webview);
        // Taken from the shadow after the opened state is reached, so it is the client the
        // component set up when showing the screen.
        mClient = shadowOf(mWeb).getWebViewClient();
    }

    @After
    public void tearDown() {
        mScreen.leave();
    }

    @Test
    public void helpLoadsTheHelpSiteShowsTheOfflineScreenRetriesAndGoesBack() {
        // The header's parent stands for the whole help panel; its visibility shows whether the
        // screen is open.
        View panel = (View) mCamera.findViewById(R.id.online_help_layout_header).getParent();
        View loading = mCamera.findViewById(R.id.online_help_layout_loading);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The last URL the WebView was asked to load; its app query parameter must equal the
        // package name.
        Uri page = Uri.parse(shadowOf(mWeb).getLastLoadedUrl());
        assertEquals("help.camera-vendor.example", page.getHost());
        assertEquals(mCamera.getPackageName(), page.getQueryParameter("app"));

        // Offline: the page fails with the WebView's host lookup error (-2).
        mClient.onReceivedError(mWeb, request(page), error(-2));
        // The error is sent first and the page finish after it, as a WebView reports a failed
        // load; the offline screen is checked once both have arrived.
        mClient.onPageFinished(mWeb, page.toString());
        TextView title = mCamera.findViewById(R.id.online_help_error_title);
        assertEquals(mCamera.getString(R.string.onlinehelp_no_internet),
                title.getText().toString());
        assertEquals(View.VISIBLE,
                mCamera.findViewById(R.id.oneline_help_layout_error).getVisibility());

        // Retry shows the loading layout at once; draining the looper lets the queued reload run
        // before a clean page finish is simulated.
        mCamera.findViewById(R.id.online_help_retry).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // This finish comes with no error before it, so the page layout is shown instead of the
        // error layout.
        mClient.onPageFinished(mWeb, page.toString());
        assertEquals(View.VISIBLE,
                mCamera.findViewById(R.id.online_help_layout_webview).getVisibility());

        mCamera.findViewById(R.id.online_help_back).performClick();
        // waitFor returns true once the settings state is reached again, and the help panel is
        // then GONE.
        assertTrue(mScreen.waitFor(SettingsStates.SETTINGS_OPENED_KEY));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aFailedImageOrScriptStillShowsTheLoadedPage() {
        Uri page = Uri.parse(shadowOf(mWeb).getLastLoadedUrl());
        // Same host as the help page, but a path to an image, sent as a request that is not for
        // the main frame.
        Uri image = page.buildUpon().path("hc/logo.png").build();
        // A 404 response and a network error are both sent for the image; neither may replace the
        // loaded page with the error screen.
        mClient.onReceivedHttpError(mWeb, request(image, false),
                new WebResourceResponse("image/png", "utf-8", 404, "Not Found", Map.of(), null));
        mClient.onReceivedError(mWeb, request(image, false), error(-6));
        mClient.onPageFinished(mWeb, page.toString());

        assertEquals(View.VISIBLE,
                mCamera.findViewById(R.id.online_help_layout_webview).getVisibility());
        assertEquals(View.GONE,
                mCamera.findViewById(R.id.oneline_help_layout_error).getVisibility());
    }

    @Test
    public void onlyLinksOnTheHelpSiteStayInTheHelpScreenOthersOpenInTheBrowser() {
        // false lets the WebView load the link itself, inside the help screen.
        assertFalse(mClient.shouldOverrideUrlLoading(mWeb,
                request(Uri.parse("https://help.camera-vendor.example/hc/zoom"))));
        // A subdomain of the help host counts as another site: the client overrides it and hands
        // it to a browser.
        Uri other = Uri.parse("https://shop.help.camera-vendor.example/zoom");
        assertTrue(mClient.shouldOverrideUrlLoading(mWeb, request(other)));
        // Drained before reading the started activity, in case the browser start was posted rather
        // than made directly.
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(mCamera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(other, browser.getData());
    }

    // Defaults to a main-frame request, the kind that can switch the screen to its error layout.
    private static WebResourceRequest request(Uri url) {
        return request(url, true);
    }

    // A minimal request: GET, no headers, user gesture, not a redirect; only the URL and the
    // main-frame flag vary.
    private static WebResourceRequest request(Uri url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Only the error code varies; the description is the same text for every code.
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
