/*
 * Holds plain detected text with an optional locale and exposes it as a tidbit: a label-based
 * title, the raw text as details, a one-line info summary, and a copy action. getAllActions
 * gathers the text action and then the copy action, keeping only the non-null ones, and
 * getShareAction returns null. A null text becomes an empty details string and removes the copy
 * action.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Text implements ITidbitData {

    public String text;
    /**
     * Read only by getFieldsCount and toString; it affects no action or displayed string.
     */
    public Locale locale;

    @Override
    public Kind getKind() {
        return Kind.Text;
    }

    public List<TidbitAction> getAllActions() {
        List<TidbitAction> actions = new ArrayList<>();
        TidbitAction textAction = getTextAction(this);
        if (textAction != null) {
            actions.add(textAction);
        }

        TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }
        return actions;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> actionStrings = new ArrayList<>();
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_text));
        stringBuilder.append(":");
        stringBuilder.append(" ");

        // Null or empty text gives just the label and ": ", e.g. "<label>: ", while "abc" gives
        // "<label>: abc".
        if((text != null) && (!text.isEmpty())){
            stringBuilder.append(text);
        }

        actionStrings.add(stringBuilder.toString());
        return actionStrings;
    }

    @Override
    public String getTitleString() {
        return CameraApp.getInstance().getString(R.string.aware_info_text);
    }

    @Override
    public String getDetailsString() {
        return text == null ? "" : text;
    }

    public static TidbitAction getTextAction(Text textData) {
        TidbitAction action = null;
        return action;
    }

    /**
     * Text offers no share action.
     */
    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        final String appName = CameraApp.getInstance().getResources().getString(R.string.app_name);
        // Only null text suppresses the copy action; empty text is copied as an empty clip
        // labelled with the app name.
        ClipData clipData = text != null ?
                ClipData.newPlainText(appName, text) : null;

        TidbitAction action = null;

        if (clipData != null) {
            action =  new ClipboardAction(clipData);
        }
        if (action == null) {
            return null;
        }
        return action;
    }

    /**
     * Text and locale fields are related to this tidbit
     * @return The number of text fields
     */
    @Override
    public int getFieldsCount() {
        int fieldsCount = 0;
        // Each non-null field adds one, so the count ranges from 0 to 2; for example, text set
        // with no locale gives 1.
        if (text != null) {
            fieldsCount++;
        }
        if (locale != null) {
            fieldsCount++;
        }
        return fieldsCount;
    }

    @Override
    public String toString() {
        return "Text{"
                + "text='" + text + '\''
                + ", locale=" + locale
                + '}';
    }
}
