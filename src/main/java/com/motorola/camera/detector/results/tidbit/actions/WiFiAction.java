package com.motorola.camera.detector.results.tidbit.actions;

import android.os.Bundle;

/**
 * An action that joins a Wi-Fi network. Its bundle holds "ssid", "password", "enctype" and
 * "hidden", the keys the connect step reads.
 */
public class WiFiAction extends TidbitAction<Bundle> {
    public WiFiAction(Bundle network) {
        super(Type.WIFI_AP, Resource.WIFI, network);
    }
}
