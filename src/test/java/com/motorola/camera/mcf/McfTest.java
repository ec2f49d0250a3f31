/*
 * Exercises MCF's Java side without the native library. Parameter calls collect into one JSON
 * document, which consumeJson hands out and clears. Notifications are injected by calling the
 * private static postNotifyEventFromNative through reflection, and they reach an OnNotifyListener
 * only once the handler's looper runs. Further tests check the UNKNOWN stream enums, a model
 * result printed without bounds, and how McfAuxiliaryData parses named depth entries from JSON.
 * Recorder adds everything it hears to one list, so tests can check order and count across every
 * kind of notification.
 */
package com.motorola.camera.mcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * MCF's Java side: the parameters the app sends (one JSON document per batch) and the
 * notifications libmcf-jni posts back, parsed and delivered to the listener on its handler. The
 * native library cannot be had here, so the test makes the calls it would make.
 */
@RunWith(RobolectricTestRunner.class)
public class McfTest {
    /**
     * Message codes passed to postNotifyEventFromNative: 1 carries a scene code in arg1, and 4
     * carries a McfCallback as the object argument.
     */
    private static final int SCENE_MODE_NOTIFY_CALLBACK = 1;
    private static final int CALLBACK = 4;

    @Test
    public void parametersBatchIntoOneDocumentAndStartOverWhenConsumed() throws Exception {
        McfParameters parameters = new McfParameters();
        // Each setter adds one entry in call order, so entry 0 is the HDR mode and entry 1 is the
        // scene mode.
        parameters.setHdrMode(McfParameters.Modes.AUTO);
        parameters.setSceneMode(8);
        parameters.setAutoCapture(1, McfParameters.Modes.ON);

        JSONArray params = new JSONObject(parameters.consumeJson()).getJSONArray("params");
        assertEquals(3, params.length());
        assertEquals("Auto", params.getJSONObject(0).getString("HdrMode"));
        assertEquals(8, params.getJSONObject(1).getJSONObject("SetSceneMode").getInt("mode"));

        // The first consume emptied the batch, so a second consume yields an empty params array.
        assertEquals(0, new JSONObject(parameters.consumeJson()).getJSONArray("params").length());
    }

