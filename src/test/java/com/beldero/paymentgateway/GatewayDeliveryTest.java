package com.beldero.paymentgateway;

import static com.beldero.paymentgateway.DeliveryOutcomeClassifier.DeliveryOutcome.ACKNOWLEDGE;
import static com.beldero.paymentgateway.DeliveryOutcomeClassifier.DeliveryOutcome.INVALID_CREDENTIAL;
import static com.beldero.paymentgateway.DeliveryOutcomeClassifier.DeliveryOutcome.PERMANENT_FAILURE;
import static com.beldero.paymentgateway.DeliveryOutcomeClassifier.DeliveryOutcome.RETRY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.getcapacitor.Bridge;

import com.calrolix.pos.AppHarness;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayDeliveryTest {
    private GatewayServer server;
    private DetectionQueueStore queue;
    private final PendingDetection detection = GatewayFixture.detection("det-1", "biz-1");

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice();
        GatewayFixture.makeDebuggable();
        server = new GatewayServer(GatewayFixture.TOKEN);
        queue = new DetectionQueueStore(GatewayFixture.context());
        queue.enqueueIfNew(detection);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private GatewayCredentialStore saveCredentials(String token) throws Exception {
        GatewayCredentialStore store = new GatewayCredentialStore(GatewayFixture.context());
        store.save("yape", "biz-1", token, server.detectionEndpoint(), "dev-1");
        return store;
    }

    /** Lets WorkManager run what its constraint trackers released on the main thread. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WorkInfo work(String uniqueName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(GatewayFixture.context()).getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    private static String deliveryWork() {
        return DetectionDeliveryScheduler.uniqueWorkName("det-1");
    }

    private static String heartbeatWork() {
        return HeartbeatDeliveryScheduler.uniqueWorkName("yape", "biz-1");
    }

    /** The owner's one periodic heartbeat, checked to repeat every 15 minutes. */
    private static UUID periodicHeartbeat() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(GatewayFixture.context())
            .getWorkInfosForUniqueWork(heartbeatWork() + ":periodic").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        WorkSpec spec = WorkManagerImpl.getInstance(GatewayFixture.context()).getWorkDatabase().workSpecDao()
            .getWorkSpec(infos.get(0).getId().toString());
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.intervalDuration);
        return infos.get(0).getId();
    }

    @Test
    public void configuringDeliverySchedulesAndRunsThePendingWork() throws Exception {
        Bridge bridge = AppHarness.launch().get().getBridge();
        String options = GatewayFixture.configureOptions(server.detectionEndpoint(), "biz-1", "dev-1");
        assertNull(AppHarness.call(bridge, "PaymentGateway", "configureBackgroundDelivery", options).error);
        settle();

        assertNotNull(work(deliveryWork()));
        assertNotNull(work(heartbeatWork()));
        UUID periodic = periodicHeartbeat();
        assertEquals(1, server.requests(GatewayServer.DETECTIONS).size());
        assertFalse(server.requests(GatewayServer.HEARTBEAT).isEmpty());

        assertNull(AppHarness.call(bridge, "PaymentGateway", "configureBackgroundDelivery", options).error);
        settle();
        assertEquals(periodic, periodicHeartbeat());

        WorkManager.getInstance(GatewayFixture.context()).cancelAllWork();
        assertTrue(AppHarness.call(bridge, "PaymentGateway", "syncBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"deviceId\":\"dev-1\"}").data.optBoolean("configured"));
        settle();
        assertEquals(WorkInfo.State.SUCCEEDED, work(heartbeatWork()).getState());
        assertFalse(periodic.equals(periodicHeartbeat()));
    }

    @Test
    public void acceptedDeliveryPostsTheGatewayJsonAndRemovesTheDetection() throws Exception {
        saveCredentials(GatewayFixture.TOKEN);
        DetectionDeliveryScheduler.scheduleIfConfigured(GatewayFixture.context(), detection);
        settle();

        GatewayServer.Request request = server.requests(GatewayServer.DETECTIONS).get(0);
        assertEquals(GatewayFixture.TOKEN, request.token);
        assertEquals(201, request.status);
        JSONObject body = request.body;
        assertEquals("det-1", body.getString("externalDetectionId"));
        assertEquals("yape", body.getString("provider"));
        assertEquals(GatewayFixture.YAPE_PACKAGE, body.getString("sourcePackage"));
        assertEquals(2550, body.getLong("amountMinor"));
        assertEquals("PEN", body.getString("currency"));
        assertEquals("***érez", body.getString("referenceMasked"));
        assertFalse(body.has("ownerScope"));
        assertNull(queue.findById("det-1"));
        assertEquals(WorkInfo.State.SUCCEEDED, work(deliveryWork()).getState());
    }

    @Test
    public void unavailableGatewayLeavesTheDetectionQueuedForARetry() throws Exception {
        saveCredentials(GatewayFixture.TOKEN);
        server.setUnavailable(true);
        DetectionDeliveryScheduler.scheduleIfConfigured(GatewayFixture.context(), detection);
        settle();

        assertEquals(503, server.requests(GatewayServer.DETECTIONS).get(0).status);
        assertNotNull(queue.findById("det-1"));
        WorkInfo info = work(deliveryWork());
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
    }

    @Test
    public void rejectedTokenDropsTheCredentials() throws Exception {
        GatewayCredentialStore store = saveCredentials("revoked-token");
        DetectionDeliveryScheduler.scheduleIfConfigured(GatewayFixture.context(), detection);
        settle();

        assertEquals(401, server.requests(GatewayServer.DETECTIONS).get(0).status);
        assertNull(store.load("yape", "biz-1"));
        assertNotNull(queue.findById("det-1"));
        assertEquals(WorkInfo.State.SUCCEEDED, work(deliveryWork()).getState());
    }

    @Test
    public void heartbeatReportsTheListenerState() throws Exception {
        saveCredentials(GatewayFixture.TOKEN);
        HeartbeatDeliveryScheduler.schedule(GatewayFixture.context(), "yape", "biz-1");
        settle();
        GatewayFixture.grantNotificationAccess();
        HeartbeatDeliveryScheduler.schedule(GatewayFixture.context(), "yape", "biz-1");
        settle();
        ListenerLiveness.markAlive(GatewayFixture.context());
        HeartbeatDeliveryScheduler.schedule(GatewayFixture.context(), "yape", "biz-1");
        settle();

        List<GatewayServer.Request> heartbeats = server.requests(GatewayServer.HEARTBEAT);
        assertEquals(3, heartbeats.size());
        assertEquals("permission_revoked", heartbeats.get(0).body.getString("status"));
        assertFalse(heartbeats.get(0).body.getBoolean("notificationAccessGranted"));
        assertEquals("offline", heartbeats.get(1).body.getString("status"));
        assertEquals("online", heartbeats.get(2).body.getString("status"));
        assertTrue(heartbeats.get(2).body.getBoolean("notificationAccessGranted"));
        assertEquals("1.0.4660", heartbeats.get(2).body.getString("appVersion"));
    }

    @Test
    public void bootReschedulesDeliveryAndHeartbeats() throws Exception {
        saveCredentials(GatewayFixture.TOKEN);
        server.setUnavailable(true);
        GatewayFixture.context().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        settle();
        assertNull(work(deliveryWork()));

        GatewayFixture.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(WorkInfo.State.ENQUEUED, work(deliveryWork()).getState());
        assertNotNull(work(heartbeatWork()));
        periodicHeartbeat();
    }

    @Test
    public void onlyTransientStatusesRetry() {
        assertEquals(ACKNOWLEDGE, DeliveryOutcomeClassifier.classify(200));
        assertEquals(ACKNOWLEDGE, DeliveryOutcomeClassifier.classify(204));
        assertEquals(INVALID_CREDENTIAL, DeliveryOutcomeClassifier.classify(401));
        assertEquals(INVALID_CREDENTIAL, DeliveryOutcomeClassifier.classify(403));
        assertEquals(RETRY, DeliveryOutcomeClassifier.classify(null));
        assertEquals(RETRY, DeliveryOutcomeClassifier.classify(408));
        assertEquals(RETRY, DeliveryOutcomeClassifier.classify(429));
        assertEquals(RETRY, DeliveryOutcomeClassifier.classify(503));
        assertEquals(PERMANENT_FAILURE, DeliveryOutcomeClassifier.classify(302));
        assertEquals(PERMANENT_FAILURE, DeliveryOutcomeClassifier.classify(400));
        assertEquals(PERMANENT_FAILURE, DeliveryOutcomeClassifier.classify(404));
    }
}
