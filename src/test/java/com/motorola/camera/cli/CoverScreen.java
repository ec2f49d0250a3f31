package com.motorola.camera.cli;

import android.provider.Settings;

import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.reflect.DisplayFW;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Field;

/**
 * The phone's cover screen (CLI) under Robolectric, with the phone open. The platform names the
 * cover display's id in the vendor field android.view.Display.CLI_DISPLAY, which DisplayFW reads
 * once by reflection; Robolectric's framework has no such field, so DisplayFW keeps its default,
 * -1 (no cover screen). This adds a display with ShadowDisplayManager and sets DisplayFW's value
 * to its id, as the platform's field would give it; and it puts the flip lid's state, LID_OPEN,
 * in the global settings where the platform keeps it (read through the MotorolaSettings stand-in).
 */
public final class CoverScreen {
    private CoverScreen() {
    }

    /** Adds the cover display, opens the lid and returns the display's id. */
    public static int add() {
        int id = ShadowDisplayManager.addDisplay("w300dp-h300dp");
        setCliDisplay(id);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "lid_state", CLIManagerFW.LID_OPEN);
        return id;
    }

    /** Takes the cover display's id away again (the value outlives the test). */
    public static void remove() {
        setCliDisplay(-1);
    }

    private static void setCliDisplay(int id) {
        try {
            Field field = DisplayFW.class.getField("CLI_DISPLAY");
            field.getInt(null); // initialises DisplayFW first, so that its own value comes before
            // The field is static final: on Java 17 only Unsafe writes it.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Object base = unsafeClass.getMethod("staticFieldBase", Field.class)
                    .invoke(unsafe, field);
            long offset = (long) unsafeClass.getMethod("staticFieldOffset", Field.class)
                    .invoke(unsafe, field);
            unsafeClass.getMethod("putInt", Object.class, long.class, int.class)
                    .invoke(unsafe, base, offset, id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
