/*
 * A settings-list row that, when enabled and clicked, launches an activity from the intent data of
 * the URL action resolved from its stored URL. Press, release and click are ignored while
 * isEnabled() is false; otherwise press and release go to the parent row.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.Url;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * SettingsListUrlElement defines particular implementation for onClick,
 * onUp, onDown, as well as subtitle for Url form
 */
public class SettingsListUrlElement extends SettingsListSubtitleElement {
    private String mUrl;

    public SettingsListUrlElement(iRenderer callback, String title, String url, boolean checked, int order) {
        super(callback, title, checked, order);
        mUrl = url;
    }

    @Override
    public void onDown() {
        if (!isEnabled()) {
            return;
        }
        super.onDown();
    }

    @Override
    public void onUp() {
        if (!isEnabled()) {
            return;
        }
        super.onUp();
    }

    @Override
    public void onClick() {
        if (!isEnabled()) {
            return;
        }
        // The resolved action is cast to IntentAction, and its data is launched with request code
        // NONE.
        mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                ((IntentAction) Url.getUrlAction(mUrl)).getData(),
                null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE, 0));
    }
}
