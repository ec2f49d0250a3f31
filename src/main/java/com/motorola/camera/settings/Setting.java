package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * A persistent, global setting to be applied to the camera
 */
public class Setting<T> {
  private static final String TAG = Setting.class.getSimpleName();
  /**
   * Matched against whole preference keys after the key: any character, one digit, then an
   * optional tail. For example, key "k" matches "k.0" and "k_1 x". The key is not quoted, so regex
   * characters in it take effect.
   */
  private static final String PERSIST_PER_CAMERA_RX_SUF = ".\\d(.?[ \\w]*)";
  /**
   * Like the per-camera suffix, but a run of word characters takes the digit's place, as in
   * "k.back".
   */
  private static final String PERSIST_PER_CAMERA_FACING_RX_SUF = ".\\w*(.?[ \\w]*)";
  public final String mKey;
  private T mDefaultValue;
  public T mValue;
  private Map<String, List<T>> mSupportedValues;
  private List<T> mAllowedValues;
  private Map<T, Integer> mValueToResMap;
  private Map<T, String> mValueToSummaryMap;
  private Map<T, Integer> mValueToToastResMap;
  private Map<T, Integer> mIconMap;
  private Map<T, Integer> mSelectedIconMap;
  private Map<T, SettingMedia> mValueToSetMediaMap;
  public PersistBehavior<T> mPersistBehavior;
  private Set<SettingChangeListener<T>> mListeners;
  private int mSettingNameRes = UNDEFINED_NAME;
  private int mSettingDialogTitleRes = UNDEFINED_NAME;
  private int mContentDescriptionRes = UNDEFINED_NAME;
  private int mDefaultIcon;
  private UpdateType mUpdateType;
  private boolean mEnabled;
  public static final String PARAM_AUTO_VALUE = "auto";
  public static final String PARAM_ON_VALUE = "on";
  public static final String PARAM_OFF_VALUE = "off";
  public static final int UNDEFINED_NAME = -1;

  Setting(String key, T defaultValue) {
    this(key, defaultValue, PersistBehavior.PersistType.PERSIST_NONE);
  }

  Setting(String key, T defaultValue, PersistBehavior.PersistType persistType) {
    mValueToResMap = new HashMap<T, Integer>();
    mValueToSummaryMap = new HashMap<T, String>();
    mSupportedValues = new HashMap<String, List<T>>();
    mAllowedValues = Collections.emptyList();
    mValueToToastResMap = new HashMap<T, Integer>();
    mValueToSetMediaMap = new HashMap<>();
    mPersistBehavior = PersistBehavior.VOID_PERSIST_BEHAVIOR;
    mUpdateType = UpdateType.NONE;
    // Listeners are held weakly. One referenced only by this set can be collected and silently
    // stop receiving changes, so callers must keep their own reference.
    mListeners = Collections.newSetFromMap(new WeakHashMap<SettingChangeListener<T>, Boolean>());
    mIconMap = new HashMap<>();
    mSelectedIconMap = new HashMap<>();
    mDefaultIcon = UNDEFINED_NAME;
    mEnabled = true;

    mKey = key;
    mDefaultValue = defaultValue;
    // mValue must be set before setupPersist, which picks the behavior from its runtime class.
    mValue = mDefaultValue;
    setupPersist(persistType);
  }

  /**
   * Sets the persistence handling mechanism for this setting.
   *
   * @param persistType the persist scheme to use
   */
  private void setupPersist(PersistBehavior.PersistType persistType) {
    // The behavior follows the default's runtime class, not T. With a persisting type, a null
    // default falls through to the else branch and throws NullPointerException.
    if (persistType != PersistBehavior.PersistType.PERSIST_NONE) {
      if (mValue instanceof String) {
        setPersistBehavior(new PersistStringBehavior(persistType));
      } else if (mValue instanceof Integer) {
        setPersistBehavior(new PersistIntegerBehavior(persistType));
      } else if (mValue instanceof Boolean) {
        setPersistBehavior(new PersistBooleanBehavior(persistType));
      } else if (mValue instanceof Size) {
        setPersistBehavior(new PersistSizeBehavior(persistType));
      } else if (mValue instanceof VideoFormat) {
        setPersistBehavior(new PersistVideoFormatBehavior(persistType));
      } else if (mValue instanceof Long) {
        setPersistBehavior(new PersistLongBehavior(persistType));
      } else if (mValue instanceof Float) {
        setPersistBehavior(new PersistFloatBehavior(persistType));
      } else if (mValue instanceof String[]) {
        setPersistBehavior(new PersistStringArrayBehavior(persistType));
      } else {
        throw new RuntimeException("Requesting to persist a setting of an unknown type:" + mValue.getClass().getSimpleName());
      }
    }
  }

