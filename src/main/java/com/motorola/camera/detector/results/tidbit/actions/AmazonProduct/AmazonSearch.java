/*
 * Looks up products by barcode through the ScanIt library and builds web actions and localized
 * legal-page URLs for the results. initialize must succeed first, and isEnabled gates use on
 * device support, accepted terms, the enable setting and connectivity. getProductSearchByBarcode
 * marks the Product pending and sends the barcode. Its listener parses the JSON reply with the
 * shared Gson into a ProductSearchResult, which onResultReady caches and updateProduct copies onto
 * the Product. All static state is shared by every caller: the instance, the Gson, the init flag,
 * and the last matched id and its result.
 */
package com.motorola.camera.detector.results.tidbit.actions.AmazonProduct;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.a9.vs.marsoemlibrary.BarcodeType;
import com.a9.vs.marsoemlibrary.ScanItLib;
import com.a9.vs.marsoemlibrary.listeners.ScanItInitListener;
import com.a9.vs.marsoemlibrary.listeners.ScanItResponseListener;
import com.a9.vs.marsoemlibrary.model.ScanItError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.NetworkUtil;
import com.motorola.camera.SimpleLocale;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AlwaysAwarePopup;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class AmazonSearch {
    public static final String TAG = AmazonSearch.class.getSimpleName();

    public static final String AMZ_PRIVACY_NOTICE_URL
            = "https://www.amazon.com/gp/help/customer/display.html?nodeId=468496";
    public static final String AMZ_CONDITIONS_URL
            = "https://www.amazon.com/gp/help/customer/display.html?nodeId=508088";

    private static final String AMAZON_HOME = "https://www.amazon.com/";
    /**
     * Lazily created by getInstance; the constructor is what builds sGson, so replies can only be
     * parsed once an instance exists.
     */
    private static AmazonSearch sAmazon;
    private static Gson sGson;
    private static boolean sInitialized;

    private static final String PARAM_LANGUAGE = "language";
    private static final String LOCALE_SEPARATOR = "_";

    private static final int BARCODE_LENGTH_UPC_A = 12;
    private static final int CODE_128_LENGTH = 10;
    private static final String[] CODE_128_PREFIXES = new String[]{"X0", "B0"};
    private static final String SUBSCRIBER_ID = "motorola-prod-us";

    /**
     * Id and parsed result of the last lookup that had a match; a later request with the same id
     * is answered from here without a network call.
     */
    private static String sLastProductId;
    private static ProductSearchResult sCachedResult;

    public static AmazonSearch getInstance() {
        if (sAmazon == null) {
            sAmazon = new AmazonSearch();
        }

        return sAmazon;
    }

    private AmazonSearch() {
        sGson = new GsonBuilder().setLenient().setPrettyPrinting().create();
    }

    public static void initialize() {
        // The init outcome arrives through the listener: sInitialized stays false until
        // onInitSuccess runs, and onInitFailure resets it.
        ScanItLib.getInstance().init(CameraApp.getInstance(), SUBSCRIBER_ID, new ScanItInitListener() {
            @Override
            public void onInitSuccess() {
                if (Util.DEBUG) {
                    Log.d(TAG, "Amazon init succeeded");
                }
                sInitialized = true;
            }

            @Override
            public void onInitFailure() {
                if (Util.DEBUG) {
                    Log.d(TAG, "Amazon init failed");
                }
                sInitialized = false;
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean isSupported() {
        boolean supportedByFeature = CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.AMAZON_PRODUCT_SEARCH)
                && !SettingsHelper.isGoogleFiBuild();

        // The override setting enables the feature even when the feature flag is off or the build
        // is excluded by SettingsHelper.
        boolean supportedByOverrideSetting = (boolean)SettingsManager
                .get(SettingsManager.AMAZON_SEARCH_OVERRIDE).getValue();

        if (Util.DEBUG) {
            Log.d(TAG, Build.FINGERPRINT + " fi? " + SettingsHelper.isGoogleFiBuild());
            Log.d(TAG, "Supported due to feature: " + supportedByFeature);
            Log.d(TAG, "Supported due to setting override: " + supportedByOverrideSetting);
        }

        return supportedByFeature || supportedByOverrideSetting;
    }

    /**
     * Status 1 means accepted and 0 (checked by shouldShowTerms) means the terms still need
     * showing; any other value makes both methods return false.
     */
    public static boolean isTermsAccepted() {
        int termsStatus = (int)SettingsManager.get(SettingsManager.AMAZON_TERMS_STATUS).getValue();
        return termsStatus == 1;
    }

    public static boolean shouldShowTerms() {
        int termsStatus = (int)SettingsManager.get(SettingsManager.AMAZON_TERMS_STATUS).getValue();
        return termsStatus == 0;
    }

    /**
     * All four conditions must hold and are checked in order, so the connectivity check runs only
     * if the settings checks pass.
     */
    public static boolean isEnabled() {
        return isSupported() && isTermsAccepted()
                && SettingsManager.get(SettingsManager.AMAZON_SEARCH_ENABLED).getValue()
                && NetworkUtil.isInternetConnected();
    }

    public void getProductSearchByBarcode(String id, final Product product, BarcodeFormat format) {
        long startRealtimeMs = 0, startThreadMs = 0;
        // A 12-digit code reported as UPC_E has the length of a UPC-A code, so it is sent as UPC_A
        // instead.
        if (format == BarcodeFormat.UPC_E && id.length() == BARCODE_LENGTH_UPC_A) {
            format = BarcodeFormat.UPC_A;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "getProductSearchByBarcode = " + id + " format= " + format);
        }

        // Cache hit: the id equals the last matched lookup, so the stored result is applied at
        // once and no request is made.
        if (sLastProductId != null && id.equals(sLastProductId) &&
                sCachedResult != null) {
            updateProduct(product, sCachedResult);
            return;
        }

        // Timing covers only this call up to the return of processBarcode, not the wait for the
        // listener.
        if (Util.DEBUG) {
            startThreadMs = SystemClock.currentThreadTimeMillis();
            startRealtimeMs = SystemClock.elapsedRealtime();
        }

        // Cleared by updateProduct on a matched result, by onResultReady otherwise, or by onFailure.
        product.isAmazonPending = true;

        // The ZXing format is mapped by name to a BarcodeType, and valueOf throws
        // IllegalArgumentException for a format with no constant of the same name.
        ScanItLib.getInstance().processBarcode(id, BarcodeType.valueOf(format.toString()),
                new ScanItResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (Util.DEBUG) Log.d(TAG, jsonObject.toString());
                        ProductSearchResult extractedResult =
                                sGson.fromJson(jsonObject.toString(), ProductSearchResult.class);
                        onResultReady(extractedResult, product);
                    }

                    @Override
                    public void onFailure(ScanItError error) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Amazon error: " + error.toString());
                        }
                        product.isAmazonPending = false;
                    }
                });

        if (Util.DEBUG) {
            long endRealtimeMs = SystemClock.elapsedRealtime() - startRealtimeMs;
            long endThreadMs = SystemClock.currentThreadTimeMillis() - startThreadMs;
            Log.d(TAG, "Real time: " + endRealtimeMs + ", thread: " + endThreadMs);
        }
    }

    private void onResultReady(ProductSearchResult result, Product product) {
        if (Util.DEBUG) {
            Log.d(TAG, "result = " + result);
        }
        // Only matched results are cached; a no-match reply just clears the pending flag, so the
        // same id is queried again next time.
        if (result.getResultMetadata().getHasMatch()) {
            // The cache is keyed on product.productId, which the check at the top of
            // getProductSearchByBarcode compares against the incoming id.
            sLastProductId = product.productId;
            sCachedResult = result;
            updateProduct(product, sCachedResult);
        } else {
            product.isAmazonPending = false;
        }
    }

    /**
     * True for a 10-character string whose first two characters, uppercased, are X0 or B0:
     * "b0abcdefgh" passes, while "B1abcdefgh" or a 12-digit UPC fails. The length check runs
     * first, so substring never sees a short string.
     */
    public static boolean isValidCode128(String upca) {
        return upca != null && upca.length() == CODE_128_LENGTH
                && Arrays.asList(CODE_128_PREFIXES).contains(
                        upca.substring(0, 2).toUpperCase(Locale.ENGLISH));
    }

    /**
     * Copies the result, its deep link and the number of search results onto the Product, then
     * clears isAmazonPending last.
     */
    private static void updateProduct(Product product, ProductSearchResult result) {
        product.amazonSearchResult = result;
        product.resultsUrl = result.getResultMetadata().getDeepLink();
        product.resultsCount = result.getSearchResult().size();
        product.isAmazonPending = false;
    }

    /**
     * Each action opens its localized URL through AlwaysAwarePopup, tagged with a Resource that
     * selects the label, icon and analytics code.
     */
    public static TidbitAction getAmazonApiResultsUrlAction(String queryUrl) {
        return AlwaysAwarePopup.getIntentForUrl(localizeUrl(queryUrl),
                TidbitAction.Resource.AMAZON_MORE, true);
    }

    public static TidbitAction getAmazonApiDetailsAction(SearchResult searchResult) {
        return AlwaysAwarePopup.getIntentForUrl(localizeUrl(
                searchResult.getProperties().getDeepLink()),
                TidbitAction.Resource.AMAZON_RESULT, true);
    }

    public static TidbitAction getAmazonHomeAction() {
        return AlwaysAwarePopup.getIntentForUrl(localizeUrl(AMAZON_HOME),
                TidbitAction.Resource.AMAZON_HOME, true);
    }

    public static String getConditionsOfUseUrl() {
        return localizeUrl(AMZ_CONDITIONS_URL);
    }

    public static String getPrivacyNoticeUrl() {
        return localizeUrl(AMZ_PRIVACY_NOTICE_URL);
    }

    /**
     * Appends a language query parameter built from the default SimpleLocale, joined with an
     * underscore. Existing parameters such as the help pages' nodeId are kept, and the new one is
     * added after them.
     */
    private static String localizeUrl(String url) {
        return Uri.parse(url)
                .buildUpon()
                .appendQueryParameter(PARAM_LANGUAGE,
                        SimpleLocale.getDefault().toLanguageTag(LOCALE_SEPARATOR))
                .toString();
    }

}
