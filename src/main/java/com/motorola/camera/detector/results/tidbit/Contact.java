/*
 * Holds contact fields read from a camera frame and turns them into user actions: an
 * insert-contact intent (optionally with the frame as photo), dial, SMS, email and map choices, a
 * shared vCard file, clipboard text, a title and detail text. Fields are public parallel arrays,
 * where entry i of a type array labels entry i of its value array, and the type array may be
 * shorter or hold null entries. getAllActions first rewrites phoneNumbers and phoneTypes through
 * removeDuplicatePhones, then asks each builder in a fixed order and keeps only non-null results.
 * The validArray and validString helpers gate almost every field before use.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.FrameData;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements ITidbitData over plain public fields filled by the caller; nothing here checks that
 * value and type arrays have matching lengths, so every reader bounds-checks the type index
 * itself.
 */
public class Contact implements ITidbitData
{
    private static final String TAG = "Contact";

    // vcard export constants
    private static final String VCARD_FILE_NAME = "vcard.vcf";
    /**
     * vCard 3.0 lines end in CRLF, so each complete line constant already carries it and field
     * lines append it.
     */
    private static final String VCARD_NEW_LINE = "\r\n";
    private static final String VCARD_BEGIN = "BEGIN:VCARD" + VCARD_NEW_LINE;
    private static final String VCARD_END = "END:VCARD" + VCARD_NEW_LINE;
    private static final String VCARD_VERSION = "VERSION:3.0" + VCARD_NEW_LINE;
    /**
     * N receives the names joined by semicolons and FN the same names joined by spaces, as built
     * in getShareAction.
     */
    private static final String VCARD_NAME = "N:";
    private static final String VCARD_FULLNAME = "FN:";
    private static final String VCARD_NICKNAME = "NICKNAME:";
    /**
     * TEL, EMAIL and ADR carry no colon because an optional ";TYPE=label" parameter is inserted
     * between the property name and the colon.
     */
    private static final String VCARD_TEL = "TEL";
    private static final String VCARD_EMAIL = "EMAIL";
    private static final String VCARD_ADDRESS = "ADR";
    private static final String VCARD_ORG = "ORG:";
    private static final String VCARD_TITLE = "TITLE:";
    private static final String VCARD_BDAY = "BDAY:";
    private static final String VCARD_URL = "URL:";
    private static final String VCARD_GEO = "GEO:";
    private static final String VCARD_TYPE = "TYPE=";
    private static final String VCARD_NOTE = "NOTE:";

    /**
     * Matches a CRLF pair first, then a lone CR or LF, so a Windows line break becomes one escape
     * rather than two.
     */
    private static final String VCARD_NEWLINE_SEARCH = "\\r\\n|\\r|\\n";
    /**
     * As a regex replacement this yields a literal backslash followed by n, so a real line break
     * in a field becomes the two characters \n inside one vCard line.
     */
    private static final String VCARD_NEWLINE_REPLACE = "\\\\n";

    /**
     * Holds backslash, comma and semicolon; backslash is first so vcardEscape doubles original
     * backslashes before adding new ones for comma and semicolon, which would otherwise be doubled
     * again.
     */
    private static final String VCARD_ESCAPE_CHARS = "\\,;";

    /**
     * Joins address entries in the copy text, where other multi-value fields use the localized
     * list delimiter.
     */
    private static final String NEW_LINE = "\n";

    // Phone type labels
    public static final String TYPE_FAX = "Fax";
    /**
     * Matched exactly and case-sensitively by the switch in getPhoneType; any other label falls
     * through to the other type.
     */
    public static final String TYPE_MOBILE = "Mobile";
    public static final String TYPE_WORK = "Work";
    public static final String TYPE_HOME = "Home";

    /**
     * Maximum JPEG quality, used when compressing the contact photo.
     */
    private static final int DEFAULT_JPEG_QUALITY = 100;

    /**
     * Side length in pixels of the square contact photo; both the scaled frame and the compression
     * rectangle use it.
     */
    private static final int CONTACT_IMAGE_MAX_DIM = 720;

    /**
     * Maps slot 0, 1 and 2 to the primary, secondary and tertiary Insert extra keys as {value key,
     * type key}; only three slots exist, so getContactAction stops at index 2.
     */
    private static final SparseArray<String[]> mNumberExtras;
    private static final SparseArray<String[]> mEmailExtras;
    /**
     * Matches every non-digit, so replacing matches with nothing leaves only the digits used to
     * compare phone numbers.
     */
    public static final String NUMERIC_REGEX = "[^0-9]";

