/*
 * Tests how LayerActivity and PortraitActivity forward a gallery's ACTION_EDIT request for a JPEG
 * content uri. startFromGallery builds the edit intent and creates the activity under Robolectric,
 * and the shadow package manager decides what can resolve: an editor activity with an image edit
 * filter, a store listing, or neither. When the editor is installed, the request is sent to it for
 * a result, and that result becomes the activity's own result before it finishes. Without the
 * editor, the activity opens the store page for the editor package, and without a store it shows a
 * toast; it finishes in both cases.
 */
package com.motorola.camera.provider.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.motorola.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The gallery's edit requests pass through this app's activities to the photo editor. */
@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {
    /**
     * The editor's package names the editor component and also appears in the store's details uri.
     */
    private static final String EDITOR = "com.motorola.photoeditor";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Uri mPhoto = Uri.parse("content://media/external/images/media/7");

    private Activity startFromGallery(Class<? extends PhotosActivity> activity) {
        // setClass makes the intent explicit, so the activity under test receives the edit request
        // just as a gallery would send it.
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(mPhoto, "image/jpeg").setClass(mApp, activity);
        return Robolectric.buildActivity(activity, edit).create().get();
    }

    @Test
    public void anEditRequestReachesTheEditorAndItsResultGoesBack() throws Exception {
        ComponentName layerEditor =
                new ComponentName(EDITOR, "com.android.gallery3d.filtershow.FilterShowLayerActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(layerEditor);
        IntentFilter editsImages = new IntentFilter(Intent.ACTION_EDIT);
        editsImages.addDataType("image/*");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(layerEditor, editsImages);
        assertTrue(LayerActivity.hasHandlerActivity(mApp));

        Activity layer = startFromGallery(LayerActivity.class);
        // The request is forwarded with startActivityForResult, so the editor's answer returns to
        // this activity.
        ShadowActivity.IntentForResult forEditor = shadowOf(layer).getNextStartedActivityForResult();
        assertEquals(layerEditor, forEditor.intent.getComponent());
        assertEquals(Intent.ACTION_EDIT, forEditor.intent.getAction());
        assertEquals(mPhoto, forEditor.intent.getData());

        Intent edited = new Intent().setData(Uri.parse("content://media/external/images/media/8"));
        // Feeding back RESULT_OK with a new media uri (item 8) simulates the editor returning its
        // edited copy.
        shadowOf(layer).receiveResult(forEditor.intent, Activity.RESULT_OK, edited);
        assertTrue(layer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(layer).getResultCode());
        assertEquals(edited.getData(), shadowOf(layer).getResultIntent().getData());
    }

    @Test
    public void withoutTheEditorTheStoreOffersItOrTheUserIsTold() {
        // Registering a resolve info for this exact store intent makes it resolvable, which is the
        // case where the store is offered.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + EDITOR));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(store, storeApp);

        Activity portrait = startFromGallery(PortraitActivity.class);
        Intent started = shadowOf(portrait).getNextStartedActivity();
        assertEquals(store.getData(), started.getData());
        assertTrue(portrait.isFinishing());

        // Removing the store's resolve info leaves nothing to handle the request, so the next
        // activity falls back to the toast.
        shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(store, "com.android.vending");
        Activity layer = startFromGallery(LayerActivity.class);
        // No activity is started at all when neither the editor nor the store resolves.
        assertNull(shadowOf(layer).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.dialog_activity_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(layer.isFinishing());
    }
}
