/*
 * Setting dialog for list-valued settings, with two synchronized views. One is an edit text
 * holding a comma-separated list. The other is a multi-choice list of supported values. Supported
 * values come from the setting's current values, and for PLOT_CAPTURE_RESULT_KEYS also from every
 * available capture result key. Clicking a list item rewrites the text from the check states. Any
 * text change rechecks the items that appear in the parsed text. getListFromString is the single
 * parser both directions share.
 */
package com.motorola.camera.fragments;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setting dialog for string array settings.
 *
 * This dialog allows users to input a list of values.
 */
public class ArraySettingDialogFragment extends SettingDialogFragment {

    public static ArraySettingDialogFragment newInstance(String title, SettingsManager.Key key) {
        ArraySettingDialogFragment dialog = new ArraySettingDialogFragment();
        // buildArguments comes from the base dialog and packs the title and key into the fragment
        // arguments.
        dialog.setArguments(buildArguments(title, key));
        return dialog;
    }

    @Override
    protected void initSupportedValues() {
        // Set supported values from the setting's values
        mSupportedValues = new ArrayList<>();
        if (SettingsManager.PLOT_CAPTURE_RESULT_KEYS.equals(mKey)) {
            // Add every possible value if we are choosing metrics to dump
            SettingsManager.getAvailableCaptureResultKeys().forEach(key -> mSupportedValues.add(key.getName()));
        }
        if (mSetting.getValue() != null) {
            // The setting value is expected to be an Object array; any other type makes this cast
            // throw ClassCastException.
            Object[] arr = (Object[])mSetting.getValue();
            for (Object object : arr) {
                // In case it has a hint, remove it
                String value = String.valueOf(object).split("/")[0];
                // String.valueOf(null) gives "null", not an empty string, so null elements are
                // skipped by checking object directly. Empty strings and values already listed are
                // skipped too.
                if (object == null || value.isEmpty() || mSupportedValues.contains(value)) {
                    continue;
                }
                mSupportedValues.add(value);
            }
        }
        if (SettingsManager.PLOT_CAPTURE_RESULT_KEYS.equals(mKey)) {
            // Sort alphabetically if we are choosing metrics to dump
            Collections.sort(mSupportedValues);
        }
    }

    @Override
    protected void initEditText() {
        // Add support for multi-line text in the edit text field
        mEditText.setMaxLines(5);

        // The hint asks the user to choose when there are supported values and to type when there
        // are none.
        mEditText.setHint(getString(mSupportedValues.size() > 0
                ? R.string.setting_dialog_choose : R.string.setting_dialog_type));
        mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mEditText.addTextChangedListener(new ArraySettingTextWatcher());

        // Unlike initSupportedValues, values here keep any "/hint" suffix and duplicates are not
        // removed, so ["a/x", "b"] shows as "a/x, b".
        List<String> values = new ArrayList<>();
        if (mSetting.getValue() != null) {
            Object[] arr = (Object[])mSetting.getValue();
            for (Object object : arr) {
                String value = String.valueOf(object);
                if (object == null || value.isEmpty()) {
                    continue;
                }
                values.add(value);
            }
        }

        mEditText.setText(""); // Clear before appending the joined values
        mEditText.append(TextUtils.join(", ", values));
    }

    @Override
    protected void initValueList() {
        // Set up list of values
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.setting_dialog_list_item_multiple);
        // The adapter holds mSupportedValues in order, so list positions line up with that list.
        adapter.addAll(mSupportedValues);

        mValueList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mValueList.setAdapter(adapter);
        mValueList.setOnItemClickListener((parent, view, position, id) ->
                updateEditTextFromValueList());

        // Update value list by passing in values from the edit text
        updateValueListFromEditText();
    }

    /**
     * Starts from the parsed text so typed values with no list entry survive. Newly checked items
     * are appended at the end, and unchecked ones are removed. With text "a, x", items [a, b], a
     * unchecked and b checked, the result is "x, b". Rewriting the text fires the watcher, which
     * rechecks the list from the new text.
     */
    private void updateEditTextFromValueList() {
        List<String> values = getListFromEditText();
        for (int i = 0; i < mValueList.getCount(); i++) {
            String value = (String)mValueList.getItemAtPosition(i);
            if (mValueList.isItemChecked(i)) {
                if (!values.contains(value)) {
                    values.add(value);
                }
            } else {
                values.remove(value);
            }
        }

        mEditText.setText(""); // Clear before appending the joined values
        mEditText.append(TextUtils.join(", ", values));
    }

    private void updateValueListFromEditText() {
        List<String> values = getListFromEditText();
        for (int i = 0; i < mValueList.getCount(); i++) {
            String value = (String)mValueList.getItemAtPosition(i);
            // An item is checked exactly when its string appears in the parsed text; matching is
            // exact and case-sensitive.
            mValueList.setItemChecked(i, values.contains(value));
        }
    }

    public static List<String> getListFromString(String line) {
        List<String> values = new ArrayList<String>();
        // The line is trimmed, then split at commas along with any whitespace around them. Empty
        // pieces and repeats are dropped, and the order of first appearance is kept. So " a , b,,a
        // " gives [a, b], and an empty line gives an empty list.
        for (String value : line.trim().split("\\s*,\\s*")) {
            if (value.isEmpty() || values.contains(value)) {
                continue;
            }
            values.add(value);
        }
        return values;
    }

    private List<String> getListFromEditText() {
        String line = mEditText.getText().toString();
        return getListFromString(line);
    }

    /**
     * Only onTextChanged acts, and it runs on every change, including the programmatic setText and
     * append calls.
     */
    private class ArraySettingTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateValueListFromEditText();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    private static final String TAG = ArraySettingDialogFragment.class.getSimpleName();
}
