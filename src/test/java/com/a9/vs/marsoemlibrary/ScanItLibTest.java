package com.a9.vs.marsoemlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.a9.vs.marsoemlibrary.api.ScanItStandInServer;
import com.a9.vs.marsoemlibrary.listeners.ScanItInitListener;
import com.a9.vs.marsoemlibrary.listeners.ScanItResponseListener;
import com.a9.vs.marsoemlibrary.model.ScanItError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Product search through the scan library, against the stand-in server its setting points at. */
@RunWith(RobolectricTestRunner.class)
public class ScanItLibTest {
    private ScanItStandInServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new ScanItStandInServer(0);
        mContext = RuntimeEnvironment.getApplication();
        mContext.getSharedPreferences("com.a9.vs.marsoemlibrary.PREF_KEY", Context.MODE_PRIVATE)
                .edit().putString("SERVER_URL", mServer.getUrl()).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void barcodeSearchFindsTheProductOrReportsNoMatch() throws Exception {
        CountDownLatch initialized = new CountDownLatch(1);
        ScanItLib.getInstance().init(mContext, "test-subscriber", new ScanItInitListener() {
            @Override
            public void onInitSuccess() {
                initialized.countDown();
            }

            @Override
            public void onInitFailure() {
            }
        });
        await(initialized);

        Object found = search("012345000010", BarcodeType.UPC_A);
        JSONObject result = (JSONObject) found;
        assertTrue(result.getJSONObject("resultMetadata").getBoolean("hasMatch"));
        assertEquals("Stoneware Coffee Mug, 350 ml, Blue", result.getJSONArray("searchResult")
                .getJSONObject(0).getJSONObject("properties").getString("title"));

        assertEquals(ScanItError.ERROR_NO_MATCH, search("012345000027", BarcodeType.UPC_A));
    }

    /** The response JSON, or the ScanItError of a failure. */
    private Object search(String barcode, BarcodeType type) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<Object> answer = new AtomicReference<>();
        ScanItLib.getInstance().processBarcode(barcode, type, new ScanItResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                answer.set(response);
                answered.countDown();
            }

            @Override
            public void onFailure(ScanItError error) {
                answer.set(error);
                answered.countDown();
            }
        });
        await(answered);
        return answer.get();
    }

    /** Runs the main looper, where answers are delivered, until the latch opens. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
