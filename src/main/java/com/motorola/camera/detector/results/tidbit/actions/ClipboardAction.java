package com.motorola.camera.detector.results.tidbit.actions;

import android.content.ClipData;

/**
 * An action that puts its clip on the clipboard.
 */
public class ClipboardAction extends TidbitAction<ClipData> {
    public ClipboardAction(ClipData clipData) {
        super(Type.CLIPBOARD, Resource.COPY, clipData);
    }
}
