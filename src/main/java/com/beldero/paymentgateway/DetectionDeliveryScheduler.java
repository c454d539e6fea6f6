package com.beldero.paymentgateway;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Enqueues one unique, network-constrained delivery work per detection id, with backoff.
 */
final class DetectionDeliveryScheduler {
  private static final String UNIQUE_WORK_PREFIX = "beldero-gateway-delivery:";
  private static final long BACKOFF_SECONDS = 30;

  private DetectionDeliveryScheduler() {}

  /**
   * The same detection id always maps to the same name, so rescheduling targets existing work.
   */
  static String uniqueWorkName(String detectionId) {
    return UNIQUE_WORK_PREFIX + PaymentGatewayLog.detectionTraceId(detectionId);
  }

  /** Schedules the detections of this provider and owner scope; the caller checked credentials. */
  static void schedulePendingForOwner(
    Context context,
    String provider,
    String ownerScope,
    List<PendingDetection> detections
  ) {
    for (PendingDetection detection : detections) {
      if (provider.equals(detection.getProvider()) && ownerScope.equals(detection.getOwnerScope())) {
        schedule(context, detection);
      }
    }
  }

  /** Schedules only when credentials exist for the detection's provider and owner scope. */
  static void scheduleIfConfigured(Context context, PendingDetection detection) {
    if (!new GatewayCredentialStore(context).hasCredentials(detection.getProvider(), detection.getOwnerScope())) {
      PaymentGatewayLog.info(
        "payment_gateway.native.delivery.not_scheduled",
        "externalDetectionId", detection.getId(),
        "provider", detection.getProvider(),
        "businessId", detection.getOwnerScope(),
        "reason", "credential_unavailable"
      );
      return;
    }
    schedule(context, detection);
  }

  private static void schedule(Context context, PendingDetection detection) {
    Data inputData = new Data.Builder()
      .putString(DetectionDeliveryWorker.KEY_DETECTION_ID, detection.getId())
      .build();
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    // Expedited where the quota allows, so a payment reaches the gateway without waiting.
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DetectionDeliveryWorker.class)
      .setInputData(inputData)
      .setConstraints(constraints)
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
      .build();
    WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
      uniqueWorkName(detection.getId()),
      ExistingWorkPolicy.REPLACE,
      request
    );
  }
}
