package com.motorola.camera.saving.location;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.ArraySet;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Encapsulates storage locations including their status and remaining space. */
class StoragePool {
   private static final String TAG = StoragePool.class.getSimpleName();
   private static final int HANDLE_CALC_SPACE_COMPLETED = 1;
   private static final int HANDLE_NEW_STORAGE_LOCATION = 2;
   /** Threshold of memory available at which not to bother refreshing because we won't run out
    * of memory. */
   private static final int MEM_LIMIT_TO_SKIP_REFRESH = 409600000;
   /** How many pictures we should skip before force re-calculating the remaining memory. */
   private static final int SKIP_CALC_REMAINING_SPACE = 10;

   /**
    * Every loop over this set holds its lock, because a synchronized set only guards single calls
    * and iteration must lock it by hand.
    */
   private final Set<StorageLocation> mLocations = Collections.synchronizedSet(new ArraySet<>());
   private Handler mMainHandler;
   /**
    * Listeners are held weakly so the pool never keeps them alive, and each get() may return null
    * once a listener is collected.
    */
   private WeakReference<OnStorageChangeListener> mStorageListener = new WeakReference<>(null);
   private StorageTankThread mHandlerThread;
   private WeakReference<EventListener> mEventListener = new WeakReference<>(null);
   private int mCapturesSkipped;

   StoragePool(OnStorageChangeListener listener) {
      mStorageListener = new WeakReference<>(listener);
      // track the number of captures we've skipped calculating the remaining space
      mCapturesSkipped = 0;
      mMainHandler = new Handler(Looper.getMainLooper(), msg -> {
         boolean handled = true;
         if (HANDLE_CALC_SPACE_COMPLETED == msg.what) {
            StorageLocation loc = (StorageLocation) msg.obj;
            if (Util.DEBUG) {
               Log.d(TAG, "remaining space updated " + loc);
            }
            StorageLocation currentLocation = Storage.getCurrentStorageLocation();
            // Permissions are rechecked only when the refreshed location is the one in use.
            if (null != currentLocation && Objects.equals(currentLocation, loc)) {
               Storage.checkPermissionForCurrentLocation();
            }
         } else if (HANDLE_NEW_STORAGE_LOCATION == msg.what) {
            StorageLocation location = (StorageLocation) msg.obj;
            addLocation(location);
            EventListener eventListener = mEventListener.get();
            if (eventListener != null) {
               Bundle params = new Bundle();
               params.putBoolean("SDCARD_MOUNTED", true);
               eventListener.dispatchEvent(new Trigger(Trigger.Event.STORAGE_CHANGED, params));
            }
         } else {
            handled = false;
         }
         return handled;
      });
      mHandlerThread = new StorageTankThread();
   }

   void populateLocations() {
      // The set stays empty until the worker thread posts each new location back to the main
      // thread.
      clearLocations();
      mHandlerThread.createStorageLocations();
   }

   void clearLocations() {
      mLocations.clear();
   }

   /** Called each time a media has been captured. */
   void mediaCaptured(CameraData data) {
      // update the remaining space unless every location reports that the calculation can be
      // skipped for this capture.
      boolean skip = false;
      synchronized (mLocations) {
         for (StorageLocation loc : mLocations) {
            // The loop ends at the first location that needs a refresh, so skip is true only when
            // every location allows it. With no locations, skip stays false and a recalculation
            // runs, which then only resets the counter.
            skip = shouldSkipCalcRemainingSpace(loc, data);
            if (!skip) {
               break;
            }
         }
      }
      if (skip) {
         mCapturesSkipped++;
         if (Util.DEBUG) {
            Log.d(TAG, "skipping calculating remaining space");
         }
      } else {
         calculateRemainingSpace();
      }
   }

   private void notifyLocationChanged() {
      OnStorageChangeListener l = mStorageListener == null ? null : mStorageListener.get();
      if (l != null) {
         l.onStorageChanged();
      }
   }

   /**
    * Method used to obtain reference to all the storage locations available on device
    * It includes both internal as well as removable locations
    * @return Set<StorageLocation> - Set containing references to StorageLocation objects
    **/
   Set<StorageLocation> getLocations() {
      return Collections.unmodifiableSet(mLocations);
   }

