package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings list, laid out from the app's settings, shows each setting with its current value.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

    @Test
    public void settingsListShowsTheSettingsWithTheirValues() throws Exception {
        // The device configuration, as the camera activity reads it when it is created.
        JsonConfig.parseJson(RuntimeEnvironment.getApplication());
        FakeRenderer renderer = new FakeRenderer();
        TextureManager textureManager = new TextureManager(renderer.mRenderer);
        // The layout of the surface, as the renderer sets it when the surface changes.
        LayoutManager.updateSurface(new PreviewSize(1080, 1920), 1f);
        SettingsList settingsList = (SettingsList) textureManager.getComponent(DrawOrder.SETTINGS);
        // The list builds its elements on a thread of its own: wait for the last one it puts.
        Map<?, ?> map = field(settingsList, "mSettingListMap");
        long end = System.currentTimeMillis() + 60_000;
        while (!map.keySet().toString().contains("LICENSES") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        settingsList.doSurfaceChanged(new PreviewSize(1080, 1920), new PreviewSize(1920, 1080));
        settingsList.doLoadTextures();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera opened: the list is laid out for it.
        FsmContext context = new FsmContext(null);
        context.getBundle(FsmContext.BundleType.MODE).putSerializable("USE_CASE",
                Constants.UseCase.CAMERA_INIT);
        settingsList.stateChanged(new ChangeEvent<>(context, CameraModeSwitch.MODE_KEY,
                ChangeEvent.Type.EXITING));
        shadowOf(Looper.getMainLooper()).idle();
        List<Texture> elements = field(settingsList, "mSettingsListAdapter");

        Set<SettingsManager.Key> shown = new HashSet<>();
        for (Texture texture : elements) {
            SettingsListElement element = (SettingsListElement) texture;
            if (element.getSetting() != null && element.getValue() != null) {
                assertEquals(element.getSetting().toString(),
                        SettingsManager.get(element.getSetting()).getValue(), element.getValue());
                shown.add(element.getSetting());
            }
        }
        assertTrue(shown.contains(SettingsManager.SHUTTER_TONE));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
