/*
 * Stand-in for the Bluetooth radio between the device and a paired card terminal: a Robolectric
 * shadow of BluetoothSocket that puts a TerminalLink at the far end of every socket that connects.
 * Tests use it with @Config(shadows = ShadowTerminalSocket.class). Test code only.
 */
package stubs.terminal;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A connected socket's output reaches the terminal and the terminal's answers are its input (the
 * piped streams of Robolectric's socket shadow).
 */
@Implements(BluetoothSocket.class)
public class ShadowTerminalSocket extends ShadowBluetoothSocket {

    public static final String DEFAULT_TERMINAL_ID = "10000001";

    private static volatile String nextTerminalId = DEFAULT_TERMINAL_ID;

    /**
     * The terminal id of the terminal the next socket connects to (e.g. a swapped terminal). It is
     * static: it stays set for later tests in the same sandbox.
     */
    public static void setNextTerminalId(String terminalId) {
        nextTerminalId = terminalId;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        new TerminalLink(nextTerminalId, getOutputStreamSink(), getInputStreamFeeder()).start();
    }

    /** Written bytes reach the terminal at once, as over the air (a pipe wakes its reader on flush). */
    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new FilterOutputStream(super.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                out.flush();
            }
        };
    }
}
