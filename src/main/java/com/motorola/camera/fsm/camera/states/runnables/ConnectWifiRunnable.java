/*
 * Joins the Wi-Fi network described by the WIFI bundle (SSID, password, encryption type, hidden
 * flag), turning Wi-Fi on if it is disabled. Progress is tracked by two pollers posted on the FSM
 * handler. The first waits for Wi-Fi to be enabled, replaces any saved network with the same SSID
 * by a freshly built configuration, and enables it. The second waits until that network id is the
 * connected one. Both pollers share mAttempts, which is reset before each phase, and toasts report
 * connecting, success or failure. run sends AUTO_ADVANCE right after posting the first poller, so
 * the state machine does not wait for the connection.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.exception.CameraNotOpenException;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectWifiRunnable extends CameraRunnable implements CameraListener {

    private static final String TAG = ConnectWifiRunnable.class.getSimpleName();

    /**
     * Saved configurations hold the SSID in double quotes, so an SSID of Home is compared as
     * "Home" with the quotes.
     */
    private static final String SSID_FORMAT = "\"%s\"";

    /**
     * Lengths, in hex characters, that a WEP key may have to be passed through unquoted. A key of
     * any other length is quoted as a passphrase.
     */
    private static final int[] ALLOWED_WEP_HEX_KEY_LENGTHS = { 10, 26, 58 };

    /**
     * A WPA key stays unquoted only when it is exactly this many hex characters.
     */
    private static final int ALLOWED_WPA_HEX_KEY_LENGTH = 64;

    /**
     * Used with Matcher.matches, so the whole string must be hex digits: "12ab" matches, "12ag"
     * does not.
     */
    private static final String PATTERN_QUOTE = "[0-9A-Fa-f]+";

    private static final long WIFI_ON_DELAY = 1000L;

    private static final long WIFI_CONNECT_DELAY = 1000L;

    /**
     * The first check runs immediately and each retry waits WIFI_CONNECT_DELAY, so 20 attempts
     * give up after about 19 seconds.
     */
    private static final int WIFI_CONNECT_ATTEMPTS = 20;

    /**
     * The first check runs immediately and at most four retries are posted, so Wi-Fi gets about 4
     * seconds to come on.
     */
    private static final int WIFI_ON_ATTEMPTS = 5;

    /**
     * WifiManager.addNetwork returns -1 when the configuration cannot be added.
     */
    private static final int NET_ID_INVALID = -1;

    /**
     * Repeatedly check wifi status after a delay until it's enabled and then connect to the
     * configured network.
     */
    private Runnable mCheckForWifiRunnable = new Runnable() {
        @Override
        public void run() {
            WifiManager wifiManager =
                    (WifiManager) CameraApp.getInstance().getSystemService(Context.WIFI_SERVICE);
            // Drops the current connection before the saved networks are examined and the new
            // configuration is added.
            if (wifiManager.isWifiEnabled()) {
                wifiManager.disconnect();
                if (Util.DEBUG) {
                    Log.d(TAG, "Wi-Fi Enabled, looking for saved networks...");
                }
                // check for saved network w/ the same SSID
                // fall back to an empty list if the saved networks can't be read.
                List<WifiConfiguration> configs;
                // If reading saved networks throws SecurityException, nothing is removed, but the
                // new configuration is still added.
                try {
                    configs = wifiManager.getConfiguredNetworks();
                } catch (SecurityException e) {
                    configs = Collections.emptyList();
                }
                // Only the first saved entry with a matching quoted SSID is removed, because of
                // the break.
                for (WifiConfiguration config : configs) {
                    if (config.SSID.equals(String.format(SSID_FORMAT, mSsid))) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Saved network " + mSsid + " found, removing.");
                        }
                        wifiManager.removeNetwork(config.networkId);
                        break;
                    }
                }

                WifiConfiguration config = configureNetwork();
                if (Util.DEBUG) {
                    Log.d(TAG, "Network config: " + config.toString());
                }
                // mNetId is the id the success poller later compares against the active
                // connection.
                mNetId = wifiManager.addNetwork(config);
                // On success the configuration is persisted and enabled with attemptConnect true,
                // which disables other networks. mAttempts is then reset because the connect
                // poller reuses the counter.
                if (mNetId != NET_ID_INVALID) {
                    wifiManager.saveConfiguration();
                    wifiManager.enableNetwork(mNetId, true);
                    wifiManager.reconnect();
                    mAttempts = 0;
                    getFsmContext().getHandler().post(mCheckForSuccessRunnable);
                } else {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Unable to add network");
                    }
                    // Failing to add the network ends the flow here with an error toast; no poller
                    // is posted.
                    String msg = String
                            .format(CameraApp.getInstance().getString(
                                    R.string.aware_wifi_connecting_error), mSsid);
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, msg);
                }
            } else {
                // Counts failed checks. With WIFI_ON_ATTEMPTS 5, attempts 1 to 4 repost this
                // runnable and attempt 5 shows the error toast.
                mAttempts++;
                if (Util.DEBUG) {
                    Log.d(TAG, "Waiting for WiFi... (attempt " + mAttempts + ")");
                }
                if (mAttempts < WIFI_ON_ATTEMPTS) {
                    getFsmContext().getHandler().postDelayed(this, WIFI_ON_DELAY);
                } else {
                    // timeout
                    String msg = String
                            .format(CameraApp.getInstance().getString(
                                    R.string.aware_wifi_connecting_error), mSsid);
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, msg);
                }
            }
        }
    };

    /**
     * Repeatedly check for connection with the configured network.
     */
    private Runnable mCheckForSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            WifiManager wifiManager =
                    (WifiManager) CameraApp.getInstance().getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connectivityManager = (ConnectivityManager) CameraApp.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo net = connectivityManager.
                    getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Check if wifi is connected AND that the configured network is connected.
            if (net.isConnected() &&
                    wifiManager.getConnectionInfo().getNetworkId() == mNetId) {
                // Success needs Wi-Fi connected and the active network id equal to mNetId; being
                // connected to another network counts as not yet connected.
                String msg = String
                        .format(CameraApp.getInstance().getString(
                                R.string.aware_wifi_connected), mSsid);
                Notifier.getInstance()
                        .notify(Notifier.TYPE.SHOW_TOAST, msg);
                // Persists the configuration again once the connection is confirmed.
                wifiManager.saveConfiguration();
            } else {
                mAttempts++;
                if (Util.DEBUG) {
                    Log.d(TAG, "Waiting for connection... (attempt " +
                            mAttempts +
                            ")");
                }
                // Attempts 1 to 19 repost this check and attempt 20 reports the failure.
                if (mAttempts < WIFI_CONNECT_ATTEMPTS) {
                    getFsmContext().getHandler().postDelayed(this, WIFI_CONNECT_DELAY);
                } else {
                    // timeout
                    if (Util.DEBUG) {
                        Log.d(TAG, "Unable to connect");
                    }
                    String msg = String
                            .format(CameraApp.getInstance().getString(
                                    R.string.aware_wifi_connecting_error), mSsid);
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, msg);
                }
            }
        }
    };

    private static final String WPA_TYPE = "WPA";

    private static final String WEP_TYPE = "WEP";

    private int mAttempts = 0;

    private String mPassword;

    private String mSsid;

    private int mNetId;

    private NETWORK_TYPE mType;

    private boolean mIsHidden;

    /**
     * Connect to a configured wifi network
     *
     * @param state The {@link StateKey} that created this Runnable
     * @param context The {@link FsmContext}
     * @param arg Unused extra argument
     */
    @Override
    public void run(StateKey state, FsmContext context, Object arg) {
        super.run(state, context, arg);

        Bundle wifiConfig = context.getBundle(FsmContext.BundleType.WIFI);
        mSsid = wifiConfig.getString("ssid");
        mPassword = wifiConfig.getString("password");
        String encType = wifiConfig.getString("enctype");
        mIsHidden = wifiConfig.getBoolean("hidden");

        // Matching is by substring with WEP checked first, so "WEP" maps to WEP, "WPA2" to
        // WPA_WPA2, and anything else to OPEN. enctype must be present, since contains is called
        // on it.
        if (encType.contains(WEP_TYPE)) {
            mType = NETWORK_TYPE.WEP;
        } else if (encType.contains(WPA_TYPE)) {
            mType = NETWORK_TYPE.WPA_WPA2;
        } else {
            mType = NETWORK_TYPE.OPEN;
        }

        CameraApp app = CameraApp.getInstance();
        String msg = String.format(app.getString(R.string.aware_wifi_connecting), mSsid);
        Notifier
                .getInstance()
                .notify(Notifier.TYPE.SHOW_TOAST, msg);

        WifiManager wifiManager =
                (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Only a fully disabled state triggers enabling; an enabling or enabled radio is left as
        // it is.
        if (wifiManager.getWifiState() ==
                WifiManager.WIFI_STATE_DISABLED) {
            wifiManager.setWifiEnabled(true);
        }
        mAttempts = 0;
        // The first poll runs as soon as the handler gets to it, with no delay.
        getFsmContext().getHandler().post(mCheckForWifiRunnable);
        // Polling continues on the handler after the state machine has advanced.
        context.sendTrigger(new Trigger(Trigger.Event.AUTO_ADVANCE));
    }

    @Override
    public void onComplete(Void arg) {
        // Completion and errors of the camera call both cancel the captures waiting in the
        // background queue.
        CaptureRecord.cancelCapturesInBgQueue();
    }

    @Override
    public void onError(Exception e) {
        // A closed camera additionally sends CLOSE_APP_COMPLETE before the queue is cancelled.
        if (e instanceof CameraNotOpenException) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CLOSE_APP_COMPLETE));
        }
        CaptureRecord.cancelCapturesInBgQueue();
    }

    /**
     * Create a new {@link WifiConfiguration} for the configured network.
     *
     * @return WifiConfiguration for the configured network
     */
    private WifiConfiguration configureNetwork() {
        WifiConfiguration config = new WifiConfiguration();
        // Clears every allowed set, so only the bits set below for the chosen type apply.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // With no hex lengths given, any all-hex SSID passes unquoted: "cafe" stays as is, while
        // "Home" becomes "Home" wrapped in quotes.
        config.SSID = addQuotesIfRequired(mSsid);
        config.hiddenSSID = mIsHidden;
        config.priority = 1;

        switch (mType) {
        case OPEN:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            break;
        case WEP:
            // Slot 0 holds the key and is the transmit key. A 10-character hex key is stored raw,
            // while "secret" is quoted as an ASCII key.
            config.wepKeys[0] = addQuotesIfRequired(mPassword, ALLOWED_WEP_HEX_KEY_LENGTHS);
            config.wepTxKeyIndex = 0;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            break;
        case WPA_WPA2:
            // A 64-character hex key is stored raw. Any other value, including a 63-character hex
            // string, is quoted as a passphrase.
            config.preSharedKey = addQuotesIfRequired(mPassword, ALLOWED_WPA_HEX_KEY_LENGTH);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            break;
        default:
            break;
        }

        return config;
    }

    /**
     * Add quotes to a String if required. Quotes should be added if the password is not a hex key.
     *
     * @param string The string to modify
     * @param hexLengths If non-empty, the lengths a hex key is allowed to have; otherwise any
     *            length is accepted.
     * @return The quote(ed) string, or null for a null or empty string
     */
    private static String addQuotesIfRequired(String string, int... hexLengths) {
        if (string == null) {
            // TODO: might not want to return null (potential for NPEs)
            return null;
        }
        boolean isHex = true;
        // Starts true only when no lengths were given, so any length then passes the length check.
        boolean matchesLength = hexLengths.length == 0;
        // check for a hex string
        Pattern hex = Pattern.compile(PATTERN_QUOTE);
        Matcher matcher = hex.matcher(string);
        if (!matcher.matches()) {
            isHex = false;
        }
        // check that the match length is correct
        for (int hexLength : hexLengths) {
            if (hexLength == string.length()) {
                matchesLength = true;
            }
        }
        // An all-hex string of an accepted length is returned unchanged. Otherwise an empty string
        // gives null, a string already starting and ending with a quote is kept, and anything else
        // is wrapped in double quotes.
        return isHex && matchesLength ? string : (string.isEmpty() ? null :
                ((string.charAt(0) == '"' &&
                string.charAt(string.length() - 1) == '"') ? string :
                        "\"" + string + "\""));
    }

    /**
     * The possible password types
     */
    private enum NETWORK_TYPE {
        OPEN,
        WEP,
        WPA_WPA2
    }
}