  private void setPersistBehavior(PersistBehavior behavior) {
    mPersistBehavior = behavior;
  }

  void addValueToResourceEntry(T mappedValue, Integer mappedRes) {
    mValueToResMap.put(mappedValue, mappedRes);
  }

  void addValueToSummaryEntry(T mappedValue, String mappedRes) {
    mValueToSummaryMap.put(mappedValue, mappedRes);
  }

  void addValueToToastResourceEntry(T mappedValue, Integer mappedRes) {
    mValueToToastResMap.put(mappedValue, mappedRes);
  }

  void addValueToIconEntry(T mappedValue, Integer mappedRes) {
    mIconMap.put(mappedValue, mappedRes);
  }

  void addValueToSelectedIconEntry(T mappedValue, Integer mappedRes) {
    mSelectedIconMap.put(mappedValue, mappedRes);
  }

  void addValueToSetMediaEntry(T mappedValue, SettingMedia setMedia) {
    mValueToSetMediaMap.put(mappedValue, setMedia);
  }

  void setDefaultValue(T value) {
    // Changes only the default; the current value is left as it is.
    mDefaultValue = value;
  }

  void setSettingName(int stringRes) {
    mSettingNameRes = stringRes;
  }

  void setSettingDialogTitle(int stringRes) {
    mSettingDialogTitleRes = stringRes;
  }

  void setContentDescription(int stringRes) {
    mContentDescriptionRes = stringRes;
  }

  void setUpdateType(UpdateType updateType) {
    mUpdateType = updateType;
  }

  void enableAllowed(boolean enable) {
    mEnabled = enable;
  }

  /**
   * Get the key for this setting.
   *
   * @return the key for this setting.
   */
  public String getKey() {
    return mKey;
  }

  /**
   * Get the value for this setting.
   *
   * @return the value for this setting.
   */
  public T getValue() {
    return mValue;
  }

  /**
   * Get the default value for this setting.
   *
   * @return the default value for this setting.
   */
  public T getDefaultValue() {
    return mDefaultValue;
  }

  /**
   * Get resource id for this setting.
   *
   * @return the resource for this setting.
   */
  public int getSettingName() {
    return mSettingNameRes;
  }

  /**
   * Get resource to be used as a dialog title for this setting.
   *
   * @return the resource for setting dialogs.
   */
  public int getSettingDialogTitle() {
    return mSettingDialogTitleRes;
  }

  /**
   * Get resource string for this setting's content description
   *
   * @return the resource for this setting's sub-setting content description.
   */
  public int getContentDescription() {
    return mContentDescriptionRes;
  }

  /**
   * Get resource string for the specified value.
   *
   * @return the resource for a sub-setting.
   */
  public Integer getString(T value) {
    return mValueToResMap.get(value);
  }

  /**
   * Get selected icon for the specified value.
   *
   * @return the icon for sub-setting.
   */
  public Integer getSelectedIcon(T value) {
    return mSelectedIconMap.get(value);
  }

  /**
   * Get unselected icon for the specified value.
   *
   * @return the icon for sub-setting.
   */
  public Integer getIcon(T value) {
    return mIconMap.get(value);
  }

  /**
   * Set the values the device supports for this setting.
   *
   * @param values the values that are supported
   */
  void setSupportedValues(String cameraId, List<T> values) {
    if (values != null) {
      // The list is stored as given, not copied, and null is stored as an empty list.
      mSupportedValues.put(cameraId, values);
    } else {
      mSupportedValues.put(cameraId, Collections.<T>emptyList());
    }
  }

