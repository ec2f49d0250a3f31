/*
 * Turns a barcode from the MCF detector into a Tidbit that carries the decoded content, an
 * on-screen rectangle and analytics tags. createTidbit is the only public entry besides getKey: it
 * first rebuilds a zxing Result from the McfBarcode, then picks a rectangle helper by whether the
 * format is 2D, and finally hands the Result to parseResult. parseResult runs zxing's ResultParser
 * and sends each parsed type to a parseX overload, which fills tidbit.mData with a Contact, Event,
 * Message, Geo, Product, Text, Url or WifiAp. The static format sets and maps are filled once in
 * the class initializer and only read afterwards.
 */
package com.motorola.camera.detector.results;

import android.graphics.Point;
import android.graphics.Rect;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ExpandedProductParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.VINParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData.OBJECT_CONTENT;
import com.motorola.camera.analytics.AlwaysAwareData.OBJECT_SOURCE;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.Event;
import com.motorola.camera.detector.results.tidbit.Geo;
import com.motorola.camera.detector.results.tidbit.Message;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.Text;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.Url;
import com.motorola.camera.detector.results.tidbit.WifiAp;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.mcf.McfBarcode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Utility functions for getting Tidbits from zxing Results
 */
public class ZxingResultParser {
    private static final String TAG = ZxingResultParser.class.getSimpleName();
    /**
     * Formats that are handled as 2D codes, whose rectangle is the bounding box of all detected
     * corner points; every other format is treated as a linear barcode.
     */
    private static final Set<BarcodeFormat> FORMATS_2D = EnumSet.of(
            BarcodeFormat.AZTEC,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.PDF_417,
            BarcodeFormat.QR_CODE);

    /**
     * Maps each zxing format to the analytics source tag passed to setType; a format missing from
     * this map gives a null source.
     */
    private static final Map<BarcodeFormat, OBJECT_SOURCE> mSourceAnalytics;

    static {
        // EnumMap keeps lookups keyed by enum ordinal and iterates in declaration order.
        mSourceAnalytics = new EnumMap<BarcodeFormat, OBJECT_SOURCE>(BarcodeFormat.class);
        mSourceAnalytics.put(BarcodeFormat.AZTEC, OBJECT_SOURCE.AZTEC);
        mSourceAnalytics.put(BarcodeFormat.CODABAR, OBJECT_SOURCE.CODABAR);
        mSourceAnalytics.put(BarcodeFormat.CODE_39, OBJECT_SOURCE.CODE_39);
        mSourceAnalytics.put(BarcodeFormat.CODE_93, OBJECT_SOURCE.CODE_93);
        mSourceAnalytics.put(BarcodeFormat.CODE_128, OBJECT_SOURCE.CODE_128);
        mSourceAnalytics.put(BarcodeFormat.DATA_MATRIX, OBJECT_SOURCE.DATA_MATRIX);
        mSourceAnalytics.put(BarcodeFormat.EAN_8, OBJECT_SOURCE.EAN_13);
        mSourceAnalytics.put(BarcodeFormat.EAN_13, OBJECT_SOURCE.EAN_13);
        mSourceAnalytics.put(BarcodeFormat.ITF, OBJECT_SOURCE.ITF);
        mSourceAnalytics.put(BarcodeFormat.MAXICODE, OBJECT_SOURCE.MAXICODE);
        mSourceAnalytics.put(BarcodeFormat.PDF_417, OBJECT_SOURCE.PDF_417);
        mSourceAnalytics.put(BarcodeFormat.QR_CODE, OBJECT_SOURCE.QR_CODE);
        mSourceAnalytics.put(BarcodeFormat.RSS_14, OBJECT_SOURCE.RSS_14);
        mSourceAnalytics.put(BarcodeFormat.RSS_EXPANDED, OBJECT_SOURCE.RSS_EXPANDED);
        mSourceAnalytics.put(BarcodeFormat.UPC_A, OBJECT_SOURCE.UPC_A);
        mSourceAnalytics.put(BarcodeFormat.UPC_E, OBJECT_SOURCE.UPC_E);
        mSourceAnalytics.put(
                BarcodeFormat.UPC_EAN_EXTENSION, OBJECT_SOURCE.UPC_EAN_EXTENSION);
    }

    private ZxingResultParser() {}

