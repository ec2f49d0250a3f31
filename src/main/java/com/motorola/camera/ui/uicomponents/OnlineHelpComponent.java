/*
 * Shows the camera's online help page in a WebView inside an inflated layout, driven by
 * state-machine events. stateChanged turns state entries and exits into handler messages: the show
 * message reloads the page if needed, sizes it for the system bars and animates it in, while the
 * hide message hides the view and rewinds WebView history to its first entry. The WebView client
 * reports page progress and failures through updateState, which switches among the loading,
 * content and error panels. mReceivedError is shared between them, so a load that finishes after
 * an error keeps the error panel. A layout listener, registered only while help is opened, resizes
 * the page area when the visible window height changes.
 */
package com.motorola.camera.ui.uicomponents;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.shared.DeviceProperties;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.ui.widgets.OnlineHelpWebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
* This class implements the functions of online help view
*/
public class OnlineHelpComponent extends AbstractComponent implements OnlineHelpWebView.OnTouchCallback {
    private static final String TAG = "OnlineHelpComponent";

    /**
     * Holds the single state key returned by viewStubInflationStates; it is wrapped unmodifiable
     * so callers cannot alter the shared static list.
     */
    private static final List<StateKey> mInflationStates;
    static {
        List<StateKey> states = new ArrayList<StateKey>();
        states.add(OnlineHelpStates.ONLINE_HELP_KEY);
        mInflationStates = Collections.unmodifiableList(states);
    }

    private static final int ONLINE_HELP_SHOW = 1;
    private static final int ONLINE_HELP_HIDE = 2;
    /**
     * Compared with WebResourceError.getErrorCode in onReceivedError; only this code selects the
     * no-internet panel, and any other main-frame error shows the server-error panel.
     */
    private static final int ERROR_INTERNET_DISCONNECTED = -2;
    /**
     * Every tenth touch on the WebView dispatches a reading trigger; see onTouchEvent.
     */
    private static final int MAX_TOUCH_COUNT = 10;

    /**
     * Compared exactly with each navigation's host in shouldOverrideUrlLoading; subdomains and
     * other hosts are opened outside the WebView.
     */
    private static final String TRUSTED_DOMAIN = "help.camera-vendor.example";

    private OnlineHelpWebView mWebView;
    private RelativeLayout mWebViewLayout;
    private RelativeLayout mHeaderLayout;
    private ImageButton mBackButton;
    private LinearLayout mLoadingLayout;
    private LinearLayout mErrorLayout;
    private ImageButton mErrorImg;
    private TextView mErrorTitle;
    private TextView mErrorTips;
    private Button mRetry;

    private int mTouchCount;
    private int mTopMargin;
    /**
     * Last visible-frame height seen by the layout listener; it starts at 0, so the first callback
     * after content loads always recomputes the page height.
     */
    private int usableHeightPrevious;
    /**
     * Format string filled in order by configWebView with app version, package name, model, SKU
     * and OS release; its five %s slots must match those five arguments.
     */
    private String url = "https://help.camera-vendor.example/hc/apps/camera/index.php?v=%s&app=%s&m=%s&sku=%s&os=%s";
    /**
     * Set by the error callbacks and cleared on entering LOADING; onPageFinished and onRetry read
     * it to tell whether the last load failed.
     */
    private volatile boolean mReceivedError;

    private enum States {
        LOADING,
        LOADING_COMPLETE,
        NO_INTERNET,
        SERVER_ERROR,
    }
    /**
     * Current panel; it is null until the first updateState, and the layout listener acts only
     * while it is LOADING_COMPLETE.
     */
    private States mState;

