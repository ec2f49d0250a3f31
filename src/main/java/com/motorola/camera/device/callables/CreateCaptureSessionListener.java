/*
 * Receives the outcome and later events of a capture session: configuration success or failure,
 * closing, and results reported by the MCF pipeline while its preview is open. Every method is
 * abstract, so a concrete subclass must implement each event, even one it ignores.
 */
package com.motorola.camera.device.callables;

import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfBestShotVideo;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.mcf.McfCallbackAutoCapture;
import com.motorola.camera.mcf.McfCallbackModelLoadComplete;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.mcf.McfSceneProp;

public abstract class CreateCaptureSessionListener {
    /**
     * Called once the session is configured. isReprocessable and inputSurface are read from the
     * session, and the framework gives a null input surface when the session is not reprocessable.
     */
    public abstract void onConfigured(String cid, boolean isReprocessable, Surface inputSurface);

    public abstract void onMcfSceneMode(@NonNull Mcf.SceneMode sceneMode);

    public abstract void onSceneProperties(@NonNull McfSceneProp props);

    public abstract void onAuxiliaryData(@NonNull McfAuxiliaryData aux);

    /**
     * cid is taken from the session's own device rather than from the camera id the callable was
     * created with.
     */
    public abstract void onConfigureFailed(String cid);

    public abstract void onClosed(String cid);

    public abstract void onBestShotVideoTrigger(@NonNull McfBestShotVideo bestshot);

    public abstract void onRealTimeDepthStatus(@NonNull McfRtDepthStatus rtDepthStatus);

    public abstract void onModelResults(@NonNull McfCallbackModelResults modelResult);

    public abstract void onModelLoadComplete(@NonNull McfCallbackModelLoadComplete modelLoadComplete);

    public abstract void onAutoCapture(@NonNull McfCallbackAutoCapture autoCapture);

    public abstract void onAIScene(@NonNull McfCallbackAIScene aiScene);
}
