// Replacement for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here
// serves: only the members this project calls, written from those calls. See README.md.
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A network printer's raw TCP port. */
public class TcpConnection extends DeviceConnection {

    private final String address;
    private final int port;
    private final int timeout;
    private Socket socket;

    public TcpConnection(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public void connect() throws EscPosConnectionException {
        if (socket != null) return;
        Socket opened = new Socket();
        try {
            opened.connect(new InetSocketAddress(address, port), timeout);
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(opened);
            throw new EscPosConnectionException("Unable to connect to printer: " + e.getMessage());
        }
        socket = opened;
    }

    @Override
    protected void transfer(byte[] bytes) throws EscPosConnectionException {
        if (socket == null) throw new EscPosConnectionException("Printer is not connected.");
        try {
            OutputStream output = socket.getOutputStream();
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to printer: " + e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // The socket is dropped either way.
        }
    }
}
