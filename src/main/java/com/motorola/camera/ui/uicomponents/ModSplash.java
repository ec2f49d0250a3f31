/*
 * Shows a splash image chosen by the attached mod's product id each time the component resumes.
 * Only the first show after a pause reaches the view. It is hidden once the camera mode switch
 * leaves the set-repeating state. Any other product id hides it.
 */
package com.motorola.camera.ui.uicomponents;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.SettingsHelper;

import java.util.Collection;

public class ModSplash extends AbstractComponent {

    //splash is shown at most once until the next pause
    private boolean mDisplayAllowed = true;

    public ModSplash(View view, EventListener eventListener) {
        super(view, eventListener);
    }

    @Override
    public void resume() {
        // Without a parent view there is nothing to draw into, so resume does nothing.
        if (mParentView == null) {
            return;
        }

        ImageView view = (ImageView) mParentView;

        switch (ModHelper.getModPid()) {
            case 1536:
                // Hasselblad mod
                view.setRotation(0f);
                view.setImageDrawable(
                        CameraApp.getInstance().getDrawable(R.drawable.ic_mod_splash_hasselblad));
                show();
                break;
            case 1552:
                // 360 mod
                if (SettingsHelper.isServiceMode()) {
                    // In service mode resume returns here without calling hide, so the view keeps
                    // whatever state it had.
                    return;
                }
                view.setRotation(0f);
                view.setImageDrawable(
                        CameraApp.getInstance().getDrawable(R.drawable.ic_mod_splash_360));
                show();
                break;
            default:
                hide();
        }
    }

    @Override
    public void pause() {
        mDisplayAllowed = true;
        // Re-arms the once-per-pause flag, then calls the base stop rather than the base pause.
        super.stop();
    }

    @Override
    public void show() {
        // Clears the flag before showing, so later show calls until the next pause are ignored.
        if (mDisplayAllowed) {
            mDisplayAllowed = false;
            super.show();
        }
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(CameraModeSwitch.MODE_SET_REPEATING_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        if (change.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
            // The hide is passed to CameraApp.postRunnable rather than being called inside this
            // state callback.
            CameraApp.getInstance().postRunnable(this::hide);
        }
    }
}
