/*
 * Decides whether a capture of the given shot type may proceed by checking feature limits, storage
 * space and the in-memory save queue, and answers the state machine with a trigger. run() first
 * rejects limited video recording. It then checks the current storage location and switches to an
 * alternate one if the current one lacks space. Finally, for still shots only, it asks
 * SaveImageService whether another image fits, passing this runnable as the MemoryListener whose
 * onMemoryAvailable sends MEMORY_AVAILABLE when invoked. The static helpers build and show the
 * storage-full popup and need no instance.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.content.Intent;
import android.os.storage.StorageManager;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.MemoryListener;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.AlertPopup;

public class WaitForMemoryRunnable extends CameraRunnable implements MemoryListener {

  private static final String TAG = WaitForMemoryRunnable.class.getSimpleName();

  /**
   * Shot type fixed at construction; it selects the threshold used by Storage.hasSufficientSpace
   * and whether the save-queue check runs.
   */
  private final ShotType mShotType;

  public WaitForMemoryRunnable(ShotType shotType) {
    mShotType = shotType;
  }

  @Override
  public void run(StateKey stateKey, FsmContext fsmContext, Object fsmExtra) {
    super.run(stateKey, fsmContext, fsmExtra);

    // Limited video recording ends the check at once with a low-battery toast and
    // MEMORY_NOT_AVAILABLE, skipping every storage check.
    if (mShotType.isVideo() && FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.VIDEO_RECORD)){
      fsmContext.sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_battery_low);
      fsmContext.sendTrigger(new Trigger(Trigger.Event.MEMORY_NOT_AVAILABLE));
      return;
    }

    final StorageLocation currentStorageLocation = Storage.getCurrentStorageLocation();
    // A missing current location is treated the same as one with too little space for this shot
    // type.
    if ( currentStorageLocation == null
         || !Storage.hasSufficientSpace(currentStorageLocation.getRemainingSpace(), mShotType) ) {
      if (Util.DEBUG) Log.d(TAG, "Current storage is not available or remaining space is too low");

      final StorageLocation alternateStorageLocation = Storage.findAlternateLocation();
      if (alternateStorageLocation != null &&
          Storage.hasSufficientSpace(alternateStorageLocation.getRemainingSpace(), mShotType)) {
        // After switching, CURRENT_MEMORY_NOT_AVAILABLE is sent and control falls through to the
        // checks below, so a second trigger, MEMORY_AVAILABLE or MEMORY_NOT_AVAILABLE, follows it.
        Storage.switchLocationTo(alternateStorageLocation);
        fsmContext.sendTrigger(new Trigger(Trigger.Event.CURRENT_MEMORY_NOT_AVAILABLE));
      } else {
        if (Util.DEBUG) Log.d(TAG, "space of all disk is too low");
        // The trigger is sent before the popup is shown, and the return skips the save-queue
        // check.
        fsmContext.sendTrigger(new Trigger(Trigger.Event.MEMORY_NOT_AVAILABLE));
        handleStorageFull();
        return;
      }
    }

    // Video and panorama proceed on storage alone; only other shot types are throttled by the save
    // queue.
    if (mShotType.isVideo() || mShotType.isPanorama()) {
      fsmContext.sendTrigger(new Trigger(Trigger.Event.MEMORY_AVAILABLE));
    } else {
      final Size maxStillsSize =
              SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
      // The size estimate is pixels*3/4 bytes, so a 4000x3000 picture size gives 12,000,000*3/4 =
      // 9,000,000. The second argument is one more than the current capture record size, counting
      // this shot.
      if (SaveImageService.canSave(
              maxStillsSize.getHeight() * maxStillsSize.getWidth() * 3 / 4,
              ImageCaptureManager.captureRecordSize() + 1, this)) {
        fsmContext.sendTrigger(new Trigger(Trigger.Event.MEMORY_AVAILABLE));
      } else {
        if (Util.VERBOSE) Log.v(TAG, "app memory space low, throttling...");
        fsmContext.sendTrigger(new Trigger(Trigger.Event.MEMORY_NOT_AVAILABLE));
      }
    }
  }

  @Override
  public void onMemoryAvailable() {
    final FsmContext fsmContext = getFsmContext();
    fsmContext.sendTrigger(new Trigger(Trigger.Event.MEMORY_AVAILABLE));
  }

  /**
   * Returns the unavailable-storage text for null, otherwise the not-enough-storage text formatted
   * with a storage name; a getLocation() of 1 picks the internal-storage name, any other value the
   * external one.
   */
  public static String getLowStorageText(StorageLocation storageLocation) {
    String msg;
    CameraApp cameraApp = CameraApp.getInstance();
    if (storageLocation == null) {
      msg = cameraApp.getString(R.string.dialog_sdcard_unavailable);
    }
    else {
      int stringId =
              storageLocation.getLocation() == 1 ? R.string.internal_storage : R.string.external_storage;
      msg = String.format(
              cameraApp.getString(R.string.dialog_not_enough_storage),
              cameraApp.getString(stringId));
    }
    return msg;
  }

  public static void handleStorageFull() {
    if (Util.DEBUG)
      Log.d(TAG, "handleStorageFull");
    final AlertPopup.AlertPopupData popupData = new AlertPopup.AlertPopupData();

    final StorageLocation currentStorageLocation = Storage.getCurrentStorageLocation();
    // The title follows the same null rule as getLowStorageText, so title and message match.
    popupData.title = currentStorageLocation == null ? R.string.dialog_unavailable_storage_title :
            R.string.dialog_not_enough_storage_title;
    popupData.messageText = getLowStorageText(currentStorageLocation);
    popupData.setPositiveButton(R.string.dialog_not_enough_storage_action, popup -> {
      Intent storageIntent = new Intent(StorageManager.ACTION_MANAGE_STORAGE);
      // 150*1000*1000 = 150,000,000 is computed in int, which fits below 2^31, before widening to
      // long.
      long MB150_IN_BYTES = 150*1000*1000;
      storageIntent.putExtra(StorageManager.EXTRA_REQUESTED_BYTES, MB150_IN_BYTES);
      // NEW_TASK is required because the activity is started from the application context rather
      // than an Activity.
      storageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      CameraApp.getInstance().getApplicationContext().startActivity(storageIntent);
    });
    popupData.setNegativeButton(android.R.string.no, popup -> {
      if (Util.DEBUG)
        Log.d(TAG, "handleStorageFull, Cancelled");
    });

    final Notifier notifier = Notifier.getInstance();
    notifier.notify(Notifier.TYPE.SYSTEM_POPUP, popupData);
  }
}
