package com.calrolix.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbDeviceHelper;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.welberex.devicecore.DevicePlugin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Capacitor plugin exposing thermal-receipt printing to the web layer.
 *
 * <p>Two transports are supported:
 *
 * <ul>
 *   <li><b>Wi-Fi / network ESC/POS</b> — {@link #discoverWifiPrinters} finds ESC/POS
 *       receipt printers on the local /24 subnet and {@link #printTcp} streams a
 *       pre-rendered byte buffer to one of them.</li>
 *   <li><b>USB ESC/POS</b> — {@link #listUsbPrinters} enumerates the USB printers
 *       currently attached (e.g. through a USB-OTG hub) and {@link #printUsb} streams a
 *       byte buffer to one of them. The plugin owns the USB-host runtime permission flow.</li>
 * </ul>
 *
 * <p>The plugin is thin: it sends the <em>bytes</em> received from the JS layer to the
 * transport and owns no document layout logic.
 */
@CapacitorPlugin(
        name = "Printer"
)
public class PrinterPlugin extends DevicePlugin {

    /** Standard raw-data port shared by the overwhelming majority of ESC/POS printers. */
    private static final int DEFAULT_PRINT_TCP_PORT = 9100;

    /** Ports probed during discovery when no {@code ports} option is given. */
    private static final int[] DEFAULT_DISCOVERY_PORTS = new int[]{9100, 9101, 9300};

    /**
     * Caps how many probes run at once. It is also the divisor in the sweep-budget calculation
     * below.
     */
    private static final int DISCOVERY_CONCURRENCY = 64;

    private static final int MIN_DISCOVERY_CONNECT_TIMEOUT_MS = 50;

    private static final int MAX_DISCOVERY_CONNECT_TIMEOUT_MS = 2000;

    private static final int DEFAULT_DISCOVERY_CONNECT_TIMEOUT_MS = 250;

    /**
     * Used when printing, so it is longer than the discovery timeout: reaching a known printer may
     * take longer than a quick sweep probe.
     */
    private static final int TCP_CONNECT_TIMEOUT_MS = 5000;

    private static final int PRINTER_DPI = 203;

    private static final float PRINTER_WIDTH_MM = 48f;

    private static final int PRINTER_CHARS_PER_LINE = 32;

    /** Broadcast action private to this plugin, used to receive the USB permission result. */
    private static final String ACTION_USB_PERMISSION = "com.calrolix.pos.PRINTER_USB_PERMISSION";

    /** Upper bound waiting for the user to answer the USB permission dialog. */
    private static final int USB_PERMISSION_TIMEOUT_MS = 15000;

    @PluginMethod
    public void getInstallationId(PluginCall call) {
        resolveInstallationId(call);
    }

    /**
     * Discovers ESC/POS receipt printers reachable on the local /24 subnet.
     *
     * <p>Expected {@code options}: optional {@code subnet} (e.g. {@code "192.168.1"} or a
     * full IP — only the first three octets are used; defaults to the device's own /24),
     * optional {@code ports} (array of TCP ports to probe — defaults to
     * 9100/9101/9300), and optional {@code timeoutMs} (per-host connect timeout,
     * clamped to 50–2000ms, defaults to 250).
     *
     * <p>Each printer is reported once per port it answers on, so a device that
     * answers on several ports appears as separate entries differing only in {@code port}.
     *
     * @param call capacitor plugin call.
     */
    @PluginMethod
    public void discoverWifiPrinters(final PluginCall call) {
        String requestedSubnet = call.getString("subnet");
        // Clamped into 50–2000 ms: 10 becomes 50, 5000 becomes 2000, and an absent value gives
        // 250.
        final int timeoutMs = Math.max(MIN_DISCOVERY_CONNECT_TIMEOUT_MS, Math.min(MAX_DISCOVERY_CONNECT_TIMEOUT_MS, call.getInt("timeoutMs", DEFAULT_DISCOVERY_CONNECT_TIMEOUT_MS)));

        int[] portList = DEFAULT_DISCOVERY_PORTS;
        JSArray requestedPorts = call.getArray("ports");
        if (requestedPorts != null && requestedPorts.length() > 0) {
            int length = requestedPorts.length();
            portList = new int[length];
            for (int i = 0; i < length; i++) {
                // Non-numeric entries fall back to 9100. Duplicate ports are kept, so that port is
                // probed and reported once per occurrence.
                portList[i] = requestedPorts.optInt(i, DEFAULT_PRINT_TCP_PORT);
            }
        }

        String detectedSubnet = null;
        try {
            detectedSubnet = detectLocalIpv4();
        } catch (SocketException ignored) {
            // Resolved below with a descriptive error if neither source yields a subnet.
        }

        // A non-empty requested subnet always wins. If it fails to normalize, the detected subnet
        // is not used as a fallback and the call is rejected.
        String subnetBase = normalizeSubnet(requestedSubnet == null || requestedSubnet.isEmpty() ? detectedSubnet : requestedSubnet);

        if (subnetBase == null) {
            call.reject("Unable to determine the local subnet. Pass options.subnet (e.g. \"192.168.1\").");
            return;
        }

        final int[] probePorts = portList;
        executeDeviceOperation(call, () -> {
            ExecutorService executor = Executors.newFixedThreadPool(DISCOVERY_CONCURRENCY);
            try {
                List<Callable<ProbedPrinter>> probes = new ArrayList<>();
                // Hosts 1–254 skip the .0 network address and the .255 broadcast address of the
                // /24.
                for (int host = 1; host <= 254; host++) {
                    String hostAddress = subnetBase + host;
                    for (int port : probePorts) {
                        probes.add(() -> probe(hostAddress, port, timeoutMs));
                    }
                }

                // Bounded wall-clock budget: every probe blocking for the full timeout,
                // spread over the worker pool, plus a fixed margin, so invokeAll only
                // cancels genuinely hung connects.
                long sweepBudgetMs = (long) Math.ceil((double) probes.size() * timeoutMs / DISCOVERY_CONCURRENCY) + 2000L;

                List<ProbedPrinter> printers = new ArrayList<>();
                try {
                    // Worked budget with the defaults: 254 hosts × 3 ports = 762 probes; 762 × 250
                    // ms / 64 ≈ 2977 ms, plus 2000 ms, gives 4977 ms. Probes still running when it
                    // elapses are cancelled.
                    for (Future<ProbedPrinter> future : executor.invokeAll(probes, sweepBudgetMs, TimeUnit.MILLISECONDS)) {
                        try {
                            // After invokeAll returns, every future is either done or cancelled,
                            // so a zero timeout never waits. Cancelled futures throw here and are
                            // dropped.
                            ProbedPrinter printer = future.get(0, TimeUnit.MILLISECONDS);
                            if (printer != null) {
                                printers.add(printer);
                            }
                        } catch (Exception ignored) {
                            // Connect refused/timed out/cancelled — not a printer.
                        }
                    }
                } catch (InterruptedException ignored) {
                    // Restoring the flag keeps the interruption visible to the caller. No futures
                    // are read in this case, so the call resolves with whatever was collected,
                    // possibly an empty list.
                    Thread.currentThread().interrupt();
                }

                // Stable, human-scannable ordering: by host address then port.
                Collections.sort(printers, PrinterPlugin::compareProbedPrinters);

                JSArray printerArray = new JSArray();
                for (ProbedPrinter printer : printers) {
                    printerArray.put(printer.toJSObject());
                }
                // Each host:port appears at most once per listed port, sorted by numeric address
                // and then by port.
                call.resolve(new JSObject().put("printers", printerArray));
            } finally {
                // The pool is created per call. shutdownNow interrupts any probe still connecting
                // so no worker thread outlives the sweep.
                executor.shutdownNow();
            }
        });
    }

    /**
     * Streams a pre-rendered ESC/POS byte buffer to one receipt printer over TCP.
     *
     * <p>Expected {@code options}: {@code ipAddress} (required), optional {@code port}
     * (defaults to 9100), and {@code data} (array of byte values).
     *
     * @param call capacitor plugin call.
     */
    @PluginMethod
    public void printTcp(final PluginCall call) {
        final String ipAddress = call.getString("ipAddress");
        final int port = call.getInt("port", DEFAULT_PRINT_TCP_PORT);

        final byte[] printable; // Parsed before crossing the thread boundary so errors can reject synchronously.
        try {
            printable = jsArrayToBytes(call.getArray("data"));
        } catch (JSONException e) {
            call.reject("Invalid print data: expected an array of byte values.");
            return;
        }

        // Checked after data is parsed, so a request with both problems is rejected for its data
        // first.
        if (ipAddress == null || ipAddress.isEmpty()) {
            call.reject("ipAddress is required.");
            return;
        }

        if (printable.length == 0) {
            call.reject("data is empty.");
            return;
        }

        executeDeviceOperation(call, () -> {
            TcpConnection connection = new TcpConnection(ipAddress, port, TCP_CONNECT_TIMEOUT_MS);
            try {
                // The printer wraps the connection so that disconnectPrinter in the finally block
                // releases it whether write or send succeed or throw.
                EscPosPrinter printer = new EscPosPrinter(connection, PRINTER_DPI, PRINTER_WIDTH_MM, PRINTER_CHARS_PER_LINE);
                try {
                    connection.write(printable);
                    connection.send();
                } finally {
                    printer.disconnectPrinter();
                }
                // Resolves only after the connection has been released, so a caller that
                // immediately prints again does not overlap with this connection.
                call.resolve();
            } catch (EscPosConnectionException e) {
                call.reject("Unable to print to " + ipAddress + ":" + port + ": " + e.getMessage(), e);
            }
        });
    }

    /**
     * Lists the ESC/POS printers currently attached over USB.
     *
     * <p>Only devices exposing a printer-class interface are reported, so unrelated USB
     * peripherals (keyboards, sleds, hubs…) are filtered out. Expects no {@code options}.
     *
     * @param call capacitor plugin call.
     */
    @PluginMethod
    public void listUsbPrinters(PluginCall call) {
        UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            call.reject("USB service is unavailable on this device.");
            return;
        }

        JSArray printerArray = new JSArray();
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Devices without a printer interface are skipped. The same check decides the default
            // target in printUsb.
            if (UsbDeviceHelper.findPrinterInterface(device) == null) {
                continue;
            }
            printerArray.put(new JSObject()
                    .put("deviceName", device.getDeviceName())
                    .put("productName", device.getProductName())
                    .put("manufacturerName", device.getManufacturerName()));
        }
        call.resolve(new JSObject().put("printers", printerArray));
    }

    /**
     * Streams a pre-rendered ESC/POS byte buffer to one USB printer.
     *
     * <p>Target selection: an explicit {@code deviceName} (matched against the device
     * node path, product name, or manufacturer) wins; otherwise the first attached
     * printer-class device is used. When the device has not been granted yet, the
     * permission dialog is requested from the user and the print aborts if it is denied.
     *
     * <p>Expected {@code options}: optional {@code deviceName}, and {@code data} (array
     * of byte values).
     *
     * @param call capacitor plugin call.
     */
    @PluginMethod
    public void printUsb(final PluginCall call) {
        final String deviceName = call.getString("deviceName");

        final byte[] printable; // Parsed before crossing the thread boundary so errors can reject synchronously.
        try {
            printable = jsArrayToBytes(call.getArray("data"));
        } catch (JSONException e) {
            call.reject("Invalid print data: expected an array of byte values.");
            return;
        }

        if (printable.length == 0) {
            call.reject("data is empty.");
            return;
        }

        executeDeviceOperation(call, () -> {
            Context context = getContext();
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null) {
                call.reject("USB service is unavailable on this device.");
                return;
            }

            UsbDevice device = findUsbPrinter(manager, deviceName);
            if (device == null) {
                // The message depends on whether a selector was given, so the web layer can tell
                // "nothing attached" from "nothing matched".
                call.reject(deviceName == null ? "No USB printer found. Connect a printer via USB-OTG." : "No USB printer matching \"" + deviceName + "\" found.");
                return;
            }

            if (!manager.hasPermission(device)) {
                // Blocks this worker thread for up to USB_PERMISSION_TIMEOUT_MS while the dialog
                // is shown.
                Boolean granted = requestUsbPermission(manager, context, device);
                // Boolean.TRUE.equals treats a null result as denied.
                if (!Boolean.TRUE.equals(granted)) {
                    call.reject("USB permission was not granted for printer " + usbDeviceLabel(device) + ".");
                    return;
                }
            }

            UsbConnection connection = new UsbConnection(manager, device);
            try {
                connection.connect();
                connection.write(printable);
                connection.send();
                call.resolve();
            } catch (EscPosConnectionException e) {
                call.reject("Unable to print to USB printer " + usbDeviceLabel(device) + ": " + e.getMessage(), e);
            } finally {
                // Runs even when connect() itself throws, so a half-opened device is released.
                connection.disconnect();
            }
        });
    }

    /**
     * Attempts a connection to {@code host:port} within {@code timeoutMs}; returns the
     * printer identity when the socket connects, or {@code null} when the connect is
     * refused, times out, or the worker is cancelled with the sweep budget.
     */
    private static ProbedPrinter probe(String host, int port, int timeoutMs) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // A completed connect only shows the port is open. Nothing is sent to confirm the
            // device is a printer.
            return new ProbedPrinter(host, port);
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
                // Nothing to do; the socket is discarded either way.
            }
        }
    }

    /**
     * Returns the first site-local IPv4 address of an up, non-loopback, non-virtual
     * interface, or {@code null} when there is none.
     */
    private static String detectLocalIpv4() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces can return null when no interfaces exist, so null is treated as an
        // empty list.
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            try {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                // Virtual sub-interfaces are skipped.
                if (networkInterface.isVirtual()) {
                    continue;
                }
            } catch (SocketException ignored) {
                // If an interface's state cannot be read, it is skipped instead of aborting
                // detection.
                continue;
            }

            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress address = interfaceAddress.getAddress();
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    // Returns the first match in the platform's enumeration order. Devices with
                    // several site-local interfaces get whichever is listed first.
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * Reduces a {@code subnet} option to its three-octet /24 prefix with a trailing dot
     * (e.g. {@code "192.168.1"} or {@code "192.168.1.12"} → {@code "192.168.1."}), or
     * {@code null} when it is not a usable IPv4 prefix.
     */
    private static String normalizeSubnet(String subnet) {
        if (subnet == null || subnet.isEmpty()) {
            return null;
        }
        String[] octets = subnet.split("\\.");
        // At least three parts are required, so "10.0" is rejected. Any parts after the third are
        // ignored.
        if (octets.length < 3) {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            try {
                Integer.parseInt(octets[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return octets[0] + "." + octets[1] + "." + octets[2] + ".";
    }

    /**
     * Finds the USB printer to print to. With an explicit {@code selector} (matched ignoring
     * case against the device node path, product name, or manufacturer) the first match wins;
     * without one the first attached printer-class device is taken.
     */
    private static UsbDevice findUsbPrinter(UsbManager manager, String selector) {
        // An empty selector is treated the same as no selector.
        if (selector == null || selector.isEmpty()) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (UsbDeviceHelper.findPrinterInterface(device) != null) {
                    return device;
                }
            }
            return null;
        }

        // An explicit selector matches any attached USB device, whether or not it exposes a
        // printer interface. Only the no-selector path filters by class.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (selector.equalsIgnoreCase(device.getDeviceName())
                    || selector.equalsIgnoreCase(device.getProductName())
                    || selector.equalsIgnoreCase(device.getManufacturerName())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Shows the runtime USB permission dialog for {@code device} and blocks until the user
     * answers or {@link #USB_PERMISSION_TIMEOUT_MS} elapses. Returns {@code false} when no
     * answer arrived in time or the wait was interrupted.
     */
    private static Boolean requestUsbPermission(UsbManager manager, Context context, final UsbDevice device) {
        CountDownLatch answered = new CountDownLatch(1);
        // Starts as false, so a timeout with no answer returns false without any further check.
        AtomicReference<Boolean> outcome = new AtomicReference<>(false);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    return;
                }
                UsbDevice answeredDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Answers naming a different device are ignored. An intent without EXTRA_DEVICE is
                // accepted as the answer.
                if (answeredDevice != null && !answeredDevice.getDeviceName().equals(device.getDeviceName())) {
                    return;
                }
                outcome.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                answered.countDown();
            }
        };

        // The receiver must be registered before requestPermission, or a fast answer could arrive
        // with nobody listening. Not exported, so only this app's broadcasts reach it.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            // The permission intent must be mutable: the system fills in EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED. It is still scoped to this package explicitly.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request
            // instead of creating new ones.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);

            manager.requestPermission(device, permissionIntent);
            // The await result is ignored on purpose. On timeout, outcome is still false and the
            // print is rejected.
            answered.await(USB_PERMISSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            try {
                // Runs on every path, including timeout and interruption, so the receiver is not
                // leaked.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Nothing to do if the receiver is no longer registered.
            }
        }
        return outcome.get();
    }

    /**
     * Falls back to the device node path when the product name is null or empty.
     */
    private static String usbDeviceLabel(UsbDevice device) {
        String productName = device.getProductName();
        if (productName != null && !productName.isEmpty()) {
            return productName;
        }
        return device.getDeviceName();
    }

    private static byte[] jsArrayToBytes(JSArray array) throws JSONException {
        if (array == null) {
            throw new JSONException("data is required");
        }
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Each value keeps only its low 8 bits: 200 becomes (byte) -56, 256 becomes 0, and a
            // non-numeric entry becomes 0 through optInt.
            bytes[i] = (byte) (array.optInt(i) & 0xFF);
        }
        return bytes;
    }

    /** Orders probe results by numeric IPv4 (so "192.168.1.9" precedes ".10"), then port. */
    private static int compareProbedPrinters(ProbedPrinter a, ProbedPrinter b) {
        int byAddress = compareIpAddresses(a.ipAddress, b.ipAddress);
        if (byAddress != 0) {
            return byAddress;
        }
        return Integer.compare(a.port, b.port);
    }

    private static int compareIpAddresses(String a, String b) {
        String[] aOctets = a.split("\\.");
        String[] bOctets = b.split("\\.");
        // Compares at most four octets. Addresses that are equal over the shared prefix compare as
        // equal.
        int length = Math.min(Math.min(aOctets.length, bOctets.length), 4);
        for (int i = 0; i < length; i++) {
            int value = Integer.compare(Integer.parseInt(aOctets[i]), Integer.parseInt(bOctets[i]));
            if (value != 0) {
                return value;
            }
        }
        return 0;
    }

    /** A host:port confirmed to accept a connection — the discovery candidate unit. */
    private static final class ProbedPrinter {

        private final String ipAddress;

        private final int port;

        private ProbedPrinter(String ipAddress, int port) {
            this.ipAddress = ipAddress;
            this.port = port;
        }

        private JSObject toJSObject() {
            return new JSObject().put("ipAddress", ipAddress).put("port", port);
        }
    }

}
