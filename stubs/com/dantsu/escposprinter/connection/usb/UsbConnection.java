// Replacement for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here
// serves: only the members this project calls, written from those calls. See README.md.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/** A USB printer: its printer interface is claimed and bytes go to its bulk OUT endpoint. */
public class UsbConnection extends DeviceConnection {

    private static final int TRANSFER_TIMEOUT_MS = 5000;
    private static final int MAX_TRANSFER_BYTES = 16384;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface printerInterface;
    private UsbEndpoint endpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    @Override
    public void connect() throws EscPosConnectionException {
        if (connection != null) return;
        UsbInterface usbInterface = UsbDeviceHelper.findPrinterInterface(usbDevice);
        if (usbInterface == null) throw new EscPosConnectionException("The device has no printer interface.");
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint candidate = usbInterface.getEndpoint(i);
            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                out = candidate;
                break;
            }
        }
        if (out == null) throw new EscPosConnectionException("The printer interface has no bulk OUT endpoint.");
        UsbDeviceConnection opened = usbManager.openDevice(usbDevice);
        if (opened == null) throw new EscPosConnectionException("Unable to open the USB device.");
        if (!opened.claimInterface(usbInterface, true)) {
            opened.close();
            throw new EscPosConnectionException("Unable to claim the printer interface.");
        }
        connection = opened;
        printerInterface = usbInterface;
        endpoint = out;
    }

    @Override
    protected void transfer(byte[] bytes) throws EscPosConnectionException {
        if (connection == null) throw new EscPosConnectionException("Printer is not connected.");
        // One bulk transfer carries at most 16 KiB, so longer buffers go in several.
        for (int offset = 0; offset < bytes.length; ) {
            int sent = connection.bulkTransfer(endpoint, bytes, offset, Math.min(MAX_TRANSFER_BYTES, bytes.length - offset), TRANSFER_TIMEOUT_MS);
            if (sent <= 0) throw new EscPosConnectionException("Unable to send data to the USB printer.");
            offset += sent;
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.releaseInterface(printerInterface);
            connection.close();
            connection = null;
        }
    }
}
