/*
 * Wraps an OCR layout result as a tidbit and exposes its recognized text through the ITidbitData
 * contract: a title and details string for display, a one-line info summary, and the actions a
 * user can take. getAllActions collects the text action and then the copy action, keeping only the
 * non-null ones, and no share action is offered. The text comes from ocr.getText(). Only
 * getAllActionsInfo, getFieldsCount and toString tolerate a null layout, so the layout must be set
 * before the details, copy and action methods are called.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;

import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;

public class OcrData implements ITidbitData {

    /**
     * Recognized layout; its getText() is the single source of the text that is shown, summarized
     * and copied.
     */
    public MocrLayout ocr;

    @Override
    public Kind getKind() {
        return Kind.Ocr;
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

        // A null layout, null text or empty text leaves the summary as just the label, e.g.
        // "<label>: ", while text "Hello" gives "<label>: Hello".
        if((ocr != null) && (ocr.getText() != null) && (!ocr.getText().isEmpty())){
            stringBuilder.append(ocr.getText());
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
        return ocr.getText() == null ? "" : ocr.getText();
    }

    public static TidbitAction getTextAction(OcrData ocrData) {
        TidbitAction action = null;
        return action;
    }

    /**
     * OCR text offers no share action.
     */
    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        final String appName = CameraApp.getInstance().getResources().getString(R.string.app_name);
        // Only null text skips the clipboard; an empty string still produces a copy action. The
        // app name is used as the clip label.
        ClipData clipData = ocr.getText() != null ?
                ClipData.newPlainText(appName, ocr.getText()) : null;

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
     * Only OCR text field is related to this tidbit
     * @return The number of OCR text fields
     */
    @Override
    public int getFieldsCount() {
        int fieldsCount = 0;
        // Counts the layout as one field whenever it is set, whatever text it holds, so the result
        // is 0 or 1.
        if (ocr != null) {
            fieldsCount++;
        }
        return fieldsCount;
    }

    @Override
    public String toString() {
        return "Text{"
                + "text='" + ocr + "}";
    }
}
