package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.camera.ui.widgets.AlertPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app reads its own resources on the Robolectric device: the device configuration from
 * res/raw, and a layout with its strings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void deviceConfigIsReadFromRawResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        JsonConfig.parseJson(context);

        // config_devices lists the five cameras of the device "robolectric" (the built-in
        // defaults expect three), and config_retries gives its retry delays in seconds.
        assertEquals(5, JsonConfig.getNumberOfCamerasExpected());
        assertEquals(1000L, JsonConfig.getRetryDelayMillis(0));
    }

    @Test
    public void alertPopupShowsItsLayoutAndStrings() {
        Context context = RuntimeEnvironment.getApplication();
        RelativeLayout parent = new RelativeLayout(context);
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.title = R.string.dialog_not_enough_storage_title;
        data.message = R.string.dialog_not_enough_storage;
        data.setPositiveButton(R.string.dialog_not_enough_storage_action, dialog -> { });

        AlertPopup popup = new AlertPopup.Builder(context, parent).setAlertPopupData(data).create();

        // The popup sits two levels under the alert root that the builder added to the parent.
        assertSame(parent.findViewById(R.id.alert_popup_root), popup.getParent().getParent());
        assertEquals("Storage full", ((TextView) popup.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Not enough storage", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        Button positive = popup.findViewById(R.id.button2);
        assertEquals("Manage storage", positive.getText().toString());
        assertEquals(View.VISIBLE, positive.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.button1).getVisibility());
    }
}
