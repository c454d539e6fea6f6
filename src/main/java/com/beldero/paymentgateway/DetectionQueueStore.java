package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detections waiting for delivery or acknowledgement, oldest first, and the ids acknowledged
 * within the recovery window, which are not queued again. The lock is static because callers
 * create a new store per use and every instance shares one preferences file.
 */
final class DetectionQueueStore {
    private static final String PREFS_NAME = "beldero_payment_gateway_queue";
    private static final String KEY_PENDING = "pending_detections";
    private static final String KEY_ACKNOWLEDGED = "acknowledged_detections";
    /** As long as a notification can be recovered: GatewayCredentialStore's MAX_RECOVERY_AGE_MILLIS. */
    private static final long ACKNOWLEDGED_RETENTION_MILLIS = 86_400_000L;
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    DetectionQueueStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Appends the detection unless one with the same id is queued or was acknowledged. False for
     * a duplicate or when the write fails.
     */
    boolean enqueueIfNew(PendingDetection detection) {
        synchronized (LOCK) {
            JSONObject acknowledged = readAcknowledged();
            if (acknowledged.has(detection.getId())) {
                return false;
            }
            List<PendingDetection> pending = readAll();
            for (PendingDetection existing : pending) {
                if (existing.getId().equals(detection.getId())) {
                    return false;
                }
            }
            pending.add(detection);
            return writeAll(pending, acknowledged);
        }
    }

    List<PendingDetection> getPending() {
        synchronized (LOCK) {
            return readAll();
        }
    }

    List<PendingDetection> getPendingForOwner(String provider, String ownerScope) {
        synchronized (LOCK) {
            List<PendingDetection> matching = new ArrayList<>();
            for (PendingDetection detection : readAll()) {
                if (detection.getProvider().equals(provider) && detection.getOwnerScope().equals(ownerScope)) {
                    matching.add(detection);
                }
            }
            return matching;
        }
    }

    PendingDetection findById(String id) {
        synchronized (LOCK) {
            for (PendingDetection detection : readAll()) {
                if (detection.getId().equals(id)) {
                    return detection;
                }
            }
            return null;
        }
    }

    /** Removes the detection only when it belongs to ownerScope. True when one was removed. */
    boolean acknowledge(String id, String ownerScope) {
        synchronized (LOCK) {
            List<PendingDetection> pending = readAll();
            for (int index = 0; index < pending.size(); index++) {
                PendingDetection detection = pending.get(index);
                if (detection.getId().equals(id) && detection.getOwnerScope().equals(ownerScope)) {
                    pending.remove(index);
                    JSONObject acknowledged = readAcknowledged();
                    try {
                        acknowledged.put(id, System.currentTimeMillis());
                    } catch (JSONException ignored) {
                        // Only a null id throws, and a queued detection has none.
                    }
                    return writeAll(pending, acknowledged);
                }
            }
            return false;
        }
    }

    /** A row that no longer parses is skipped, and dropped at the next write. */
    private List<PendingDetection> readAll() {
        List<PendingDetection> detections = new ArrayList<>();
        String stored = preferences.getString(KEY_PENDING, null);
        if (stored == null) {
            return detections;
        }
        JSONArray rows;
        try {
            rows = new JSONArray(stored);
        } catch (JSONException ignored) {
            return detections;
        }
        for (int index = 0; index < rows.length(); index++) {
            try {
                detections.add(PendingDetection.fromJSONObject(rows.getJSONObject(index)));
            } catch (JSONException ignored) {
                PaymentGatewayLog.warn("payment_gateway.native.queue.row_dropped", "reason", "invalid_row");
            }
        }
        return detections;
    }

    /** Acknowledged ids with the time of their acknowledgement, those past the window left out. */
    private JSONObject readAcknowledged() {
        JSONObject acknowledged;
        try {
            acknowledged = new JSONObject(preferences.getString(KEY_ACKNOWLEDGED, "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        long oldest = System.currentTimeMillis() - ACKNOWLEDGED_RETENTION_MILLIS;
        List<String> ids = new ArrayList<>();
        acknowledged.keys().forEachRemaining(ids::add);
        for (String id : ids) {
            if (acknowledged.optLong(id) < oldest) {
                acknowledged.remove(id);
            }
        }
        return acknowledged;
    }

    private boolean writeAll(List<PendingDetection> detections, JSONObject acknowledged) {
        JSONArray rows = new JSONArray();
        for (PendingDetection detection : detections) {
            rows.put(detection.toJSObject());
        }
        return preferences.edit()
            .putString(KEY_PENDING, rows.toString())
            .putString(KEY_ACKNOWLEDGED, acknowledged.toString())
            .commit();
    }
}
