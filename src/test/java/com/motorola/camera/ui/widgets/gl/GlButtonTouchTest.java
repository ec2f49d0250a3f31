package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.LayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tap on the screen goes through the texture manager to the camera switch, a GL button, whose
 * event fires; while another control's rect lies over the button it fades out and takes no taps.
 */
@RunWith(RobolectricTestRunner.class)
public class GlButtonTouchTest {
    private static final PreviewSize VIEW_SIZE = new PreviewSize(1080, 1920);

    private FakeRenderer mRenderer;
    private TextureManager mTextureManager;
    private Button mCameraSwitch;

    @Before
    public void setUp() throws Exception {
        // The device configuration, as the camera activity reads it when it is created.
        JsonConfig.parseJson(RuntimeEnvironment.getApplication());
        mRenderer = new FakeRenderer();
        mTextureManager = new TextureManager(mRenderer.mRenderer);
        // The layout of the surface, as the renderer sets it when the surface changes.
        LayoutManager.updateSurface(VIEW_SIZE, 1f);
        mCameraSwitch = (Button) mTextureManager.getComponent(DrawOrder.CAMERA_SWITCH);
        mCameraSwitch.doSurfaceChanged(VIEW_SIZE, new PreviewSize(1920, 1080));
        mCameraSwitch.doLoadTextures();
        mCameraSwitch.show();
        mCameraSwitch.enableClick(true);
        mTextureManager.onSurfaceChanged(VIEW_SIZE);
    }

    @Test
    public void tapOnTheCameraSwitchDispatchesACameraSwitch() {
        tapOnTheButton();

        assertEquals(1, mRenderer.mDispatched.size());
        assertEquals(Trigger.Event.CAMERA_SWITCH, mRenderer.mDispatched.get(0).getEvent());
    }

    @Test
    public void buttonUnderAnotherControlFadesAndTakesNoTapUntilItIsClear() {
        RectWrapper button = mCameraSwitch.mButtonTexture.getRect();
        assertTrue(mCameraSwitch.onCollisionCheck(mCameraSwitch, new RectWrapper(
                button.centerX() - 10, button.centerY() + 10, button.centerX() + 10,
                button.centerY() - 10)));
        assertEquals(0f, mCameraSwitch.mButtonTexture.getAlpha(), 0f);
        tapOnTheButton();
        assertEquals(0, mRenderer.mDispatched.size());

        RectWrapper away = new RectWrapper(-540, 960, -440, 860);
        assertEquals(false, mCameraSwitch.onCollisionCheck(mCameraSwitch, away));
        assertEquals(1f, mCameraSwitch.mButtonTexture.getAlpha(), 0f);
        tapOnTheButton();
        assertEquals(1, mRenderer.mDispatched.size());
    }

    /** A tap at the button's centre, given in the view's coordinates as Android gives it. */
    private void tapOnTheButton() {
        RectWrapper rect = mCameraSwitch.mButtonTexture.getRect();
        // From GL coordinates (origin at the centre, y up) to the view's.
        PointF touch = GlToolBox.convertToTouchCoords(
                new Vector3F(rect.centerX(), rect.centerY(), 0), VIEW_SIZE);
        long down = SystemClock.uptimeMillis();
        mTextureManager.onUiEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                touch.x, touch.y, 0));
        mTextureManager.onUiEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP,
                touch.x, touch.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
