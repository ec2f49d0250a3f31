/*
 * Mode that streams only the preview surface of the current camera. The session asks for the
 * standard aspect ratio and no extra stream data. Each capture round adds two preview-template
 * wrappers, one repeating and one one-shot. Streaming and capture setup both target the preview
 * surface and apply the same per-camera flags and a zoom computed for the CINEMAGRAPH shot type;
 * only streaming also sets flash from the torch. Setup clears the HDR supported values, while
 * teardown and surface closing do nothing.
 */
package com.motorola.camera.fsm.camera.modes;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CinemagraphMode extends AbstractMode
{
    private static final String TAG = CinemagraphMode.class.getSimpleName();

    @Override
    public void onSetup(FsmContext fsmContext)
    {
        // Passes null as the HDR supported values; onTeardown does not restore them.
        SettingsManager.setSupportedValues(SettingsManager.HDR, null);
    }

    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext fsmContext)
    {
        if (Util.DEBUG) Log.d(TAG, "onCreateSessionSurfaces");
        // Uses the standard aspect ratio whatever the settings say, and null for the second
        // argument.
        return new StreamRequest(PreviewSize.AspectRatio.STANDARD.getTrueAspectRatio(), null);
    }

    @Override
    public void onCloseSessionSurfaces(FsmContext fsmContext)
    {
        return;
    }

    @Override
    protected Collection<SurfaceManager.SurfaceKey> onSurfaceKeysRequired()
    {
        // Exactly one key; the camera id is read from settings at each call, so after a camera
        // switch the key follows the new camera.
        List<SurfaceManager.SurfaceKey> surfaceKeys = new ArrayList<>();
        String currentCameraId = SettingsManager.getCurrentCameraId();
        surfaceKeys.add(new SurfaceManager.SurfaceKey(currentCameraId, SurfaceManager.SurfaceType.PREVIEW));
        if (Util.DEBUG) Log.d(TAG, "onSurfaceKeysRequired: " + surfaceKeys);
        return surfaceKeys;
    }

    /**
     * The flag (named isNonZslCapture in the base) is ignored, so both preview wrappers are added
     * on every call.
     */
    @Override
    protected void onCreateCaptureRequests(FsmContext fsmContext, List<RequestWrapper> captureRequests, boolean isZslCapture)
    {
        captureRequests.add(new RequestWrapper(RequestBuilders.REPEATING_PREVIEW_REQUEST, CameraDevice.TEMPLATE_PREVIEW, true));
        captureRequests.add(new RequestWrapper(RequestBuilders.ONESHOT_PREVIEW_REQUEST, CameraDevice.TEMPLATE_PREVIEW, true));
    }

    @Override
    public void onSetupStreamingRequests(FsmContext fsmContext, RequestWrapper requestWrapper)
    {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);

        // Only the streaming path sets flash from the torch, and it uses ShotType.SINGLE while
        // zoom below uses CINEMAGRAPH.
        RequestBuilderHelper.setFlashByTorch(null, fsmContext, builder, ShotType.SINGLE);
        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);

        RequestBuilderHelper.setZoom(null, fsmContext, requestWrapper.mCameraId, builder, ShotType.CINEMAGRAPH);
    }

    /**
     * Same steps as streaming setup minus the torch flash; shotType is ignored, so zoom is always
     * computed for CINEMAGRAPH.
     */
    @Override
    public void onSetupCaptureRequest(FsmContext fsmContext, RequestWrapper requestWrapper, ShotType shotType)
    {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        addTarget(fsmContext, requestWrapper, SurfaceManager.SurfaceType.PREVIEW);

        RequestBuilderHelper.setIsMotCamera(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setTintless(requestWrapper.mCameraId, builder);
        RequestBuilderHelper.setIsLidClosed(requestWrapper.mCameraId, builder);

        RequestBuilderHelper.setZoom(null, fsmContext, requestWrapper.mCameraId, builder, ShotType.CINEMAGRAPH);
    }

    @Override
    public void onTeardown(FsmContext fsmContext)
    {

    }
}
