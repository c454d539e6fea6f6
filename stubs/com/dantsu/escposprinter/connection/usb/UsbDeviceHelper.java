// Replacement for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here
// serves: only the members this project calls, written from those calls. See README.md.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public final class UsbDeviceHelper {

    private UsbDeviceHelper() {
    }

    /** The device's printer-class interface, or null when it has none. */
    public static UsbInterface findPrinterInterface(UsbDevice device) {
        if (device == null) return null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return usbInterface;
            }
        }
        return null;
    }
}
