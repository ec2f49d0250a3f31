package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.SceneOptOutTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A tap on the screen goes through the texture manager to the camera switch, a GL button, whose
 * event fires; while another control's rect lies over the button it fades out and takes no taps.
 * A texture's hit rect and touch mapping follow where it is drawn, and the GL controls (an edge
 * slider, a list, the scene button's pill) react to the steps a user takes on them.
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

    @Test
    public void hitRectLiesWhereTheTextureIsDrawn() {
        // A pre-translation turned by the main rotation: drawn centred at (0, 100).
        ResourceTexture turned = new ResourceTexture(mRenderer.mRenderer);
        turned.setPreTranslation(100, 0, 0);
        turned.setRotation(90, 0, 0, 1);
        assertRectIsDrawnBox(turned);

        // A 100x40 texture turned a negative quarter: drawn 40 wide and 100 tall.
        ResourceTexture upright = new ResourceTexture(mRenderer.mRenderer);
        upright.setPreScale(50, 20, 1);
        upright.setPreRotation(-90, 0, 0, 1);
        assertRectIsDrawnBox(upright);
    }

    @Test
    public void touchOnAScaledTurnedAndMovedTextureMapsBackToItsOwnPoint() {
        ResourceTexture texture = new ResourceTexture(mRenderer.mRenderer);
        texture.setScale(2, 2, 1);
        texture.setRotation(90, 0, 0, 1);
        texture.setTranslation(200, 0, 0);
        float[] drawn = drawnAt(texture, 10, 0);

        PointF local = texture.undoTouchLocationTransforms(new PointF(drawn[0], drawn[1]));

        assertEquals(10f, local.x, 0.01f);
        assertEquals(0f, local.y, 0.01f);
    }

    @Test
    public void bottomSliderSitsAtTheUsersBottomUprightAndUpsideDown() {
        CameraApp.getInstance().setPreviewRect(new Rect(0, 240, 1080, 1680));
        EdgeSliderTexture slider = new EdgeSliderTexture.Builder(EdgeSliderTexture.Alignment.BOTTOM,
                VIEW_SIZE).build(mTextureManager, mRenderer.mRenderer);
        slider.setDisplayOrientation(0);
        assertTrue(slider.getPostTranslation().y < 0);
        slider.setDisplayOrientation(180);
        assertTrue(slider.getPostTranslation().y > 0);
    }

    @Test
    public void aDragOnAListItemThatLeftTheListGoesOnWithoutIt() {
        ListTexture list = new ListTexture(mTextureManager, mRenderer.mRenderer, mCameraSwitch);
        ListAdapter items = new ListAdapter();
        for (int i = 0; i < 5; i++) {
            FrameTexture item = new FrameTexture(mRenderer.mRenderer, Color.WHITE, false);
            item.setPreScale(50f, 50f, 1f);
            items.add(item);
        }
        list.setAdapter(items);
        list.loadTexture();
        list.setVisibility(true);
        List<Integer> touchedUp = new ArrayList<>();
        list.setOnItemClickListener(new ListTexture.OnItemClickListener() {
            public void onItemTouchDown(ListTexture l, Texture item, int position) {}
            public void onItemTouchUp(ListTexture l, Texture item, int position) {
                touchedUp.add(position);
            }
            public void onItemClick(ListTexture l, Texture item, int position) {}
            public void onEmptySpaceTouched(ListTexture l) {}
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The finger goes down at the foot of the list, the last two items leave it, and the
        // finger moves on.
        RectWrapper last = items.get(4).getRect();
        long down = SystemClock.uptimeMillis();
        list.onUiEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                last.centerX(), last.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        items.remove(4);
        items.remove(3);
        list.onUiEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE,
                last.centerX() + 100, last.centerY(), 0));
        list.onUiEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP,
                last.centerX() + 100, last.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(touchedUp.isEmpty());
    }

    @Test
    public void sceneButtonHiddenWhileItsPillOpensEndsHidden() {
        SceneOptOutTexture pill = scenePill();
        pill.show(true);
        // The pill starts to open 250 ms after the show; the button is hidden while it opens.
        run(pill, 300);
        pill.animateHide();
        run(pill, 2000);
        assertFalse(pill.isVisible());
    }

    @Test
    public void tapOnTheSceneButtonAfterAHideOpensThePill() {
        SceneOptOutTexture pill = scenePill();
        pill.show(true);
        run(pill, 1000);
        pill.hide();
        pill.show(false);
        Texture button = ReflectionHelpers.getField(pill, "mSceneDetectTexture");
        ReflectionHelpers.callInstanceMethod(Texture.class, button, "onSingleTap",
                ClassParameter.from(PointF.class, new PointF()),
                ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L));
        run(pill, 1000);
        assertEquals(1f, (float) ReflectionHelpers.getField(pill, "mPillState"), 0f);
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

    /** Where the texture's model matrix puts its point (x, y). */
    private static float[] drawnAt(ResourceTexture texture, float x, float y) {
        float[] out = new float[4];
        android.opengl.Matrix.multiplyMV(out, 0, texture.getModelMatrix(), 0,
                new float[] {x, y, 0, 1}, 0);
        return out;
    }

    /** The hit rect is the box of the texture's corners as drawn. */
    private static void assertRectIsDrawnBox(ResourceTexture texture) {
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE, top = -Float.MAX_VALUE;
        for (float[] corner : new float[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
            float[] p = drawnAt(texture, corner[0], corner[1]);
            left = Math.min(left, p[0]);
            right = Math.max(right, p[0]);
            bottom = Math.min(bottom, p[1]);
            top = Math.max(top, p[1]);
        }
        RectWrapper rect = texture.getRect();
        assertEquals(left, rect.mRectF.left, 0.01f);
        assertEquals(top, rect.mRectF.top, 0.01f);
        assertEquals(right, rect.mRectF.right, 0.01f);
        assertEquals(bottom, rect.mRectF.bottom, 0.01f);
    }

    private SceneOptOutTexture scenePill() {
        SceneOptOutTexture pill = new SceneOptOutTexture(mRenderer.mRenderer,
                mTextureManager.getComponent(DrawOrder.SCENE_DETECTION), checked -> { });
        pill.loadTexture();
        return pill;
    }

    /** Frames of the GL thread, every 20 ms, for the given time. */
    private static void run(Texture texture, long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            texture.onPreDraw(new float[16], new float[16]);
        }
    }
}
