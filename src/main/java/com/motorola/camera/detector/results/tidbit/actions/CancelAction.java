/*
 * A CANCEL action with the cancel resource and no data, so getData returns null.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.ClipData;

public class CancelAction extends TidbitAction<ClipData> {
    public CancelAction() {
        super(TidbitAction.Type.CANCEL, TidbitAction.Resource.CANCEL, null);
    }
}