  /**
   * Set the values the camera app allows for this setting.
   *
   * @param values the values that are allowed by the camera app
   */
  void setAllowedValues(List<T> values) {
    if (values != null) {
      // Stored as given; null becomes an empty list.
      mAllowedValues = values;
    } else {
      mAllowedValues = Collections.<T>emptyList();
    }
  }

  /**
   * Get the values the device supports for this setting.
   *
   * @return an unmodifiable list of the supported values
   */
  public List<T> getSupportedValues(String cameraId) {
    // A camera id that was never set yields an empty list.
    List<T> values = mSupportedValues.get(cameraId);

    values = (values != null) ? Collections.unmodifiableList(values) : Collections.<T>emptyList();

    return values;
  }

  /**
   * Get the values this setting is set to allow.
   *
   * @return an unmodifiable list of the allowed values or empty if disabled.
   */
  public List<T> getAllowedValues() {
    // When disabled, every getter built on allowed values sees an empty list.
    return (mEnabled) ? Collections.unmodifiableList(mAllowedValues) : Collections.<T>emptyList();
  }

  /**
   * Get the supported values that this setting also allows.
   *
   * @return a new list of the supported values that are also allowed
   */
  @NonNull
  public List<T> getAllowedSupportedValues(String cameraId) {
    // Keeps the order and any duplicates of the supported list, dropping values not found in the
    // allowed list by equals.
    List<T> whitelist = new ArrayList<T>(getSupportedValues(cameraId));

    List<T> allowedValues = getAllowedValues();
    whitelist.retainAll(allowedValues);

    return whitelist;
  }

  /**
   * Get the resource strings for the allowed supported values for this setting.
   *
   * @return a list of strings with the allowed supported value strings. The order will be equal to
   *         the supported values list.
   */
  @NonNull
  public List<Integer> getAllowedSupportedStrings(String cameraId) {
    return getStringsForValues(getAllowedSupportedValues(cameraId));
  }

  /**
   * Get the resource summary strings for the allowed supported values for this setting.
   *
   * @return a list of strings with the allowed supported value strings. The order will be equal to
   *         the supported values list.
   */
  @NonNull
  public List<String> getAllowedSupportedSummaryStrings(String cameraId) {
    return getSummaryStringsForValues(getAllowedSupportedValues(cameraId));
  }

  /**
   * Get the resource strings for the allowed supported values for this setting.
   *
   * @return a list of strings with the allowed supported value strings. The order will be equal to
   *         the supported values list.
   */
  @NonNull
  public List<Integer> getAllowedSupportedToastStrings(String cameraId) {
    return getToastStringsForValues(getAllowedSupportedValues(cameraId));
  }

  /**
   * Get the resource icons for the allowed supported values for this setting.
   *
   * @return a list of icons with the allowed supported value icon. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getAllowedSupportedIcons(String cameraId) {
    return getIconsForValues(getAllowedSupportedValues(cameraId));
  }

  /**
   * Get the resource selected icons for the allowed supported values for this setting.
   *
   * @return a list of icons with the allowed supported value selected icon. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getAllowedSupportedSelectedIcons(String cameraId) {
    return getSelectedIconsForValues(getAllowedSupportedValues(cameraId));
  }

  /**
   * Get the resource strings for the allowed values for this setting.
   *
   * @return a list of strings with the allowed supported value strings. The order will be equal to
   *         the supported values list.
   */
  @NonNull
  public List<Integer> getAllowedStrings() {
    return getStringsForValues(getAllowedValues());
  }

  /**
   * Get the resource summary strings for the allowed values for this setting.
   *
   * @return a list of strings with the allowed supported value strings. The order will be equal to
   *         the supported values list.
   */
  @NonNull
  public List<String> getAllowedSummaryStrings() {
    return getSummaryStringsForValues(getAllowedValues());
  }

  /**
   * Get the resource strings for the allowed values for this setting.
   *
   * @return a list of strings with the allowed supported value strings. The order will be equal to
   *         the supported values list.
   */
  @NonNull
  public List<Integer> getAllowedToastStrings() {
    return getToastStringsForValues(getAllowedValues());
  }

