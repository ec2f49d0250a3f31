/*
 * Shows the camera error popup, or hands an open-camera failure back for a retry decision. The FSM
 * reaches the error state through other states' ERROR transitions, and every event it accepts
 * leads to Main.CLOSE_KEY. On entry, ErrorAlwaysCodeRunnable takes one of two paths. If the camera
 * failed to open, it records in the ERROR_RETRY bundle whether the retry limit is reached and
 * fires ERROR_CLOSED at once. Otherwise it turns the context's last error into a title, message
 * and analytics error type, shows a system popup whose OK button fires ERROR_CLOSED, and records
 * that type.
 */
package com.motorola.camera.fsm.camera.states;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.exception.CameraDisabledException;
import com.motorola.camera.device.exception.CameraErrorTypes;
import com.motorola.camera.device.exception.CameraExceptionWrapper;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.AlertPopup;

/**
 * State managing error display
 *
 */
public class ErrorState
    implements iCameraState
{
    /**
     * Magic number representing an invalid Hal error code
     */
    public static final int NON_HAL_CAMERA_ERROR = -1;

    /**
     * Special app name meaning the app holding the camera lock is unknown
     */
    public static final String NOT_FOUND = "NOT_FOUND";

    /**
     * Sentinel for "no string resource": createAlertPopup leaves a popup field unset when it
     * receives this value, as happens to the message when formatted lock-holder text replaces it.
     */
    private static final int INVALID_POPUP_TEXT = -1;

    /**
     * Target of the ERROR transitions that ExposureStates and GalleryStates register on their
     * top-level states.
     */
    public static final StateKey ERROR_KEY = new StateKey(StateKey.Key.ERROR);

    public ErrorState()
    {
    }

    @Override
    public void configure(CameraFsm.Builder builder)
    {
        StateKey errorState = ERROR_KEY;
        StateKey modeSwitchState = Main.CLOSE_KEY;

        // Only three events leave the error state, and all of them go to the close state.
        // ERROR_CLOSED comes from the retry path or the popup's OK button; BACK_KEY and CLOSE_APP
        // let the user leave without answering the popup.
        builder.addState(CameraState
                         .builder()
                         .state(errorState)
                         .alwaysCode(new ErrorAlwaysCodeRunnable())
						 .transition(CameraTransition.builder()
                                     .event(Trigger.Event.ERROR_CLOSED)
                                     .to(modeSwitchState)
                                     .build())
                         .transition(CameraTransition.builder()
                                     .event(Trigger.Event.BACK_KEY)
                                     .to(modeSwitchState)
                                     .build())
                         .transition(CameraTransition.builder()
                                     .event(Trigger.Event.CLOSE_APP)
                                     .to(modeSwitchState)
                                     .build())
                         .build());
						 
				
    }

    /**
     * Runs each time the error state is entered. It reads the ERROR_RETRY bundle, shared through
     * FsmContext, and either forwards it or clears it.
     */
    private static class ErrorAlwaysCodeRunnable
        extends CameraRunnable
    {
		private static final String TAG = ErrorAlwaysCodeRunnable.class.getSimpleName();

        public ErrorAlwaysCodeRunnable()
        {
        }

        public void run(StateKey myState, FsmContext fsmContext, Object info)
        {
            super.run(myState, fsmContext, info);
            // The same bundle object is changed in place on both branches, so later readers of
            // ERROR_RETRY see these changes.
            Bundle errorRetryBundle = getFsmContext().getBundle(FsmContext.BundleType.ERROR_RETRY);

            // reset the error retry bundle if we didn't
            // get here from opening the camera in error
            if (info instanceof Bundle && ((Bundle)info).getBoolean("OPEN_CAMERA_ERROR"))
            {
                int retryNum = errorRetryBundle.getInt("error_retry_count");
                if(Util.DEBUG)Log.d(TAG, String.format("NotifyError, retry count = %d", retryNum));

                // Retry is allowed while the stored count is below the configured limit. With a
                // limit of 3, a count of 2 gives true and a count of 3 gives false. A missing
                // count reads as 0, so retry is allowed.
                boolean retry = (retryNum < JsonConfig.getRetryNum());
                errorRetryBundle.putBoolean("error_retry", retry);
                if(Util.DEBUG) Log.d(TAG, "Trigger event ERROR_CLOSED and retry is " + errorRetryBundle.getBoolean("error_retry"));

                // No popup is shown on this path. The bundle travels with ERROR_CLOSED so the
                // close path can see error_retry.
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR_CLOSED,
                                                    errorRetryBundle));
            }
            else
            {
                // Any earlier retry count is dropped, because this error did not come from opening
                // the camera.
                errorRetryBundle.clear();
                // Camera2Analytics:  set Error Type
				int titleId = R.string.dialog_camera_error_title;
                // Holds the formatted "locked by another process" text rather than a bare app
                // name. It stays null unless that text could be built.
                String appName = null;
                int messageId = R.string.dialog_camera_error;
                // These defaults survive when the wrapped error has a state other than the
                // open-camera state.
                CameraErrorTypes errorType = CameraErrorTypes.CAMERA_ERROR_UNKNOWN;

                // The last error can be stored as a wrapper, a StateKey or an Integer HAL code;
                // getExceptionWrapper normalises all of them.
                CameraExceptionWrapper exceptionWrapper = getExceptionWrapper(fsmContext.getLastError());
                StateKey errorState = exceptionWrapper.getState();

                if (errorState != null)
                {
                    // A failure while opening the camera gets its own strings: the disabled
                    // variant if the cause is CameraDisabledException, otherwise the open-error
                    // variant.
                    if (CameraModeSwitch.MODE_OPEN_CAMERA_KEY.equals(errorState))
                    {
                        if (exceptionWrapper.getException() instanceof CameraDisabledException)
                        {
                            titleId = R.string.dialog_camera_error_disabled_title;
                            messageId = R.string.dialog_camera_error_disabled;
                            errorType = CameraErrorTypes.CAMERA_DISABLED_ERROR;
                        }
                        else
                        {
                            titleId = R.string.dialog_camera_error_open_title;
                            messageId = R.string.dialog_camera_error_open;
                            errorType = CameraErrorTypes.CAMERA_OPEN_ERROR;

                            // When the lock holder is known, the formatted text replaces the
                            // message resource. Setting messageId to the sentinel keeps
                            // createAlertPopup from also setting the resource message.
                            appName = getOpenCameraLockedbyAnotherAppErrorMessage(exceptionWrapper.getAppWithCameraLock());
                            if (appName != null)
                            {
                                messageId = INVALID_POPUP_TEXT;
                            }
                        }
                    }
                }
                else
                {
                    // 100 is the HAL code for a died camera server
                    errorType = ((exceptionWrapper.getHalErrorCode() != 100)  ?
                                 CameraErrorTypes.CAMERA_ERROR_UNKNOWN :
                                 CameraErrorTypes.CAMERA_ERROR_SERVER_DIED);
                }

                if (info != null)
                {
                    if (info instanceof Bundle) {
                        String errorMessage = ((Bundle)info).getString("error_message");
                        // TextUtils.equals tolerates a null message. Running out of storage quota
                        // posts the storage-full handling onto the app, and the error popup is
                        // still shown afterwards.
                        if (TextUtils.equals("Quota exceeded", errorMessage))
                        {
                            CameraApp.getInstance().postRunnable(() -> WaitForMemoryRunnable.handleStorageFull());
                        }
                    }
                }

    			AlertPopup.AlertPopupData popupData = createAlertPopup(titleId, messageId, appName);
                notifyError(popupData);

                // The analytics error type matches the branch chosen above, for example
                // CAMERA_ERROR_SERVER_DIED for HAL code 100.
                CameraApp.getInstance().getAnalytics().setErrorType(errorType);
            }
        }

        /**
         * Returns null when no app is named or the name is NOT_FOUND. Otherwise it formats the app
         * name into the locked-by-another-process string resource.
         */
        private String getOpenCameraLockedbyAnotherAppErrorMessage(String appName)
        {
            String errorMsg = null;
            if (appName != null && !NOT_FOUND.equals(appName))
            {
                errorMsg = String.format(CameraApp.getInstance().getResources().getString(R.string.dialog_camera_error_locked_by_another_process), appName);
            }

            return errorMsg;
        }

        /**
         * Normalises the stored last error. An Integer 100 gives a wrapper with no state and HAL
         * code 100, which run() maps to server-died. A StateKey gives a wrapper with that state
         * and NON_HAL_CAMERA_ERROR. Anything else, including null, gives an empty wrapper with
         * NON_HAL_CAMERA_ERROR.
         */
        private CameraExceptionWrapper getExceptionWrapper(Object info)
        {
            CameraExceptionWrapper errorInfo;

            // Wrap whatever was stored as the last error into an exception wrapper
            if (info instanceof CameraExceptionWrapper)
            {
                errorInfo = (CameraExceptionWrapper) info;
            }
            else if (info instanceof StateKey)
            {
                errorInfo = new CameraExceptionWrapper((StateKey) info, null, null, NON_HAL_CAMERA_ERROR);
            }
            else if (info instanceof Integer)
            {
                errorInfo = new CameraExceptionWrapper(null, null, null, (Integer) info);
            }
            else
            {
                errorInfo = new CameraExceptionWrapper(null, null, null, NON_HAL_CAMERA_ERROR);
            }

            return errorInfo;
        }

        /**
         * Copies only the values that are present. A sentinel id or a null text leaves the
         * matching popup field at whatever AlertPopupData starts with.
         */
        private AlertPopup.AlertPopupData createAlertPopup(int titleId, int messageId, String appName)
        {
            AlertPopup.AlertPopupData alertPopupData = new AlertPopup.AlertPopupData();

            if (titleId != INVALID_POPUP_TEXT)
            {
                alertPopupData.title = titleId;
            }

            if (messageId != INVALID_POPUP_TEXT)
            {
                alertPopupData.message = messageId;
            }

            if (appName != null)
            {
                alertPopupData.messageText = appName;
            }

            return alertPopupData;
        }

        /**
         * Notify the error to whomever should care
         */
        private void notifyError(AlertPopup.AlertPopupData popupData)
        {
            if(Util.DEBUG) Log.d(TAG, "notify SYSTEM_POPUP");

            // The OK button fires a plain ERROR_CLOSED with no bundle, which moves the FSM to the
            // close state.
            popupData.setPositiveButton(R.string.dialog_ok,
                                        input -> getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR_CLOSED)));
            // Orientation is kept only while the app is shown on the CLI display of a device that
            // has one.
            popupData.keepOrientation = SettingsHelper.hasCliDisplay() &&
                                        SettingsHelper.isCurrentDisplayCli();
            Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, popupData);
        }
    }
}
