/*
 * Base for camera modes, in which each public final entry point forwards to a protected hook and
 * the base keeps two pieces of state that all hooks share: a RequestBuilders store and a Bundle.
 * Request building runs in order: createCaptureRequests lets the subclass fill a new list and then
 * adds that list to the store. setupStreamingRequests and setupCaptureRequest then walk the stored
 * wrappers and hand each one to the matching hook. teardown runs the subclass hook first and only
 * then clears the bundle.
 */
package com.motorola.camera.fsm.camera.modes;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract public class AbstractMode
{
    private static final String TAG = AbstractMode.class.getSimpleName();

    /**
     * Filled by createCaptureRequests and setupReprocCaptureRequest and emptied only by
     * clearBuilders; teardown leaves it untouched.
     */
    private RequestBuilders mRequestBuilders = new RequestBuilders();
    /**
     * Per-mode scratch state, readable from outside through getModeBundle.
     */
    private Bundle mBundle = new Bundle();

    public final void setup(FsmContext fsmContext)
    {
        onSetup(fsmContext);
    }

    protected abstract void onSetup(FsmContext fsmContext);

    public final void teardown(FsmContext fsmContext)
    {
        onTeardown(fsmContext);

        // Cleared after the hook, so onTeardown can still read what the mode stored.
        mBundle.clear();
    }
    protected abstract void onTeardown(FsmContext fsmContext);

    public final CaptureRequest.Builder getBuilder(int id)
    {
        return mRequestBuilders.getBuilder(id);
    }

    /**
     * Not final and ignores shotType here, returning every capture builder in the store; a
     * subclass may override it to filter by shot type.
     */
    public List<RequestWrapper> getCaptureRequests(ShotType shotType)
    {
        return mRequestBuilders.getCaptureBuilders();
    }

    public boolean isEmptyPreviewBuilders()
    {
        return mRequestBuilders.getPreviewBuilders().isEmpty();
    }

    public final List<RequestWrapper> getStreamingRequests()
    {
        return mRequestBuilders.getStreamingWrappers();
    }

    public final void setStreamingRequests(List<Integer> ids)
    {
        mRequestBuilders.setStreamingWrappers(ids);
    }

    public final void clearBuilders()
    {
        mRequestBuilders.clearBuilders();
    }

    /**
     * A new list is built on each call; the hook adds wrappers to it, the store takes them, and
     * the same list is returned to the caller.
     */
    public final List<RequestWrapper> createCaptureRequests(FsmContext fsmContext, boolean isNonZslCapture)
    {
        if (Util.DEBUG) Log.d(TAG, this.toString() + ": will createCaptureRequests");

        ArrayList<RequestWrapper> captureRequests = new ArrayList<>();
        onCreateCaptureRequests(fsmContext, captureRequests, isNonZslCapture);

        // Has to run after the hook, because only then does the list hold the wrappers the hook
        // added.
        mRequestBuilders.addAll(captureRequests);

        return captureRequests;
    }

    protected abstract void onCreateCaptureRequests(FsmContext fsmContext, List<RequestWrapper> captureRequests, boolean isNonZslCapture);

    /**
     * Walks only the wrappers chosen earlier through setStreamingRequests; if none were chosen,
     * the hook is never called.
     */
    public final void setupStreamingRequests(FsmContext fsmContext)
    {
        for (RequestWrapper requestWrapper : getStreamingRequests())
        {
            onSetupStreamingRequests(fsmContext, requestWrapper);
        }
    }

    protected abstract void onSetupStreamingRequests(FsmContext fsmContext, RequestWrapper requestWrapper);

    public final void setupCaptureRequest(FsmContext fsmContext, ShotType shotType)
    {
        for (RequestWrapper requestWrapper : getCaptureRequests(shotType))
        {
            onSetupCaptureRequest(fsmContext, requestWrapper, shotType);
        }
    }

    public void setupPermissionsRequest(FsmContext fsmContext) {};

    /**
     * Sets up one given wrapper directly and skips the shot-type lookup in getCaptureRequests.
     */
    public final void setupCaptureRequest(FsmContext fsmContext, RequestWrapper requestWrapper, ShotType shotType)
    {
        onSetupCaptureRequest(fsmContext, requestWrapper, shotType);
    }

    protected abstract void onSetupCaptureRequest(FsmContext fsmContext, RequestWrapper requestWrapper, ShotType shotType);

    /**
     * Wraps a builder from the caller under the reprocess id with the still-capture template,
     * registers it in the store and runs the normal capture hook on it, so the subclass fills a
     * reprocess request the same way as an ordinary capture.
     */
    public final void setupReprocCaptureRequest(FsmContext fsmContext, ShotType type, CaptureRequest.Builder builder)
    {
        RequestWrapper requestWrapper = new RequestWrapper(RequestBuilders.CAPTURE_IMAGE_REPROC_REQUEST, CameraDevice.TEMPLATE_STILL_CAPTURE, true);
        // Assigned before registering and before the hook, because the hook reads
        // wrapper.mBuilder.
        requestWrapper.mBuilder = builder;
        mRequestBuilders.setBuilder(requestWrapper);
        onSetupCaptureRequest(fsmContext, requestWrapper, type);
    }

    public final StreamRequest createSessionSurfaces(FsmContext fsmContext)
    {
        return onCreateSessionSurfaces(fsmContext);
    }

    protected abstract StreamRequest onCreateSessionSurfaces(FsmContext fsmContext);

    public final void closeSessionSurfaces(FsmContext fsmContext)
    {
        onCloseSessionSurfaces(fsmContext);
    }

    protected abstract void onCloseSessionSurfaces(FsmContext fsmContext);

    public final Collection<SurfaceManager.SurfaceKey> getAllRequiredSurfaceKeys()
    {
        return onSurfaceKeysRequired();
    }

    protected abstract Collection<SurfaceManager.SurfaceKey> onSurfaceKeysRequired();

    public Bundle getModeBundle() { return mBundle; };

    /**
     * Resolves the surface through the context's surface manager, using the camera id carried by
     * the wrapper.
     */
    protected final void addTarget(@NonNull FsmContext fsmContext,
                                   @NonNull RequestWrapper wrapper,
                                   @NonNull SurfaceManager.SurfaceType surfaceType)
    {
        RequestBuilderHelper.addTarget(fsmContext.getSurfaceManager(), wrapper.mCameraId, wrapper.mBuilder, surfaceType);
    }

    /**
     * Default of 0 for every camera id.
     */
    @SuppressWarnings("SameReturnValue")
    public int getPreviewFullFrameSkipCount(String cameraId) { return 0; }

    /**
     * Default false, which goes with the empty setupPermissionsRequest above.
     */
    public boolean isPermissionRequired() { return false; }
}
