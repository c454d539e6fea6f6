package com.beldero.paymentgateway;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide fan-out from the notification listener to whoever bridges detections, such as the
 * plugin. Listeners are called on the notifying thread.
 */
final class DetectionEventBus {
    interface Listener {
        void onDetectionQueued(String detectionId);

        void onConnectionStateChanged(boolean connected);
    }

    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private DetectionEventBus() {
    }

    static void register(Listener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void notifyDetectionQueued(String detectionId) {
        for (Listener listener : LISTENERS) {
            listener.onDetectionQueued(detectionId);
        }
    }

    static void notifyConnectionStateChanged(boolean connected) {
        for (Listener listener : LISTENERS) {
            listener.onConnectionStateChanged(connected);
        }
    }
}