    /**
     * Intent extra asking the contacts editor to close once the new contact is saved.
     */
    private static final String FINISH_CONTACTS_ACTIVITY = "finishActivityOnSaveCompleted";
    static {
        mNumberExtras = new SparseArray<String[]>();
        mNumberExtras.put(0, new String[] {Insert.PHONE, Insert.PHONE_TYPE});
        mNumberExtras.put(1, new String[] {Insert.SECONDARY_PHONE, Insert.SECONDARY_PHONE_TYPE});
        mNumberExtras.put(2, new String[] {Insert.TERTIARY_PHONE, Insert.TERTIARY_PHONE_TYPE});

        mEmailExtras = new SparseArray<String[]>();
        mEmailExtras.put(0, new String[] {Insert.EMAIL, Insert.EMAIL_TYPE});
        mEmailExtras.put(1, new String[] {Insert.SECONDARY_EMAIL, Insert.SECONDARY_EMAIL_TYPE});
        mEmailExtras.put(2, new String[] {Insert.TERTIARY_EMAIL, Insert.TERTIARY_EMAIL_TYPE});
    }

    public String[] names; // <"FN:">
    public String[] nicknames; // <"NICKNAME:">
    public String pronunciation;
    public String[] phoneNumbers; // <"TEL:">
    /**
     * Labels such as Mobile or Work aligned by index with phoneNumbers; an entry may be null or
     * the array shorter than phoneNumbers.
     */
    public String[] phoneTypes;
    public String[] emails; // <"EMAIL:">
    public String[] emailTypes;
    public String instantMessenger;
    public String note; // <"NOTE:">
    public String[] addresses; // <"ADR:">
    public String[] addressTypes;
    public String org; // <"ORG:">
    public String birthday; // <"BDAY:">
    public String title;

    public String[] urls; // <"URL:">

    /**
     * Expected to hold latitude then longitude; the map action needs exactly two non-empty
     * entries, the vCard export at least two.
     */
    public String[] geo; // <"GEO:">
    /**
     * Detail text is the copy text built without the names section; an empty string replaces null
     * when no section was produced.
     */
    @Override
    public String getDetailsString() {
        String copyString = getCopyString(false);
        return (copyString == null) ? "" : copyString;
    }


    @Override
    public ITidbitData.Kind getKind() {
        return ITidbitData.Kind.Contact;
    }

