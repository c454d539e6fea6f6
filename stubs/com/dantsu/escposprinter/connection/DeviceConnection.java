// Replacement for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here
// serves: only the members this project calls, written from those calls. See README.md.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;

/** A printer connection: bytes are buffered by write and pushed to the printer by send. */
public abstract class DeviceConnection {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public abstract void connect() throws EscPosConnectionException;

    public abstract void disconnect();

    /** Pushes these bytes to the printer; the connection is open. */
    protected abstract void transfer(byte[] bytes) throws EscPosConnectionException;

    public void write(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
    }

    /** Sends and then drops the buffered bytes. */
    public void send() throws EscPosConnectionException {
        byte[] bytes = buffer.toByteArray();
        buffer.reset();
        transfer(bytes);
    }
}
