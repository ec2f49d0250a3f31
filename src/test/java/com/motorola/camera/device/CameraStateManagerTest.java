/*
 * Checks CameraStateManager's per-camera status rules and how it notifies listeners. Session and
 * preview updates for a camera that was never opened are dropped while no camera is known, but
 * throw once another camera is known. Each update reaches listeners as a copy of the holder, and a
 * listener added later is told each known camera's current status at once. allCamerasOpen counts
 * UNUSED as open, and clear() reports every known camera back at its defaults.
 */
package com.motorola.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.motorola.camera.device.CameraStateManager.Status;
import com.motorola.camera.device.CameraStateManager.StreamStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The per-camera status rules that the open, session and preview jobs report through. */
@RunWith(RobolectricTestRunner.class)
public class CameraStateManagerTest {

    @Test
    public void statusesNeedAnOpenedCameraAndListenersGetCopies() {
        CameraStateManager manager = new CameraStateManager();
        List<String> heard = new ArrayList<>();
        // The lambda sets the holder's mOpen to CLOSE; the check at 41 that getCameraOpen still
        // gives OPEN shows that each listener gets a copy.
        manager.addStateListener((id, holder) -> {
            heard.add(id + ":" + holder.mOpen + "/" + holder.mSession + "/" + holder.mPreview);
            holder.mOpen = Status.CLOSE; // a copy: the manager's own holder stays as it is
        });

        // With no camera known, late session and preview updates are dropped.
        manager.setCameraSession("0", Status.OPEN);
        manager.setPreviewStatus("0", StreamStatus.STARTED);
        assertTrue(heard.isEmpty());
        // The dropped update leaves the session at UNUSED, its default.
        assertEquals(Status.UNUSED, manager.getCameraSession("0"));

        manager.setCameraOpen("0", Status.OPEN);
        manager.setCameraSession("0", Status.OPEN);
        manager.setPreviewStatus("0", StreamStatus.STARTED);
        assertEquals(Status.OPEN, manager.getCameraOpen("0"));
        // Each of the three set calls notifies once, in call order; the first shows that the
        // session defaults to UNUSED and the preview to STOPPED.
        assertEquals(List.of("0:OPEN/UNUSED/STOPPED", "0:OPEN/OPEN/STOPPED", "0:OPEN/OPEN/STARTED"), heard);

        // Another camera's session cannot be set before that camera is opened.
        try {
            // Unlike the silent drop at 33, camera "0" is known here, so a set on unopened camera
            // "1" must throw.
            manager.setCameraSession("1", Status.OPEN);
            fail("session set on a camera that was never opened");
        } catch (RuntimeException expected) {
        }

        // A listener added later hears the current status of each camera at once.
        List<String> late = new ArrayList<>();
        manager.addStateListener((id, holder) -> late.add(id + ":" + holder.mSession));
        // The replay carries only camera 0, so the failed set left no entry for camera "1".
        assertEquals(List.of("0:OPEN"), late);
    }

    @Test
    public void unusedCountsAsOpenAndClearReportsDefaults() {
        CameraStateManager manager = new CameraStateManager();
        // With no cameras known, the all-open and all-closed checks both hold.
        assertTrue(manager.allCamerasOpen());
        assertTrue(manager.allCamerasClosed());

        manager.setCameraOpen("0", Status.OPEN);
        manager.setCameraOpen("2", Status.UNUSED);
        // UNUSED counts as open here, yet getOpenCameraIds lists only "0", the camera set to OPEN.
        assertTrue(manager.allCamerasOpen());
        assertFalse(manager.allCamerasClosed());
        assertEquals(List.of("0"), manager.getOpenCameraIds());

        manager.setCameraOpen("2", Status.CLOSE);
        assertFalse(manager.allCamerasOpen());

        List<String> heard = new ArrayList<>();
        manager.addStateListener((id, holder) -> heard.add(id + ":" + holder.mOpen));
        // Adding the listener replays cameras 0 and 2 at once, so those entries are dropped before
        // clear().
        heard.clear();
        manager.clear();
        assertEquals(List.of("0:UNUSED", "2:UNUSED"), heard);
        assertEquals(Status.UNUSED, manager.getCameraOpen("0"));
        assertTrue(manager.allCamerasClosed());
    }

    @Test
    public void listenersMayAskTheStatusOfTheCameraBeingCleared() {
        CameraStateManager manager = new CameraStateManager();
        manager.setCameraOpen("0", Status.OPEN);
        manager.setPreviewStatus("0", StreamStatus.STARTED);
        List<String> heard = new ArrayList<>();
        // This listener queries the manager during the callback instead of reading the holder.
        manager.addStateListener((id, holder) -> heard.add(id + ":" + manager.getCameraOpen(id)
                + "/" + manager.getCameraSession(id) + "/" + manager.getPreviewStatus(id)));
        heard.clear();

        manager.clear();
        // During clear's callback, open still reads CLOSE while session and preview already read
        // UNUSED and STOPPED, unlike the holder's UNUSED at 76.
        assertEquals(List.of("0:CLOSE/UNUSED/STOPPED"), heard);
    }
}
