/*
 * Holds a scanned Wi-Fi network description and offers two actions: a WiFiAction that carries the
 * network settings in a Bundle, and a clipboard copy of a multi-line labelled summary.
 * getCopyString builds that summary from the SSID, hidden flag, security type and password. Both
 * getCopyAction and getDetailsString reuse it, so the copied text and the shown details match.
 * getAllActions adds the Wi-Fi action before the copy action and skips nulls, and getShareAction
 * returns null.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.WiFiAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Wifi Access Point
 */
public class WifiAp implements ITidbitData {

    private static final String TAG = "WifiAp";

    public String ssid;
    public String networkEncryption;
    public String password;
    /**
     * A primitive flag, so it always has a value: it is passed to the action and rendered as a yes
     * or no string, but getFieldsCount does not count it.
     */
    public boolean hidden;

    @Override
    public Kind getKind() {
        return Kind.WifiAp;
    }

    public List<TidbitAction> getAllActions() {
        List<TidbitAction> actions = new ArrayList<>();

        TidbitAction wifiAction = getWifiAction(this);
        if (wifiAction != null) {
            actions.add(wifiAction);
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
        stringBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_wifi));
        stringBuilder.append(":");
        stringBuilder.append(" ");

        // Only the SSID appears in the summary; a null or empty SSID leaves just the label and ":
        // ".
        if((ssid != null) && (!ssid.isEmpty())){
            stringBuilder.append(ssid);
        }

        actionStrings.add(stringBuilder.toString());
        return actionStrings;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public String getTitleString() {
        return CameraApp.getInstance().getString(R.string.aware_info_wifi);
    }

    @Override
    public String getDetailsString() {
        final String copyString = getCopyString();
        return copyString == null ? "" : copyString;
    }

    public static TidbitAction getWifiAction(WifiAp w) {
        // Only the SSID is required; a null password or encryption type is still put into the
        // Bundle under its key for WiFiAction.
        if (w.ssid != null) {
            Bundle extras = new Bundle();
            extras.putString("ssid", w.ssid);
            extras.putString("password", w.password);
            extras.putString("enctype", w.networkEncryption);
            extras.putBoolean("hidden", w.hidden);
            return new WiFiAction(extras);
        }
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        String copyString = getCopyString();
        final String appName = CameraApp.getInstance().getResources().getString(R.string.app_name);
        // getCopyString returns null when no entry was gathered, and that removes the copy action.
        final ClipData clipData = copyString != null ? ClipData.newPlainText(appName, copyString) : null;

        TidbitAction action = null;
        if (clipData != null) {
            action =  new ClipboardAction(clipData);
        }
        if (action == null) {
            return null;
        }
        return action;
    }

    private static String getText(WifiAp data) {

        return data.toString();
    }

    private String getCopyString() {
        final ArrayList<String> strings = new ArrayList<>();
        final CameraApp app = CameraApp.getInstance();
        try {
            // Entries are added in a fixed order: SSID, hidden, security, password. Labels come
            // from string resources, and TidbitAction.addToCopyString decides how each entry is
            // formed and added.
            TidbitAction.addToCopyString(strings, app.getString(R.string.aware_copy_wifi_ssid), ssid);
            TidbitAction.addToCopyString(strings, app.getString(R.string.aware_copy_wifi_hidden),
                    hidden ? app.getString(R.string.aware_copy_wifi_hidden_yes) :
                            app.getString(R.string.aware_copy_wifi_hidden_no));
            TidbitAction.addToCopyString(strings, app.getString(R.string.aware_copy_wifi_security),
                    networkEncryption);
            TidbitAction.addToCopyString(strings, app.getString(R.string.aware_copy_wifi_password),
                    password);
        } catch (NullPointerException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "NPE: " + e);
            }
        }
        if (strings.size() > 0) {
            final StringBuilder copyString = new StringBuilder();
            // Joins entries with a newline between them, skipping the separator after the last
            // entry and when an entry already ends in a newline: ["a", "b\n", "c"] gives
            // "a\nb\nc".
            for (int i = 0; i < strings.size(); i++) {
                copyString.append(strings.get(i));
                if (i < strings.size() -1 && copyString.charAt(copyString.length()- 1) != '\n') {
                    copyString.append('\n');
                }
            }
            return copyString.toString();
        }
        // An empty entry list yields null, which getDetailsString turns into an empty string.
        return null;
    }

    /**
     * The ssid, encryption and password fields are related to
     * this tidbit
     * @return the number of related fields
     */
    @Override
    public int getFieldsCount() {
        int fieldsCount = 0;
        // Counts the three nullable strings, so the result ranges from 0 to 3; the hidden flag is
        // not counted.
        if (ssid != null) {
            fieldsCount++;
        }
        if (networkEncryption != null) {
            fieldsCount++;
        }
        if (password != null) {
            fieldsCount++;
        }
        return fieldsCount;
    }

    @Override
    public String toString() {
        return "WifiAp{"
                + "ssid='" + ssid + '\''
                + ", networkEncryption='" + networkEncryption + '\''
                + ", password='" + password + '\''
                + ", hidden=" + hidden
                + '}';
    }
}
