/*
 * Holds the fields of a detected calendar event and turns them into user actions: a
 * calendar-insert intent, a map intent, a clipboard copy, and an iCalendar file shared through
 * ACTION_SEND. getAllActions calls the four action builders in a fixed order and drops any that
 * return null. getCopyString builds labeled text lines that feed both the copy action and the
 * details text. getShareAction first writes invite.ics to the app's external cache directory and
 * only then builds the share intent that points at that file. Coordinates count as absent when
 * they equal the NOT_SET sentinel.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Event implements ITidbitData {

    private static final String TAG = Event.class.getSimpleName();

    public String summary;
    public Date start;
    public boolean startAllDay;
    public Date end;
    public boolean endAllDay;
    public String location;
    public String organizer;
    public String[] attendees;
    public String description;
    /**
     * Coordinates start at NOT_SET, and every check in this class compares against it by exact
     * equality to decide whether a coordinate is present.
     */
    public double latitude = NOT_SET;
    public double longitude = NOT_SET;

    /**
     * Lies outside every valid latitude (-90..90) and longitude (-180..180), so it cannot be
     * mistaken for a real coordinate.
     */
    public static final double NOT_SET = -1000.1;
    private static final String ICAL_BEGIN = "BEGIN:VCALENDAR";
    private static final String ICAL_VERSION = "VERSION:2.0";
    private static final String ICAL_PRODID = "PRODID:-//ExampleVendor//NONSGML v1.0//EN";
    private static final String ICAL_BEGIN_EVENT = "BEGIN:VEVENT";
    /**
     * The %s is filled with SystemClock.uptimeMillis() in getShareAction, so each written file
     * gets a new UID.
     */
    private static final String ICAL_UID = "UID:%s@camera.example";
    private static final String ICAL_END_EVENT = "END:VEVENT";
    private static final String ICAL_END = "END:VCALENDAR";
    /**
     * iCalendar content lines are terminated by CRLF, so every written property line ends with
     * this.
     */
    private static final String ICAL_NEWLINE = "\r\n";
    private static final String ICAL_DTSTAMP = "DTSTAMP:";
    private static final String ICAL_DTSTART = "DTSTART:";
    private static final String ICAL_DTEND = "DTEND:";
    private static final String ICAL_FILE_NAME = "invite.ics";
    private static final String ICAL_DESC = "DESCRIPTION:";
    private static final String ICAL_SUMMARY = "SUMMARY:";
    private static final String ICAL_LOCATION = "LOCATION:";
    /**
     * The 'Z' is a literal suffix meaning UTC, so it is only accurate because the static block
     * sets the formatter's zone to UTC.
     */
    private static final String ICAL_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    private static final String COMMA_DELIM = ", ";
    private static final String BRACKET_OPEN = "[";
    private static final String BRACKET_CLOSE = "]";
    private static final DateFormat DATE_FORMAT =
        new SimpleDateFormat(ICAL_DATE_FORMAT);

    static {
        // Without this the formatter would use the device's default zone while still writing the
        // UTC 'Z' suffix, which would shift every DTSTAMP, DTSTART and DTEND.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds an ACTION_INSERT intent on the calendar events URI and adds only the fields that are
     * present, passing times as epoch milliseconds. It returns null when no field was added or
     * when TidbitAction.isSupported rejects the intent. The all-day flags are not passed.
     */
    public static TidbitAction getEventAction(Event event) {
        final Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(Events.CONTENT_URI);
        intent.setType(MIME_TYPE_EVENT);
        // Tracks whether any field made it into the intent, so a blank insert screen is never
        // offered.
        boolean hasExtra = false;
        if (event.summary != null && !event.summary.isEmpty()) {
            intent.putExtra(Events.TITLE, event.summary);
            hasExtra = true;
        }
        if (event.description != null && !event.description.isEmpty()) {
            intent.putExtra(Events.DESCRIPTION, event.description);
            hasExtra = true;
        }
        if (event.start != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                event.start.getTime());
            hasExtra = true;
        }
        if (event.end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                event.end.getTime());
            hasExtra = true;
        }
        if (event.location != null && !event.location.isEmpty()) {
            intent.putExtra(Events.EVENT_LOCATION, event.location);
            hasExtra = true;
        }
        if (hasExtra && TidbitAction.isSupported(intent)) {
            return new IntentAction(TidbitAction.Resource.EVENT, intent);
        }
        return null;
    }

    /**
     * Prefers exact coordinates; one set coordinate is enough to pick this branch. For example,
     * latitude 40.5 and longitude 120.25 give geo:40.5,120.25. If that intent is unsupported, the
     * method returns null without trying the address query.
     */
    public static TidbitAction getGeoLocationAction(Event event) {
        /* intent for specific geo location if there are coordinates */
        if (event.latitude != NOT_SET || event.longitude != NOT_SET) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.fromParts(SCHEME_GEO, event.latitude + COMMA
                + event.longitude, null));
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(TidbitAction.Resource.LOCATION, intent);
            }
            /* intent for inexact location using location as query */
        } else if (event.location != null && !event.location.isEmpty()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uri.encode escapes the free-text location for use in the query. For example, "Main
            // St" becomes geo:0,0?q=Main%20St.
            intent.setData(Uri.parse(String.format(SCHEME_GEO_ADDRESS,
                Uri.encode(event.location))));
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(TidbitAction.Resource.LOCATION, intent);
            }
        }
        return null;
    }

    @Override
    public Kind getKind() {
        return Kind.Event;
    }

    /**
     * Actions come in the order event, map, copy, share. Any builder that returns null is skipped,
     * so the list may be empty.
     */
    @Override
    public List<TidbitAction> getAllActions() {
        final List<TidbitAction> actions = new ArrayList<TidbitAction>();
        final TidbitAction eventAction = getEventAction(this);
        if (eventAction != null) {
            actions.add(eventAction);
        }
        final TidbitAction geoAction = getGeoLocationAction(this);
        if (geoAction != null) {
            actions.add(geoAction);
        }
        final TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }
        final TidbitAction shareAction = getShareAction();
        if (shareAction != null) {
            actions.add(shareAction);
        }
        return actions;
    }

    /**
     * Returns a single entry made of the localized label and the summary. When the summary is
     * empty it falls back to start's Date.toString(), and StringBuilder appends "null" if start is
     * also null.
     */
    @Override
    public List<String> getAllActionsInfo() {
        final List<String> extraLabel = new ArrayList<String>();
        final StringBuilder builder = new StringBuilder();
        builder.append(CameraApp.getInstance()
            .getString(R.string.aware_info_event)).append(COLON).append(SPACE);
        if (summary != null && !summary.isEmpty()) {
            builder.append(summary);
        } else {
            builder.append(start);
        }
        extraLabel.add(builder.toString());
        return extraLabel;
    }

    /**
     * Returns null unless external storage is mounted, because the file lives in the external
     * cache directory. FileWriter truncates the file, so each call replaces the previous
     * invite.ics.
     */
    @Override
    public TidbitAction getShareAction() {
        if (!Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState())) {
            return null;
        }
        final File calFile = new File(CameraApp.getInstance()
            .getExternalCacheDir(), ICAL_FILE_NAME);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(calFile));
            writer.write(ICAL_BEGIN + ICAL_NEWLINE);
            writer.write(ICAL_VERSION + ICAL_NEWLINE);
            writer.write(ICAL_PRODID + ICAL_NEWLINE);
            writer.write(ICAL_BEGIN_EVENT + ICAL_NEWLINE);
            // The UID, DTSTAMP and closing lines are always written. The optional properties that
            // follow appear only when their field is present.
            writer.write(String.format(ICAL_UID, SystemClock.uptimeMillis())
                + ICAL_NEWLINE);
            writer.write(ICAL_DTSTAMP + DATE_FORMAT.format(new Date())
                + ICAL_NEWLINE);
            if (start != null) {
                writer.write(ICAL_DTSTART + DATE_FORMAT.format(start)
                    + ICAL_NEWLINE);
            }
            if (end != null) {
                writer.write(ICAL_DTEND + DATE_FORMAT.format(end) + ICAL_NEWLINE);
            }
            if (summary != null && !summary.isEmpty()) {
                // Text properties are escaped before writing. The date properties are not, since
                // the formatter emits only digits, 'T' and 'Z'.
                writer.write(ICAL_SUMMARY + Contact.vcardEscape(summary)
                    + ICAL_NEWLINE);
            }
            if (description != null && !description.isEmpty()) {
                writer.write(ICAL_DESC + Contact.vcardEscape(description)
                    + ICAL_NEWLINE);
            }
            if (location != null && !location.isEmpty()) {
                writer.write(ICAL_LOCATION + Contact.vcardEscape(location)
                    + ICAL_NEWLINE);
            }
            writer.write(ICAL_END_EVENT + ICAL_NEWLINE);
            writer.write(ICAL_END + ICAL_NEWLINE);
        } catch (final IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "iCalendar IOException:" + e);
            }
            return null;
        } finally {
            if (writer != null) {
                Util.closeSilently(writer);
            }
        }
        // The intent is built only after the finally block has closed the writer, so the file is
        // flushed before any receiver can read it.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_ICAL);
        final Uri stream = Util.getUriForFile(intent, calFile);
        intent.putExtra(Intent.EXTRA_STREAM, stream);

        if (TidbitAction.isSupported(intent)) {
            return new IntentAction(TidbitAction.Resource.SHARE, intent);
        }
        return null;
    };

    /**
     * Falls back to the generic localized event label when there is no summary.
     */
    @Override
    public String getTitleString() {
        if (summary != null && !summary.isEmpty()) {
            return summary;
        }
        return CameraApp.getInstance().getString(R.string.aware_info_event);
    }

    /**
     * Passes false so the copy text omits the summary, because the summary is placed here as its
     * own first line. For example, summary "Lunch" with only a location gives "Lunch\n" followed
     * by the location line. If the copy text is null, the result is empty even when a summary
     * exists.
     */
    @Override
    public String getDetailsString() {
        final String copyString = getCopyString(false);
        final StringBuilder details = new StringBuilder(
            summary != null ? summary : EMPTY_STRING);
        details.append('\n');
        details.append(copyString);
        return copyString == null ? EMPTY_STRING : details.toString();
    }

    @Override
    public TidbitAction getCopyAction() {
        final String copyString = getCopyString(true);
        final String label = CameraApp.getInstance().getResources()
            .getString(R.string.app_name);
        return copyString != null ? new ClipboardAction(
            ClipData.newPlainText(label, copyString)) : null;
    }

    /**
     * Collects one labeled entry per field through TidbitAction.addToCopyString, with summary
     * included only when includeSummary is true, then joins the entries with newlines. Returns
     * null when no entry was collected.
     */
    private String getCopyString(boolean includeSummary) {
        final ArrayList<String> strings = new ArrayList<String>();
        final CameraApp context = CameraApp.getInstance();
        try {
            if (includeSummary) {
                TidbitAction.addToCopyString(strings, context
                    .getString(R.string.aware_copy_event_summary), summary);
            }
            TidbitAction.addToCopyString(strings, context
                .getString(R.string.aware_copy_event_description), description);
            // start and end become text by concatenation with the all-day suffix, so the value
            // passed here is never null.
            TidbitAction.addToCopyString(strings, context
                .getString(R.string.aware_copy_event_start), start
                + (startAllDay ? context
                    .getString(R.string.aware_copy_event_all_day) : ""));
            TidbitAction.addToCopyString(strings, context
                .getString(R.string.aware_copy_event_end), end
                + (endAllDay ? context
                    .getString(R.string.aware_copy_event_all_day) : ""));
            TidbitAction.addToCopyString(strings, context
                .getString(R.string.aware_copy_event_location), location);
            // The GPS line needs both coordinates set, unlike the map action, which needs only
            // one. It is formatted as, for example, "[40.5, 120.25]".
            if (latitude != NOT_SET && longitude != NOT_SET) {
                TidbitAction.addToCopyString(strings, context
                    .getString(R.string.aware_copy_gps), BRACKET_OPEN + latitude
                    + COMMA_DELIM + longitude + BRACKET_CLOSE);
            }
            TidbitAction.addToCopyString(strings, context
                .getString(R.string.aware_copy_event_organizer), organizer);
            // Uses the array overload, which joins attendees with the localized list delimiter.
            TidbitAction.addToCopyString(strings, context
                .getString(R.string.aware_copy_event_attendees), attendees,
                context.getString(R.string.aware_copy_delim_list));
        } catch (final NullPointerException e) {
            if (Util.DEBUG) Log.d(TAG, "NPE: " + e);
        }
        // Puts a newline between entries, skips it when an entry already ends in one, and leaves
        // no trailing newline. For example, ["A", "B\n", "C"] becomes "A\nB\nC".
        if (strings.size() > 0) {
            final StringBuilder copyString = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                copyString.append(strings.get(i));
                if (i < strings.size() - 1
                    && copyString.charAt(copyString.length() - 1) != '\n') {
                    copyString.append('\n');
                }
            }
            return copyString.toString();
        }
        return null;
    }

    /**
     * Counts non-null fields; each attendee counts separately, and latitude and longitude count
     * one each. The all-day flags are not counted. For example, summary, start and two attendees
     * give 4.
     */
    @Override
    public int getFieldsCount() {
        int fieldCount = 0;
        fieldCount += summary == null ? 0 : 1;
        fieldCount += start == null ? 0 : 1;
        fieldCount += end == null ? 0 : 1;
        fieldCount += location == null ? 0 : 1;
        fieldCount += organizer == null ? 0 : 1;
        fieldCount += attendees == null ? 0 : attendees.length;
        fieldCount += description == null ? 0 : 1;
        fieldCount += latitude == NOT_SET ? 0 : 1;
        fieldCount += longitude == NOT_SET ? 0 : 1;
        return fieldCount;
    }

    @Override
    public String toString() {
        return "Event{" + "summary='" + summary + '\'' + ", start=" + start
            + ", startAllDay=" + startAllDay + ", end=" + end + ", endAllDay="
            + endAllDay + ", location='" + location + '\'' + ", organizer='"
            + organizer + '\'' + ", attendees=" + Arrays.toString(attendees)
            + ", description='" + description + '\'' + ", latitude=" + latitude
            + ", longitude=" + longitude + '}';
    }

}
