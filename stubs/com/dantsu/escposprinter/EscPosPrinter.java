// Replacement for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here
// serves: only the members this project calls, written from those calls. See README.md.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/** A receipt printer on a connection, which it opens when it is created. */
public class EscPosPrinter {

    private final DeviceConnection connection;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine)
        throws EscPosConnectionException {
        this.connection = connection;
        connection.connect();
    }

    public void disconnectPrinter() {
        connection.disconnect();
    }
}
