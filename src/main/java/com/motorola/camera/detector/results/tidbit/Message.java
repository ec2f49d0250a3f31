/*
 * Holds a detected message target (an email address or phone numbers) with an optional subject and
 * body. It builds either an email or an SMS ACTION_SENDTO intent, plus a clipboard copy of labeled
 * lines; sharing is not offered. getCopyString feeds both getCopyAction and getDetailsString. The
 * SMS path also depends on the device reporting telephony support.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Message implements ITidbitData {

    private static final String TAG = Message.class.getSimpleName();

    public String email;
    public String[] numbers;
    public String[] vias;
    public String subject;
    public String body;

    /**
     * Email takes precedence: SMS is tried only when email is null or empty, numbers is non-empty
     * and the device has telephony. Only the first number is used. If the email intent is
     * unsupported, the method returns null without falling back to SMS.
     */
    public static TidbitAction getMessageAction(Message msg) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        if (msg.email != null && !msg.email.isEmpty()) {
            intent.setData(Uri.fromParts(SCHEME_EMAIL, msg.email, null));
            // Passed as a one-element array because EXTRA_EMAIL is read as a String array of
            // recipients.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] {
                    msg.email
                });

            if (msg.subject != null && !msg.subject.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, msg.subject);
            }
            if (msg.body != null && !msg.body.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, msg.body);
            }
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(TidbitAction.Resource.EMAIL, intent);
            }
        } else if (msg.numbers != null && msg.numbers.length > 0
            && hasTelephonyFeature()) {
            // Sets the smsto: URI with the first number as its scheme-specific part.
            intent.setData(Uri.fromParts(SCHEME_SMS, msg.numbers[0], null));
            if (msg.subject != null && !msg.subject.isEmpty()) {
                // The SMS path uses the plain "subject" and "sms_body" extra keys from ITidbitData
                // instead of the email extras used above.
                intent.putExtra(EXTRA_SMS_SUBJECT, msg.subject);
            }

            if (msg.body != null && !msg.body.isEmpty()) {
                intent.putExtra(EXTRA_SMS_BODY, msg.body);
            }
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(TidbitAction.Resource.SMS, intent);
            }
        }
        return null;
    }

    /**
     * Asks the package manager of the application's base context whether FEATURE_TELEPHONY is
     * present.
     */
    private static boolean hasTelephonyFeature() {
        final Context context = CameraApp.getInstance().getBaseContext();
        return context.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public Kind getKind() {
        return Kind.Message;
    }

    /**
     * Actions come in the order message, copy; either may be missing, so the list may be empty.
     */
    @Override
    public List<TidbitAction> getAllActions() {
        final List<TidbitAction> actions = new ArrayList<TidbitAction>();
        final TidbitAction msgAction = getMessageAction(this);
        if (msgAction != null) {
            actions.add(msgAction);
        }
        final TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }
        return actions;
    }

    /**
     * Returns one entry: the localized label followed by the first non-empty field among subject,
     * body, email and the first number. If none is present, the entry is just the label, colon and
     * space.
     */
    @Override
    public List<String> getAllActionsInfo() {
        final List<String> extraLabel = new ArrayList<String>();
        final StringBuilder builder = new StringBuilder();
        builder.append(CameraApp.getInstance().getString(
            R.string.aware_info_message)).append(COLON).append(SPACE);
        if (subject != null && !subject.isEmpty()) {
            builder.append(subject);
        } else if (body != null && !body.isEmpty()) {
            builder.append(body);
        } else if (email != null && !email.isEmpty()) {
            builder.append(email);
        } else if (numbers != null && numbers.length > 0 && numbers[0] != null
            && !numbers[0].isEmpty()) {
            builder.append(numbers[0]);
        }
        extraLabel.add(builder.toString());
        return extraLabel;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    };

    @Override
    public String getTitleString() {
        return CameraApp.getInstance().getString(
            R.string.aware_info_message);
    }

    @Override
    public String getDetailsString() {
        final String copyString = getCopyString();
        return copyString == null ? EMPTY_STRING : copyString;
    }

    @Override
    public TidbitAction getCopyAction() {
        final String copyString = getCopyString();
        final String label = CameraApp.getInstance().getResources()
            .getString(R.string.app_name);
        return copyString != null ? new ClipboardAction(
            ClipData.newPlainText(label, copyString)) : null;
    }

    /**
     * Collects labeled entries in the order email, numbers (joined with the localized list
     * delimiter), subject, body; vias are not included. On a NullPointerException the entries
     * gathered so far are kept. Entries are joined as in Event, with no doubled or trailing
     * newline, and the result is null when nothing was collected.
     */
    private String getCopyString() {
        String copyString = null;
        final ArrayList<String> strings = new ArrayList<String>();
        final CameraApp context = CameraApp.getInstance();
        try {
            TidbitAction.addToCopyString(strings,
                context.getString(R.string.aware_copy_email), email);
            TidbitAction.addToCopyString(strings,
                context.getString(R.string.aware_copy_number), numbers,
                context.getString(R.string.aware_copy_delim_list));
            TidbitAction.addToCopyString(strings,
                context.getString(R.string.aware_copy_msg_subject), subject);
            TidbitAction.addToCopyString(strings,
                context.getString(R.string.aware_copy_msg_body), body);
        } catch (final NullPointerException e) {
            if (Util.DEBUG) Log.d(TAG, "NPE: " + e);
        }
        if (strings.size() > 0) {
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                builder.append(strings.get(i));
                if (i < strings.size() - 1
                    && builder.charAt(builder.length() - 1) != '\n') {
                    builder.append('\n');
                }
            }
            copyString = builder.toString();
        }
        return copyString;
    }

    /**
     * numbers and vias count once per element, while the other fields count one each when
     * non-null. For example, an email plus two numbers gives 3.
     */
    @Override
    public int getFieldsCount() {
        int fieldCount = 0;
        fieldCount += email == null ? 0 : 1;
        fieldCount += numbers == null ? 0 : numbers.length;
        fieldCount += vias == null ? 0 : vias.length;
        fieldCount += subject == null ? 0 : 1;
        fieldCount += body == null ? 0 : 1;
        return fieldCount;
    }

    @Override
    public String toString() {
        return "Message{" + "email='" + email + '\'' + ", numbers="
            + Arrays.toString(numbers) + ", vias=" + Arrays.toString(vias)
            + ", subject='" + subject + '\'' + ", body='" + body + '\'' + '}';
    }

}
