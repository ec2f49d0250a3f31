/*
 * Hosts the camera preview and GL-drawn UI on a GLSurfaceView whose buffer is sized down from the
 * real display so its pixel count stays under a cap, with a resource DPI picked to match. The
 * constructor sizes the surface, installs a context factory that tries OpenGL ES 3 then 2, and
 * attaches the inner renderer, which creates the TextureManager that draws each frame and receives
 * the UI and key events forwarded here. The renderer also acts as the bridge from textures and
 * components to the preview component, layout metrics, window brightness and the GL thread,
 * routing cross-thread work through a Handler before queueEvent. Render mode switches to
 * continuous while any registered component asks for it and falls back to the debug setting
 * otherwise.
 */
package com.motorola.camera.ui.widgets.gl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Process;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mcfmanagers.McfTouchManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.uicomponents.IglCameraPreviewComponent;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class PreviewSurfaceView extends GLSurfaceView {
    private static final String TAG = "PreviewSurfaceView";

    /**
     * Bound to the looper of the thread that builds the view; render-mode changes, listener
     * registration and GL queueing are funnelled through it so they run one after another on that
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Pixel caps for the GL buffer: setupSurface passes the larger cap when the display is at
     * least 2:1 tall, otherwise this one.
     */
    private static final int GL_SURFACE_MAX_PIXEL_SIZE = 1920 * 1080;   //2M pixels
    private static final int GL_SURFACE_REDUCED_MAX_PIXEL_SIZE = 1280 * 720;

    public static final float SCALE_FACTOR_DEFAULT = 1.0f;
    private static final int GL_SURFACE_MAX_PIXEL_SIZE_LARGE = 2721600;   //2.72M pixels

    private ShaderFactory mShaderFactory;
    private IglCameraPreviewComponent mCameraPreviewComponent;
    private SurfaceTextureRenderer mRenderer;
    private TextureManager mTextureManager;
    private boolean mLargeDpi;
    /**
     * These three are written only by setupSurface: the actual buffer size, the size the cap
     * allows for the full display, and the resource DPI tied to that capped size.
     */
    private ResourceTexture.DPI mSurfaceDpi;
    private Point mSurfaceSize;
    private Point mMaxSurfaceSize;
    /**
     * Debug setting read by onDebugConfigChange; it is false until then.
     */
    private boolean mRenderContinues;
    /**
     * True between onResume and onPause; onPreviewStarted forwards a size only while it is set.
     */
    private boolean mIsActive;
    /**
     * Set on the GL thread to whichever ES version the context factory managed to create, 3.0 or
     * 2.0.
     */
    private double mGlesVersion;
    private boolean mLargeScreenFlag = false;

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Activity activity = (Activity)getContext();

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = DisplayMetricsHelper.getDisplayMetrics(activity);

        if (Util.DEBUG) {
            Log.d(TAG, displayMetrics.toString());
        }

        Point realDisplaySize = new Point();
        display.getRealSize(realDisplaySize);
        // Height over width of the full display; e.g. 1080x2340 gives 2.17, so the larger pixel
        // cap applies. It must be set before setupSurface, which reads it.
        mLargeScreenFlag = (float)realDisplaySize.y/realDisplaySize.x >= 2.0f;  //aspect ratio is 18 : 9, it is large enough
        // Width in density-independent units below 360 sets mLargeDpi; e.g. 1080 px at density 3.0
        // is exactly 360 and leaves it false.
        mLargeDpi = displayMetrics.widthPixels/displayMetrics.density < 360.0f;
        // The whole display is requested, so the buffer is the display size, or that size scaled
        // down by setupSurface.
        setupSurface(realDisplaySize, realDisplaySize, displayMetrics.densityDpi);

        mShaderFactory = new ShaderFactory();
        // Building the renderer also creates mTextureManager, which the other methods use without
        // creating it.
        mRenderer = new SurfaceTextureRenderer();
        // GLSurfaceView accepts a context factory only before setRenderer, which starts the GL
        // thread.
        setEGLContextFactory(new ContextFactory());

        setRenderer(mRenderer);
        // mRenderContinues is still false here, so the view starts in when-dirty mode until a
        // component asks for continuous drawing.
        setRenderMode(mRenderContinues ?  GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Runs on the GL thread right after the frame is drawn, only while a selected-colour ROI is
     * pending: averages the 10x10 block of pixels around the ROI, publishes the mean as an opaque
     * ARGB colour through the settings and Notifier, then clears the ROI so the read happens once
     * per request.
     */
    private void getPixelColor(GL10 gl) {
        PointF roi = SettingsManager.get(SettingsManager.SELECTIVE_COLOR_ROI).getValue();
        if (roi == null) {
            return;
        }
        // get color of 10x10 pixels average
        int[] data = new int[10*10];
        IntBuffer pixelBuffer = IntBuffer.wrap(data);
        pixelBuffer.position(0);
        // The ROI is in top-left surface coordinates while glReadPixels counts rows from the
        // bottom, so y is flipped against the surface height; the block starts 5 pixels left of
        // and below the point.
        gl.glReadPixels((int)roi.x-5, //x start
                mSurfaceSize.y - (int)roi.y - 5, //y start
                10,   //x count
                10,   //y count
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

        int color = 0;
        int r = 0, g = 0, b = 0, count = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++ ) {
                // i is the column and j the row within the 10-wide block.
                color = data[i + j*10];
                // RGBA bytes read into an int put red in the lowest byte on a little-endian
                // device, so a pure red pixel reads as 0xFF0000FF.
                r += color & 0xff;
                //reverse bytes gl_red : will be at blue location, we do the same for green and blue
                g += (color >> 8)  & 0xff;
                b += (color >> 16) & 0xff;

                count++;
            }
        }

        // count is the number of pixels summed, 100 for the full block.
        if (count != 0) {
            r = r / count;
            g = g / count;
            b = b / count;
            // Repacked as ARGB with full alpha; e.g. averages r=255, g=0, b=0 give 0xFFFF0000.
            color = 0xff<<24 | ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff));
            SettingsManager.set(SettingsManager.SELECTIVE_COLOR_PIXEL, color);
            SettingsManager.set(SettingsManager.SELECTIVE_COLOR, true);
            Notifier.getInstance().notify(Notifier.TYPE.SELECTIVE_COLOR_ROI_PIXEL, color);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "getPixelColor failed " + roi);
            }
        }

        // clean up
        SettingsManager.set(SettingsManager.SELECTIVE_COLOR_ROI, null);
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public void setCameraPreviewComponent(IglCameraPreviewComponent cameraPreviewComponent) {
        mCameraPreviewComponent = cameraPreviewComponent;
    }

    /**
     * Public entry that renderer code posts through mHandler; in when-dirty mode the GL thread
     * then draws one frame.
     */
    public void requestRenderSurface() {
        requestRender();
    }

    /**
     * Creates the GL context for the view's GL thread, preferring OpenGL ES 3 and falling back to
     * 2, and ties TextureManager's context flag and texture lifetime to that context.
     */
    private class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private final String CONTEXT_FACTORY_TAG = ContextFactory.class.getSimpleName();

        /**
         * Key of the EGL attribute that selects the client API version in the attribute list.
         */
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay stdDisplay, EGLConfig eglConfig) {
            if (Util.DEBUG) {
                Log.d(TAG, "createContext");
            }
            // createContextPriv returns null on failure, which triggers the ES 2 attempt; if both
            // fail, null goes back to GLSurfaceView.
            EGLContext context = createContextPriv(egl, stdDisplay, eglConfig, 3.0);

            if (context == null) {
                //try openGl ES 2 version
                context = createContextPriv(egl, stdDisplay, eglConfig, 2.0);
            }
            mTextureManager.setValidContext(true);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            if (Util.DEBUG) {
                Log.d(TAG, "destroyContext");
            }
            // Textures are unloaded while the context still exists, since their GL names belong to
            // it.
            if (mTextureManager != null) {
                //this will clean GL contexts
                mTextureManager.unloadTextures();
            }

            // A failed destroy throws with the EGL error code, so setValidContext(false) below is
            // reached only on success.
            if (!egl.eglDestroyContext(display, context)) {
                Log.e(CONTEXT_FACTORY_TAG, "display:" + display + " context: " + context);
                throw new RuntimeException("eglDestroyContex:" + egl.eglGetError());
            }
            mTextureManager.setValidContext(false);
        }

        /**
         * Builds the attribute list {version key, major version, EGL_NONE}, so 3.0 requests major
         * version 3; on success it records the version both here and in GlToolBox before
         * returning.
         */
        private EGLContext createContextPriv(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, double client_version) {
            Log.i(CONTEXT_FACTORY_TAG, "Creating OpenGL ES " + client_version + " context");
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, (int) client_version, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                mGlesVersion = client_version;
                GlToolBox.setVersion((int)mGlesVersion);
                return context;
            }
            Log.w(CONTEXT_FACTORY_TAG, "Failed to create OpenGL ES" + client_version + " context");
            return null;
        }
    }

    /**
     * Hands the preview surface holder to the preview component; dropped when none has been set.
     */
    public void setSurface(SurfaceManager.SurfaceHolder sh) {
        if (mCameraPreviewComponent != null) {
            mCameraPreviewComponent.setSurface(sh);
        }
    }

    /**
     * Forwarded to the texture manager, which handles the rotation for the drawn textures.
     */
    public void onRotate(int rotation) {
        mTextureManager.onRotate(rotation);
    }

    /**
     * This method must be called when preview has started i.e. onCameraAvailable
     * We cannot rely only on onSurfaceChanged method as it might be called too early
     */
    public void onPreviewStarted() {
        // mViewSize is set by onSurfaceChanged on the GL thread; while it is null the surface has
        // not been sized and onSurfaceChanged will inform the texture manager itself.
        if (mIsActive && mRenderer.mViewSize != null) {
            //renderer is active but call was too early -> inform about surfaceChange
            mTextureManager.onSurfaceChanged(mRenderer.mViewSize);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, which pauses the GL thread, so onPreviewStarted stops
        // forwarding sizes from this point.
        mIsActive = false;
        if (Util.DEBUG) {
            Log.d(TAG, "onPause enter");
        }
        super.onPause();
        if (Util.DEBUG) {
            Log.d(TAG, "onPause exit");
        }

        //Flush all registered continuous components
        mRenderer.mRenderContinuousComps.clear();
    }

    /**
     * Touch events are not consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Main touch path, as onTouchEvent consumes nothing: TextureManager decides whether the event
     * is used, and a frame requested by a texture during it is drawn once and the flag reset.
     */
    public boolean onUiEvent(MotionEvent event) {
        boolean eventUsed = mTextureManager.onUiEvent(event);
        // A texture that the touch changed asks for a frame through mRenderRequest.
        if (mRenderer.mRenderRequest) {
            mRenderer.mRenderRequest = false;
            requestRender();
        }
        return eventUsed;
    }

    //mCameraApp.getRawSize() return x as larger and y as smaller but renderer size
    //raw size depends on orientation :-(, if portrait x is smaller and y is larger
    public float getUIScaleFactor() {
        // Ratio of the GL buffer's y size to the raw display's y; e.g. a 2340-high buffer over a
        // raw y of 3120 gives 0.75.
        Point rawSize = CameraApp.getInstance().getRawSize();
        return (float) mRenderer.getSurfaceSize().y / (float) rawSize.y;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return  mTextureManager.onKeyEvent(keyCode, event);
    }


    /**
     * GL renderer and the service object handed to TextureManager: it drives the per-frame draw,
     * tracks which components need continuous rendering, and answers geometry, layout and window
     * queries for the components, converting raw sizes into surface pixels.
     */
    public class SurfaceTextureRenderer implements GLSurfaceView.Renderer, iRenderer {
        static final boolean USE_MULTISAMPLING = false;
        /** Set by a texture that changed outside the draw, for a frame after the touch. */
        public volatile boolean mRenderRequest;
        private MultisampleConfigChooser mConfigChooser;
        /**
         * Surface size from the last onSurfaceChanged; null until the GL surface has been sized,
         * which several geometry methods check.
         */
        private PreviewSize mViewSize;
        /**
         * Backed by a WeakHashMap, so a component that is garbage collected drops out without
         * calling requestRenderWhenDirty; it is changed only in mHandler posts and in onPause.
         */
        private Set<iGlComponent> mRenderContinuousComps = Collections.newSetFromMap(new WeakHashMap<iGlComponent, Boolean>());

        /**
         * Enabled by onDebugConfigChange; when set, the average frame rate over each 50 frames is
         * measured and notified.
         */
        private boolean mFrameTimeEnable;
        private int mFrameCount = 0;
        private long mStartTime = System.nanoTime();

        public SurfaceTextureRenderer() {
            mTextureManager = new TextureManager(this);
        }

        public void onDrawFrame(GL10 gl) {
            // Draws the frame first, so the selected-colour read below sees the current preview.
            mTextureManager.onDraw();

            if (SettingsHelper.getCurrentMode() == SettingsManager.MODE_SELECT_COLOR) {
                getPixelColor(gl);
            }

            if (mFrameTimeEnable) {
                mFrameCount++;
                // Example: 50 frames in 1,000,000,000 ns give 1 s * 1000 / 50 = 20 ms per frame,
                // notified as 50 fps; the counters then restart from this frame.
                if (mFrameCount % 50 == 0) {
                    long now = System.nanoTime();
                    //total seconds since start = (now - mStartTime)/1e9
                    double ms_per_frame = ((now - mStartTime)/1e9) * 1000 / mFrameCount;
                    if (Util.VERBOSE) {
                        Log.v(TAG, "ms / frame: " + ms_per_frame + " - fps: " + 1000 / ms_per_frame);
                    }
                    Notifier.getInstance().notify(Notifier.TYPE.GL_FRAME_RATE, Math.round(1000 / (float)ms_per_frame));
                    mFrameCount = 0;
                    mStartTime = now;
                }
            }
        }

        /**
         * Runs on the GL thread after a resize: raises its priority, sets the viewport, stores the
         * size, then updates LayoutManager before TextureManager so textures see layout values for
         * the new size, and finally the notch area.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (Util.DEBUG) {
                Log.d(TAG, "onSurfaceChanged: " + width + "x" + height);
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            GlToolBox.viewport(0, 0, width, height);

            int[] viewPort = {0, 0, width, height};
            mTextureManager.setViewPort(viewPort);

            mViewSize = new PreviewSize(width, height);
            LayoutManager.updateSurface(mViewSize, mRenderer.getSurfaceDensity());

            mTextureManager.onSurfaceChanged(mViewSize);

            CameraApp.getInstance().setNotchUnuseArea(width,height);
        }

        /**
         * Runs on the GL thread whenever a new context is created: checks for the external-image
         * extension, enables standard alpha blending, and schedules the rest of the setup on two
         * threads.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            String extensions = GlToolBox.getString(GL10.GL_EXTENSIONS);
            if (Util.DEBUG) {
                Log.d(TAG, "onSurfaceCreated");
                Log.d(TAG, "GL Extensions: " + extensions);
                Log.d(TAG, "Version:" + gl.glGetString(GL10.GL_VERSION));
            }

            // Only logged; setup continues either way.
            if (!extensions.contains("OES_EGL_image_external")) {
                Log.e(TAG, "OES_EGL_image_external GL extension is not supported!");
            }
            GlToolBox.enable(GL10.GL_BLEND);
            GlToolBox.blendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            // Listener registration and debug settings go to the handler thread, off the GL
            // thread.
            mHandler.post(() -> {
                registerStateChangeListener(mTextureManager);
                onDebugConfigChange();
            });
            // queueEvent defers texture loading until after this callback returns, on the same GL
            // thread.
            queueEvent(() -> mTextureManager.loadTextures());
        }

        @SuppressWarnings("unused")
        public MultisampleConfigChooser getMultisampleConfigChooser() {
            return mConfigChooser;
        }

        @Override
        public void requestRenderSurface() {
            // Posted so requestRender is issued from the handler's thread whichever thread asks
            // for it.
            mHandler.post(PreviewSurfaceView.this::requestRenderSurface);
        }

        @Override
        public void requestRenderContinuously(iGlComponent component) {
            mHandler.post(() -> {
                mRenderContinuousComps.add(component);
                if (mRenderContinuousComps.size() > 0) {
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            });
        }

        @Override
        public void requestRenderWhenDirty(iGlComponent component) {
            mHandler.post(() -> {
                mRenderContinuousComps.remove(component);
                if (mRenderContinuousComps.size() == 0) {
                    setRenderMode(mRenderContinues ?  GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
            });
        }

        @Override
        public iTextureAtlas getTextureAtlas() {
            return mTextureManager != null ? mTextureManager.getTextureAtlas() : null;
        }

        @Override
        public VboManager getVboManager() {
            return mTextureManager != null ? mTextureManager.getVboManager() : null;
        }

        @Override
        public ShaderFactory getShaderFactory() {
            return mShaderFactory;
        }

        @Override
        public Shader getShader(ShaderFactory.Shaders type) {
            return mShaderFactory != null ? mShaderFactory.getShader(type) : null;
        }

        @Override
        public void resetBlendFunc() {
            if (mTextureManager != null) {
                mTextureManager.resetBlendFunc();
            }
        }

        @Override
        public void setSurface(SurfaceManager.SurfaceHolder sh) {
            PreviewSurfaceView.this.setSurface(sh);
        }

        @Override
        public boolean dispatchEvent(Trigger trigger) {
            // Returns false when no preview component is set.
            return mCameraPreviewComponent != null ? mCameraPreviewComponent.dispatchEvent(trigger) : false;
        }

        @Override
        public void startActivity(Util.ActivityLaunchRequestInfo activityLaunchRequestInfo) {
            if (mCameraPreviewComponent != null) {
                mCameraPreviewComponent.startActivity(activityLaunchRequestInfo);
            }
        }

        @Override
        public boolean isCliDisplay() {
            return mCameraPreviewComponent.isCliDisplay();
        }

        @Override
        public int getNotchUnuseArea() {
            return mCameraPreviewComponent.getNotchUnuseArea();
        }

        @Override
        public boolean isNotchScreen() {
            return mCameraPreviewComponent.isNotchScreen();
        }

        @Override
        public void checkPermission(int warningType) {
            if (mCameraPreviewComponent != null) {
                mCameraPreviewComponent.checkPermission(warningType);
            }
        }

        @Override
        public void displayLicensesDialog() {
            if (mCameraPreviewComponent != null) {
                mCameraPreviewComponent.displayLicensesDialog();
            }
        }

        @Override
        public void enableHighBrightMode(int modeType) {
            mCameraPreviewComponent.enableHighBrightMode(modeType);
        }

        @Override
        public double getGlesVersion() {
            return mGlesVersion;
        }

        @Override
        public float getScreenBrightness() {
            final Activity activity = (Activity)getContext();
            WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
            return layout.screenBrightness;
        }

        @Override
        public void setScreenBrightness(float b) {
            if (Util.DEBUG) {
                Log.d(TAG, "setScreenBrightness: " + b);
            }
            final Activity activity = (Activity) getContext();
            Window window = activity.getWindow();
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.screenBrightness = b;
            window.setAttributes(layout);
        }

        @Override
        public PointF getNavBarSize() {
            CameraApp app = CameraApp.getInstance();
            Point navBarSize = app.getNavBarSize();
            PointF nbs = new PointF();
            if (navBarSize.x > 0 && navBarSize.y > 0 && mViewSize != null) {
                //navBarSize gives raw size i.e. if screen is in portrait then y is larger than x
                //so in order to scale -> raw y matches surface height
                Point rawSize = app.getRawSize();
                float scaleY = ((float)mViewSize.height/rawSize.y);
                float scaleX = ((float)mViewSize.width/rawSize.x);
                nbs.set(navBarSize.x * scaleX, navBarSize.y * scaleY);
            }
            return nbs;
        }

        @Override
        public float getInsetTop() {
            CameraApp app = CameraApp.getInstance();
            int inset = app.getInsetTop();
            float insetTop = 0;
            if (inset > 0 && mViewSize != null) {
                //inset is given in raw size, so in order to scale -> raw y matches surface height
                Point rawSize = app.getRawSize();
                float scaleY = ((float)mViewSize.height/rawSize.y);
                insetTop = inset * scaleY;
            }
            return insetTop;
        }

        /**
         * Height in surface pixels the preview fills when it spans the surface width. The preview
         * is swapped to screen orientation when the sensor is mounted at 90 or 270 degrees, and
         * aspects are height over width; a preview more than 0.06 shorter than the surface is
         * scaled down. Example: surface 1080x2340 (2.167) and preview 1440x1080 rotated to
         * 1080x1440 (1.333) give 0.615, so 1440 is returned; a nearly equal aspect returns the
         * full height.
         */
        public float getPreviewTexturePostScale(final @NonNull PreviewSize surface, final @NonNull PreviewSize preview) {
            float surfaceAspect, previewAspect, scaleTop;
            int rotation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
            PreviewSize rotatedPreview = new PreviewSize(rotation == 90 || rotation == 270 ? preview.height : preview.width,
                    rotation == 90 || rotation == 270 ? preview.width : preview.height);

            surfaceAspect = (float) surface.height / surface.width;
            previewAspect = (float) rotatedPreview.height / rotatedPreview.width;
            scaleTop = 1.f;
            //take care of rounding errors
            if (previewAspect < surfaceAspect - 0.06f) {
                scaleTop = previewAspect / surfaceAspect;
            }
            return surface.height * scaleTop;
        }

        /**
         * When screen surface is not 4:3,
         * on which side preview should be aligned depends on selected aspect ratio for current mode
         * Return how much we have to lower the surface so that we match requested aspect
         *
         * @return dy to lower the surface
         */
        @Override
        public float getYOffsetIfNotWideScreen() {
            // The preview size is read from settings on every call; mViewSize must already be set
            // by onSurfaceChanged.
            PreviewSize previewSize = new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
            float surAspectRatio = mViewSize.getAspectRatio();
            float previewAspectRatio = previewSize.getAspectRatio();

            //p = preview height, h = surface heigth
            //Does not scale up, only down -> p_height_scale_up * h/p = h
            float previewHeightScale = 1.f; //previewAspectRatio / surAspectRatio < 1
            if (previewAspectRatio < surAspectRatio - 0.06f) { //take care of rounding errors
                previewHeightScale = previewAspectRatio / surAspectRatio;
            }
            // ph is the preview's height on the surface, used in the offsets below.
            float ph = mViewSize.height * previewHeightScale;
            //scale of screen size
            float scaleFactor = mRenderer.getSurfaceDensity();
            PreviewSize postCropSize = new PreviewSize();
            postCropSize.set(previewSize);
            // For a cropped 16:9 preview, half the crop size times the surface density is added to
            // the preview height and ph is recomputed through getPreviewTexturePostScale.
            if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN) && LayoutManager.isPreviewCrop()) {
                postCropSize.height += LayoutManager.getLayout().previewCropSize / 2f * scaleFactor;
                ph = getPreviewTexturePostScale(mViewSize, postCropSize);
            }

            // Default: centre the preview, then raise it by the top bar margin plus 48, both times
            // the surface density; the cases below replace or adjust this value.
            float offset = (mViewSize.height - ph) / 2 - (LayoutManager.getTopBarMarginHeight() + 48) * scaleFactor;
            // When sensor and screen share orientation and back video switching is allowed, the
            // offset is half the scaled distance from top bar to mode slider and the aspect checks
            // are skipped.
            if (SettingsHelper.isSensorOrientationSameAsScreen() && SettingsHelper.isBackVideoSwitchAllowed()) {
                offset = (LayoutManager.getModeSliderY() - LayoutManager.getTopBarY()) * scaleFactor / 2;
            } else {
                if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)) {
                    //do not translate here, usual case back aligned
                    if (LayoutManager.getLayout().preview43Align == LayoutManager.PreviewAlign.TOP) {
                        offset = (mViewSize.height - ph) / 2;
                    }
                } else if (!PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)) {
                    //align slider around center of surface that we know
                    if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.SQUARE)) {
                        // Square previews are placed from the mode slider's top position plus half
                        // their height.
                        offset = ModesSliderTexture.getTopYPosition(scaleFactor, mViewSize.height) + ph / 2;
                    } else {
                        // Other aspects that are neither 4:3 nor 16:9 get a negative offset equal
                        // to the surface height the preview leaves unused.
                        offset = -(mViewSize.height - ph);
                    }
                } else if (LayoutManager.getLayout().preview169Align == LayoutManager.PreviewAlign.TOP_MARGIN) {
                    // 16:9 with TOP_MARGIN keeps the default plus another 48 times the density.
                    offset = offset + 48 * scaleFactor;
                } else if (LayoutManager.getLayout().preview169Align == LayoutManager.PreviewAlign.TOP) {
                    //slider on top, keep surface on top
                    offset = (mViewSize.height - ph) / 2;
                }
            }
            // The pro mode bar offset is set from the final preview height on every branch.
            LayoutManager.setProModeBarOffset(ph);
            return offset;
        }

        @Override
        public float getTsbOffsetIfNotWideScreen() {
            return getTsbOffsetIfNotWideScreen(new PreviewSize
                    (SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue()));
        }

        @Override
        public float getTsbOffsetIfNotWideScreen(PreviewSize previewSize) {
            float offset = 0;

            boolean isPortrait = CameraApp.getInstance().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            if (isPortrait && !PreviewSize.isAspectRatio(previewSize,
                    PreviewSize.AspectRatio.HD_WIDESCREEN)
                    && CameraApp.getInstance().hasSoftTSB()) {
                offset += getNavBarSize().y;
            }
            return offset;
        }

        @Override
        public PointF getTsbOffsetBasedOnOrientation() {
            //check if screen has assigned variable for nav bars
            if (!CameraApp.getInstance().hasSoftTSB()){
                return new PointF();
            }

            //get height of NavBar based on orientation
            PointF nbs = getNavBarSize();
            boolean isPortrait = CameraApp.getInstance().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            //calculate offset
            if (isPortrait){
                //nbs x gives width of the navbar
                nbs.x = 0;
            }else {
                //nbs y gives height of the navbar
               nbs.y = 0;
            }
            return nbs;
        }


        @Override
        public Point getOneNavBarOffsetBasedOnOrientation() {
            //check if screen has assigned variable for nav bars
            CameraApp app= CameraApp.getInstance();
            if (!app.hasSoftTSB()){
                return new Point();
            }

            //get height of NavBar based on orientation
            Point nbs = app.getOneNavBarSize();
            boolean isPortrait = app.getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_PORTRAIT;
            //calculate offset
            if (isPortrait){
                //nbs x gives width of the navbar
                nbs.x = 0;
            }else {
                //nbs y gives height of the navbar
                nbs.y = 0;
            }
            return nbs;
        }

        @Override
        public Point getSurfaceSize() {
            return mSurfaceSize;
        }

        @Override
        public Point getMaxSurfaceSize() {
            return mMaxSurfaceSize;
        }

        @Override
        public ResourceTexture.DPI getSurfaceDpi() {
            return mSurfaceDpi;
        }

        @Override
        public float getSurfaceDensity() {
            return getSurfaceDpi().mScale;
        }

        @Override
        public boolean isLargeDisplay() {
            return mLargeDpi;
        }


        @Override
        public void registerStateChangeListener(@NonNull final StateChangeListener listener) {
            // Each register and unregister call does nothing until a preview component is set.
            if(mCameraPreviewComponent == null) return;
            mCameraPreviewComponent.registerStateChangeListener(listener);
        }

        @Override
        public void registerStateChangeListener(@NonNull Collection<? extends StateChangeListener> listeners) {
            if(mCameraPreviewComponent == null) return;
            mCameraPreviewComponent.registerStateChangeListener(listeners);
        }

        @Override
        public void unregisterStateChangeListener(@NonNull final StateChangeListener listener) {
            if(mCameraPreviewComponent == null) return;
            mCameraPreviewComponent.unregisterStateChangeListener(listener);
        }

        @Override
        public void unregisterStateChangeListener(@NonNull Collection<? extends StateChangeListener> listeners) {
            if(mCameraPreviewComponent == null) return;
            mCameraPreviewComponent.unregisterStateChangeListener(listeners);
        }

        @Override
        public void playHaptic(int hapticType) {
            performHapticFeedback(hapticType);
        }

        /**
         * Runnables reach the GL queue in the order the handler runs them, after any handler work
         * already pending.
         */
        @Override
        public void runOnGlThread(Runnable runnable) {
            //do not call queue event directly, first go via handler to avoid concurrency issues
            mHandler.post(()-> queueEvent(runnable));
        }

        @Override
        public void runOnGlThreadMonitor(Runnable runnable, String tag) {
            if (Util.DEBUG) {
                mHandler.post(() -> queueEvent(new MonitorRunnable(runnable, tag)));
            } else {
                mHandler.post(() -> queueEvent(runnable));
            }
        }

        /**
         * Times one run in wall-clock milliseconds on the GL thread.
         */
        private class MonitorRunnable implements Runnable {
            private Runnable mRunnable;
            private String mTag;
            public MonitorRunnable(Runnable runnable, String tag) {
                mRunnable = runnable;
                mTag = tag;
            }

            @Override
            public void run() {
                long start = System.currentTimeMillis();
                mRunnable.run();
                Log.d(mTag, "runnable time:" + (System.currentTimeMillis() - start));
            }
        };

        @Override
        public McfTouchManager getMcfTouchManager() {
            return mCameraPreviewComponent.getMcfTouchManager();
        }

    }

    /**
     * Called through the handler after each surface creation: the render-mode preference takes
     * effect only at the next requestRenderWhenDirty that empties the continuous set, while frame
     * timing is checked on every frame.
     */
    public void onDebugConfigChange() {
        mRenderContinues = SettingsManager.get(SettingsManager.RENDER_PREVIEW_CONTINUOUSLY).getValue();
        mRenderer.mFrameTimeEnable = SettingsManager.get(SettingsManager.APP_INFO).getValue() ||
                SettingsManager.get(SettingsManager.PLOT_PREVIEW_RATE).getValue();
    }

    /**
     * Sets the surface size to the requested size, scaled down when the display
     * exceeds the maximum GL surface pixel count.
     */
    public void setupSurface(Point requestedSize, Point realDisplaySize, int displayDpi) {
        // The cap depends on mLargeScreenFlag, so the constructor sets that flag before calling
        // here.
        Point surfaceSize = new Point();
        int gl_surface_max_pixel = mLargeScreenFlag ? GL_SURFACE_MAX_PIXEL_SIZE_LARGE : GL_SURFACE_MAX_PIXEL_SIZE;
        SurfaceConfig config = getMaxSurfaceConfig(realDisplaySize, displayDpi, gl_surface_max_pixel);
        // When the capped size differs from the display, the requested size shrinks by the same
        // width ratio; e.g. a 1080x2340 cap for a 1440x3120 display gives 0.75, so a 1440x3120
        // request becomes 1080x2340.
        if (!config.mSurfaceSize.equals(realDisplaySize)) {
            float scale = (float)config.mSurfaceSize.x / realDisplaySize.x;
            surfaceSize.set((int)(requestedSize.x * scale), (int)(requestedSize.y * scale));
        } else {
            surfaceSize.set(requestedSize.x, requestedSize.y);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Setting " + "surfaceSize:" + surfaceSize + ", maxSurfaceSize:" + config.mSurfaceSize +
                    ", surfaceDpi:" + config.mSurfaceDpi + ", realDisplaySize:" + realDisplaySize.toString()+
                    ", displayDpi:" + displayDpi + ", largeDpi:" + mLargeDpi);
        }
        // setFixedSize makes the surface buffer this size regardless of the view's size, and the
        // system scales it to fill the view.
        getHolder().setFixedSize(surfaceSize.x, surfaceSize.y);
        mSurfaceSize = surfaceSize;
        mMaxSurfaceSize = config.mSurfaceSize;
        mSurfaceDpi = config.mSurfaceDpi;
        // The size is also published through settings, and the display density through
        // LayoutManager, for code that does not hold this view.
        SettingsManager.set(SettingsManager.SURFACE_SIZE, mSurfaceSize);
        LayoutManager.setDisplayDensity(realDisplaySize, displayDpi);
    }

    /**
     * Picks the resource DPI for the display and, if the display exceeds maxPixelSize, steps down
     * one DPI at a time, sizing the surface to the display size times new scale over original
     * scale, until that size is at most GL_SURFACE_MAX_PIXEL_SIZE. Example: a 1440x3120 display
     * whose next lower DPI has three quarters the scale tries 1080x2340 = 2,527,200 pixels, above
     * 2,073,600, so it steps down again.
     */
    private static SurfaceConfig getMaxSurfaceConfig(Point realDisplaySize, int displayDpi, int maxPixelSize) {
        Point surfaceSize;
        SurfaceConfig config = new SurfaceConfig();
        ResourceTexture.DPI surfaceDpi = ResourceTexture.DPI.getDpi(displayDpi, realDisplaySize.x);

        if (realDisplaySize.x * realDisplaySize.y > maxPixelSize) {
            surfaceSize = new Point();
            boolean surfaceSizeIsGood;
            ResourceTexture.DPI newDpi = surfaceDpi;
            // step down one dpi at a time until the surface fits the default max pixel size
            do {
                newDpi = ResourceTexture.DPI.values()[newDpi.ordinal()-1];
                // The scale is always relative to the display's original DPI, not to the previous
                // step.
                float scale = surfaceDpi.mScale;
                surfaceSize.set((int)(newDpi.mScale * (realDisplaySize.x / scale)),
                        (int)(newDpi.mScale * (realDisplaySize.y / scale)));
                if (Util.VERBOSE) {
                    Log.v(TAG, "testing targetDpi:" + newDpi + " with surface size:" + surfaceSize);
                }
                surfaceSizeIsGood = (surfaceSize.x * surfaceSize.y <= GL_SURFACE_MAX_PIXEL_SIZE);
                if (surfaceSizeIsGood) {
                    surfaceDpi = newDpi;
                }
            } while (!surfaceSizeIsGood);

        } else {
            // Under the cap the surface is the whole display at its own DPI.
            surfaceSize = new Point(realDisplaySize);
        }
        config.mSurfaceSize = surfaceSize;
        config.mSurfaceDpi = surfaceDpi;
        return config;
    }

    /**
     * Result pair of getMaxSurfaceConfig: the capped surface size and its DPI.
     */
    public static class SurfaceConfig {
        public ResourceTexture.DPI mSurfaceDpi;
        public Point mSurfaceSize;
    }
}