    @Test
    public void nativeNotificationsReachTheListenerParsedOnItsHandler() throws Exception {
        List<Object> heard = new ArrayList<>();
        Mcf.OnNotifyListener listener = new Recorder(heard);
        // Mcf holds the handler weakly: the test keeps it until the end.
        Handler handler = new Handler(Looper.getMainLooper());
        Mcf.setNotifyListener(listener, handler);

        // Scene codes are bits, and some bits share a scene: 8192 is fusion low light like 32.
        postFromNative(SCENE_MODE_NOTIFY_CALLBACK, 8192, null);
        postFromNative(SCENE_MODE_NOTIFY_CALLBACK, 3, null);
        postFromNative(CALLBACK, 0, callback("{\"type\":\"AUTO_CAPTURE\",\"data\":{\"auto-capture\":"
                + "{\"type\":1,\"action\":2,\"refTimestampNs\":99}}}"));
        // A type MCF does not define is dropped, not delivered.
        postFromNative(CALLBACK, 0, callback("{\"type\":\"SMUDGE\",\"data\":{}}"));
        // Posting only queues messages on the handler; nothing reaches the listener until the main
        // looper runs.
        assertTrue(heard.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Four posts give three deliveries: the SMUDGE callback is the one dropped.
        assertEquals(3, heard.size());
        assertEquals(Mcf.SceneMode.FUSION_LOW_LIGHT, heard.get(0));
        // Scene code 3 maps to DEFAULT.
        assertEquals(Mcf.SceneMode.DEFAULT, heard.get(1));
        // The AUTO_CAPTURE JSON arrives as McfCallbackAutoCapture, with type, action and timestamp
        // taken from the nested auto-capture object.
        McfCallbackAutoCapture autoCapture = (McfCallbackAutoCapture) heard.get(2);
        assertEquals(1, autoCapture.mType);
        assertEquals(2, autoCapture.mAction);
        assertEquals(99L, autoCapture.mRefTimestampNs);
        // Keeps the handler strongly reachable up to this point, so Mcf's weak hold on it cannot
        // be cleared while messages are still pending.
        Reference.reachabilityFence(handler);
    }

    @Test
    public void aNotifyListenerSetWithoutAHandlerHearsOnTheCallersLooper() throws Exception {
        List<Object> heard = new ArrayList<>();
        // Clears any listener left by an earlier test before the one under test is set.
        Mcf.setNotifyListener(null, null);
        // With a null handler, delivery goes to the caller's looper, which under Robolectric is
        // the main looper that the test then idles.
        Mcf.setNotifyListener(new Recorder(heard), null);

        postFromNative(SCENE_MODE_NOTIFY_CALLBACK, 3, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one scene notification was posted, so the list holds exactly DEFAULT.
        assertEquals(List.of(Mcf.SceneMode.DEFAULT), heard);
    }

    @Test
    public void unknownStreamValuesAndResultsWithoutBoundsPrint() throws Exception {
        // Each UNKNOWN value prints its own name and maps to 0.
        assertEquals("UNKNOWN", McfInputStream.StreamType.UNKNOWN.toString());
        assertEquals(0, McfInputStream.StreamType.UNKNOWN.toInt());
        assertEquals("UNKNOWN", McfInputStream.StreamFormat.UNKNOWN.toString());
        assertEquals(0, McfInputStream.StreamFormat.UNKNOWN.toInt());
        assertEquals("UNKNOWN", McfInputStream.StreamMode.UNKNOWN.toString());
        assertEquals(0, McfInputStream.StreamMode.UNKNOWN.toInt());

        McfModelResult result = McfModelResult.parseJson(
                new JSONObject("{\"label\":\"cat\",\"score\":0.5,\"bounding-valid\":true}"));
        // bounding-valid is true but the JSON has no bounds, so the third field prints as null
        // instead of the parse failing.
        assertEquals("{\"cat\",0.5,null}", result.toString());
    }

    @Test
    public void backgroundAuxiliaryDataFillsTheDepthEntriesItNames() throws Exception {
        // The constructor is private, so reflection is used to build an empty instance to parse
        // into.
        Constructor<McfAuxiliaryData> constructor = McfAuxiliaryData.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        McfAuxiliaryData auxData = constructor.newInstance();

        // The first argument is null here, and the depth render and depth map entries are keyed by
        // their own getName values.
        auxData.parseFromJson(null, "{\"" + McfAuxiliaryData.DEPTHRENDER.getName() + "\":{\"effect\":\"blur\","
                + "\"intensity\":0.5,\"focalPointX\":10,\"focalPointY\":20,\"refWidth\":400,\"refHeight\":300},"
                + "\"" + McfAuxiliaryData.DEPTHMAP.getName() + "\":{\"name\":\"DepthMap\",\"width\":40,"
                + "\"height\":30,\"stride\":40,\"goodRoi\":[1,2,3,4]}}");

        McfDepthRender render = auxData.get(McfAuxiliaryData.DEPTHRENDER);
        assertEquals("blur", render.getEffect());
        assertEquals(0.5f, render.getIntensity(), 0f);
        assertEquals(20, render.getFocalPointY());
        McfAuxFrameData depthMap = auxData.get(McfAuxiliaryData.DEPTHMAP);
        assertEquals(30, depthMap.getHeight());
        // The goodRoi array [1,2,3,4] is expected to give a good ROI width of 3.
        assertEquals(3, depthMap.getGoodRoiWidth());
        // The JSON carries no pixel data, so luma stays null.
        assertEquals(null, depthMap.getLuma());
        // An entry that the JSON does not name comes back as null.
        assertEquals(null, auxData.get(McfAuxiliaryData.POSTCAPFRAME));

        try {
            // A named entry that lacks its values fails with JSONException rather than being
            // filled with defaults.
            auxData.parseFromJson(null, "{\"" + McfAuxiliaryData.DEPTHRENDER.getName() + "\":{}}");
            throw new AssertionError("a depth render without its values was accepted");
        } catch (org.json.JSONException expected) {
        }
    }

    private static McfCallback callback(String json) throws Exception {
        // McfCallback's constructor is private, so it is opened through reflection.
        Constructor<McfCallback> constructor = McfCallback.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        McfCallback callback = constructor.newInstance();
        // The listener's dispatch reads the callback's type and data from this JSON.
        callback.setJson(json);
        return callback;
    }

    private static void postFromNative(int what, int arg1, Object obj1) throws Exception {
        Method post = Mcf.class.getDeclaredMethod("postNotifyEventFromNative",
                int.class, int.class, int.class, int.class, Object.class, Object.class);
        post.setAccessible(true);
        // The receiver is null because the method is static; the two further int arguments are 0
        // and the second object is null in every call here.
        post.invoke(null, what, arg1, 0, 0, obj1, null);
    }

    private static final class Recorder implements Mcf.OnNotifyListener {
        private final List<Object> mHeard;

        Recorder(List<Object> heard) {
            mHeard = heard;
        }

        /**
         * Each callback adds its argument unchanged, so the list holds scene modes and callback
         * objects in the order they arrived.
         */
        @Override public void onSceneMode(Mcf.SceneMode mode) { mHeard.add(mode); }
        @Override public void onSceneProperties(McfSceneProp param) { mHeard.add(param); }
        @Override public void onAuxiliaryData(McfAuxiliaryData data) { mHeard.add(data); }
        @Override public void onBestShotVideoTrigger(McfBestShotVideo trigger) { mHeard.add(trigger); }
        @Override public void onRealTimeDepthStatus(McfRtDepthStatus status) { mHeard.add(status); }
        @Override public void onModelResults(McfCallbackModelResults results) { mHeard.add(results); }
        @Override public void onModelLoadComplete(McfCallbackModelLoadComplete results) { mHeard.add(results); }
        @Override public void onAutoCapture(McfCallbackAutoCapture cause) { mHeard.add(cause); }
        @Override public void onAIScene(McfCallbackAIScene result) { mHeard.add(result); }
    }
}
