package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.Util;
import com.motorola.camera.background.coprocessor.postproc.PostProcService;
import com.motorola.camera.background.service.jms.JobMgrService;
import com.motorola.camera.fsm.camera.states.runnables.McfInitRunnable;
import com.motorola.camera.settings.SettingsManager;

import jms.IJobMgrService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background job manager's start: the app binds JobMgrService and initializes it with the
 * device's MCF config, read from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class JmsServiceInterfaceTest {
    @Test
    public void theJobManagerInitializesWithTheDevicesMcfConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager.set(SettingsManager.BG_SERVICE_PROCESSING, 1);
        // What Android does on the app's bind: it creates the service and hands its binder over.
        // The post-processing co-processor that the job manager binds in turn is not started.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PostProcService.class));
        JobMgrService service = Robolectric.buildService(JobMgrService.class).create().get();
        Intent bind = new Intent(app, JobMgrService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), service.onBind(bind));

        JmsServiceInterface jms = CameraApp.getInstance().getJmsInterface();
        jms.startAndBindJMSAsync();
        try {
            assertTrue(StandInDevice.runUntil(jms::isServiceBounded));
            assertEquals(0, jms.mBgService.numPendingJobs());
            JSONObject config = new JSONObject(new String(
                    McfInitRunnable.readMcfConfig(Util.getDevice()), "UTF-8"));
            assertTrue(config.getJSONObject(Util.getDevice()).has("imagers"));
        } finally {
            IJobMgrService.Stub.asInterface(service.onBind(bind)).deinitialize();
        }
    }
}
