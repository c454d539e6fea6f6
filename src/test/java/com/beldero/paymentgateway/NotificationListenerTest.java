/*
 * Drives the notification listener service directly and checks what reaches the detection queue,
 * the web layer's paymentDetected events and GatewayServer. Each test starts from prepareDevice, a
 * debuggable app, a fresh GatewayServer and a launched bridge. It then creates the listener
 * service and a DetectionQueueStore over the same app context, so the test reads the queue that
 * the listener writes. Delivery is set up through the plugin's configureBackgroundDelivery. While
 * the server is unavailable, its requests are still recorded but entries stay pending, so they can
 * be inspected.
 */
package com.beldero.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import com.beldero.paymentgateway.providers.ParsedPayment;
import com.beldero.paymentgateway.providers.YapeNotificationParser;
import com.calrolix.pos.AppHarness;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private GatewayServer server;
    private Bridge bridge;
    private ServiceController<PaymentGatewayNotificationListenerService> service;
    private PaymentGatewayNotificationListenerService listener;
    private DetectionQueueStore queue;

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice();
        GatewayFixture.makeDebuggable();
        server = new GatewayServer(GatewayFixture.TOKEN);
        bridge = AppHarness.launch().get().getBridge();
        // create() runs only onCreate, so the tests call onNotificationPosted and
        // onListenerConnected themselves instead of relying on a system binding.
        service = Robolectric.buildService(PaymentGatewayNotificationListenerService.class).create();
        listener = service.get();
        queue = new DetectionQueueStore(GatewayFixture.context());
    }

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    private void configure() {
        // A null error means the plugin resolved; this sets up owner biz-1 and device dev-1
        // against this test's server endpoint.
        assertNull(AppHarness.call(bridge, "PaymentGateway", "configureBackgroundDelivery",
            GatewayFixture.configureOptions(server.detectionEndpoint(), "biz-1", "dev-1")).error);
    }

    @Test
    public void paymentNotificationsAreQueuedOnceEmittedAndDelivered() throws Exception {
        // Allowlists both packages for the provider, so the GMAIL_PACKAGE notifications later in
        // this test are parsed rather than dropped.
        assertNull(AppHarness.call(bridge, "PaymentGateway", "configureProviders",
            "{\"providers\":[{\"provider\":\"yape\",\"packageAllowlist\":[\"" + GatewayFixture.YAPE_PACKAGE
                + "\",\"" + GatewayFixture.GMAIL_PACKAGE + "\"]}]}").error);
        configure();
        // From here on, delivery attempts reach the server but the entry is not removed, so the
        // queue can be read below.
        server.setUnavailable(true);
        List<JSObject> events = new CopyOnWriteArrayList<>();
        bridge.addListener("PaymentGateway", "paymentDetected", events::add);

        long now = System.currentTimeMillis();
        StatusBarNotification yape = GatewayFixture.notification(GatewayFixture.YAPE_PACKAGE, 1, "Yape",
            "Yape! Ana Pérez te envió un pago por S/ 25.50", now);
        listener.onNotificationPosted(yape);
        // The same notification is posted twice; the size check below requires a single queue
        // entry.
        listener.onNotificationPosted(yape);

        List<PendingDetection> pending = queue.getPendingForOwner("yape", "biz-1");
        assertEquals(1, pending.size());
        JSObject queued = pending.get(0).toJSObject();
        assertEquals(2550, queued.getLong("amountMinor"));
        assertEquals("PEN", queued.getString("currency"));
        // The masked reference keeps only the last four characters of the sender behind three
        // asterisks.
        assertEquals("***érez", queued.getString("referenceMasked"));
        // A payment from the provider's own package needs no manual confirmation; compare the
        // mail-package entry checked at the end.
        assertFalse(queued.getBoolean("requiresManualConfirmation"));

        // Waits for one emitted event and two detection posts of the single entry. The event fires
        // once even though the unavailable server makes the post repeat.
        AppHarness.awaitMain(() -> events.size() == 1 && server.requests(GatewayServer.DETECTIONS).size() == 2);
        assertEquals(pending.get(0).getId(), events.get(0).getString("id"));
        // The queue id is sent as externalDetectionId, which ties the server's record to the
        // queued entry.
        assertEquals(pending.get(0).getId(),
            server.requests(GatewayServer.DETECTIONS).get(0).body.getString("externalDetectionId"));

        // The amount uses a decimal comma: "S/ 12,50" must become 1250 minor units.
        listener.onNotificationPosted(GatewayFixture.notification(GatewayFixture.GMAIL_PACKAGE, 2,
            "Constancia de recepción de Yapeo a celular BCP", "Recibiste un yapeo de S/ 12,50 de Juan Quispe.", now));
        // Text without an amount from an allowlisted package queues nothing, which is why three
        // entries are expected below and not four.
        listener.onNotificationPosted(GatewayFixture.notification(GatewayFixture.YAPE_PACKAGE, 3, "Yape",
            "Tienes una nueva promoción", now));
        // A SpannableString title must match the same way as a plain String title.
        listener.onNotificationPosted(GatewayFixture.notification(GatewayFixture.GMAIL_PACKAGE, 4,
            new SpannableString("Constancia de recepción de Yapeo a celular BCP"), "Recibiste un yapeo de S/ 8,00 de Rosa Díaz.", now));
        pending = queue.getPendingForOwner("yape", "biz-1");
        // Entries come back in posting order: the first payment, then 1250, then 800.
        assertEquals(3, pending.size());
        assertEquals(1250, pending.get(1).toJSObject().getLong("amountMinor"));
        // The entry from the mail package needs manual confirmation, unlike the one from the
        // provider's package.
        assertTrue(pending.get(1).requiresManualConfirmation());
        assertEquals(800, pending.get(2).toJSObject().getLong("amountMinor"));
    }

    @Test
    public void fallbackWordingInBothTextsGivesOnlyTheSender() {
        String message = "Recibiste un pago de S/ 10.00 de Juan Perez";
        // The same message fills both text fields. The reference must still be the sender alone,
        // with nothing taken from the second copy, and "S/ 10.00" becomes 1000 minor units.
        ParsedPayment payment = new YapeNotificationParser().parse(
            new RawNotificationEvidence("Yape", message, message, System.currentTimeMillis()));
        assertEquals(1000, payment.getAmountMinor());
        assertEquals("Juan Perez", payment.getReference());
    }

    @Test
    public void connectingRecoversOnlyNotificationsSinceActivation() throws Exception {
        // A post time one minute in the past, before configure() activates delivery.
        long beforeActivation = System.currentTimeMillis() - 60_000;
        configure();
        server.setUnavailable(true);
        // Taken after configure(), so it is not earlier than activation.
        long afterActivation = System.currentTimeMillis();
        shadowOf(listener).addActiveNotification(GatewayFixture.notification(GatewayFixture.YAPE_PACKAGE, 1, "Yape",
            "Yape! Ana Pérez te envió un pago por S/ 10.00", beforeActivation));
        shadowOf(listener).addActiveNotification(GatewayFixture.notification(GatewayFixture.YAPE_PACKAGE, 2, "Yape",
            "Yape! Luis Rojas te envió un pago por S/ 30.00", afterActivation));

        // Connecting recovers the active notifications; calling it twice checks that the recovery
        // does not queue the same notification again.
        listener.onListenerConnected();
        listener.onListenerConnected();

        List<PendingDetection> pending = queue.getPendingForOwner("yape", "biz-1");
        // Only the notification posted after activation is queued: "S/ 30.00" gives 3000 minor
        // units.
        assertEquals(1, pending.size());
        assertEquals(3000, pending.get(0).toJSObject().getLong("amountMinor"));
    }

    @Test
    public void deliveredOrAcknowledgedPaymentsAreNotQueuedAgain() throws Exception {
        configure();
        List<JSObject> events = new CopyOnWriteArrayList<>();
        bridge.addListener("PaymentGateway", "paymentDetected", events::add);
        long now = System.currentTimeMillis();
        StatusBarNotification delivered = GatewayFixture.notification(GatewayFixture.YAPE_PACKAGE, 1, "Yape",
            "Yape! Ana Pérez te envió un pago por S/ 25.50", now);
        listener.onNotificationPosted(delivered);
        // The server is available here, so the entry is delivered and leaves the queue.
        AppHarness.awaitMain(() -> queue.getPending().isEmpty());

        server.setUnavailable(true);
        StatusBarNotification acknowledged = GatewayFixture.notification(GatewayFixture.YAPE_PACKAGE, 2, "Yape",
            "Yape! Luis Rojas te envió un pago por S/ 30.00", now);
        // With the server unavailable, this second entry stays pending.
        listener.onNotificationPosted(acknowledged);
        String id = queue.getPending().get(0).getId();
        // Waits for two posts that carry this id, so the acknowledgement comes after delivery has
        // been attempted.
        AppHarness.awaitMain(() -> server.requests(GatewayServer.DETECTIONS).stream()
            .filter(request -> id.equals(request.body.optString("externalDetectionId"))).count() == 2);
        assertNull(AppHarness.call(bridge, "PaymentGateway", "acknowledgeDetection",
            "{\"id\":\"" + id + "\",\"ownerScope\":\"biz-1\"}").error);
        // Baselines taken after the acknowledgement; the reposts and reconnect below must leave
        // both counts unchanged.
        int posts = server.requests(GatewayServer.DETECTIONS).size();
        int emitted = events.size();

        listener.onNotificationPosted(delivered);
        listener.onNotificationPosted(acknowledged);
        // The same two notifications are also offered as active ones, so the reconnect recovery
        // path is checked as well as the posting path.
        shadowOf(listener).addActiveNotification(delivered);
        shadowOf(listener).addActiveNotification(acknowledged);
        listener.onListenerConnected();
        // Runs the pending main looper work, so any emission or post that was triggered has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(queue.getPending().isEmpty());
        assertEquals(posts, server.requests(GatewayServer.DETECTIONS).size());
        assertEquals(emitted, events.size());
    }

    @Test
    public void statusNotificationShowsWhileDeliveryAccessAndLivenessHold() {
        // The permission, notification access and listener liveness are all set before
        // configure(), since the status notification depends on all three.
        shadowOf(GatewayFixture.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GatewayFixture.grantNotificationAccess();
        ListenerLiveness.markAlive(GatewayFixture.context());
        NotificationManager manager = GatewayFixture.context().getSystemService(NotificationManager.class);
        configure();
        assertNotNull(shadowOf(manager).getNotification(GatewayStatusNotification.NOTIFICATION_TAG,
            GatewayStatusNotification.NOTIFICATION_ID));

        // Clearing with the configured device id reports cleared and must also remove the status
        // notification.
        assertTrue(AppHarness.call(bridge, "PaymentGateway", "clearBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"deviceId\":\"dev-1\"}").data.optBoolean("cleared"));
        assertNull(shadowOf(manager).getNotification(GatewayStatusNotification.NOTIFICATION_TAG,
            GatewayStatusNotification.NOTIFICATION_ID));
    }
}
