package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;

/**
 * A Guard Runnable to determine if the current storage location still needs permission
 */
public class StoragePermissionGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
    
    @Override
    public boolean canTransition(FsmContext context, Object params) {
        StorageLocation location = Storage.getCurrentStorageLocation();
        // A missing current storage location counts as not needing permission, so the guard
        // blocks.
        return (location != null && location.needsPermission());
    }

}
