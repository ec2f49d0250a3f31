/*
 * Encodes text as a QR image with zxing, decodes it back, and copies the format, UTF-8 bytes,
 * encoding and corner points into an McfBarcode through reflection. That barcode is then passed to
 * ZxingResultParser.createTidbit. The tests check the tidbit's data and actions for links, Wi-Fi
 * codes, MECARD contacts and calendar events. Package manager resolve entries decide which intent
 * actions can exist, so each test registers the apps its expected actions need.
 */
package com.motorola.camera.detector.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.Event;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.Url;
import com.motorola.camera.detector.results.tidbit.WifiAp;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.WiFiAction;
import com.motorola.camera.mcf.McfBarcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A scanned code becomes a tidbit with its actions. The camera's barcode decoder is MCF's native
 * library, which is not on this machine: the test decodes the code image with zxing and fills the
 * McfBarcode as that library does.
 */
@RunWith(RobolectricTestRunner.class)
public class ZxingResultParserTest {
    private static final String URL = "https://example.com/menu";

    @Test
    public void qrCodeWithALinkGivesUrlTidbitWithOpenAndCopy() throws Exception {
        // With an activity registered for VIEW on this exact URI, an open action is created ahead
        // of the copy action, giving exactly two actions.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser);

        Tidbit tidbit = ZxingResultParser.createTidbit(scan(URL));

        assertEquals(Tidbit.SOURCE_2D_CODE, tidbit.mSource);
        assertEquals(BarcodeFormat.QR_CODE, tidbit.mBarcodeFormat);
        // The image rectangle comes from the corner points copied in scan(), so it is non-empty
        // when the code was located.
        assertFalse(tidbit.mImageRect.isEmpty());
        assertEquals(URL, ((Url) tidbit.mData).url);
        List<TidbitAction> actions = tidbit.getAllActions();
        assertEquals(2, actions.size());
        Intent open = ((IntentAction) actions.get(0)).getData();
        assertEquals(TidbitAction.Resource.WEB, actions.get(0).mResource);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(URL), open.getData());
        assertEquals(URL, ((ClipboardAction) actions.get(1)).getData().getItemAt(0).getText().toString());
    }

    @Test
    public void wifiCodeGivesJoinActionWithTheNetwork() throws Exception {
        // In this code string S is the SSID, T the encryption type and P the password. The join
        // action's bundle must carry each one under ssid, enctype and password.
        Tidbit tidbit = ZxingResultParser.createTidbit(scan("WIFI:S:Cafe;T:WPA;P:secret123;;"));

        WifiAp wifi = (WifiAp) tidbit.mData;
        assertEquals("Cafe", wifi.ssid);
        WiFiAction join = (WiFiAction) tidbit.getAllActions().get(0);
        assertEquals(TidbitAction.Type.WIFI_AP, join.mType);
        assertEquals("Cafe", join.getData().getString("ssid"));
        assertEquals("secret123", join.getData().getString("password"));
        assertEquals("WPA", join.getData().getString("enctype"));
    }

    @Test
    public void contactCodeGivesAddContactAndShareActions() throws Exception {
        // Registering an insert handler and a vCard sender allows the add-contact and share
        // actions. External storage is set as mounted before the tidbit is built because the
        // shared vCard is written to a file.
        Intent insert = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE);
        resolve(insert, "com.example.contacts");
        resolve(new Intent(Intent.ACTION_SEND).setType("text/x-vcard"), "com.example.share");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The MECARD name "Roe,Jane" must reach the insert intent as "Jane Roe".
        Tidbit tidbit = ZxingResultParser.createTidbit(
                scan("MECARD:N:Roe,Jane;EMAIL:jane@example.com;;"));

        Contact contact = (Contact) tidbit.mData;
        assertEquals("jane@example.com", contact.emails[0]);
        List<TidbitAction> actions = tidbit.getAllActions();
        Intent add = ((IntentAction) actions.get(0)).getData();
        assertEquals(TidbitAction.Resource.CONTACT, actions.get(0).mResource);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("Jane Roe", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("jane@example.com", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The card is shared as a vCard file through the app's file provider.
        IntentAction share = (IntentAction) actions.stream()
                .filter(action -> action.mResource == TidbitAction.Resource.SHARE).findFirst().get();
        // The share intent's stream URI is read back through the content resolver, which proves
        // the vCard file exists and holds the email.
        Uri vcard = share.getData().getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(vcard)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("jane@example.com"));
        }
    }

    @Test
    public void escapedLinkIsOpenedAndCopiedAsScanned() throws Exception {
        // %26 must stay escaped. If it were decoded, the query would split at '&' and the link
        // would change.
        String link = "https://example.com/search?q=fish%26chips";
        Tidbit tidbit = ZxingResultParser.createTidbit(scan(link));

        assertEquals(Uri.parse(link), Url.getUri(((Url) tidbit.mData).url));
        // No browser is registered in this test, so the copy action comes first. It must copy the
        // link exactly as scanned.
        assertEquals(link, ((ClipboardAction) tidbit.getAllActions().get(0)).getData()
                .getItemAt(0).getText().toString());
    }

    @Test
    public void eachEmailOfAContactIsMailedToItsOwnAddress() throws Exception {
        // Each mailto URI must resolve to an app for its option to be offered, so both addresses
        // are registered.
        resolve(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "jane@example.com", null)),
                "com.example.mail");
        resolve(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "jr@example.com", null)),
                "com.example.mail");
        Contact contact = (Contact) ZxingResultParser.createTidbit(
                scan("MECARD:N:Roe,Jane;EMAIL:jane@example.com;EMAIL:jr@example.com;;")).mData;

        MultiIntentAction email = (MultiIntentAction) Contact.getEmailAction(contact);
        assertEquals(2, email.getData().getIntents().size());
        for (Pair<String, Intent> option : email.getData().getIntents()) {
            // Each option's label must equal the address in its own intent, so the two emails
            // cannot be crossed.
            assertEquals(option.first, option.second.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void codeWithoutPositionsOrEventWithoutSummaryStillGivesATidbit() throws Exception {
        McfBarcode barcode = scan(URL);
        set(barcode, "mPosition", new Point[0]);
        // An empty point array and a null one must both give a tidbit with an empty image
        // rectangle instead of failing.
        assertTrue(ZxingResultParser.createTidbit(barcode).mImageRect.isEmpty());
        set(barcode, "mPosition", null);
        assertTrue(ZxingResultParser.createTidbit(barcode).mImageRect.isEmpty());

        // The event has no SUMMARY line, yet it must still parse, and its details must include the
        // location.
        Event event = (Event) ZxingResultParser.createTidbit(
                scan("BEGIN:VEVENT\nDTSTART:20250101T100000Z\nLOCATION:Hall 2\nEND:VEVENT")).mData;
        assertTrue(event.getDetailsString().contains("Hall 2"));
    }

    /**
     * Registers an app named Main in the given package that resolves the exact intent passed in.
     */
    private static void resolve(Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(intent, app);
    }

    /** A QR code image of the text, decoded into the McfBarcode the native decoder reports. */
    private static McfBarcode scan(String text) throws Exception {
        // The 240×240 matrix is turned into opaque black and white ARGB pixels and decoded by
        // QRCodeReader, so the text and result points come from a real decode of the image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                pixels[y * 240 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Result result = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels))));

        // McfBarcode is built through its no-argument constructor with accessibility forced, and
        // then filled field by field.
        Constructor<McfBarcode> constructor = McfBarcode.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        McfBarcode barcode = constructor.newInstance();
        ResultPoint[] resultPoints = result.getResultPoints();
        Point[] points = new Point[resultPoints.length];
        for (int i = 0; i < points.length; i++) {
            // Result points are float coordinates and are truncated to int, so 12.7 becomes 12.
            points[i] = new Point((int) resultPoints[i].getX(), (int) resultPoints[i].getY());
        }
        set(barcode, "mFormat", result.getBarcodeFormat().name());
        set(barcode, "mRawText", result.getText().getBytes(StandardCharsets.UTF_8));
        set(barcode, "mEncoding", "UTF-8");
        set(barcode, "mPosition", points);
        return barcode;
    }

    /**
     * getDeclaredField searches only the target's own class, so every name passed must be a field
     * declared on McfBarcode itself.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