    // This manages the hiding and showing of the online help screen.
    private Handler mHandler = new Handler(msg -> {
        // Runs on the looper of the thread that constructed the component, so both show and hide
        // change views there.
        switch (msg.what) {
            case ONLINE_HELP_SHOW:
                // Reloads only when nothing has been loaded yet or the last load failed, so
                // reopening keeps the current page.
                onRetry();
                CameraApp.getInstance().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                updateLayout();
                animateShow();
                mEventHandler.dispatchEvent(new Trigger(Trigger.Event.ONLINE_HELP_OPEN_FINISHED));
                break;
            case ONLINE_HELP_HIDE:
                mParentView.setVisibility(View.GONE);

                CameraApp.getInstance().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                Util.dismissKeyboard(mParentView);

                // The current history index equals the number of steps back to the first entry.
                // For example, index 3 gives goBackOrForward(-3), leaving the home page ready for
                // the next opening; index 0 means it is already there.
                int backPageNumber = mWebView.copyBackForwardList().getCurrentIndex();
                if (Util.DEBUG) Log.d(TAG, "GoBackOrForward steps:" + backPageNumber);
                if (backPageNumber > 0 && mWebView.canGoBackOrForward(-1 * backPageNumber)) {
                    mWebView.goBackOrForward(-1 * backPageNumber);
                    if (Util.DEBUG) Log.d(TAG, "Webview go back to home page");
                }
                break;
            default:
                break;
        }
        return true;
    });

    protected OnlineHelpComponent(View parentView, EventListener eventHandler) {
        super(parentView, eventHandler);
    }

    @Override
    protected List<StateKey> viewStubInflationStates() {
        return mInflationStates;
    }

    @Override
    protected void inflateViewStub() {
        super.inflateViewStub();

        // Inflates once; clearing mViewStub drops the stub reference, and the view stays GONE
        // until the show message arrives.
        mParentView = mViewStub.inflate();
        mViewStub = null;

        mParentView.setVisibility(View.GONE);

        mHeaderLayout = (RelativeLayout) mParentView.findViewById(R.id.online_help_layout_header);
        mBackButton = (ImageButton) mParentView.findViewById(R.id.online_help_back);
        mWebViewLayout = (RelativeLayout) mParentView.findViewById(R.id.online_help_layout_webview);
        mWebView = (OnlineHelpWebView) mParentView.findViewById(R.id.online_help_webview);
        mLoadingLayout = (LinearLayout) mParentView.findViewById(R.id.online_help_layout_loading);
        mErrorLayout = (LinearLayout) mParentView.findViewById(R.id.oneline_help_layout_error);
        mErrorImg = (ImageButton) mParentView.findViewById(R.id.online_help_error_img);
        mErrorTitle = (TextView) mParentView.findViewById(R.id.online_help_error_title);
        mErrorTips = (TextView) mParentView.findViewById(R.id.online_help_error_tips);
        mRetry = (Button) mParentView.findViewById(R.id.online_help_retry);

        mBackButton.setOnClickListener(new ButtonClickListener());
        mRetry.setOnClickListener(new ButtonClickListener());
        // Registers this component so that touches on the WebView reach onTouchEvent.
        mWebView.setTouchCallback(this);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Pre-increment: the tenth touch fires the trigger and resets the count to 0. The count
        // carries across openings, since nothing else resets it.
        if (++mTouchCount == MAX_TOUCH_COUNT) {
            mEventHandler.dispatchEvent(new Trigger(Trigger.Event.ONLINE_HELP_READING));
            mTouchCount = 0;
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(OnlineHelpStates.ONLINE_HELP_KEY)
                .add(OnlineHelpStates.ONLINE_HELP_OPEN_KEY)
                .add(OnlineHelpStates.ONLINE_HELP_OPENED_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        super.stateChanged(event);
        // Checks run in this order, so app closing wins over any help-state change in the same
        // event; removal is posted to the handler rather than run here.
        if (StateHelper.isEnteringAppClosing(event)) {
            mHandler.post(this::remove);
        } else if (event.isEntering(OnlineHelpStates.ONLINE_HELP_OPEN_KEY)) {
            mHandler.sendEmptyMessage(ONLINE_HELP_SHOW);
        } else if (event.isExiting(OnlineHelpStates.ONLINE_HELP_KEY)) {
            // The layout listener is removed before hiding and added back only on entering the
            // opened state, so it runs solely while help is open.
            mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mHandler.sendEmptyMessage(ONLINE_HELP_HIDE);
        } else if (event.isEntering(OnlineHelpStates.ONLINE_HELP_OPENED_KEY)) {
            mWebView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled for the help page, while file access through the WebView and from
        // file URLs is switched off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // The client is set before loadUrl so that the first load's callbacks already drive
        // updateState.
        mWebView.setWebViewClient(new OnlineHelpWebViewClient());

        String model = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.PRODUCT_DISPLAY_MODEL);
        String sku = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.HARDWARE_SKU);
        String release = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.RELEASE_VERSION);
        String loadUrl = String.format(url,
                CameraApp.getInstance().getAppVersion(),
                CameraApp.getInstance().getPackageName(),
                model, sku, release);
        if (Util.DEBUG) Log.d(TAG, "loadUrl:" + loadUrl);
        mWebView.loadUrl(loadUrl);

        mWebView.setBackgroundColor(CameraApp.getInstance().getResources().getColor(R.color.online_help_webview));
    }

