/*
 * Base for Capacitor plugins that run native device work on one background thread per plugin, one
 * call at a time. Every queued operation either runs or is rejected. Operations tied to a call are
 * rejected when the worker is interrupted, when they throw, or when the plugin is closed or the
 * queue is full. Destroying the plugin closes the queue before Capacitor's own teardown.
 */
package com.welberex.devicecore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public abstract class DevicePlugin extends Plugin {
    /**
     * The thread name comes from the runtime subclass, so each concrete plugin gets its own named
     * worker.
     */
    private final SerialOperationExecutor operations =
        new SerialOperationExecutor("device-" + getClass().getSimpleName());

    protected final void resolveInstallationId(final PluginCall call) {
        executeDeviceOperation(
            call,
            () -> {
                final var identity = new InstallationIdStore(getContext()).getOrCreate();
                final var payload = new JSObject();
                payload.put("installationId", identity);
                call.resolve(payload);
            }
        );
    }

    protected final void executeDeviceOperation(final PluginCall call, final Runnable operation) {
        operations.execute(
            () -> {
                // Closing the executor interrupts the worker, so an operation that starts after
                // that is rejected rather than run.
                if (Thread.currentThread().isInterrupted()) {
                    call.reject("Native device operation cancelled.");
                    return;
                }
                try {
                    operation.run();
                } catch (final Exception failure) {
                    call.reject("Native device operation failed.", failure);
                }
            },
            () -> call.reject("Native device operation unavailable: plugin closed or queue full.")
        );
    }

    /**
     * Fire-and-forget variant: a refused submission is silently dropped, and exceptions from the
     * operation are not turned into rejections.
     */
    protected final void executeDeviceOperation(final Runnable operation) {
        operations.execute(operation, () -> {});
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Queued operations are cancelled here, which rejects their pending calls.
            operations.close();
        } finally {
            super.handleOnDestroy();
        }
    }
}
