package com.motorola.camera.detector.results.tidbit.actions;

import android.content.Intent;

/**
 * An action carried out by starting the activity of its intent.
 */
public class IntentAction extends TidbitAction<Intent> {
    public IntentAction(Resource resource, Intent intent) {
        super(Type.INTENT, resource, intent);
    }
}
