/*
 * Lists every SettingsManager key, sorted by name, and lets the user edit each value. The nested
 * adapter picks a row layout and holder from getKeyViewType, which SettingDialogFragment also
 * calls to pick its keyboard input type. Boolean rows write through their switch at once. Number
 * and string-like rows open a SettingDialogFragment, or an ArraySettingDialogFragment for array
 * types, with this fragment as target. The dialog then calls onSetNewValue with the typed text,
 * which is parsed into the key's type, stored through SettingsManager and followed by a refresh of
 * the list. Unknown types are shown read-only.
 */
package com.motorola.camera.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.settings.SettingsManager.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment class that will display all keys in the SettingsManager and allow to
 * change each setting's value.
 */
public class SettingsManagerFragment
        extends Fragment
        implements SettingDialogFragment.SettingDialogCallback, SettingsFragment
{
    private static final String TAG = "SettingsManagerFragment";

    /**
     * Minimum counts of numbers that parseValues must find before parsePoint, parseRect and
     * parseVideoFormat build their objects; extra numbers beyond these counts are ignored.
     */
    private static final int COORDS_FOR_POINT = 2;
    private static final int COORDS_FOR_RECT = 4;
    private static final int COORDS_FOR_VIDEOFORMAT = 4;
    /**
     * Matches runs of decimal digits only, so a minus sign is never part of a match: "-5,10"
     * yields 5 and 10.
     */
    private static final String regex = "\\d+";

    /**
     * Prefix stripped from key names before they are shown; see getKeySimpleName.
     */
    private static final String DOMAIN = "com.motorola.camera.";

    public static SettingsManagerFragment newInstance()
    {
        return new SettingsManagerFragment();
    }

    // List view components
    private ListView mListView;

    // List's adapter for views
    private SettingsManagerAdapter mAdapter;

    /**
     * Row kinds used by the adapter's getItemViewType; Long shares the integer kind and Double the
     * float kind, so both get the same row layout and dialog input type.
     */
    public static final int VIEW_TYPE_BOOLEAN = 0;
    public static final int VIEW_TYPE_INTEGER = 1;
    public static final int VIEW_TYPE_FLOAT = 2;
    public static final int VIEW_TYPE_STRING = 3;
    public static final int VIEW_TYPE_SIZE = 4;
    public static final int VIEW_TYPE_RECT = 5;
    public static final int VIEW_TYPE_POINT = 6;
    public static final int VIEW_TYPE_RANGE = 7;
    public static final int VIEW_TYPE_VIDEOFORMAT = 8;
    public static final int VIEW_TYPE_STRING_ARRAY = 9;
    public static final int VIEW_TYPE_ENUM = 10;
    public static final int VIEW_TYPE_UNKNOWN = 11;
    /**
     * ArrayAdapter needs every value from getItemViewType to lie in 0 to count - 1, so this must
     * stay one above the largest kind (11 here); adding a kind means raising it.
     */
    private static final int VIEW_TYPE_COUNT = 12;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.settings_manager_container, container, false);

        // Get sorted list of keys from SettingsManager
        List<Key> keys = new ArrayList<>(SettingsManager.getKeys());
        // The keys are copied into a new list so sorting them does not reorder SettingsManager's
        // own collection; sorting is alphabetic by full key name.
        keys.sort(Comparator.comparing(key -> key.mName));

        // Build adapter with the list of keys
        mAdapter = new SettingsManagerAdapter(getActivity(), keys, this);

        // Find and link the ListView
        mListView = (ListView) rootView.findViewById(R.id.settings_manager_list);
        // The adapter holds this fragment so that generic rows can call showSettingDialog when
        // clicked.
        mListView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Create object of type Rect using the parsed values from the input String, in which
     * the values x1, y1, x2, y2 need to be separated by any non-digit characters.
     *
     * @param coords    The String to be parsed.
     *
     * @return          The parsed Rect, or null if the input string doesn't have enough
     *                  values to create the object.
     */
    private Rect parseRect(String coords)
    {
        // Example: "10,20 - 300x400" gives [10, 20, 300, 400] and Rect(10, 20, 300, 400); "10,20"
        // gives only two numbers and returns null.
        List<Integer> coordsList = parseValues(coords);
        if (coordsList.size() >= COORDS_FOR_RECT)
        {
            return new Rect(
                    coordsList.get(0),
                    coordsList.get(1),
                    coordsList.get(2),
                    coordsList.get(3));
        }
        return null;
    }

    /**
     * Collects every digit run in order of appearance, so any non-digit text acts as a separator:
     * "a1b22" gives [1, 22] and an empty string gives an empty list. A run too large for an int,
     * such as "9999999999", makes Integer.parseInt throw NumberFormatException, which
     * onSetNewValue catches.
     */
    private List<Integer> parseValues(String values)
    {
        List<Integer> l = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(values);
        while (matcher.find())
        {
            l.add(Integer.parseInt(matcher.group(0)));
        }
        return l;
    }

    /**
     * Example: "(3, 4)" gives Point(3, 4); with fewer than two numbers the result is null.
     */
    private Point parsePoint(String coords)
    {
        List<Integer> coordsList = parseValues(coords);
        if (coordsList.size() >= COORDS_FOR_POINT)
        {
            return new Point(
                    coordsList.get(0),
                    coordsList.get(1));
        }
        return null;
    }

    /**
     * Builds a raw Range over the first two Integers, so "[15, 30]" gives Range(15, 30). Range
     * throws IllegalArgumentException when the lower bound exceeds the upper, which onSetNewValue
     * catches.
     */
    private Range parseRange(String range)
    {
        List values = parseValues(range);
        if (values.size() >= 2)
        {
            return new Range((Comparable) values.get(0), (Comparable) values.get(1));
        }
        return null;
    }

    /**
     * The first two numbers become the width and height, and the next two the range. Example:
     * "1920x1080 [30, 60]" gives a Size of 1920 by 1080 with Range(30, 60). The int casts unbox
     * the Integers held in the raw list.
     */
    private VideoFormat parseVideoFormat(String format)
    {
        List values = parseValues(format);
        if (values.size() >= COORDS_FOR_VIDEOFORMAT)
        {
            return new VideoFormat(new Size((int) values.get(0), (int) values.get(1)),
                    new Range((Comparable) values.get(2), (Comparable) values.get(3)));
        }
        return null;
    }

    /**
     * Called from SettingDialogFragment's OK button with the raw text of its edit field. The chain
     * of exact class checks decides which parser turns that text into the key's type, and
     * primitive and boxed forms are treated alike.
     */
    @Override
    public void onSetNewValue(Key key, String newValue)
    {
        if (Util.DEBUG)
        {
            Log.d(TAG, "onSetNewValue was called for " + key.mName + " with value " + newValue);
        }

        try
        {
            if (Boolean.class.equals(key.mType) || boolean.class.equals(key.mType))
            {
                // parseBoolean never throws: it returns true only for "true" in any letter case
                // and false for anything else, including null.
                SettingsManager.set(key, Boolean.parseBoolean(newValue));
            }
            else if (Integer.class.equals(key.mType) || int.class.equals(key.mType))
            {
                // An empty or non-numeric string throws NumberFormatException here, so
                // SettingsManager.set is skipped and the stored value stays as it was.
                SettingsManager.set(key, Integer.parseInt(newValue));
            }
            else if (Long.class.equals(key.mType) || long.class.equals(key.mType))
            {
                SettingsManager.set(key, Long.parseLong(newValue));
            }
            else if ((Float.class.equals(key.mType) || float.class.equals(key.mType)) && newValue != null)
            {
                SettingsManager.set(key, Float.parseFloat(newValue));
            }
            else if (Double.class.equals(key.mType) || double.class.equals(key.mType))
            {
                SettingsManager.set(key, Double.parseDouble(newValue));
            }
            else if (String.class.equals(key.mType))
            {
                SettingsManager.set(key, newValue);
            }
            else if (Size.class.equals(key.mType))
            {
                // Size.parseSize accepts "1920x1080" or "1920*1080" and throws
                // NumberFormatException for other forms.
                SettingsManager.set(key, Size.parseSize(newValue));
            }
            else if (Rect.class.equals(key.mType))
            {
                // The three helpers below return null when too few numbers are found, and that
                // null is passed on to SettingsManager.set.
                SettingsManager.set(key, parseRect(newValue));
            }
            else if (Point.class.equals(key.mType))
            {
                SettingsManager.set(key, parsePoint(newValue));
            }
            else if (Range.class.equals(key.mType))
            {
                SettingsManager.set(key, parseRange(newValue));
            }
            else if (VideoFormat.class.equals(key.mType))
            {
                SettingsManager.set(key, parseVideoFormat(newValue));
            }
            else if (String[].class.equals(key.mType))
            {
                // The dialog's text is turned into a list and then copied into a String[] of the
                // same length, the form that String[] keys store.
                List<String> stringList = ArraySettingDialogFragment.getListFromString(newValue);
                SettingsManager.set(key, stringList.toArray(new String[stringList.size()]));
            }
            else if (key.mType.isEnum())
            {
                // Enum.valueOf needs the exact constant name; any other text throws
                // IllegalArgumentException and is caught below.
                SettingsManager.set(key, Enum.valueOf(key.mType, newValue));
            }
            else
            {
                // Unsupported type, only log it
                if (Util.DEBUG)
                {
                    Log.d(TAG, "Different type found for "
                            + key.mName + " (" + key.mType + ")");
                }
            }

            // Finally, attempt to update the ListView
            updateValues();
        }
        catch (IllegalArgumentException
                | NullPointerException exception)
        {
            // NumberFormatException is a subclass of IllegalArgumentException, so this single
            // catch covers every parse failure above; the list refresh is then skipped as well.
            if (Util.DEBUG)
            {
                Log.d(TAG, exception.getMessage() + ": Failed to convert String to "
                        + key.mType.getName() + " (" + key.mName + ")");
            }
        }
    }

    /**
     * Gets the ViewType from the type assigned to the SettingKey.
     */
    public static int getKeyViewType(Key key)
    {
        // Matches by exact class equality, so a subclass of one of these types falls through to
        // the enum check or to VIEW_TYPE_UNKNOWN. SettingDialogFragment uses the result to choose
        // a digits-only, decimal or text keyboard.
        if (Boolean.class.equals(key.mType) || boolean.class.equals(key.mType))
        {
            return VIEW_TYPE_BOOLEAN;
        }
        else if (Integer.class.equals(key.mType) || int.class.equals(key.mType))
        {
            return VIEW_TYPE_INTEGER;
        }
        else if (Long.class.equals(key.mType) || long.class.equals(key.mType))
        {
            return VIEW_TYPE_INTEGER;
        }
        else if (Float.class.equals(key.mType) || float.class.equals(key.mType))
        {
            return VIEW_TYPE_FLOAT;
        }
        else if (Double.class.equals(key.mType) || double.class.equals(key.mType))
        {
            return VIEW_TYPE_FLOAT;
        }
        else if (String.class.equals(key.mType))
        {
            return VIEW_TYPE_STRING;
        }
        else if (Size.class.equals(key.mType))
        {
            return VIEW_TYPE_SIZE;
        }
        else if (Rect.class.equals(key.mType))
        {
            return VIEW_TYPE_RECT;
        }
        else if (Range.class.equals(key.mType))
        {
            return VIEW_TYPE_RANGE;
        }
        else if (Point.class.equals(key.mType))
        {
            return VIEW_TYPE_POINT;
        }
        else if (VideoFormat.class.equals(key.mType))
        {
            return VIEW_TYPE_VIDEOFORMAT;
        }
        else if (String[].class.equals(key.mType))
        {
            return VIEW_TYPE_STRING_ARRAY;
        }
        else if (key.mType.isEnum())
        {
            return VIEW_TYPE_ENUM;
        }
        else
        {
            // Handle other special cases
            return VIEW_TYPE_UNKNOWN;
        }
    }

    public void showSettingDialog(String title, Key key)
    {
        // Removing any earlier dialog inside the same transaction keeps at most one
        // "setting-dialog" on screen; addToBackStack lets the back key pop the dialog.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Remove any previous setting-dialog
        Fragment previous = getFragmentManager().findFragmentByTag("setting-dialog");
        if (previous != null)
        {
            transaction.remove(previous);
        }

        // Add current transition to back stack and show the dialog
        transaction.addToBackStack(null);

        // Generate new instance of dialog and set target
        DialogFragment dialog;
        // Any array type gets the array dialog. Unknown-type rows have no click listener, so from
        // the list only String[] rows arrive here with an array key.
        if (key.mType.isArray())
        {
            dialog = ArraySettingDialogFragment.newInstance(title, key);
        }
        else
        {
            dialog = SettingDialogFragment.newInstance(title, key);
        }
        // The target fragment is what SettingDialogFragment's OK button checks for
        // SettingDialogCallback; without it the typed value would never reach onSetNewValue.
        dialog.setTargetFragment(this, -1 /*requestCode*/);

        // Launch the dialog
        dialog.show(transaction, "setting-dialog");
    }

    /**
     * mAdapter is null until onCreateView runs, so calls from onSetNewValue or reloadSettings
     * before then do nothing. notifyDataSetChanged rebinds each visible row, and setContent reads
     * fresh values from SettingsManager.
     */
    public void updateValues()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadSettings()
    {
        // Rows read their values from SettingsManager at bind time, so redrawing the list is
        // enough to show reloaded settings.
        updateValues();
    }

    /**
     * Custom adapter for the keys shown in this Fragment.
     */
    private static class SettingsManagerAdapter
            extends ArrayAdapter<Key>
    {
        private LayoutInflater mInflater;
        private SettingsManagerFragment mFragment;

        SettingsManagerAdapter(Context context, List<Key> keys,
                SettingsManagerFragment fragment)
        {
            // Resource id 0 is passed because getView is overridden and inflates its own layouts,
            // so the default one is never used.
            super(context, 0, keys);

            // Cache layout inflater and fragment instances
            mInflater = LayoutInflater.from(context);
            mFragment = fragment;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Because getItemViewType and getViewTypeCount are overridden, a recycled convertView
            // always comes from a row of the same kind, so the holder in its tag matches this
            // key's type.
            Key key = getItem(position);

            // Base holder
            ViewHolder holder;
            // Check if an existing view is being reused
            if (convertView == null)
            {
                int currentViewType = getKeyViewType(key);

                convertView = inflateViewType(currentViewType, parent);
            }

            // Update texts from current item
            holder = (ViewHolder) convertView.getTag();
            // Called on every bind, new or recycled, so the holder always points at the key now
            // shown in this position.
            holder.setContent(key);

            return convertView;
        }

        @Override
        public int getItemViewType(int position)
        {
            Key key = getItem(position);
            return getKeyViewType(key);
        }

        private View inflateViewType(int viewType, ViewGroup parent)
        {
            View newItem;
            ViewHolder newHolder;

            // Maps the kinds onto three layouts; each holder type finds its widgets by id in the
            // layout chosen for it, and it is stored in the view's tag for reuse.
            switch (viewType)
            {
                case SettingsManagerFragment.VIEW_TYPE_BOOLEAN:
                    newItem = mInflater.inflate(
                            R.layout.settings_manager_boolean_item, parent, false);
                    newHolder = new ViewHolderBoolean(newItem);
                    break;
                case SettingsManagerFragment.VIEW_TYPE_INTEGER:
                case SettingsManagerFragment.VIEW_TYPE_FLOAT:
                    newItem = mInflater.inflate(
                            R.layout.settings_manager_number_item, parent, false);
                    newHolder = new ViewHolderGeneric(newItem);
                    break;
                case SettingsManagerFragment.VIEW_TYPE_STRING:
                case SettingsManagerFragment.VIEW_TYPE_SIZE:
                case SettingsManagerFragment.VIEW_TYPE_RECT:
                case SettingsManagerFragment.VIEW_TYPE_POINT:
                case SettingsManagerFragment.VIEW_TYPE_RANGE:
                case SettingsManagerFragment.VIEW_TYPE_VIDEOFORMAT:
                case SettingsManagerFragment.VIEW_TYPE_ENUM:
                    newItem = mInflater.inflate(
                            R.layout.settings_manager_string_item, parent, false);
                    newHolder = new ViewHolderGeneric(newItem);
                    break;
                case SettingsManagerFragment.VIEW_TYPE_STRING_ARRAY:
                    newItem = mInflater.inflate(
                            R.layout.settings_manager_string_item, parent, false);
                    newHolder = new ViewHolderGenericArray(newItem);
                    break;
                default:
                    newItem = mInflater.inflate(
                            R.layout.settings_manager_string_item, parent, false);
                    newHolder = new ViewHolderUnknown(newItem);
                    break;
            }

            newItem.setTag(newHolder);
            return newItem;
        }

        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Holder class for the custom list's items.
         */
        private static class ViewHolder
        {
            private TextView mNameTextView;
            /**
             * Set on each bind and read by click listeners only at click time, so a recycled row
             * always acts on the key it currently shows.
             */
            Key mKey;

            ViewHolder(View convertView)
            {
                mNameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            }

            public void setContent(Key key)
            {
                mKey = key;
                mNameTextView.setText(getKeySimpleName());
            }

            public <T> void setValue(T value)
            {
                // Writes straight to SettingsManager without refreshing the list; the switch
                // already shows the new state.
                SettingsManager.set(mKey, value);
            }

            String getKeySimpleName()
            {
                // Example: "com.motorola.camera.foo" becomes "foo"; names without the prefix, or
                // null, are returned as they are.
                return (mKey.mName != null && mKey.mName.startsWith(DOMAIN)) ?
                        mKey.mName.substring(DOMAIN.length())
                        : mKey.mName;
            }
        }

        /**
         * Holder class for boolean settings.
         */
        private static class ViewHolderBoolean
                extends ViewHolder
        {
            private Switch mValueSwitch;
            private CompoundButton.OnCheckedChangeListener mSwitchListener;

            ViewHolderBoolean(View convertView)
            {
                super(convertView);
                mValueSwitch = (Switch) convertView.findViewById(R.id.valueSwitch);
                // Kept in a field so setContent can detach it while binding and then attach it
                // again.
                mSwitchListener = (buttonView, isChecked) -> setValue(isChecked);

                // Set listener for clicks on the whole view
                convertView.setOnClickListener(v -> {
                    // Ignore clicks on the switch itself
                    if (v.equals(mValueSwitch))
                    {
                        return;
                    }

                    // Toggling fires mSwitchListener, which stores the new value; while the switch
                    // is disabled, a click on the row does nothing.
                    if (mValueSwitch.isEnabled())
                    {
                        mValueSwitch.toggle();
                    }
                });
            }

            @Override
            public void setContent(Key key)
            {
                super.setContent(key);
                // Set initial value
                mValueSwitch.setOnCheckedChangeListener(null);
                // The listener was detached just before, so setting the checked state while
                // binding writes nothing back; only user changes reach setValue. The cast requires
                // the stored value to be a Boolean.
                Setting setting = SettingsManager.get(key);
                mValueSwitch.setChecked((boolean) setting.getValue());
                mValueSwitch.setOnCheckedChangeListener(mSwitchListener);
            }
        }

        /**
         * Holder class for generic settings that will show their value in a TextView.
         * The view for this holder will launch a SettingDialogFragment when clicked.
         */
        private class ViewHolderGeneric
                extends ViewHolder
        {
            /**
             * This holder is a non-static inner class because its click listener needs the
             * adapter's mFragment; the boolean and unknown holders need no such access and are
             * static.
             */
            private TextView mValueTextView;

            ViewHolderGeneric(View convertView)
            {
                super(convertView);
                mValueTextView = (TextView) convertView.findViewById(R.id.valueTextView);

                convertView.setOnClickListener(v -> mFragment.showSettingDialog(
                        getKeySimpleName(), mKey));
            }

            @Override
            public void setContent(Key key)
            {
                super.setContent(key);
                Setting setting = SettingsManager.get(key);
                // Shows the check value, the same string form that SettingDialogFragment uses to
                // preselect the list entry for this key.
                mValueTextView.setText(setting.getCheckValue());
            }
        }

        /**
         * Holder class for generic array settings that will show their value in a TextView.
         * The view for this holder will launch an ArraySettingDialogFragment when clicked.
         */
        private class ViewHolderGenericArray
                extends ViewHolder
        {
            private TextView mValueTextView;

            ViewHolderGenericArray(View convertView)
            {
                super(convertView);
                mValueTextView = (TextView) convertView.findViewById(R.id.valueTextView);

                convertView.setOnClickListener(v -> mFragment.showSettingDialog(
                        getKeySimpleName(), mKey));
            }

            @Override
            public void setContent(Key key)
            {
                super.setContent(key);
                Setting setting = SettingsManager.get(key);
                // The stored value is cast to Object[] and shown like "[a, b]".
                mValueTextView.setText(Arrays.toString(
                        (Object[]) setting.getValue()));
            }
        }

        /**
         * Holder class for unknown types, which will show directly the result String
         * value from the key.
         */
        private static class ViewHolderUnknown
                extends ViewHolder
        {
            private TextView mValueTextView;

            ViewHolderUnknown(View convertView)
            {
                super(convertView);
                // No click listener is set, so rows of unknown type can be viewed but not edited.
                mValueTextView = (TextView) convertView.findViewById(R.id.valueTextView);
            }

            @Override
            public void setContent(Key key)
            {
                super.setContent(key);

                // Show the generic value
                Setting setting = SettingsManager.get(key);
                Object genericValue = setting.getValue();

                String formattedValue;
                // Object arrays are joined by Arrays.toString; any other value, primitive arrays
                // included, goes through String.valueOf, which shows "null" for a null value.
                if (genericValue instanceof Object[])
                {
                    formattedValue = Arrays.toString((Object[]) genericValue);
                }
                else
                {
                    formattedValue = String.valueOf(genericValue);
                }

                mValueTextView.setText(formattedValue);
            }
        }
    }
}