    /**
     * The source and rectangle are set before parseResult runs, and parseResult then fills mData
     * and the analytics type, so one call returns a fully populated Tidbit.
     */
    public static Tidbit createTidbit(McfBarcode barcode) {
        Result result = mcfBarcodeToResult(barcode);
        Tidbit tidbit = new Tidbit(getKey(result));
        if (FORMATS_2D.contains(result.getBarcodeFormat())) {
            // 2D code source
            tidbit.mSource = 2;
            tidbit.mImageRect = getRectAroundResultForQRCode(result.getResultPoints());
        } else {
            // linear barcode source
            tidbit.mSource = 0;
            tidbit.mImageRect = getRectAroundResultForBarcode(result.getResultPoints());
        }
        tidbit.mAlwaysAwareData.scanTime = barcode.getProcessingTime();
        tidbit.mBarcodeFormat = result.getBarcodeFormat();
        parseResult(tidbit, result);
        return tidbit;
    }

    /**
     * Builds a key from the format ordinal plus either the numeric value of the text or, when the
     * text is not a number, its length. For example "12345" gives ordinal + 12345 and "abc" gives
     * ordinal + 3, so two non-numeric codes of the same format and length share a key.
     */
    public static long getKey(Result result) {
        long key;
        try {
            key = result.getBarcodeFormat().ordinal() + Long.parseLong(result.getText());
        } catch (NumberFormatException e) {
            key = result.getBarcodeFormat().ordinal() + result.getText().length();
        }
        return key;
    }

    /**
     * Copies the detector's integer points into zxing ResultPoints so the rest of the class can
     * work on a standard Result.
     */
    private static Result mcfBarcodeToResult(McfBarcode barcode) {
        Result result;
        Point[] points = barcode.getPosition();
        ResultPoint[] rpoints = null;
        // A barcode with no positions leaves rpoints null, and both rect helpers return an empty
        // rect for it.
        if (points != null && points.length > 0) {
            rpoints = new ResultPoint[points.length];
            for (int i = 0; i < points.length; i++) {
                rpoints[i] = new ResultPoint(points[i].x, points[i].y);
            }
        }
        // Enum.valueOf needs the format string to match a BarcodeFormat constant name exactly; any
        // other string throws IllegalArgumentException.
        BarcodeFormat format = Enum.valueOf(
                BarcodeFormat.class, barcode.getFormat());
        result = new Result(
                barcode.getText(), barcode.getData(), rpoints, format);
        return result;
    }