  /**
   * Get the resource icons for the allowed values for this setting.
   *
   * @return a list of icons with the allowed supported value icons. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getAllowedIcons() {
    return getIconsForValues(getAllowedValues());
  }

  /**
   * Get the resource selected icons for the allowed values for this setting.
   *
   * @return a list of icons with the allowed supported value icons. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getAllowedSelectedIcons() {
    return getSelectedIconsForValues(getAllowedValues());
  }

  /**
   * Get the resource strings for the supported values for this setting.
   *
   * @return a list of strings with the supported value strings. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getSupportedStrings(String cameraId) {
    return getStringsForValues(getSupportedValues(cameraId));
  }

  /**
   * Get the resource summary strings for the supported values for this setting.
   *
   * @return a list of strings with the supported value strings. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<String> getSupportedSummaryStrings(String cameraId) {
    return getSummaryStringsForValues(getSupportedValues(cameraId));
  }

  /**
   * Get the resource strings for the supported values for this setting.
   *
   * @return a list of strings with the supported value strings. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getSupportedToastStrings(String cameraId) {
    return getToastStringsForValues(getSupportedValues(cameraId));
  }

  /**
   * Get the resource icons for the supported values for this setting.
   *
   * @return a list of icons with the supported value icons. The order will be equal to the
   *         supported values list.
   */
  @NonNull
  public List<Integer> getSupportedIcons(String cameraId) {
    return getIconsForValues(getSupportedValues(cameraId));
  }

  /**
   * Gets each value's corresponding resource id in {@code values}.
   *
   * @param values the values to get resource ids for
   * @return the corresponding resource ids
   */
  @NonNull
  private List<Integer> getStringsForValues(@NonNull List<T> values) {
    // An unmapped value gives a null entry, so the result always matches the input in size and
    // order.
    List<Integer> stringRes = new ArrayList<>(values.size());
    for (T value : values) {
      stringRes.add(mValueToResMap.get(value));
    }
    return stringRes;
  }

  /**
   * Gets each value's corresponding summary string in {@code values}.
   *
   * @param values the values to get summary strings for
   * @return the corresponding summary strings
   */
  @NonNull
  private List<String> getSummaryStringsForValues(@NonNull List<T> values) {
    List<String> stringRes = new ArrayList<>(values.size());
    for (T value : values) {
      stringRes.add(mValueToSummaryMap.get(value));
    }
    return stringRes;
  }

  /**
   * Gets each value's corresponding toast resource id in {@code values}.
   *
   * @param values the values to get resource ids for
   * @return the corresponding resource ids
   */
  @NonNull
  private List<Integer> getToastStringsForValues(@NonNull List<T> values) {
    List<Integer> stringRes = new ArrayList<>(values.size());
    for (T value : values) {
      stringRes.add(mValueToToastResMap.get(value));
    }
    return stringRes;
  }

  /**
   * Gets each value's corresponding icon in {@code values}.
   *
   * @param values the values to get resource ids for
   * @return the corresponding resource ids
   */
  @NonNull
  private List<Integer> getIconsForValues(@NonNull List<T> values) {
    List<Integer> iconsRes = new ArrayList<>(values.size());
    for (T value : values) {
      iconsRes.add(mIconMap.get(value));
    }
    return iconsRes;
  }

  /**
   * Gets each value's corresponding selected icon in {@code values}.
   *
   * @param values the values to get resource ids for
   * @return the corresponding resource ids
   */
  @NonNull
  private List<Integer> getSelectedIconsForValues(@NonNull List<T> values) {
    List<Integer> iconsRes = new ArrayList<>(values.size());
    for (T value : values) {
      iconsRes.add(mSelectedIconMap.get(value));
    }
    return iconsRes;
  }

  /**
   * Gets the setMedia corresponding to {@code value}.
   *
   * @param value the value to get SetMedia for
   * @return the corresponding SetMedia
   */
  public SettingMedia getSetMediaForValue(T value) {
    return mValueToSetMediaMap.get(value);
  }

  public Integer getDefaultIcon() {
    // Falls back to mDefaultIcon, which stays UNDEFINED_NAME until setDefaultIcon runs.
    return (mIconMap.get(mValue) == null) ? Integer.valueOf(mDefaultIcon) : mIconMap.get(mValue);
  }

  public void setDefaultIcon(int iconRes) {
    mDefaultIcon = iconRes;
  }

