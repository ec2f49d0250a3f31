package com.motorola.camera.detector.results.tidbit;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;

public class Url implements ITidbitData {

    /**
     * Prefix added to addresses that parse without a scheme.
     */
    private static final String SCHEME_HTTP = "http://";

    /**
     * The URL to be parsed
     */
    public String url;

    @Override
    public Kind getKind() {
        return Kind.Url;
    }

    public List<TidbitAction> getAllActions() {
        List<TidbitAction> actions = new ArrayList<>();
        TidbitAction urlAction = getUrlAction(url);
        if (urlAction != null) {
            actions.add(urlAction);
        }

        TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }
        return actions;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> actionStrings = new ArrayList<>();
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_url));
        stringBuilder.append(":");
        stringBuilder.append(" ");

        if((url != null) && (!url.isEmpty())){
            stringBuilder.append(getUri(url).toString());
        }

        actionStrings.add(stringBuilder.toString());
        return actionStrings;
    }

    public static TidbitAction getUrlAction(String url) {
        TidbitAction action = null;
        if (url != null && !url.isEmpty()) {
            Intent intent;
            // When isSecure() is true, the address is sent as a web search query rather than
            // opened with ACTION_VIEW. In both cases the action is WEB and is returned only if
            // isSupported accepts the intent.
            if (CameraApp.getInstance().isSecure()) {
                intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, getUri(url).toString());
            } else {
                intent = new Intent(Intent.ACTION_VIEW,
                        getUri(url));
            }
            if (TidbitAction.isSupported(intent)) {
                action = new IntentAction(TidbitAction.Resource.WEB, intent);
            }
        }
        return action;
    }

    public static Uri getUri(String urlStr) {
        // A null string maps to Uri.EMPTY, so getDetailsString can still call toString when no url
        // is set.
        if (urlStr == null) {
            return Uri.EMPTY;
        }
        Uri uri = Uri.parse(urlStr).normalizeScheme();
        if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
            uri = Uri.parse(
                    SCHEME_HTTP + uri.toString());
        }
        return uri;
    }

    /**
     * Urls offer no share action.
     *
     * @return null
     */
    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        final String appName = CameraApp.getInstance().getResources().getString(R.string.app_name);
        // Copies the normalized form, so the clipboard matches what the summary and details show;
        // only a null url removes the action.
        ClipData clipData = url != null ? ClipData.newPlainText(appName, getUri(url).toString()) : null;

        TidbitAction action = null;

        if (clipData != null) {
            action =  new ClipboardAction(clipData);
        }
        if (action == null) {
            return null;
        }
        return action;
    }

    @Override
    public String getTitleString() {
        return CameraApp.getInstance().getString(R.string.aware_info_url);
    }

    @Override
    public String getDetailsString() {
        final String urlString = getUri(url).toString();
        return urlString == null ? "" : urlString;
    }

    /**
     * Just the url field is associated with this
     * tidbit
     * @return the number of url fields
     */
    @Override
    public int getFieldsCount() {
        // An empty url still counts as one field; only null gives 0.
        return url == null ? 0 : 1;
    }

    @Override
    public String toString() {
        return "Url{url='" + url + "'}";
    }
}
