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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.motorola.camera.Camera;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** The online help screen on the camera screen, as the state machine opens and closes it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineHelpComponentTest {
    private final TriggerRecorder mController = new TriggerRecorder();
    private ActivityController<Camera> mCamera;

    @After
    public void tearDown() {
        DialogPopupTest.leaveCamera(mCamera);
    }

    @Test
    public void helpOpensOnTheHelpSiteShowsTheOfflineScreenAndRetriesAndCloses() {
        mCamera = DialogPopupTest.startCamera();
        Camera camera = mCamera.get();
        OnlineHelpComponent help =
                new OnlineHelpComponent(camera.findViewById(R.id.oneline_help_stub), mController);
        enter(help, OnlineHelpStates.ONLINE_HELP_KEY);
        enter(help, OnlineHelpStates.ONLINE_HELP_OPEN_KEY);

        View loading = camera.findViewById(R.id.online_help_layout_loading);
        WebView web = camera.findViewById(R.id.online_help_webview);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("help.camera-vendor.example", page.getHost());
        assertEquals(camera.getPackageName(), page.getQueryParameter("app"));
        assertEquals(List.of(Trigger.Event.ONLINE_HELP_OPEN_FINISHED), mController.events);

        // Offline: the page fails with the WebView's "host lookup" error (-2).
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request(page), error(-2));
        client.onPageFinished(web, page.toString());
        TextView title = camera.findViewById(R.id.online_help_error_title);
        assertEquals(camera.getString(R.string.onlinehelp_no_internet), title.getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.oneline_help_layout_error).getVisibility());

        camera.findViewById(R.id.online_help_retry).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageFinished(web, page.toString());
        assertEquals(View.VISIBLE,
                camera.findViewById(R.id.online_help_layout_webview).getVisibility());

        camera.findViewById(R.id.online_help_back).performClick();
        assertEquals(Trigger.Event.ONLINE_HELP_HIDE, mController.events.get(1));
        help.stateChanged(new ChangeEvent<>(new FsmContext(null), OnlineHelpStates.ONLINE_HELP_KEY,
                ChangeEvent.Type.EXITING));
        shadowOf(Looper.getMainLooper()).idle();
        View panel = (View) camera.findViewById(R.id.online_help_layout_header).getParent();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void onlyLinksOnTheHelpSiteStayInTheHelpScreenOthersOpenInTheBrowser() {
        mCamera = DialogPopupTest.startCamera();
        Camera camera = mCamera.get();
        OnlineHelpComponent help =
                new OnlineHelpComponent(camera.findViewById(R.id.oneline_help_stub), mController);
        enter(help, OnlineHelpStates.ONLINE_HELP_KEY);
        enter(help, OnlineHelpStates.ONLINE_HELP_OPEN_KEY);
        WebView web = camera.findViewById(R.id.online_help_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web,
                request(Uri.parse("https://help.camera-vendor.example/hc/zoom"))));
        Uri other = Uri.parse("https://shop.help.camera-vendor.example/zoom");
        assertTrue(client.shouldOverrideUrlLoading(web, request(other)));

        assertEquals(1, mController.launches.size());
        Intent browser = mController.launches.get(0).intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(other, browser.getData());
    }

    private static void enter(OnlineHelpComponent help, StateKey state) {
        help.stateChanged(new ChangeEvent<>(new FsmContext(null), state, ChangeEvent.Type.ENTERING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
