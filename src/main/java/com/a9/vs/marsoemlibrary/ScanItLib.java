/*
 * Process-wide entry point for barcode lookups. init stores the context and subscriber id on the
 * calling thread, then on a background AsyncTask sets up device info, drops any stored auth token
 * and builds an AWS configuration presenter with the optional listener. processBarcode runs on its
 * own AsyncTask and passes the barcode and the type's constant name to the ScanItServer singleton.
 * If init has not stored both values, it reports ERROR_NOT_INITIALIZED instead.
 */
package com.a9.vs.marsoemlibrary;

import android.content.Context;
import android.os.AsyncTask;

import com.a9.vs.marsoemlibrary.api.AuthTokenManager;
import com.a9.vs.marsoemlibrary.api.ScanItServer;
import com.a9.vs.marsoemlibrary.config.AWSConfigurationPresenter;
import com.a9.vs.marsoemlibrary.deviceinfo.DeviceInfo;
import com.a9.vs.marsoemlibrary.listeners.ScanItInitListener;
import com.a9.vs.marsoemlibrary.listeners.ScanItResponseListener;
import com.a9.vs.marsoemlibrary.model.ScanItError;

public class ScanItLib
{
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static ScanItLib instance = new ScanItLib();

    private Context appContext;
    private AWSConfigurationPresenter awsConfigurationPresenter = null;
    private String subscriberId;

    private void clearPreviousAuthToken()
    {
        AuthTokenManager tokenManager = AuthTokenManager.getInstance();
        tokenManager.clear();
    }

    public static ScanItLib getInstance()
    {
        return instance;
    }

    private void initConfig(ScanItInitListener scanItInitListener)
    {
        // Each init call replaces the presenter with a new one bound to the stored context.
        awsConfigurationPresenter = new AWSConfigurationPresenter(appContext);
        awsConfigurationPresenter.init(scanItInitListener);
    }

    /**
     * Does the same work as the listener overload, but initConfig gets null, so no init callback
     * is passed on.
     */
    public void init(final Context context, final String subscriberID) {

        this.appContext = context;
        this.subscriberId = subscriberID;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DeviceInfo.getInstance().init(context);
                // Runs after device info setup and before config init, so the token store is
                // already empty when the new configuration is built.
                clearPreviousAuthToken();
                initConfig(null);
                return null;
            }

        }.execute();
    }

    public void init(final Context context, final String subscriberID, final ScanItInitListener listener)
    {
        this.appContext = context;
        this.subscriberId = subscriberID;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DeviceInfo.getInstance().init(context);
                clearPreviousAuthToken();
                initConfig(listener);
                return null;
            }

        }.execute();

    }

    public void processBarcode(final String barcode, final BarcodeType barcodeType, final ScanItResponseListener responseListener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both fields are set synchronously in init, so this check passes as soon as init
                // returns, even while its background setup is still running.
                if (subscriberId != null && appContext != null) {
                    ScanItServer scanItServer = ScanItServer.getInstance(appContext);
                    scanItServer.sendSearchRequest(barcode, barcodeType.name(),responseListener, subscriberId);

                } else {
                    if(responseListener != null) {
                        // With a null listener, the not-initialized case is dropped silently.
                        responseListener.onFailure(ScanItError.ERROR_NOT_INITIALIZED);
                    }
                }

                return null;
            }

        }.execute();
    }
}
