/*
 * Runs after the device finishes booting (ACTION_BOOT_COMPLETED) and re-creates scheduled work for
 * every detection still pending in the detection queue. Each detection gets its delivery
 * rescheduled when configured. Each distinct provider and owner scope pair gets one one-time
 * heartbeat and one periodic heartbeat. The number of pending detections is then logged.
 */
package com.beldero.paymentgateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GatewayBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      return;
    }

    Context applicationContext = context.getApplicationContext();
    List<PendingDetection> pendingDetections = new DetectionQueueStore(applicationContext).getPending();
    Set<String> heartbeatScopes = new HashSet<>();
    for (PendingDetection detection : pendingDetections) {
      DetectionDeliveryScheduler.scheduleIfConfigured(applicationContext, detection);
      // The NUL separator keeps pairs such as "a"+"bc" and "ab"+"c" apart, so a pair schedules its
      // heartbeats once however many detections share it.
      if (heartbeatScopes.add(detection.getProvider() + '\0' + detection.getOwnerScope())) {
        HeartbeatDeliveryScheduler.schedule(applicationContext, detection.getProvider(), detection.getOwnerScope());
        HeartbeatDeliveryScheduler.schedulePeriodic(applicationContext, detection.getProvider(), detection.getOwnerScope());
      }
    }
    PaymentGatewayLog.info("payment_gateway.native.boot.rescheduled", "pendingCount", pendingDetections.size());
  }
}