    private void updateLayout() {
        int softTsbHeight = 0;
        int statusBarHeight = 0;
        CameraApp app = CameraApp.getInstance();

        // On API 28 and later, the status bar height is derived as raw height minus display height
        // minus navigation bar; for example, 2340 − 2200 − 84 gives 56.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            statusBarHeight = app.getRawSize().y - app.getDisplaySize().y - app.getNavBarSize().y;
        }

        // Before API 28, notched screens take the header's top margin from the event handler;
        // otherwise mTopMargin keeps its last value, which is 0 at first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && mEventHandler.isNotchScreen()) {
            mTopMargin = mEventHandler.getNotchUnuseArea();
        }
        RelativeLayout.LayoutParams paramsHeaderLayout = (RelativeLayout.LayoutParams) mHeaderLayout.getLayoutParams();
        paramsHeaderLayout.topMargin = mTopMargin;
        mHeaderLayout.setLayoutParams(paramsHeaderLayout);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebViewLayout.getLayoutParams();
        if (app.hasSoftTSB()) {
            softTsbHeight = app.getNavBarSize().y;
        }
        // bottomMargin control the online help webview inside the safe areas
        params.bottomMargin = softTsbHeight + statusBarHeight;
        // Example: with a soft navigation bar of 84 and a status bar of 56, the page area ends 140
        // pixels above the bottom; without a soft bar, only the status bar height remains.
        mWebViewLayout.setLayoutParams(params);
    }

    private void updateState(States targetState) {
        if (Util.DEBUG) Log.d(TAG, "updateState:" + targetState.name());
        mState = targetState;
        switch (mState) {
            case LOADING:
                // Entering LOADING clears the error flag so that the new load's onPageFinished can
                // switch to content.
                mReceivedError = false;
                mWebViewLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                break;
            case NO_INTERNET:
                mLoadingLayout.setVisibility(View.GONE);
                mWebViewLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorImg.setBackgroundResource(R.drawable.ic_online_help_offline);
                mErrorTitle.setText(R.string.onlinehelp_no_internet);
                mErrorTips.setText(R.string.onlinehelp_no_internet_tips);
                break;
            case SERVER_ERROR:
                mLoadingLayout.setVisibility(View.GONE);
                mWebViewLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorImg.setBackgroundResource(R.drawable.ic_online_help_service_unavailable);
                mErrorTitle.setText(R.string.onlinehelp_server_error);
                mErrorTips.setText(R.string.onlinehelp_server_error_tips);
                break;
            case LOADING_COMPLETE:
                mLoadingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mWebViewLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void onRetry() {
        // Reloads only when the WebView has no URL (the first opening) or the last load failed;
        // otherwise the retry and show paths leave the page as it is.
        if (TextUtils.isEmpty(mWebView.getUrl()) || mReceivedError) {
            updateState(States.LOADING);
            // The clearing and reload run in a later handler pass, after the loading panel is
            // already set; configWebView sets the client and calls loadUrl each time.
            mHandler.post(()->{
                mWebView.clearCache(true);
                mWebView.clearFormData();
                mWebView.clearHistory();
                configWebView();
            });
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Both buttons share this listener and branch on view id; back asks the state machine
            // to hide rather than hiding directly.
            switch (v.getId()) {
                case R.id.online_help_back:
                    mEventHandler.dispatchEvent(
                            new Trigger(Trigger.Event.ONLINE_HELP_HIDE));
                    break;
                case R.id.online_help_retry:
                    onRetry();
                    break;
                default:
                    break;
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = () -> {
        // Ignores layout passes while loading or showing an error, so the page area is resized
        // only while content is visible.
        if (mState != States.LOADING_COMPLETE) {
            return;
        }
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mWebView.getRootView().getHeight();
            int heightDifference = rootViewHeight - usableHeightNow;
            // A drop of more than a quarter of the root height counts as a keyboard. Example: root
            // 2000 and usable 1200 give a difference of 800, which exceeds 500, so height = 2000 −
            // 800 − (header 150 + top margin 0) = 1050. A drop of 400 restores the height to 2000.
            if (heightDifference > (rootViewHeight/4)) {
                // keyboard probably just became visible
                mWebViewLayout.getLayoutParams().height = rootViewHeight - heightDifference
                        - (mHeaderLayout.getLayoutParams().height + mTopMargin);
            } else {
                // keyboard probably just become hidden
                mWebViewLayout.getLayoutParams().height = rootViewHeight;
            }
            mWebViewLayout.requestLayout();
            // Stored so that the next callback recomputes only when the visible height changes
            // again.
            usableHeightPrevious = usableHeightNow;
        }
    };

    private int computeUsableHeight() {
        Rect r = new Rect();
        // The visible display frame leaves out areas covered by system windows such as the soft
        // keyboard; its height is bottom minus top.
        mWebView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    private class OnlineHelpWebViewClient extends WebViewClient {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (Util.DEBUG) Log.d(TAG, "onPageCommitVisible:" + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Util.DEBUG) Log.d(TAG, "onPageStarted:" + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // If the format-string field is empty, every navigation stays in the WebView.
            if (TextUtils.isEmpty(OnlineHelpComponent.this.url)) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            // An exact host match keeps the link in the WebView. Other hosts, including a null
            // host for URIs without one, go to an ACTION_VIEW activity, and returning true cancels
            // the in-WebView load.
            if (TRUSTED_DOMAIN.equals(url.getHost())) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            if (Util.DEBUG) Log.d(TAG, "Handle in browser " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            Util.ActivityLaunchRequestInfo info =
                    new Util.ActivityLaunchRequestInfo(intent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE);
            mEventHandler.startActivity(info);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Util.DEBUG) Log.d(TAG, "onPageFinished:" + url);
            // onPageFinished also fires after failed loads; the flag keeps the error panel instead
            // of replacing it with content.
            if (!mReceivedError) {
                updateState(States.LOADING_COMPLETE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Util.DEBUG) Log.d(TAG, "onReceivedError:" + error.getErrorCode()
                    + " " + error.getDescription());
            // Failures of subresources such as images or scripts are ignored; only main-frame
            // errors change the panel.
            if (!request.isForMainFrame()) {
                return;
            }
            mReceivedError = true;
            if (error.getErrorCode() != ERROR_INTERNET_DISCONNECTED) {
                updateState(States.SERVER_ERROR);
            } else {
                updateState(States.NO_INTERNET);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (Util.DEBUG) Log.d(TAG, "onReceivedHttpError:" + errorResponse.getStatusCode());
            // An HTTP error response for the main frame switches the whole view to the
            // server-error screen.
            if (!request.isForMainFrame()) {
                return;
            }
            mReceivedError = true;
            updateState(States.SERVER_ERROR);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The superclass handling cancels the load, and the flag then stops onPageFinished
            // from showing content. Unlike the other error callbacks, this one does not check for
            // the main frame.
            super.onReceivedSslError(view, handler, error);
            mReceivedError = true;
            if (Util.DEBUG) Log.d(TAG, "onReceivedSslError:" + error.toString());
            // TODO: Warning user connection has error, or force connection broken
            updateState(States.SERVER_ERROR);
        }
    }
}