    /**
     * Reads only the first two points, as the ends of a scan line. A vertical line gets a
     * 200-pixel-wide rect centred on its x; a horizontal line gets a 200-pixel-tall rect centred
     * on its y. A line that is neither vertical nor horizontal leaves all edges at zero.
     */
    private static Rect getRectAroundResultForBarcode(final ResultPoint[] positions) {
        boolean flip = false;
        float top = 0;
        float left = 0;
        float bottom = 0;
        float right = 0;
        if (positions == null) {
            return new Rect();
        }
        // Vertical case, traced: points (50,300) and (50,100) give top 300 and bottom 100, so flip
        // is true and the edges are swapped, giving Rect(-50, 100, 150, 300).
        if (positions[0].getX() == positions[1].getX()) {
            top = positions[0].getY();
            left = positions[0].getX() - 100.0f;
            bottom = positions[1].getY();
            right = positions[0].getX() + 100.0f;
            flip = top > bottom;
            top = (flip ? positions[1] : positions[0]).getY();
            bottom = (flip ? positions[0] : positions[1]).getY();
        } else if (positions[0].getY() == positions[1].getY()) {
            top = positions[0].getY() - 100.f;
            left = positions[0].getX();
            bottom = positions[0].getY() + 100.f;
            right = positions[1].getX();
            flip = left > right;
            left = (flip ? positions[1] : positions[0]).getX();
            right = (flip ? positions[0] : positions[1]).getX();
        }

        // The float edges are truncated toward zero when cast to int.
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * Zero marks an edge that has not been set yet, so the first valid point sets all four edges.
     * For example, (10,20), (110,20) and (10,120) give Rect(10, 20, 110, 120).
     */
    private static Rect getRectAroundResultForQRCode(final ResultPoint[] positions) {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;

        if (positions == null) {
            return new Rect();
        }
        // bounding box of all valid points
        for (ResultPoint position : positions) {
            // Points with a coordinate of -1 are skipped and add nothing to the box.
            if (position.getX() != -1.0f && position.getY() != -1.0f) {
                if (left == 0 || left > position.getX()) {
                    left = position.getX();
                }
                if (right == 0 || right < position.getX()) {
                    right = position.getX();
                }
                if (top == 0 || top > position.getY()) {
                    top = position.getY();
                }
                if (bottom == 0 || bottom < position.getY()) {
                    bottom = position.getY();
                }
            }
        }

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * The analytics type is set after the switch, so parsed types that have no case here still get
     * tagged, with UNKNOWN content, and leave mData untouched.
     */
    private static void parseResult(Tidbit tidbit, Result result) {
        if (Util.DEBUG) {
            Log.d(TAG, "parsing: " + result.getBarcodeFormat().name());
        }
        OBJECT_SOURCE objSource = mSourceAnalytics.get(result.getBarcodeFormat());
        OBJECT_CONTENT objContent = OBJECT_CONTENT.UNKNOWN;
        // ResultParser tries zxing's content parsers on the raw text; the returned object's type
        // picks the case below.
        ParsedResult parsedResult = ResultParser.parseResult(result);
        switch (parsedResult.getType()) {
            case ADDRESSBOOK: {
                parseContact(tidbit, (AddressBookParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.CONTACT;
                break;
            }

            case CALENDAR: {
                parseEvent(tidbit, (CalendarParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.CALENDAR_EVENT;
                break;
            }

            case EMAIL_ADDRESS: {
                parseMessage(tidbit, (EmailAddressParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.MESSAGE;
                break;
            }

            case GEO: {
                parseLocation(tidbit, (GeoParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.LOCATION;
                break;
            }

            case PRODUCT: {
                // Expanded (RSS) product results report the same PRODUCT type, so the runtime
                // class chooses which overload and cast to use.
                if (parsedResult instanceof ExpandedProductParsedResult) {
                    parseProduct(tidbit, (ExpandedProductParsedResult) parsedResult);
                } else {
                    parseProduct(tidbit, (ProductParsedResult) parsedResult);
                }
                objContent = OBJECT_CONTENT.PRODUCT;
                break;
            }

            case ISBN: {
                parseIsbn(tidbit, (ISBNParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.ISBN;
                break;
            }

            case SMS: {
                parseMessage(tidbit, (SMSParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.MESSAGE;
                break;
            }

            case TEL: {
                parseContact(tidbit, (TelParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.PHONE_NUMBER;
                break;
            }

            case TEXT: {
                // Code 128 text that is a valid Amazon code is treated as a product
                BarcodeFormat format = result.getBarcodeFormat();
                TextParsedResult textParsedResult = (TextParsedResult) parsedResult;
                // Only Code 128 text that AmazonSearch accepts becomes a product; Code 128 that
                // fails the check, and all other text, stays plain text.
                if (BarcodeFormat.CODE_128 == format && AmazonSearch.isValidCode128(textParsedResult.getText())) {
                    parseProduct(tidbit, textParsedResult);
                    objContent = OBJECT_CONTENT.PRODUCT;
                } else {
                    parseText(tidbit, textParsedResult);
                    objContent = OBJECT_CONTENT.TEXT;
                }
                break;
            }

            case URI: {
                parseUri(tidbit, (URIParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.URI;
                break;
            }

            case VIN: {
                parseVin(tidbit, (VINParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.VIN;
                break;
            }

            case WIFI: {
                parseWifi(tidbit, (WifiParsedResult) parsedResult);
                objContent = OBJECT_CONTENT.WIFI;
                break;
            }
        }

        tidbit.mAlwaysAwareData.setType(objSource, objContent);
    }

    /**
     * Copies every field of the vCard/MeCard-style result into a Contact; the arrays are assigned
     * as returned, not copied.
     */
    private static void parseContact(Tidbit tidbit, AddressBookParsedResult res) {
        if (res == null) {
            return;
        }
        Contact contact = new Contact();
        contact.names = res.getNames();
        contact.nicknames = res.getNicknames();
        contact.pronunciation = res.getPronunciation();
        contact.phoneNumbers = res.getPhoneNumbers();
        contact.phoneTypes = res.getPhoneTypes();
        contact.emails = res.getEmails();
        contact.emailTypes = res.getEmailTypes();
        contact.instantMessenger = res.getInstantMessenger();
        contact.note = res.getNote();
        contact.addresses = res.getAddresses();
        contact.addressTypes = res.getAddressTypes();
        contact.title = res.getTitle();
        contact.org = res.getOrg();
        contact.urls = res.getURLs();
        contact.birthday = res.getBirthday();
        contact.geo = res.getGeo();
        tidbit.mData = contact;
    }

    /**
     * A TEL result carries one number, so phoneNumbers is always a one-element array.
     */
    private static void parseContact(Tidbit tidbit, TelParsedResult res) {
        if (res == null) {
            return;
        }
        Contact contact = new Contact();
        if (PhoneNumberUtils.isGlobalPhoneNumber(res.getNumber())) {
            // U+200E
            contact.phoneNumbers = new String[] {
                    "\u200e" + res.getNumber() + "\u200e"
            };
        } else {
            contact.phoneNumbers = new String[] {
                    res.getNumber()
            };
        }
        tidbit.mData = contact;
        tidbit.mData = contact;
    }

    /**
     * Maps calendar fields one to one into an Event; the start and end values and their all-day
     * flags are copied unchanged.
     */
    private static void parseEvent(Tidbit tidbit, CalendarParsedResult res) {
        if (res == null) {
            return;
        }
        Event event;
        event = new Event();
        event.summary = res.getSummary();
        event.start = res.getStart();
        event.startAllDay = res.isStartAllDay();
        event.end = res.getEnd();
        event.endAllDay = res.isEndAllDay();
        event.location = res.getLocation();
        event.organizer = res.getOrganizer();
        event.attendees = res.getAttendees();
        event.description = res.getDescription();
        event.latitude = res.getLatitude();
        event.longitude = res.getLongitude();
        // -1000.1 marks a missing coordinate
        if (Double.isNaN(event.latitude)) {
            // The value lies outside the valid latitude and longitude range, so readers can detect
            // it instead of checking for NaN.
            event.latitude = -1000.1;
        }
        if (Double.isNaN(event.longitude)) {
            event.longitude = -1000.1;
        }
        tidbit.mData = event;
    }

    /**
     * Email results fill only email, subject and body, leaving the SMS fields of Message unset.
     */
    private static void parseMessage(Tidbit tidbit, EmailAddressParsedResult res) {
        if (res == null) {
            return;
        }
        Message message = new Message();
        message.email = res.getEmailAddress();
        message.subject = res.getSubject();
        message.body = res.getBody();
        tidbit.mData = message;
    }

    /**
     * SMS results fill numbers, vias, subject and body, leaving email unset, so one Message type
     * serves both sources.
     */
    private static void parseMessage(Tidbit tidbit, SMSParsedResult res) {
        if (res == null) {
            return;
        }
        Message message = new Message();
        message.numbers = res.getNumbers();
        message.vias = res.getVias();
        message.subject = res.getSubject();
        message.body = res.getBody();
        tidbit.mData = message;
    }

    /**
     * Copies latitude, longitude and altitude unchanged into a Geo.
     */
    private static void parseLocation(Tidbit tidbit, GeoParsedResult res) {
        if (res == null) {
            return;
        }
        Geo geo = new Geo();
        geo.latitude = res.getLatitude();
        geo.longitude = res.getLongitude();
        geo.altitude = res.getAltitude();
        tidbit.mData = geo;
    }

    /**
     * Uses the normalized ID, so an ID that zxing normalizes, such as a UPC-E code expanded to
     * UPC-A, is stored in its longer form.
     */
    private static void parseProduct(Tidbit tidbit, ProductParsedResult res) {
        if (res == null) {
            return;
        }
        Product product = new Product();
        product.productId = res.getNormalizedProductID();
        tidbit.mData = product;
    }

    /**
     * The expanded result keeps the raw product ID, with no normalization step.
     */
    private static void parseProduct(Tidbit tidbit, ExpandedProductParsedResult res) {
        if (res == null) {
            return;
        }
        Product product = new Product();
        product.productId = res.getProductID();
        tidbit.mData = product;
    }

    /**
     * The whole Code 128 text becomes the product ID.
     */
    private static void parseProduct(Tidbit tidbit, TextParsedResult res) {
        if (res == null) {
            return;
        }
        Product product = new Product();
        product.productId = res.getText();
        tidbit.mData = product;
    }

    /**
     * ISBN and VIN results reuse Product, so they share its actions and differ only in the
     * analytics content tag.
     */
    private static void parseIsbn(Tidbit tidbit, ISBNParsedResult res) {
        if (res == null) {
            return;
        }
        Product product = new Product();
        product.productId = res.getISBN();
        tidbit.mData = product;
    }

    private static void parseText(Tidbit tidbit, TextParsedResult res) {
        if (res == null) {
            return;
        }
        Text text = new Text();
        text.text = res.getText();
        // Locale is left unset when the result has no language tag.
        if (res.getLanguage() != null) {
            text.locale = Locale.forLanguageTag(res.getLanguage());
        }
        tidbit.mData = text;
    }

    private static void parseUri(Tidbit tidbit, URIParsedResult res) {
        if (res == null) {
            return;
        }
        Url url = new Url();
        url.url = res.getURI();
        tidbit.mData = url;
    }

    private static void parseVin(Tidbit tidbit, VINParsedResult res) {
        if (res == null) {
            return;
        }
        Product product = new Product();
        product.productId = res.getVIN();
        tidbit.mData = product;
    }

    /**
     * The password and encryption type are copied as plain strings, and the hidden flag is carried
     * over so a hidden network can still be joined by its SSID.
     */
    private static void parseWifi(Tidbit tidbit, WifiParsedResult res) {
        if (res == null) {
            return;
        }
        WifiAp wifi = new WifiAp();
        wifi.ssid = res.getSsid();
        wifi.networkEncryption = res.getNetworkEncryption();
        wifi.password = res.getPassword();
        wifi.hidden = res.isHidden();
        tidbit.mData = wifi;
    }
}
