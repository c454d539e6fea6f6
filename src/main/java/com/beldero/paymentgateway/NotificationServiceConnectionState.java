/*
 * Holds a process-wide, thread-safe flag telling whether the notification listener is connected.
 * The listener service sets it on connect and on disconnect.
 */
package com.beldero.paymentgateway;

import java.util.concurrent.atomic.AtomicBoolean;

final class NotificationServiceConnectionState {
    private static final AtomicBoolean CONNECTED = new AtomicBoolean(false);

    private NotificationServiceConnectionState() {
    }

    static void setConnected(boolean connected) {
        CONNECTED.set(connected);
    }

    static boolean isConnected() {
        return CONNECTED.get();
    }
}
