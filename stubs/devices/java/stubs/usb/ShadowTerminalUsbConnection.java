/*
 * Stand-in for the USB cable between the device and a card terminal: a Robolectric shadow of
 * UsbDeviceConnection that puts a TerminalLink at the far end of every connection whose interface
 * is claimed (Robolectric's own ShadowUsbDeviceConnection sends every bulk transfer one way,
 * whatever the endpoint's direction). Tests use it with @Config(shadows = ...). Test code only.
 */
package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import stubs.terminal.TerminalLink;

/**
 * Bulk OUT transfers reach the terminal's input, bulk IN transfers read what the terminal answered
 * and, as on a device, give -1 once the timeout (0: none) has passed with nothing to read, and -1
 * at once when the link is gone. Closing the connection ends the terminal's link.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowTerminalUsbConnection extends ShadowUsbDeviceConnection {

    public static final String TERMINAL_ID = "10000002";

    private volatile Pipe toTerminal;
    private volatile Pipe fromTerminal;
    private volatile Selector answers;
    private volatile TerminalLink terminal;

    @Implementation
    @Override
    protected synchronized boolean claimInterface(UsbInterface usbInterface, boolean force) {
        if (terminal == null) {
            try {
                toTerminal = Pipe.open();
                fromTerminal = Pipe.open();
                answers = Selector.open();
                fromTerminal.source().configureBlocking(false).register(answers, SelectionKey.OP_READ);
            } catch (IOException e) {
                return false;
            }
            terminal = new TerminalLink(TERMINAL_ID, Channels.newInputStream(toTerminal.source()),
                    Channels.newOutputStream(fromTerminal.sink()));
            terminal.start();
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, length);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                while (bytes.hasRemaining()) {
                    toTerminal.sink().write(bytes);
                }
                return length;
            }
            long end = System.nanoTime() + timeout * 1_000_000L;
            while (answers.select(timeout) == 0) {
                long left = end - System.nanoTime();
                if (left <= 0 || Thread.currentThread().isInterrupted()) {
                    return -1;
                }
                timeout = (int) ((left + 999_999) / 1_000_000);
            }
            answers.selectedKeys().clear();
            return fromTerminal.source().read(bytes);
        } catch (IOException | ClosedSelectorException e) {
            return -1;
        }
    }

    @Implementation
    protected synchronized void close() {
        if (terminal != null) {
            terminal.close();
            try {
                answers.close();
                toTerminal.sink().close();
                fromTerminal.source().close();
            } catch (IOException ignored) {
                // already closed
            }
            terminal = null;
        }
    }
}