  /**
   * Update the value for this setting and perform save persist behavior.
   *
   * @param newValue the new value for this setting
   */
  void setValue(T newValue) {
    // Listeners fire and the persist write runs even when the new value equals the current one.
    setValuePriv(newValue);
    mPersistBehavior.performWrite(this, mValue);
  }

  /**
   * Load a new value from persist.  Does not trigger a persist write.
   *
   * @param value new value to load
   */
  void setValueFromPersist(T value) {
    // deepEquals compares String[] values by content, so reloading an equal array notifies no one
    // and writes nothing.
    if (!Objects.deepEquals(value, mValue)) {
      setValuePriv(value);
    }
  }

  /**
   * Listeners run on the caller's thread while this setting's lock is held. onChange must not
   * register or unregister listeners on this setting, because the set's iterator fails on such
   * changes.
   */
  private synchronized void setValuePriv(T newValue) {
    if (Util.DEBUG) {
      Log.d(TAG, "Setting " + mKey + " to " + newValue);
    }

    mValue = newValue;

    for (SettingChangeListener<T> listener : mListeners) {
      listener.onChange(this);
    }
  }

  public PersistBehavior<T> getPersistBehavior() {
    return mPersistBehavior;
  }

  synchronized void registerChangeListener(SettingChangeListener<T> listener) {
    mListeners.add(listener);
  }

  synchronized void unregisterChangeListener(SettingChangeListener<T> listener) {
    mListeners.remove(listener);
  }

  /**
   * @return the value to be used with whitelist to check against
   */
  public String getCheckValue() {
    // Null when the value is null; otherwise the value's own toString.
    return (mValue != null) ? mValue.toString() : null;
  }

  public UpdateType getUpdateType() {
    return mUpdateType;
  }

  @Override
  public String toString() {
    // Never null; a disabled setting prints DISABLED instead of its list.
    List<T> allowedSupportedValues = getAllowedValues();

    StringBuilder builder = new StringBuilder(128);
    builder.append(" supportedValues {");
    for (Map.Entry<String, List<T>> pair : mSupportedValues.entrySet()) {
      builder.append(" cameraId:");
      builder.append(pair.getKey());
      builder.append(" ");
      builder.append(Arrays.toString(pair.getValue().toArray()));
    }
    builder.append("}");
    String supportedValues = builder.toString();

    return String.format(Locale.US, "%s = %s %s allowedValues:%s", mKey == null ? "null" : mKey,
      getValue() == null ? "null" : getValue(), supportedValues,
      allowedSupportedValues != null ? mEnabled ? Arrays.toString(allowedSupportedValues.toArray())
        : "DISABLED" : "null");
  }

  /**
   * Removes every stored preference whose key matches this setting's pattern; mValue is not reset.
   * Matching keys are gathered first and then removed with one editor, and apply() writes
   * asynchronously.
   */
  void clearCachedValue() {
    PersistBehavior.PersistType persistType = getPersistBehavior().getPersistType();
    List<String> whichKeys = new ArrayList<>();
    String regex;
    switch (persistType) {
      // Only the exact key matches, though it is still compiled as a regex.
      case PERSIST:
        regex = getKey();
        break;
      case PERSIST_PER_CAMERA:
        regex = getKey() + PERSIST_PER_CAMERA_RX_SUF;
        break;
      case PERSIST_PER_CAMERA_FACING:
        regex = getKey() + PERSIST_PER_CAMERA_FACING_RX_SUF;
        break;
      case PERSIST_NONE:
      default:
        return;
    }
    Pattern pattern = Pattern.compile(regex);
    Set<String> keys = CameraApp.getInstance().getPreferences().getAll().keySet();
    for (String key : keys) {
      if (pattern.matcher(key).matches()) {
        whichKeys.add(key);
      }
    }

    if (!whichKeys.isEmpty()) {
      SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
      for (String key : whichKeys) {
        editor.remove(key);
      }
      editor.apply();
    }
  }

  public enum UpdateType {
    NONE,
    PARAM,
    PARAM_AND_RESTART,
    PARAM_AND_ROI,
    PARAM_ROI_AND_CLOSE,
    PERMISSION_CHECK,
    PARAM_AND_REOPEN,
  }
}
