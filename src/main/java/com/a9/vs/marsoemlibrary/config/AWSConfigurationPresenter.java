package com.a9.vs.marsoemlibrary.config;

import android.content.Context;
import android.util.Log;

import com.a9.vs.marsoemlibrary.api.AuthTokenManager;
import com.a9.vs.marsoemlibrary.api.ServerUtils;
import com.a9.vs.marsoemlibrary.listeners.ScanItInitListener;
import com.a9.vs.marsoemlibrary.util.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the service configuration (search path, API key, auth token) from the server the
 * library's server setting names, and applies it. The configuration file is kept for a day and
 * read from the cache until then.
 */
public class AWSConfigurationPresenter {
    private static final String TAG = "AWSConfigPresenter";

    private static final String CONFIG_FILE_NAME = "scanit_config.json";
    private static final String CONFIG_PATH = "config";
    private static final String FIELD_SEARCH_PATH = "searchPath";
    private static final String FIELD_API_KEY = "apiKey";
    private static final String FIELD_AUTH_TOKEN = "authToken";

    private final Context context;

    public AWSConfigurationPresenter(Context context) {
        this.context = context;
    }

    /**
     * Runs on the calling thread, which must not be the main thread, and reports to the listener,
     * if there is one.
     */
    public void init(ScanItInitListener listener) {
        boolean success = false;
        try {
            URL serverUrl = new URL(SharedPreferencesUtil.getInstance().getServerUrl(context));
            JSONObject config = new JSONObject(readConfiguration(serverUrl));
            // The search path is relative to the server, so the configuration names no host.
            ServerUtils.setConfiguration(new URL(serverUrl, config.getString(FIELD_SEARCH_PATH)).toString(),
                    config.getString(FIELD_API_KEY));
            AuthTokenManager.getInstance().setToken(config.getString(FIELD_AUTH_TOKEN));
            success = true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Configuration failed", e);
        }
        if (listener != null) {
            if (success) {
                listener.onInitSuccess();
            } else {
                listener.onInitFailure();
            }
        }
    }

    private String readConfiguration(URL serverUrl) throws IOException {
        File file = new File(context.getFilesDir(), CONFIG_FILE_NAME);
        if (file.exists()
                && System.currentTimeMillis() < SharedPreferencesUtil.getInstance().getConfigFileExpiry(context)) {
            String cached = FileUtils.readFromInputStream(new FileInputStream(file));
            if (cached != null) {
                return cached;
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl, CONFIG_PATH).openConnection();
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Configuration request answered " + responseCode);
            }
            String config = FileUtils.readFromInputStream(connection.getInputStream());
            if (config == null) {
                throw new IOException("Configuration could not be read");
            }
            FileUtils.writeToFile(file, config);
            SharedPreferencesUtil.getInstance().setConfigFileTimeout(context);
            return config;
        } finally {
            connection.disconnect();
        }
    }
}
