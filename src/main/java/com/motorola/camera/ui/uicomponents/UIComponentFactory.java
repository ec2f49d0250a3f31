/*
 * Builds UI components from a list of component types, one at a time and in the order given. For
 * each type, the parent view is resolved from the camera view. When that parent is missing, only
 * the two types that accept a null root still get a component. Debug-only types are created only
 * while the developer menu is enabled, and null results are left out of the returned list.
 */
package com.motorola.camera.ui.uicomponents;

import android.view.View;

import com.motorola.camera.EventListener;
import com.motorola.camera.cli.onboard.component.CliOnboardComponent;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.ui.ProSettingWheelUI;
import com.motorola.camera.ui.widgets.gl.TalkBackComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UIComponentFactory {

    /**
     * Returns a list of components that should be added to the UI.
     *
     * @param cameraView The primary camera View.
     * @return The list of UIComponents to be added to the UI.
     */
    public static Collection<UIComponent> getComponents(AbstractComponent.Type types[], View cameraView, EventListener listener) {
        // An empty types array yields an empty list, and a type listed twice yields two separate
        // components.
        List<UIComponent> components = new ArrayList<>();

        for (AbstractComponent.Type type : types) {
            UIComponent component = createComponent(type, cameraView, listener);
            if (component != null) {
                components.add(component);
            }
        }

        return components;
    }

    private static UIComponent createComponent(AbstractComponent.Type type, View cameraView, EventListener listener) {
        View view = type.getParentView(cameraView);
        // Every other type needs a parent view, so it is skipped when the parent is absent.
        if (view == null) {
            // Return early for components that can live with null root view.
            switch (type) {
                case INACTIVITY:
                    return new InactivityComponent(null, listener);
                case MEDIA_CONTROL:
                    return new MediaControlComponent(null, listener);
                default:
                    return null;
            }
        }
        switch (type) {
            case CAMERA_VIEW:
                return new GlCameraPreviewComponent(view, listener);
            case TALKBACK:
                return new TalkBackComponent(view, listener);
            case DIALOG_POPUP:
                return new DialogPopup(view, listener);
            case TOAST:
                return new ToastUIComponent(view, listener);
            case DEBUG_UI:
                // Returns null when the developer menu is off, and getComponents then leaves it
                // out.
                if (DeveloperMenu.isMenuEnabled()) return new DebugUi(view, listener);
                else return null;
            case SETTING_PRO_WHEEL:
                return new ProSettingWheelUI(view, listener);
            case WATER_MARK_EDITOR:
                return new WaterMarkEditor(view, listener);
            case MOD_SPLASH:
                return new ModSplash(view, listener);
            case ONLINE_HELP:
                return new OnlineHelpComponent(view, listener);
            case CLI_ONBOARD:
                return new CliOnboardComponent(view, listener);
            case TIMER_DOTS:
                return new TimerDotsComponent(view, listener);
            case SCENE_DETECTION_DEBUG:
                if (DeveloperMenu.isMenuEnabled()) return new SceneDetectionDebugComponent(view, listener);
                else return null;
            // Types without a case here produce no component.
            default:
                return null;
        }
    }
}
