package com.calrolix.pos;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AndroidKeyStoreProvider;

/** Starts the app as Android does and calls plugins as the web layer does. */
public final class AppHarness {

    /** The one result of a web layer call. */
    public static final class Result {
        public final JSObject data;
        public final String error;

        Result(JSObject data, String error) {
            this.data = data;
            this.error = error;
        }
    }

    private AppHarness() {
    }

    /** The device's keystore, a connected network and a WorkManager that runs work at once. */
    public static void prepareDevice() {
        AndroidKeyStoreProvider.install();
        // No listener has notification access yet; an empty value also refreshes androidx's cache of it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            "enabled_notification_listeners", "");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder()
            .setExecutor(direct)
            .setTaskExecutor(direct)
            .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(
            RuntimeEnvironment.getApplication(), configuration, new WorkManagerTaskExecutor(direct), true));
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls the plugin method and waits for its resolve or reject, running the main looper. */
    public static Result call(Bridge bridge, String plugin, String method, String options) {
        return await(start(bridge, plugin, method, options));
    }

    public static Result await(CompletableFuture<Result> result) {
        awaitMain(result::isDone);
        return result.join();
    }

    /** Calls the plugin method; the future completes with its resolve or reject. */
    public static CompletableFuture<Result> start(Bridge bridge, String plugin, String method, String options) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        bridge.callPluginMethod(plugin, method, options, new PluginCall.Listener() {
            @Override
            public void onResolve(JSObject data) {
                result.complete(new Result(data, null));
            }

            @Override
            public void onReject(String message, Exception error) {
                result.complete(new Result(null, message));
            }
        });
        return result;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void awaitMain(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
