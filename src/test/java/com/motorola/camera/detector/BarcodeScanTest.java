/*
 * Starts the camera on StandInDevice in photo mode and draws a generated code into every YUV
 * preview frame through the ShadowCodeFrame shadow, which reads the static sCode field that show()
 * sets. show() pushes preview frames until the always-aware popup's mLastResult holds a tidbit of
 * the expected kind. The QR link tidbit's open and copy actions are checked, and selecting the
 * open action must start its intent. The EAN-13 tidbit's product lookup goes through the scan
 * library to a ScanItStandInServer, whose URL setUp writes into the library's preferences.
 */
package com.motorola.camera.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.net.Uri;

import com.a9.vs.marsoemlibrary.api.ScanItStandInServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.detector.results.tidbit.ITidbitData;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Barcode and QR scanning in the photo mode's preview: the image framework finds the code in the
 * preview frames and the always-aware popup holds its tidbit, whose actions work; a product code
 * is looked up through the scan library, at its stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, BarcodeScanTest.ShadowCodeFrame.class})
public class BarcodeScanTest {
    /** What the camera sees: a code, black on white, in the middle of each YUV frame. */
    private static volatile BitMatrix sCode;

    /** The camera's image, its luma showing the code that the test holds before it. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowCodeFrame extends StandInDevice.ShadowJpegImage {
        /**
         * Lets the parent create the planes, then overwrites plane 0, the luma plane, with the
         * current code centred in the frame.
         */
        @Override
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage)
                throws ClassNotFoundException {
            Object planes = super.nativeCreatePlanes(numPlanes, format, usage);
            // sCode is read once into a local, so a whole frame is drawn from one matrix even if
            // show() replaces the code while the frame is being built.
            BitMatrix code = sCode;
            // Only YUV_420_888 frames are changed. When no code is set, the planes stay exactly as
            // the parent made them.
            if (format == ImageFormat.YUV_420_888 && code != null) {
                Object plane = Array.get(planes, 0);
                ByteBuffer luma = ReflectionHelpers.getField(plane, "mBuffer");
                int width = ReflectionHelpers.getField(plane, "mRowStride");
                int left = (width - code.getWidth()) / 2;
                // The row count comes from the buffer size divided by the row stride. For example,
                // a 640-byte stride with 480 rows and a 400×400 code gives left = 120 and top =
                // 40. A code larger than the frame gets negative offsets, and only its middle part
                // is drawn.
                int top = (luma.capacity() / width - code.getHeight()) / 2;
                // For each byte, i % width is its column and i / width its row, both shifted into
                // the code's own coordinates.
                for (int i = 0; i < luma.capacity(); i++) {
                    int x = i % width - left;
                    int y = i / width - top;
                    boolean dark = x >= 0 && y >= 0 && x < code.getWidth()
                            && y < code.getHeight() && code.get(x, y);
                    // Every luma byte is written, so everything outside the code becomes the light
                    // value, and set modules get the dark value.
                    luma.put(i, (byte) (dark ? 0x10 : 0xf0));
                }
            }
            return planes;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ScanItStandInServer mServer;
    private StandInDevice.CameraRun mRun;

    /** A returning user who has accepted the product search's terms and turned it on. */
    @Before
    public void setUp() throws Exception {
        // Prepares the device, marks the user as returning, and turns on the product search with
        // its terms accepted, so a product code leads to a lookup.
        StandInDevice.setUp(true, true);
        StandInDevice.returningUser();
        SettingsManager.set(SettingsManager.AMAZON_TERMS_STATUS, 1);
        SettingsManager.set(SettingsManager.AMAZON_SEARCH_ENABLED, true);
        // The server's URL goes under SERVER_URL in the library's preference file, so the library
        // sends its lookups to this server. This happens before the test starts the camera.
        mServer = new ScanItStandInServer(0);
        mApp.getSharedPreferences("com.a9.vs.marsoemlibrary.PREF_KEY", Context.MODE_PRIVATE)
                .edit().putString("SERVER_URL", mServer.getUrl()).commit();
        // A browser, which opens the web links.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.Browser");
        // An https VIEW filter with the DEFAULT category lets the link's open intent resolve to an
        // activity, which the popup's open action depends on.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    @After
    public void tearDown() {
        // sCode is static, so clearing it stops the code from appearing in frames from later
        // tests. The camera is left before the server stops.
        sCode = null;
        StandInDevice.leaveCamera(mRun);
        mServer.stop();
    }

    @Test
    public void aQrCodeAndAProductCodeInThePreviewEndInTheirTidbits() throws Exception {
        mRun = StandInDevice.startCamera();
        // Nothing is shown until photo mode reaches its idle state, because only then does the
        // preview produce frames for detection.
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
        // The popup is kept as an Object because the test reaches its field and its action handler
        // only through reflection.
        Object popup = ((PreviewSurfaceView) mRun.camera.findViewById(R.id.preview_surface))
                .getTextureManager().getComponent(DrawOrder.ALWAYS_AWARE);

        Tidbit link = show(popup, "https://example.com/menu", BarcodeFormat.QR_CODE, 400, 400,
                ITidbitData.Kind.Url);
        List<TidbitAction> actions = link.getAllActions();
        // As the assertions rely on, action 0 carries the open intent and action 1 carries
        // ClipData holding the link text.
        Intent open = (Intent) actions.get(0).getData();
        assertEquals(Uri.parse("https://example.com/menu"), open.getData());
        assertEquals("https://example.com/menu",
                ((ClipData) actions.get(1).getData()).getItemAt(0).getText().toString());
        // Calls the popup's own action handler, as a tap on the action would, and then requires
        // that exact intent to be the next activity started.
        ReflectionHelpers.callInstanceMethod(popup, "onActionSelected",
                ReflectionHelpers.ClassParameter.from(TidbitAction.class, actions.get(0)));
        assertEquals(open, shadowOf(mRun.camera).getNextStartedActivity());

        // A wide, short matrix suits the one-dimensional EAN-13 code. The second show() waits for
        // the Product kind because mLastResult still holds the URL tidbit from the first code.
        Tidbit product = show(popup, "4001234000015", BarcodeFormat.EAN_13, 600, 200,
                ITidbitData.Kind.Product);
        Product notebook = (Product) product.mData;
        assertEquals("4001234000015", notebook.productId);
        // The search result arrives asynchronously after the tidbit appears, so the test waits for
        // it before reading the title the server returned.
        assertTrue(StandInDevice.runUntil(() -> notebook.amazonSearchResult != null));
        assertEquals("Spiral Notebook A5, 80 Sheets", notebook.amazonSearchResult
                .getSearchResult().get(0).getProperties().getTitle());
    }

    /**
     * Puts the code before the camera and gives the preview frames until the popup holds a
     * tidbit of its kind.
     */
    private Tidbit show(Object popup, String text, BarcodeFormat format, int width, int height,
            ITidbitData.Kind kind) throws Exception {
        // The encoded matrix's size in modules is its size in luma pixels when ShadowCodeFrame
        // draws it.
        sCode = new MultiFormatWriter().encode(text, format, width, height);
        assertTrue(StandInDevice.runUntil(() -> {
            // Each pass of runUntil sends one more preview frame before checking the popup.
            StandInDevice.previewFrame();
            Tidbit now = ReflectionHelpers.getField(popup, "mLastResult");
            return now != null && now.mData.getKind() == kind;
        }));
        // The field is read again after the wait, so the caller gets the tidbit that satisfied the
        // kind check.
        return ReflectionHelpers.getField(popup, "mLastResult");
    }
}