    /**
     * Builds an ACTION_INSERT contact intent: names, up to three emails and phones, IM, company,
     * title and notes go in as Insert extras, while addresses and URLs go in as DATA rows. Returns
     * null unless at least one extra beyond the finish flag was set and some activity handles the
     * intent; addresses and URLs do not set valid on their own, so a contact with only those
     * yields null.
     */
    public static TidbitAction getContactAction(Contact contact) {

        boolean valid = false;

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(Contacts.CONTENT_TYPE);
        intent.putExtra(FINISH_CONTACTS_ACTIVITY, true);

        // valid is for intents with an actual value beyond the finishActivityOnSaveCompleted value
        // the data Intent extra is for data that must be added to the db providing index/type/data
        // values
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();

        // Names are joined with single spaces, so {"Ann", "Lee"} becomes the name extra "Ann Lee".
        if (validArray(contact.names)) {
            valid = true;

            StringBuilder nameBuilder = new StringBuilder();

            for (String name : contact.names) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append(" ");
                }
                nameBuilder.append(name);
            }
            intent.putExtra(Insert.NAME, nameBuilder.toString());
        }

        if (validArray(contact.emails)) {
            // Index i picks the slot, so an empty entry leaves its slot unused instead of shifting
            // later emails: {"", "b@x"} puts b@x under the secondary email key and sets no
            // primary.
            for (int i = 0; i < contact.emails.length && i < 3; i++) {
                String email = contact.emails[i];
                if (validString(email)) {
                    valid = true;
                    intent.putExtra(mEmailExtras.get(i)[0], email);
                    if (validArray(contact.emailTypes) && i < contact.emailTypes.length) {
                        intent.putExtra(mEmailExtras.get(i)[1], contact.emailTypes[i]);
                    }
                }
            }
        }

        if (validArray(contact.phoneNumbers)) {
            // Same slot rule as emails: at most three phones, with an empty entry leaving its slot
            // unused.
            for (int i = 0; i < contact.phoneNumbers.length && i < 3; i++) {
                String phone = contact.phoneNumbers[i];
                if (validString(phone)) {
                    valid = true;
                    intent.putExtra(mNumberExtras.get(i)[0], phone);
                    // known types are passed as their integer value, any other type is passed
                    // as its label
                    if (validArray(contact.phoneTypes) &&
                            i < contact.phoneTypes.length &&
                            contact.phoneTypes[i] != null) {
                        // Known labels go in as the integer type, e.g. Mobile becomes
                        // Phone.TYPE_MOBILE; an unknown label such as Cell maps to TYPE_OTHER, so
                        // the label text itself is put instead.
                        int type = getPhoneType(contact.phoneTypes[i]);
                        if (type != Phone.TYPE_OTHER) {
                            intent.putExtra(mNumberExtras.get(i)[1], type);
                        } else {
                            intent.putExtra(mNumberExtras.get(i)[1], contact.phoneTypes[i]);
                        }
                    }
                }
            }
        }

        if (validArray(contact.addresses)) {
            // Addresses have no three-slot limit because each becomes its own DATA row.
            for (int i = 0; i < contact.addresses.length; i++) {
                if (validString(contact.addresses[i])) {
                    ContentValues address = new ContentValues();
                    address.put(Contacts.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    address.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                            contact.addresses[i]);
                    if (validArray(contact.addressTypes) &&
                            i < contact.addressTypes.length &&
                            validString(contact.addressTypes[i])) {
                        // For a labeled address the row uses the custom postal type in DATA2 and
                        // carries the label text in DATA3.
                        address.put(Contacts.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                        address.put(Contacts.Data.DATA3, contact.addressTypes[i]);
                    }
                    data.add(address);
                }
            }
        }

        if (validString(contact.instantMessenger)) {
            valid = true;
            intent.putExtra(Insert.IM_HANDLE, contact.instantMessenger);
        }

        if (validString(contact.org)) {
            valid = true;
            intent.putExtra(Insert.COMPANY, contact.org);
        }

        if (validString(contact.title)) {
            valid = true;
            intent.putExtra(Insert.JOB_TITLE, contact.title);
        }

        if (validString(contact.note)) {
            valid = true;
            intent.putExtra(Insert.NOTES, contact.note);
        }

        // pronunciation not supported

        if (validArray(contact.urls)) {
            for (String urlString : contact.urls) {
                if (validString(urlString)) {
                    ContentValues url = new ContentValues();
                    url.put(Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    // The URL text is passed through Url.getUri and stored in its string form.
                    url.put(ContactsContract.CommonDataKinds.Website.URL, Url.getUri(urlString).toString());
                    data.add(url);
                }
            }
        }

        // DATA is added only when at least one address or URL row exists.
        if (!data.isEmpty()) {
            intent.putParcelableArrayListExtra(Insert.DATA, data);
        }

        return (valid && TidbitAction.isSupported(intent)) ? new IntentAction(TidbitAction.Resource.CONTACT, intent) : null;
    }

    /**
     * If the tidbit has a frame, this will add the image to the intent Data provided
     * by the supplied IntentAction
     * @param tidbit - the tidbit that has a contact
     * @param intentAction - the IntentAction produced for contacts
     * @return - the IntentAction provided or a new intent with the contact image added as data
     */
    public static IntentAction getContactActionWithImage(Tidbit tidbit, IntentAction intentAction) {

        IntentAction result = intentAction;
        // With no frame the supplied action is returned as it is.
        if (tidbit.mFrame != null) {
            // Grab the intent and add the image
            Intent intent = intentAction.getData();

            // Existing DATA rows, such as addresses and URLs, are kept and the photo row is
            // appended after them.
            ArrayList<ContentValues> data =
                    intent.getParcelableArrayListExtra(Insert.DATA);

            if (data == null) {
                data = new ArrayList<ContentValues>();
            }

            // The frame is made a square of CONTACT_IMAGE_MAX_DIM pixels and the whole square is
            // compressed to JPEG into this buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // use YuvImage to convert into a Jpeg
            // Note that the rotate occurs on the byteArray before converting to jpeg.
            squareYuvImageFromFrameData(CONTACT_IMAGE_MAX_DIM, tidbit.mFrame)
                    .compressToJpeg(new android.graphics.Rect(0, 0, CONTACT_IMAGE_MAX_DIM,
                            CONTACT_IMAGE_MAX_DIM), DEFAULT_JPEG_QUALITY, out);
            final byte[] data2 = out.toByteArray();

            ContentValues contacts = new ContentValues();
            contacts.put(Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            // DATA15 holds the photo bytes for the Photo item type.
            contacts.put(ContactsContract.Data.DATA15, data2);
            data.add(contacts);

            intent.putParcelableArrayListExtra(Insert.DATA, data);
            // If no activity handles the updated intent, the action passed in is returned.
            if (TidbitAction.isSupported(intent)) {
                result = new IntentAction(TidbitAction.Resource.CONTACT,
                        intent);
            }
        }
        return result;
    }

    /**
     * Scales the frame to dimension by dimension, rotates it by the frame's orientation and wraps
     * the bytes as an NV21 image whose row strides all equal dimension. Because the image is
     * square, rotating by a quarter turn keeps the same width and height, so the declared size
     * still matches the bytes.
     */
    private static YuvImage squareYuvImageFromFrameData(int dimension, FrameData frame) {
        FrameData adjusted = frame.scaleDown(dimension, dimension);
        byte[] b = adjusted.rotate(frame.getOrientation()).getFrame().array();
        return new YuvImage(b, ImageFormat.NV21, dimension, dimension, new int[] {dimension,
                dimension, dimension});
    }

    /**
     * Will get the contacts preferred Phone Type as an integer. Currently based on: Google types
     * but will default to Other if the type is not known.
     * 
     * @param phoneType - the phone type label
     */
    private static int getPhoneType(String phoneType) {
        // A String switch throws on null, so callers check the label for null before calling.
        switch (phoneType) {
            case TYPE_FAX:
                return Phone.TYPE_FAX_WORK;
            case TYPE_MOBILE:
                return Phone.TYPE_MOBILE;
            case TYPE_WORK:
                return Phone.TYPE_WORK;
            case TYPE_HOME:
                return Phone.TYPE_HOME;
            default:
                break;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * Will get one dial or sms action which contains all of the phone numbers as resources
     * 
     * @param contact - the contact to get the phone numbers from
     * @return the dial or sms action, or null if the contact has no phone numbers
     */
    public static TidbitAction getDialOrSmsAction(Contact contact,
            TidbitAction.Resource mode) {

        TidbitAction action = null;
        // One intent per number: smsto for SMS mode and tel with ACTION_DIAL for any other mode. A
        // number is offered only when some activity handles its intent and the device reports
        // telephony; a label reads like "Mobile: 5551234" when a type exists, otherwise just the
        // number.
        if (validArray(contact.phoneNumbers)) {

            List<Pair<String, Intent>> resources = new ArrayList<Pair<String, Intent>>();
            for (int i = 0; i < contact.phoneNumbers.length; i++) {
                Intent intent = null;
                if (mode == TidbitAction.Resource.SMS) {
                    intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.fromParts("smsto", contact.phoneNumbers[i], null));
                } else {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.fromParts("tel", contact.phoneNumbers[i], null));
                }
                if (TidbitAction.isSupported(intent) && hasTelephonyFeature()) {
                    if (contact.phoneTypes != null &&
                            i < contact.phoneTypes.length &&
                            contact.phoneTypes[i] != null &&
                            !contact.phoneTypes[i].isEmpty()) {
                        resources.add(new Pair<String, Intent>(contact.phoneTypes[i] + ": " +
                                contact.phoneNumbers[i], intent));
                    } else {
                        resources.add(new Pair<String, Intent>(contact.phoneNumbers[i], intent));
                    }
                }
            }
            // Called even if every number was skipped, so the result for an empty list is up to
            // buildMultiIntentAction.
            action = MultiIntentAction.buildMultiIntentAction(mode, resources);
        }
        return action;
    }

    /**
     * Will get the email action from the contact. Only one option supported currently
     * 
     * @param contact - the contact to get the email from
     * @return the TidbitAction on the contact for email addresses
     */
    public static TidbitAction getEmailAction(Contact contact) {

        TidbitAction action = null;

        // The gate checks only that the first email is non-empty; after it every entry gets its
        // own intent.
        if (validArray(contact.emails) && contact.emails[0] != null && !contact.emails[0].isEmpty()) {

            List<Pair<String, Intent>> resources = new ArrayList<Pair<String, Intent>>();
            for (int i = 0; i < contact.emails.length; i++) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.fromParts("mailto", contact.emails[i], null));
                // The address is carried both as the mailto data and as the EXTRA_EMAIL array.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    contact.emails[i]
                });

                if (TidbitAction.isSupported(intent)) {
                    if (validArray(contact.emailTypes) &&
                            i < contact.emailTypes.length &&
                            validString(contact.emailTypes[i])) {
                        resources.add(new Pair<String, Intent>(contact.emailTypes[i] + ": " +
                                contact.emails[i], intent));
                    } else {
                        resources.add(new Pair<String, Intent>(contact.emails[i], intent));
                    }
                }
            }
            action = MultiIntentAction.buildMultiIntentAction(TidbitAction.Resource.EMAIL, resources);
        }
        return action;

    }

    /**
     * Prefers a single geo point: with exactly two non-empty geo entries it returns one location
     * intent, or null if nothing handles it, without trying addresses. Otherwise each non-empty
     * address becomes a geo search choice.
     */
    public static TidbitAction getMapAction(Contact contact) {

        TidbitAction action = null;

        if (contact.geo != null &&
                contact.geo.length == 2 &&
                validString(contact.geo[0]) &&
                validString(contact.geo[1])) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Latitude and longitude are joined with a comma as the scheme-specific part of a geo
            // URI.
            intent.setData(Uri.fromParts("geo", contact.geo[0] + "," + contact.geo[1], null));
            if (TidbitAction.isSupported(intent)) {
                action = new IntentAction(TidbitAction.Resource.LOCATION, intent);
            }
        } else if (validArray(contact.addresses)) {
            // support if the contact provides location instead...
            List<Pair<String, Intent>> resources = new ArrayList<Pair<String, Intent>>();
            for (int i = 0; i < contact.addresses.length; i++) {
                if (validString(contact.addresses[i])) {
                    // The address is URL-encoded into a search query on a 0,0 geo URI, e.g. "1
                    // Main St" becomes the query "1%20Main%20St".
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(contact.addresses[i]))));
                    if (TidbitAction.isSupported(intent)) {
                        if (validArray(contact.addressTypes) &&
                                i < contact.addressTypes.length &&
                                validString(contact.addressTypes[i])) {
                            resources.add(new Pair<String, Intent>(contact.addressTypes[i] + ": " +
                                    contact.addresses[i], intent));
                        } else {
                            resources.add(new Pair<String, Intent>(contact.addresses[i], intent));
                        }
                    }
                }
            }
            action = MultiIntentAction.buildMultiIntentAction(TidbitAction.Resource.LOCATION, resources);
        }

        return action;
    }

    private static boolean hasTelephonyFeature() {
        // Checks the device feature through the application's base context, so it works without an
        // activity.
        Context context = CameraApp.getInstance().getBaseContext();
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * @return list of actions for this tidbit
     */
    @Override
    public List<TidbitAction> getAllActions() {
        // Runs first because the contact, dial, SMS, copy and share builders all read
        // phoneNumbers; it changes this object's fields. The list order is contact, dial, email,
        // SMS, URL, share, copy, map.
        removeDuplicatePhones();
        TidbitAction action = null;
        List<TidbitAction> actions = new ArrayList<TidbitAction>();

        action = Contact.getContactAction(this);
        if (action != null) {
            actions.add(action);
        }

        action = Contact.getDialOrSmsAction(this, TidbitAction.Resource.DIAL);
        if (action != null) {
            actions.add(action);
        }

        action = Contact.getEmailAction(this);
        if (action != null) {
            actions.add(action);
        }

        action = Contact.getDialOrSmsAction(this, TidbitAction.Resource.SMS);
        if (action != null) {
            actions.add(action);
        }

        action = getUrlAction();
        if (action != null) {
            actions.add(action);
        }

        action = getShareAction();
        if (action != null) {
            actions.add(action);
        }

        action = getCopyAction();
        if (action != null) {
            actions.add(action);
        }

        action = Contact.getMapAction(this);
        if (action != null) {
            actions.add(action);
        }

        return actions;
    }

    /**
     * @return the title string for the tidbit
     */
    @Override
    public String getTitleString() {
        String titleString;
        // Uses the first name entry; otherwise the localized generic contact label.
        if (validArray(names) && names[0] != null && !names[0].isEmpty()) {
            titleString = names[0];
        } else {
            titleString = CameraApp.getInstance().getString(R.string.aware_info_contact);
        }
        return titleString;
    }

    /**
     * @return The action that copies the contact details to the clipboard
     */
    @Override
    public TidbitAction getCopyAction() {
        TidbitAction action = null;
        // Passing true includes the names section; with no section at all no clipboard action is
        // made.
        String copyString = getCopyString(true);
        Resources resources = CameraApp.getInstance().getResources();
        String appLabel = resources.getString(R.string.app_name);

        if (copyString != null) {
            action = new ClipboardAction(ClipData.newPlainText(appLabel, copyString));
        }

        return action;
    }

    /**
     * @return The string to be copied and pasted when in Copy mode
     */
    private String getCopyString(boolean copy) {
        // Each addToCopyString call adds one labeled section to copyStrings; array fields are
        // joined with delim inside their section. Sections are then joined with newlines.
        ArrayList<String> copyStrings = new ArrayList<>();
        CameraApp cameraApp = CameraApp.getInstance();
        String delim = cameraApp.getString(R.string.aware_copy_delim_list);
        try {
            // Only the clipboard text carries names; the details text leaves them out.
            if (copy) {
                TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_contact_name),
                        names, delim);
            }
            TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_contact_nickname),
                    nicknames, delim);
            TidbitAction.addToCopyString(copyStrings,
                    cameraApp.getString(R.string.aware_copy_contact_pronunciation), pronunciation);

            if (validArray(phoneNumbers)) {
                String[] numbers = new String[phoneNumbers.length];
                for (int i = 0; i < numbers.length; i++) {
                    String n = phoneNumbers[i];
                    // A number without a usable type keeps an empty suffix, so it appears on its
                    // own; otherwise the aware_copy_type format string is filled with the label
                    // and appended.
                    String type = ""; //NON-NLS
                    if (phoneTypes != null && i < phoneTypes.length &&
                            validString(phoneTypes[i])) {
                        type = String.format(
                                CameraApp.getInstance()
                                        .getString(R.string.aware_copy_type), phoneTypes[i]);
                    }
                    numbers[i] = n + type;
                }
                TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_number),
                        numbers, delim);
            }
            if (validArray(emails)) {
                String[] emailsWithType = new String[emails.length];
                for (int i = 0; i < emailsWithType.length; i++) {
                    String e = emails[i];
                    String type = ""; //NON-NLS
                    if (emailTypes != null && i < emailTypes.length &&
                            validString(emailTypes[i])) {
                        type = String.format(
                                CameraApp.getInstance().getString(
                                        R.string.aware_copy_type),
                                emailTypes[i]);
                    }

                    emailsWithType[i] = e + type;
                }
                TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_email),
                        emailsWithType, delim);
            }
            TidbitAction.addToCopyString(copyStrings,
                    cameraApp.getString(R.string.aware_copy_contact_im), instantMessenger);
            TidbitAction.addToCopyString(copyStrings,
                    cameraApp.getString(R.string.aware_copy_contact_note), note);
            if (validArray(addresses)) {
                String[] addressesWithType;
                addressesWithType = new String[addresses.length];
                for (int i = 0; i < addressesWithType.length; i++) {
                    String a = addresses[i];
                    String type = ""; //NON-NLS
                    if (addressTypes != null && i < addressTypes.length &&
                            validString(addressTypes[i])) {
                        type = String.format(
                                CameraApp.getInstance()
                                        .getString(R.string.aware_copy_type),
                                addressTypes[i]);
                    }
                    addressesWithType[i] = a + type;
                }
                // Addresses are joined by line breaks instead of the list delimiter.
                TidbitAction.addToCopyString(copyStrings,
                        cameraApp.getString(R.string.aware_copy_contact_address), addressesWithType,
                        NEW_LINE);
            }
            TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_contact_company),
                    org);
            TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_contact_title),
                    title);
            TidbitAction.addToCopyString(copyStrings,
                    cameraApp.getString(R.string.aware_copy_contact_birthday), birthday);
            TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_contact_url),
                    urls, delim);
            TidbitAction.addToCopyString(copyStrings, cameraApp.getString(R.string.aware_copy_gps), geo, delim);

        } catch (NullPointerException e) {
            // Sections added before the exception stay in copyStrings, so a partial text is still
            // returned.
            if (Util.DEBUG) Log.d(TAG, "NPE: " + e);
        }

        String copyString = null;
        // A newline is added between sections only if the previous one does not already end in
        // one, and never after the last: {"A", "B\n", "C"} gives "A\nB\nC".
        if (copyStrings.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < copyStrings.size(); i++) {
                builder.append(copyStrings.get(i));
                if (i < copyStrings.size() - 1) {
                    if (builder.charAt(builder.length() - 1) != '\n') {
                        builder.append('\n');
                    }
                }
            }
            copyString = builder.toString();
        }
        return copyString;
    }

    /**
     * @return The action to launch the first URL
     */
    public TidbitAction getUrlAction() {
        TidbitAction action = null;
        // Only the first URL is used; if it is empty, later URLs are ignored and null is returned.
        if (validArray(urls) && validString(urls[0])) {
            action = Url.getUrlAction(urls[0]);
        }
        return action;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> allActionsInfo = new ArrayList<String>();
        StringBuilder allInfo = new StringBuilder();

        allInfo.append(CameraApp.getInstance().getString(R.string.aware_info_contact));
        allInfo.append(":");
        allInfo.append(" ");
        if (validArray(names) && validString(names[0])) {
            allInfo.append(names[0]);
        } else if (validArray(phoneNumbers) && validString(phoneNumbers[0])) {
            allInfo.append(phoneNumbers[0]);
        } else if (validArray(emails) && validString(emails[0])) {
            allInfo.append(emails[0]);
        } else if (validArray(urls) && validString(urls[0])) {
            allInfo.append(urls[0]);
        }

        allActionsInfo.add(allInfo.toString());
        return allActionsInfo;
    }

    /**
     * Keeps the first spelling of each number by digits only: "(555) 123-4567" and "555.123.4567"
     * both reduce to 5551234567, so the second is dropped along with its type. Null and empty
     * numbers are dropped too, but only when there are at least two entries; arrays of zero or one
     * are left untouched.
     */
    public void removeDuplicatePhones() {

        if (phoneNumbers == null || phoneNumbers.length <= 1) {
            return;
        }

        ArrayList<String> uniquePhones = new ArrayList<String>();
        ArrayList<String> uniqueTypes = new ArrayList<String>();
        Set<String> phoneSet = new HashSet<String>();

        for (int i = 0; i < phoneNumbers.length; i++) {
            if (phoneNumbers[i] == null || phoneNumbers[i].isEmpty()) {
                continue;
            }
            // A number with no digits reduces to an empty string, so all such numbers collapse
            // into the first of them.
            String phoneDigits = phoneNumbers[i].replaceAll(NUMERIC_REGEX, "");

            if (!phoneSet.contains(phoneDigits)) {
                uniquePhones.add(phoneNumbers[i]);
                // A type is kept only alongside a kept number; a missing type is kept as null.
                if (phoneTypes != null) {
                    uniqueTypes.add(phoneTypes.length > i ? phoneTypes[i] : null);
                }
            } else if (Util.DEBUG) {
                Log.d(TAG, "Removing duplicate phone number: " + phoneNumbers[i]);
            }
            // Adding an existing key leaves the set unchanged, so this runs for kept and dropped
            // numbers alike.
            phoneSet.add(phoneDigits);
        }

        // The field is replaced with a new array, so any other holder of the old array keeps the
        // old entries.
        phoneNumbers = uniquePhones.toArray(new String[uniquePhones.size()]);
        // phoneTypes is replaced whenever it exists, so it stays aligned with phoneNumbers.
        if (phoneTypes != null) {
            phoneTypes = uniqueTypes.toArray(new String[uniqueTypes.size()]);
        }
    }

    @Override
    public TidbitAction getShareAction() {

        // A vCard is produced only when names holds at least one entry and external storage is
        // mounted.
        if (names == null || names.length == 0) {
            return null;
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        String vcf = VCARD_FILE_NAME;

        // The same file name in the external cache directory is used each time, and FileWriter
        // overwrites it.
        File vcardFile = new File(CameraApp.getInstance().getExternalCacheDir(), vcf);

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(vcardFile));

            writer.write(VCARD_BEGIN);
            writer.write(VCARD_VERSION);
            if (validArray(names)) {
                // Empty names are skipped; {"Ann", "Lee"} writes "N:Ann;Lee" and "FN:Ann Lee". If
                // every entry is empty, both lines are written with no value.
                StringBuilder nameBuilder = new StringBuilder();
                StringBuilder fullNameBuilder = new StringBuilder();
                for (String name : names) {
                    if (validString(name)) {
                        if (nameBuilder.length() > 0) {
                            nameBuilder.append(" ");
                            fullNameBuilder.append(";");
                        }
                        nameBuilder.append(Contact.vcardEscape(name));
                        fullNameBuilder.append(Contact.vcardEscape(name));
                    }
                }
                writer.write(VCARD_NAME + fullNameBuilder.toString() + VCARD_NEW_LINE);
                writer.write(VCARD_FULLNAME + nameBuilder.toString() + VCARD_NEW_LINE);
            }
            if (validArray(nicknames)) {
                StringBuilder nickNameBuilder = new StringBuilder();
                for (String nickname : nicknames) {
                    if (validString(nickname)) {
                        if (nickNameBuilder.length() > 0) {
                            // Nicknames are joined by commas after escaping, so a comma inside a
                            // nickname stays escaped and does not split it.
                            nickNameBuilder.append(",");
                        }
                        nickNameBuilder.append(Contact.vcardEscape(nickname));
                    }
                }

                writer.write(VCARD_NICKNAME + nickNameBuilder.toString() + VCARD_NEW_LINE);
            }
            if (validArray(emails)) {
                for (int i = 0; i < emails.length; i++) {
                    String email = emails[i];
                    if (validString(email)) {
                        if (emailTypes != null && i < emailTypes.length && validString(emailTypes[i])) {
                            writer.write(VCARD_EMAIL + ";" + VCARD_TYPE + emailTypes[i] + ":" +
                                    email + VCARD_NEW_LINE);
                        } else {
                            writer.write(VCARD_EMAIL + ":" + email + VCARD_NEW_LINE);
                        }
                    }
                }
            }
            if (validArray(phoneNumbers)) {
                for (int i = 0; i < phoneNumbers.length; i++) {
                    String phone = phoneNumbers[i];
                    if (validString(phone)) {
                        if (phoneTypes != null && i < phoneTypes.length && validString(phoneTypes[i])) {
                            // Note: type = TYPE_[HOME/WORK/etc] for v3's but could be X-<TYPE> for
                            // v1/v2's;
                            // not supporting this case at the moment
                            writer.write(VCARD_TEL + ";" + VCARD_TYPE + phoneTypes[i] + ":" +
                                    Contact.vcardEscape(phone) + VCARD_NEW_LINE);
                        } else {
                            writer.write(VCARD_TEL + ":" + Contact.vcardEscape(phone) + VCARD_NEW_LINE);
                        }
                    }
                }
            }
            if (validArray(addresses)) {
                for (int i = 0; i < addresses.length; i++) {
                    String add = addresses[i];
                    if (validString(add)) {
                        if (addressTypes != null && i < addressTypes.length &&
                                validString(addressTypes[i])) {
                            writer.write(VCARD_ADDRESS + ";" + VCARD_TYPE + addressTypes[i] + ":" +
                                    Contact.vcardEscape(add) + VCARD_NEW_LINE);
                        } else {
                            writer.write(VCARD_ADDRESS + ":" + Contact.vcardEscape(add) + VCARD_NEW_LINE);
                        }
                    }
                }
            }
            if (validArray(urls)) {
                for (String url : urls) {
                    if (validString(url)) {
                        writer.write(VCARD_URL + url + VCARD_NEW_LINE);
                    }
                }
            }
            // Any array with at least two valid entries passes here; only the first two are
            // written, separated by a semicolon.
            if (geo != null && geo.length > 1 && validString(geo[0]) && validString(geo[1])) { // need
                                                                                               // 2
                                                                                               // for
                                                                                               // lat
                                                                                               // and
                                                                                               // long
                writer.write(VCARD_GEO + geo[0] + ";" + geo[1] + VCARD_NEW_LINE);
            }
            if (validString(org)) {
                writer.write(VCARD_ORG + Contact.vcardEscape(org) + VCARD_NEW_LINE);
            }
            if (validString(title)) {
                writer.write(VCARD_TITLE + Contact.vcardEscape(title) + VCARD_NEW_LINE);
            }
            if (validString(birthday)) {
                writer.write(VCARD_BDAY + Contact.vcardEscape(birthday) + VCARD_NEW_LINE);
            }
            if (validString(note)) {
                writer.write(VCARD_NOTE + Contact.vcardEscape(note) + VCARD_NEW_LINE);
            }

            writer.write(VCARD_END);
        } catch (IOException IOe) {
            if (Util.DEBUG) Log.d(TAG, "VCard IOException:" + IOe);
            return null;
        } finally {
            if (writer != null) {
                Util.closeSilently(writer);
            }
        }

        // Shares the file as a text/x-vcard stream whose URI comes from Util.getUriForFile for
        // this intent.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/x-vcard");
        share.putExtra(Intent.EXTRA_STREAM, Util.getUriForFile(share, vcardFile));

        return (TidbitAction.isSupported(share)) ? new IntentAction(TidbitAction.Resource.SHARE, share) : null;
    }

    @Override
    public int getFieldsCount() {
        int count = 0;
        count += names != null ? names.length : 0;
        count += nicknames != null ? nicknames.length : 0;
        count += pronunciation != null ? 1 : 0;
        count += phoneNumbers != null ? phoneNumbers.length : 0;
        count += emails != null ? emails.length : 0;
        count += instantMessenger != null ? 1 : 0;
        count += note != null ? 1 : 0;
        count += addresses != null ? addresses.length : 0;
        count += org != null ? 1 : 0;
        count += birthday != null ? 1 : 0;
        count += title != null ? 1 : 0;
        count += urls != null ? urls.length : 0;
        count += geo != null ? geo.length : 0;
        return count;
    }

    @Override
    public String toString() {

        return "Contact" + "{" +
                "names=" + Arrays.toString(names) +
                ", nicknames=" + Arrays.toString(nicknames) +
                ", pronunciation='" + pronunciation + '\'' +
                ", phoneNumbers=" + Arrays.toString(phoneNumbers) +
                ", phoneTypes=" + Arrays.toString(phoneTypes) +
                ", emails=" + Arrays.toString(emails) +
                ", emailTypes=" + Arrays.toString(emailTypes) +
                ", instantMessenger='" + instantMessenger + '\'' +
                ", note='" + note + '\'' +
                ", addresses=" + Arrays.toString(addresses) +
                ", addressTypes=" + Arrays.toString(addressTypes) +
                ", org='" + org + '\'' +
                ", birthday='" + birthday + '\'' +
                ", title='" + title + '\'' +
                ", urls=" + Arrays.toString(urls) +
                ", geo=" + Arrays.toString(geo) +
                '}';
    }

    /**
     * Prefixes each backslash, comma and semicolon with a backslash, then turns line breaks into a
     * literal \n: "Smith, Jr; MD" becomes "Smith\, Jr\; MD". A null field throws.
     */
    public static String vcardEscape(String field) {
        String x = field;
        for (int i = 0; i < VCARD_ESCAPE_CHARS.length(); i++) {
            String s = VCARD_ESCAPE_CHARS.substring(i, i + 1);
            x = x.replace(s, "\\" + s);
        }
        return x.replaceAll(VCARD_NEWLINE_SEARCH, VCARD_NEWLINE_REPLACE);
    }

    /**
     * True for any non-empty array even if all its entries are null or empty, so callers still
     * check entries one by one.
     */
    public static boolean validArray(Object[] o) {
        return o != null && o.length > 0;
    }

    /**
     * True only for a non-null string with at least one character; a string of spaces passes.
     */
    public static boolean validString(String instanceVariable) {
        return instanceVariable != null && !instanceVariable.isEmpty();
    }
}
