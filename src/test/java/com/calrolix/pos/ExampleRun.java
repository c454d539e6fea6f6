package com.calrolix.pos;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/**
 * The example run (see README.md): Android starts MainActivity, then the web layer calls three
 * plugins through the bridge and each result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        AndroidKeyStoreProvider.install();
        Bridge bridge = AppHarness.launch().get().getBridge();
        print(bridge, "KioskMode", "isActive");
        print(bridge, "Printer", "getInstallationId");
        print(bridge, "PaymentGateway", "getStatus");
    }

    private static void print(Bridge bridge, String plugin, String method) {
        AppHarness.Result result = AppHarness.call(bridge, plugin, method, "{}");
        System.out.println(plugin + "." + method + " -> " + (result.error == null ? result.data : "rejected: " + result.error));
    }
}
