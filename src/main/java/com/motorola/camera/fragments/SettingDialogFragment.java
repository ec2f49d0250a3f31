package com.motorola.camera.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.motorola.camera.R;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.settings.SettingsManager.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that edits one setting as free text, offering the setting's supported values as a
 * single-choice list. The OK button hands the raw text to the target fragment if it implements
 * SettingDialogCallback.
 */
public class SettingDialogFragment
        extends DialogFragment
{
    private static final String TAG = "SettingDialogFragment";

    protected static final String EMPTY_STRING = "";
    protected static final String ARG_TITLE = "SettingDialogFragment.TITLE";
    protected static final String ARG_KEY = "SettingDialogFragment.KEY";

    protected String mTitle;
    protected Key mKey;
    protected Setting mSetting;
    protected List<String> mSupportedValues;
    protected EditText mEditText;
    protected ListView mValueList;

    /**
     * Title and key travel in the arguments Bundle so they survive re-creation of the fragment.
     * The key is stored with putSerializable, so Key must be Serializable.
     */
    protected static Bundle buildArguments(String title, Key key)
    {
        Bundle arguments = new Bundle(2);
        arguments.putString(ARG_TITLE, title);
        arguments.putSerializable(ARG_KEY, key);

        return arguments;
    }

    public static SettingDialogFragment newInstance(String title, Key key)
    {
        SettingDialogFragment fragment = new SettingDialogFragment();
        fragment.setArguments(buildArguments(title, key));
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Load and cache settings
        mTitle = getArguments().getString(ARG_TITLE);
        mKey = (Key) getArguments().getSerializable(ARG_KEY);
        mSetting = SettingsManager.get(mKey);

        // Build the list of supported values, including the current one
        initSupportedValues();

        // Create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);

        // Inflate custom view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.setting_dialog_fragment, null);

        // Find views and save them
        mEditText = (EditText) dialogView.findViewById(R.id.value_edit_text);
        mValueList = (ListView) dialogView.findViewById(R.id.value_list);

        // Set dialog view
        builder.setView(dialogView)
                // Add confirmation button
                .setPositiveButton(R.string.setting_dialog_ok, (dialog, id) -> {
                    // The text is delivered only when the target fragment implements the callback.
                    // Parsing of the string is left to the callback.
                    if (getTargetFragment() instanceof SettingDialogCallback)
                    {
                        SettingDialogCallback callback =
                                (SettingDialogCallback) getTargetFragment();
                        callback.onSetNewValue(mKey, mEditText.getText().toString());
                        getDialog().dismiss();
                    }
                })
                // Add cancel button
                .setNegativeButton(R.string.setting_dialog_cancel,
                        (dialog, id) -> getDialog().cancel());

        // Init other views
        initEditText();
        initValueList();

        // Return the built dialog
        return builder.create();
    }

    /**
     * Values are kept as their toString() form, for the current camera only. Duplicates returned
     * by the setting are not removed.
     */
    protected void initSupportedValues()
    {
        mSupportedValues = new ArrayList<>();
        for (Object value : mSetting.getSupportedValues(SettingsManager.getCurrentCameraId()))
        {
            mSupportedValues.add(value.toString());
        }

        // Add settings's check value if not already present to make sure the supported values
        // list always contains the value that is currently set for that Setting
        if (mSetting.getCheckValue() != null
                && !mSetting.getCheckValue().isEmpty()
                && !mSupportedValues.contains(mSetting.getCheckValue()))
        {
            mSupportedValues.add(mSetting.getCheckValue());
        }
    }

    protected void initEditText()
    {
        mEditText.setMaxLines(1);
        // Set correct hint
        String hint = getString(mSupportedValues.size() > 0 ? R.string.setting_dialog_choose : R.string.setting_dialog_type);
        mEditText.setHint(hint);

        // Set correct format depending on key's type
        int viewType = SettingsManagerFragment.getKeyViewType(mKey);
        int inputType;
        switch (viewType)
        {
        case SettingsManagerFragment.VIEW_TYPE_INTEGER:
            inputType = InputType.TYPE_CLASS_NUMBER;
            // Signed digits only, with no decimal point.
            mEditText.setKeyListener(DigitsKeyListener.getInstance(true, false));
            break;
        case SettingsManagerFragment.VIEW_TYPE_FLOAT:
            inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
            mEditText.setKeyListener(DigitsKeyListener.getInstance(true, true));
            break;
        default:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            break;
        }
        // setRawInputType keeps the key listener set above, while setInputType would replace it.
        mEditText.setRawInputType(inputType);

        // Add listener in order to update ListView check box
        mEditText.addTextChangedListener(new SettingTextWatcher());
    }

    // Overridable so subclasses can set up the value list differently
    protected void initValueList()
    {
        // Create adapter using the supported values
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(), R.layout.setting_dialog_list_item_single);
        adapter.addAll(mSupportedValues);

        mValueList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mValueList.setAdapter(adapter);
        mValueList.setOnItemClickListener((adapterView, view, index, id) -> {
            // Add value text to edit text
            mEditText.setText(EMPTY_STRING);
            mEditText.append((String) adapterView.getAdapter().getItem(index));
        });

        // Set selected item depending on current value
        int index = mSupportedValues.indexOf(mSetting.getCheckValue());
        if (index != -1)
        {
            mValueList.setItemChecked(index, true);

            mEditText.setText(EMPTY_STRING);
            mEditText.append((String) mValueList.getAdapter().getItem(index));
        }
    }

    private class SettingTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Keep the list's checked item in sync with the typed text
            int index = mSupportedValues.indexOf(String.valueOf(s));
            if (index != -1)
            {
                mValueList.setItemChecked(index, true);
            }
            else
            {
                mValueList.setItemChecked(mValueList.getCheckedItemPosition(), false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * Fragment's callback interface
     */
    public interface SettingDialogCallback
    {
        /**
         * Method called when the dialog's user confirms to set a new value for that specific key.
         *
         * @param key       The key that needs the new value.
         * @param newValue  New value for key in String form.
         */
        void onSetNewValue(Key key, String newValue);
    }

}
