package com.motorola.camera.detector.results.tidbit;

import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.List;

/**
 * Interface to provide information about a type of Tidbit data.
 */
public interface ITidbitData {

    /**
     * Each implementation returns one fixed constant from getKind; for example, Geo reports
     * Location and Event reports Event.
     */
    public static enum Kind {
        Contact,
        Event,
        Location,
        Message,
        Product, Text, Url, WifiAp,Ocr
    };

    /**
     * Shared string constants, used unqualified by the implementing classes.
     */
    public static final String EMPTY_STRING = "";
    public static final String COLON = ":";
    public static final String SEMICOLON = ";";
    public static final String COMMA = ",";
    public static final String SPACE = " ";

    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_SMS = "smsto";
    public static final String SCHEME_EMAIL = "mailto";
    public static final String SCHEME_GEO = "geo";
    /**
     * The 0,0 position is a placeholder the geo URI form requires before a query. The %s value
     * must be URI-encoded before formatting, as Event does.
     */
    public static final String SCHEME_GEO_ADDRESS = "geo:0,0?q=%s";

    /**
     * Set together with Events.CONTENT_URI on the calendar insert intent.
     */
    public static final String MIME_TYPE_EVENT = "vnd.android.cursor.dir/event";
    public static final String MIME_TYPE_VCARD = "text/x-vcard";
    public static final String MIME_TYPE_ICAL = "text/calendar";
    public static final String MIME_TYPE_PLAIN = "text/plain";

    /**
     * Extra keys for SMS apps, kept separate from the Intent.EXTRA_SUBJECT and EXTRA_TEXT extras
     * used for email.
     */
    public static final String EXTRA_SMS_SUBJECT = "subject";
    public static final String EXTRA_SMS_BODY = "sms_body";

    /**
     * Provides the Kind associated with this data
     *
     * @return Kind
     */
    public Kind getKind();

    /**
     * Provides the title (caption) to be used to display the type of data
     *
     * @return String to be used as title.
     */
    public String getTitleString();

    /**
     * Provides the detailed text to be displayed for this data
     *
     * @return String to be used as details.
     */
    public String getDetailsString();

    /** Provides the number of fields contained in Tidbit data.
     *
     * @return The number of fields.
     */
    public int getFieldsCount();

    /**
     * Provides a list of all TidbitActions available to this Tidbit.
     * 
     * @return list of all TidbitActions.
     */
    public List<TidbitAction> getAllActions();

    /**
     * Provides a list of information to describe TidbitActions available to
     * this Tidbit.
     * 
     * @return list of all TidbitAction descriptions.
     */
    public List<String> getAllActionsInfo();

    /**
     * Creates an TidbitAction to add Tidbit data to clipboard.
     *
     * @return TidbitAction to add Tidbit data to clipboard.
     */
    public TidbitAction getCopyAction();

    /**
     * Creates an TidbitAction to share Tidbit data, if supported.
     *
     * @return TidbitAction to share Tidbit data.
     */
    public TidbitAction getShareAction();
}
