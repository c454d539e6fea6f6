/*
 * Runs submitted operations one at a time, in submission order, on a single daemon thread, with at
 * most 128 waiting. Each submission is wrapped so that either its action runs or its cancel
 * callback runs, and at most one of them does so, once. The closed flag is read and written only
 * under one lock, in submit, close and at the start of each run. Because of this, no action begins
 * after close, and tasks still queued at close are cancelled.
 */
package com.welberex.devicecore;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Executes plugin operations in order on one daemon thread. */
public final class SerialOperationExecutor implements AutoCloseable {
    /**
     * With one busy worker, the 129th waiting submission is rejected and cancelled.
     */
    private static final int MAX_PENDING_OPERATIONS = 128;
    private final Object lifecycleLock = new Object();
    private final ThreadPoolExecutor executor;
    private boolean closed;

    public SerialOperationExecutor(final String threadName) {
        Objects.requireNonNull(threadName, "threadName");
        executor = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_PENDING_OPERATIONS),
            runnable -> {
                final var thread = new Thread(runnable, threadName);
                // A daemon worker does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        );
    }

    /**
     * When the submission is refused, onCancelled runs on the caller's thread.
     */
    public void execute(final Runnable operation, final Runnable onCancelled) {
        final var task = new Operation(
            Objects.requireNonNull(operation, "operation"),
            Objects.requireNonNull(onCancelled, "onCancelled")
        );
        synchronized (lifecycleLock) {
            if (!closed) {
                try {
                    executor.execute(task);
                    return;
                } catch (final RejectedExecutionException executorClosed) {
                    // Queue full or executor shut down; cancelled below.
                }
            }
        }
        // Cancellation happens outside the lock so the callback never runs while holding it.
        task.cancel();
    }

    @Override
    public void close() {
        final List<Runnable> pending;
        synchronized (lifecycleLock) {
            if (closed) return;
            closed = true;
            // shutdownNow interrupts the running worker and returns the queued tasks unrun; they
            // are all Operation instances because execute submits nothing else.
            pending = executor.shutdownNow();
        }
        for (final var operation : pending) ((Operation) operation).cancel();
    }

    boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    private final class Operation implements Runnable {
        private final Runnable action;
        private final Runnable onCancelled;
        /**
         * Whichever of run or cancel flips this first wins; the other becomes a no-op.
         */
        private final AtomicBoolean settled = new AtomicBoolean();

        private Operation(final Runnable action, final Runnable onCancelled) {
            this.action = action;
            this.onCancelled = onCancelled;
        }

        @Override
        public void run() {
            final boolean shouldRun;
            synchronized (lifecycleLock) {
                // Checking closed and claiming the task under the lock means close cannot slip in
                // between these two steps.
                shouldRun = !closed && settled.compareAndSet(false, true);
            }
            if (shouldRun) action.run();
            else cancel();
        }

        /**
         * Exceptions from the callback are swallowed so that cancelling one task cannot stop close
         * from cancelling the rest.
         */
        private void cancel() {
            if (settled.compareAndSet(false, true)) {
                try {
                    onCancelled.run();
                } catch (final RuntimeException ignored) {
                    // Cancellation is best-effort.
                }
            }
        }
    }
}