   private void addLocation(StorageLocation loc) {
      if (loc == null) {
         return;
      }
      if (Util.DEBUG) {
         Log.d(TAG, "storage added " + loc);
      }
      // The calculation is only posted to the worker thread. This method runs on the main thread,
      // so the location is in the set before the completion message can be handled there.
      calculateRemainingSpace(loc);
      mLocations.add(loc);
      notifyLocationChanged();
   }

   private boolean shouldSkipCalcRemainingSpace(StorageLocation loc, CameraData data) {
      // Skipping needs data type 0, more than MEM_LIMIT_TO_SKIP_REFRESH bytes left, and fewer than
      // SKIP_CALC_REMAINING_SPACE skips so far. With a limit of 10, ten captures are skipped and
      // the eleventh recalculates and resets the count.
      return data.getDataType() == 0 &&
            loc.getRemainingSpace() > MEM_LIMIT_TO_SKIP_REFRESH &&
            mCapturesSkipped < SKIP_CALC_REMAINING_SPACE;
   }

   void handleStorageEvent(Intent intent) {
      StorageLocation location = Storage.getCurrentStorageLocation();
      // The location is read before the event is handled so an eject reports where saving was
      // going. It falls back to 2 when no current location is set.
      int savedLocation = location != null ? location.getLocation() : 2;
      if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
         updateStorageLocations(intent);
         notifyLocationChanged();
      } else {
         synchronized (mLocations) {
            for (StorageLocation x : mLocations) {
               if (x instanceof OnStorageEvent) {
                  OnStorageEvent loc = (OnStorageEvent) x;
                  // Only a location that accepted the intent and is still available gets its space
                  // recalculated.
                  if (loc.OnStorageEventReceived(intent) && x.isAvailable()) {
                     calculateRemainingSpace(x);
                  }
               }
            }
         }
         notifyLocationChanged();
         // This only dispatches for ACTION_MEDIA_EJECT; other non-mount actions only refresh and
         // notify.
         sendMountEvent(intent, savedLocation);
      }
   }

   void calculateRemainingSpace() {
      synchronized (mLocations) {
         for (StorageLocation location : mLocations) {
            calculateRemainingSpace(location);
         }
      }
      // The counter resets as soon as the calculations are queued, not when they finish.
      mCapturesSkipped = 0;
   }

   private void calculateRemainingSpace(StorageLocation location) {
      mHandlerThread.calculateRemainingSpace(location);
   }

   private void updateStorageLocations(Intent intent) {
      // Let SD card objects receive the media mounted intent, but we needn't wait for
      // calculateRemainingSpace to complete.
      synchronized (mLocations) {
         for (StorageLocation x : mLocations) {
            if (x instanceof OnStorageEvent) {
               OnStorageEvent loc = (OnStorageEvent) x;
               if (loc.OnStorageEventReceived(intent) && x.isAvailable()) {
                  calculateRemainingSpace(x);
                  // Returning here also skips creating a new location, so a remount of a known
                  // card reuses its object.
                  notifyLocationChanged();
                  // exits early because this should only ever be one updated SDcard object.
                  return;
               }
            }
         }
      }
      // No existing location took the mount, so the volume is treated as new and built on the
      // worker thread.
      mHandlerThread.addStorageLocation(intent);
   }

   public void setEventListener(EventListener eventListener) {
      mEventListener = new WeakReference<>(eventListener);
   }

   private void sendMountEvent(final Intent intent, final int location) {
      boolean validEvent = Intent.ACTION_MEDIA_EJECT.equals(intent.getAction());
      EventListener listener = mEventListener.get();
      if (listener != null && validEvent) {
         Bundle bundle = new Bundle();
         bundle.putInt("LOCATION", location);
         bundle.putBoolean("SDCARD_MOUNTED", false);
         listener.dispatchEvent(new Trigger(Trigger.Event.STORAGE_CHANGED, bundle));
      }
   }

   // This handler thread currently handle two cases
   //    1. Add a new StorageLocation and calculate its remaining space when locations are
   //       populated or a media mounted intent is received
   //    2. Calculate remaining space on request
   // Note: Constructing a StorageLocation for an SD card may query the ContentProvider,
   //       so it is kept off the main thread.
   private class StorageTankThread extends HandlerThread {
      private Handler mHandler;
      private static final String CAMERA = "Camera";

      StorageTankThread() {
         // start() must come before getLooper(), which returns the looper only once the thread is
         // running.
         super(TAG, -1);
         start();
         mHandler = new Handler(getLooper());
      }

      /**
       * Create list of storage volumes that are usable for Camera storage with default path
       * set to DCIM folder
       */
      private void createStorageLocations() {
         mHandler.post(() -> {
            StorageManager sm =
                  (StorageManager) CameraApp.getInstance().getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes;

            storageVolumes = sm.getStorageVolumes();
            if (Util.DEBUG) {
               Log.d(TAG, "found " + storageVolumes.size() + " storage volumes");
            }

            for (StorageVolume v : storageVolumes) { checkVolume(v); }
         });
      }

      private void addStorageLocation(Intent intent) {
         StorageVolume v = intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
         if (v != null) {
            // A mount intent without a volume extra adds nothing.
            mHandler.post(() -> checkVolume(v));
         } else {
            if (Util.DEBUG) {
               Log.d(TAG, "System error: StorageVolume.EXTRA_STORAGE_VOLUME has invalidate value");
            }
         }
      }

      private void checkVolume(StorageVolume v) {
         StorageLocation location;

         if (Util.DEBUG) {
            Log.d(TAG, "volume{desc=" + v.getDescription(CameraApp.getInstance())
                  + ", state=" + v.getState()
                  + ", uuid=" + v.getUuid()
                  + ", emulated=" + v.isEmulated()
                  + ", primary=" + v.isPrimary()
                  + ", removable=" + v.isRemovable()
                  + "}");
         }

         if (v.isPrimary()) {
            // The primary volume is addressed by a file URI under DCIM/Camera, so it needs no
            // granted permission.
            location = new SdCard(1, Uri.fromFile(
                  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))
                  .buildUpon()
                  .appendPath(CAMERA)
                  .build(), v);
         } else {
            UserManager um =
                  (UserManager) CameraApp.getInstance().getSystemService(Context.USER_SERVICE);
            if (Util.DEBUG) {
               Log.d(TAG, "isSystemUser: " + um.isSystemUser());
            }
            // Non-primary volumes are never added for a non-system user.
            if (!um.isSystemUser()) {
               return;
            }
            Uri rootUri = null;
            String uuid = v.getUuid();

            Context context = CameraApp.getInstance();
            ContentResolver resolver = context.getContentResolver();
            List<UriPermission> uriPermissions = resolver.getPersistedUriPermissions();
            for (UriPermission permission : uriPermissions) {
               Uri uri = permission.getUri();
               if (Util.DEBUG) {
                  Log.d(TAG, "checking permission: " + uri);
               }
               // Only a persisted grant with both read and write access whose last path segment
               // starts with the volume UUID counts. The first such grant is used.
               if (permission.isReadPermission()
                     && permission.isWritePermission()
                     && uuid != null
                     && uri.getLastPathSegment().startsWith(uuid)) {
                  if (Util.DEBUG) {
                     Log.d(TAG, "permission found");
                  }
                  // A tree URI is turned into the document URI of its root, a document URI is used
                  // as is, and any other URI is skipped.
                  if (DocumentsContract.isTreeUri(uri)) {
                     // Convert the tree uri into the document uri of its root
                     uri = DocumentsContract.buildDocumentUriUsingTree(uri,
                           DocumentsContract.getTreeDocumentId(uri));
                  } else if (!DocumentsContract.isDocumentUri(context, uri)) {
                     if (Util.DEBUG) {
                        Log.w(TAG, "Unknown uri " + uri);
                     }
                     continue;
                  }

                  // An existing Camera directory is reused, and one is created only if none is
                  // found.
                  rootUri = getChild(resolver, uri,
                        DocumentsContract.Document.MIME_TYPE_DIR, CAMERA);
                  if (null == rootUri) {
                     rootUri = createDirectory(resolver, uri, CAMERA);
                  }
                  // The search stops at the first matching grant even if rootUri is still null.
                  // The card is then added with a null root, as it is when no grant matches.
                  break;
               }
            }
            location = new SdCard(2, rootUri, v);
         }
         // The message is obtained from the worker handler, but sending it through mMainHandler
         // retargets it, so it is handled on the main thread.
         mMainHandler.sendMessage(mHandler.obtainMessage(HANDLE_NEW_STORAGE_LOCATION, location));
      }

      private final String[] CHILD_SELECTION = {DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                                DocumentsContract.Document.COLUMN_DOCUMENT_ID};

      /**
       * Tries to find the child with the given name and mime type below the documentUri via
       * content provider and returns the child's uri
       *
       * @param resolver     used to do the query
       * @param documentUri  the base directory in which to search for the child.
       * @param mimeType     the mimetype the child must have
       * @param originalName the name of the file to look for.
       * @return the document uri for the file or null if not found
       */
      private Uri getChild(ContentResolver resolver,
            Uri documentUri, String mimeType, String originalName) {
         if (documentUri == null) {
            return null;
         }
         // This works on a document URI built from a tree because that URI keeps the tree's
         // document id. A plain document URI uses its own document id.
         boolean isTree = DocumentsContract.isTreeUri(documentUri);
         String documentId = isTree ? DocumentsContract.getTreeDocumentId(documentUri)
               : DocumentsContract.getDocumentId(documentUri);
         Uri childrenUri = isTree
               ? DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, documentId)
               : DocumentsContract.buildChildDocumentsUri(documentUri.getAuthority(), documentId);
         Cursor c = null;

         try {
            c = resolver.query(childrenUri, CHILD_SELECTION, null, null, null);
            while (c != null && c.moveToNext()) {
               String childMimeType = c.getString(c.getColumnIndex(
                     DocumentsContract.Document.COLUMN_MIME_TYPE));
               String childName = c.getString(c.getColumnIndex(
                     DocumentsContract.Document.COLUMN_DISPLAY_NAME));
               String childDocumentId = c.getString(c.getColumnIndex(
                     DocumentsContract.Document.COLUMN_DOCUMENT_ID));

               // Rows missing any of the three columns cannot be matched and are skipped.
               if (null == childMimeType ||
                     null == childName ||
                     null == childDocumentId) {
                  continue;
               }
               if (!childMimeType.equals(mimeType) || !childName.equals(originalName)) {
                  continue;
               }
               return isTree
                     ? DocumentsContract.buildDocumentUriUsingTree(documentUri, childDocumentId)
                     : DocumentsContract.buildDocumentUri(documentUri.getAuthority(),
                           childDocumentId);
            }
         } finally {
            // The cursor is closed on every path, including the early return of a match.
            Util.closeSilently(c);
         }
         return null;
      }

      private Uri createDirectory(ContentResolver resolver, Uri docUri, String name) {
         if (Util.DEBUG) {
            Log.d(TAG, "create directory: docUri=" + docUri + ", name=" + name);
         }
         try {
            // A missing parent or a provider failure both yield null instead of throwing.
            return DocumentsContract.createDocument(resolver, docUri,
                  DocumentsContract.Document.MIME_TYPE_DIR, name);
         } catch (FileNotFoundException | RuntimeException ex) {
            // Could not create directoryUri
            if (Util.DEBUG) {
               Log.d(TAG, "Could not create directory", ex);
            }
            return null;
         }
      }

      private void calculateRemainingSpace(StorageLocation loc) {
         mHandler.post(() -> {
            long timeBegin = 0;

            if (Util.VERBOSE) {
               timeBegin = SystemClock.elapsedRealtime();
            }

            // This may be slow, so it runs on the worker thread. The result is stored before the
            // main thread is told about it.
            long space = loc.calculateRemainingSpace();

            if (Util.VERBOSE) {
               Log.v(TAG, "calc space for " + loc.getUri() + " took " + (SystemClock
                     .elapsedRealtime()
                     - timeBegin) + "ms");
            }

            loc.setRemainingSpace(space);
            mMainHandler.sendMessage(
                  mHandler.obtainMessage(HANDLE_CALC_SPACE_COMPLETED, loc));
         });
      }
   }
}
