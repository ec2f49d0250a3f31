/*
 * Initializes AmazonSearch against a ScanItStandInServer whose URL is written into the scan
 * library's preferences. It then searches two UPC-A codes, each into its own Product, and waits
 * until the main looper has cleared the product's pending flag. A known code fills the count, the
 * URL and the result properties. An unknown code leaves the search result null.
 */
package com.motorola.camera.detector.results.tidbit.actions.AmazonProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.a9.vs.marsoemlibrary.api.ScanItStandInServer;
import com.google.zxing.BarcodeFormat;
import com.motorola.camera.detector.results.tidbit.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** A scanned product code is searched through the scan library; its result fills the Product. */
@RunWith(RobolectricTestRunner.class)
public class AmazonSearchTest {
    private ScanItStandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new ScanItStandInServer(0);
        // The server URL must be stored before initialize() runs, so the library talks to this
        // server from the start.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.a9.vs.marsoemlibrary.PREF_KEY", Context.MODE_PRIVATE)
                .edit().putString("SERVER_URL", mServer.getUrl()).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void productCodeSearchFillsTheProductOrClearsPending() {
        AmazonSearch search = AmazonSearch.getInstance();
        AmazonSearch.initialize();
        // Searching before initialization completes is not attempted, so the test waits for
        // isInitialized first.
        await(AmazonSearch::isInitialized);

        Product mug = new Product();
        mug.productId = "012345000010";
        search.getProductSearchByBarcode(mug.productId, mug, BarcodeFormat.UPC_A);
        // isAmazonPending is cleared once the answer has been handled, so clearing it marks the
        // end of the search whether or not anything was found.
        await(() -> !mug.isAmazonPending);

        assertEquals(1, mug.resultsCount);
        assertTrue(mug.resultsUrl.endsWith("/product/012345000010"));
        Properties properties = mug.amazonSearchResult.getSearchResult().get(0).getProperties();
        assertEquals("Stoneware Coffee Mug, 350 ml, Blue", properties.getTitle());
        assertEquals("4.5", properties.getStarRating());

        Product unknown = new Product();
        unknown.productId = "012345000027";
        search.getProductSearchByBarcode(unknown.productId, unknown, BarcodeFormat.UPC_A);
        await(() -> !unknown.isAmazonPending);
        // The pending flag is cleared here as well, so a failed lookup ends cleanly with no
        // result.
        assertNull(unknown.amazonSearchResult);
    }

    /** Runs the main looper, where answers are delivered, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds. Each pass idles the main looper, where answers are posted,
        // then sleeps 10 ms so the library's background work can continue. An interrupt becomes a
        // test failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
