/*
 * Robolectric tests of the DFS13 protocol helpers. They cover parsing terminal SendData payloads
 * into TLD fields, validating and finding TLD fields, turning fields back into SendData GUI
 * commands, and encoding a BIB transaction. They also cover the terminal id supervision kept in a
 * file and the errors HostSM posts to the controller queue when the host stays silent or refuses
 * the connection. Payloads are compared as Latin-1 text so each byte is one character. The host
 * tests use real sockets on the loopback interface.
 */
package eu.quamera.baxi.protocols.dfs13;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Rules of the BAXI protocol pieces: TLD fields from terminal SendData and to it, BIB frames, TID
 * supervision, and the host failures HostSM reports to the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class Dfs13RulesTest {

    /**
     * US is the ASCII unit separator, placed between the tag, length and data of a TLD field, and
     * RS is the record separator that ends a field.
     */
    private static final String US = "\u001f";
    private static final String RS = "\u001e";

    /**
     * Wraps data in a SendData payload with the given code and returns the result as "type:field"
     * text, or null when the parser gives no field.
     */
    private static String tld(String code, String data) {
        TLDDataObject tld = TLDParser.parseDFS13SendDataMessage(new DFS13SendDataMessage(
                DFS13Frame.payload(DFS13Frame.SEND_DATA, DFS13Frame.LAYOUT_SEND_DATA, code, "00000000", data)));
        return tld == null ? null : tld.getTldType() + ":" + DFS13Frame.latin1(tld.getTldField());
    }

    private static boolean valid(TLDParser.enType type, String field) {
        return TLDParser.validateTldField(type, DFS13Frame.latin1(field));
    }

    @Test
    public void sendDataBecomesATaggedTldFieldOrNothing() {
        // The expected field is tag 4002, then the four-digit length 0016 for the 16 data bytes,
        // then the data, typed INFO for code 03. An unknown code or empty data gives no field.
        assertEquals("INFO:4002" + US + "0016" + US + "0000100000001250" + RS, tld("03", "0000100000001250"));
        assertNull(tld("99", "0000100000001250"));
        assertNull(tld("03", ""));
    }

    @Test
    public void tldFieldsAreValidatedAndFoundByTag() {
        String field = "4002" + US + "0003" + US + "abc" + RS;
        // A well-formed field passes, but a non-digit in the tag or a missing final separator
        // fails it. A bare tag is accepted for REQUEST but not for COMMAND.
        assertTrue(valid(TLDParser.enType.COMMAND, field));
        assertFalse(valid(TLDParser.enType.COMMAND, "40A2" + field.substring(4)));
        assertFalse(valid(TLDParser.enType.COMMAND, field.substring(0, field.length() - 1)));
        assertTrue(valid(TLDParser.enType.REQUEST, "4002"));
        assertFalse(valid(TLDParser.enType.COMMAND, "4002"));

        // Three fields sit back to back. A lookup by tag returns only the data part, or null when
        // no field carries that tag.
        byte[] several = DFS13Frame.latin1("1002" + US + "0008" + US + "70000001" + RS + field + "1003" + US + "0002" + US + "S1" + RS);
        assertEquals("abc", DFS13Frame.latin1(TLDParser.getTLDTagData(TLDParser.TLD_TAG_X_REPORT_AMOUNTS, several)));
        assertEquals("S1", DFS13Frame.latin1(TLDParser.getTLDTagData(TLDParser.TLD_TAG_SITE_ID, several)));
        assertNull(TLDParser.getTLDTagData(TLDParser.TLD_TAG_Z_REPORT_AMOUNTS, several));
    }

    @Test
    public void tldFieldsBecomeSendDataCommandsWithTheirOwnBytes() {
        // In Latin-1 ø is one byte, so the length 0004 matches the four characters, the trailing
        // space included.
        String field = "4004" + US + "0004" + US + "Bøn " + RS;
        GuiCommand request = TLDParser.buildGuiCmdSendDataFromTLD(TLDParser.enType.REQUEST, DFS13Frame.latin1(field));
        // The command data is a fixed ten-character prefix, different for REQUEST and COMMAND,
        // followed by the field unchanged.
        assertEquals("1920000000" + field, request.getData());
        assertEquals("1<20000000" + field, TLDParser.buildGuiCmdSendDataFromTLD(TLDParser.enType.COMMAND, DFS13Frame.latin1(field)).getData());

        // Only the prefix with a further character after it counts as a bank-mode request, while
        // the bare prefix or empty data does not.
        request.setData("1920000000" + "2");
        assertTrue(TLDParser.isBankModeSendDataTLDRequest(request));
        request.setData("1920000000");
        assertFalse(TLDParser.isBankModeSendDataTLDRequest(request));
        request.setData("");
        assertFalse(TLDParser.isBankModeSendDataTLDRequest(request));
    }

    @Test
    public void bibFieldsKeepTheirLatin1Letters() throws Exception {
        GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_SENDDATA);
        // GuiCommand has no BIB setters: nothing in the app builds a BIB request
        setField(cmd, "bibData", "1" + "000001" + "Café 1     " + "Ærø 2      " + "Info 3     " + "0005" + "      ");
        setField(cmd, "bibAmount", 1250);
        // The amount 1250 becomes eleven zero-padded digits after the first seven characters. The
        // first text field keeps eleven characters, the second and third are cut to ten with their
        // Latin-1 letters intact, and the trailing spaces of bibData are not sent.
        assertEquals("\u00aa1" + "000001" + "00000001250" + "Café 1     " + "Ærø 2     " + "Info 3    " + "0005" + "\u001c",
                DFS13Frame.latin1(new DFS13BibTransaction(cmd).getByteArray()));
    }

    /**
     * getDeclaredField only finds fields declared on the object's own class, not inherited ones.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void tidSupervisionRecordsTheFirstTerminalAndLocksOnAnother() {
        Context context = RuntimeEnvironment.getApplication();
        FileAccess log = new FileAccess(context.getFilesDir(), "", 0);
        File file = new File(TamperingProtect.getTerminalSupervisionFileName(context));
        // The file is deleted first so the run starts with no terminal on record.
        file.delete();
        // With 0 as the first constructor argument, supervision writes no file.
        new TamperingProtect(0, 1, log, context).superviseTID("10000001", "1.0");
        assertFalse(file.exists());

        TamperingProtect on = new TamperingProtect(1, 0, log, context);
        // The first id seen is recorded in the file, and seeing that same id again keeps the app
        // unlocked.
        on.superviseTID("10000001", "1.0");
        assertTrue(file.exists());
        on.superviseTID("10000001", "1.0");
        assertFalse(TidSupervision.isBaxiLocked(context));
        // A different terminal id locks the app.
        on.superviseTID("20000002", "1.0");
        assertTrue(TidSupervision.isBaxiLocked(context));
        // a later start reads the locked file again: still locked, even for the first terminal
        on.superviseTID("10000001", "1.0");
        assertTrue(TidSupervision.isBaxiLocked(context));

        file.delete();
        // Once the file is deleted, the first call records the id again, and the same id with a
        // different second argument is expected to lock too.
        on.superviseTID("10000001", "1.0");
        on.superviseTID("10000001", "2.0");
        assertTrue(TidSupervision.isBaxiLocked(context));
    }

    @Test
    public void hostFailuresReachTheController() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket silent = new ServerSocket(0, 1, loopback)) {
            // The server accepts but never answers, and the 5 s accept timeout stops the test from
            // hanging if HostSM never connects.
            silent.setSoTimeout(5000);
            assertEquals(ControlCommand.EnCommand.HOST_NO_RESPONSE, hostFailure(silent, silent.getLocalPort()));
        }
        // Binding and then closing a server socket leaves a loopback port that most likely has no
        // listener, so the connection is refused.
        ServerSocket gone = new ServerSocket(0, 1, loopback);
        gone.close();
        assertEquals(ControlCommand.EnCommand.HOST_CONNECT_FAILED, hostFailure(null, gone.getLocalPort()));
    }

    /** One request through HostSM to 127.0.0.1:port: the only command the controller gets. */
    private static ControlCommand.EnCommand hostFailure(ServerSocket host, int port) throws Exception {
        // HostSM takes requests from this map's HOST queue and reports to its DFS_13_CONTROLLER
        // queue.
        NetsMessageQueueMap queues = new NetsMessageQueueMap();
        HostSM hostSM = new HostSM(queues);
        hostSM.startHostSM(port, "127.0.0.1", 300, new FileAccess(RuntimeEnvironment.getApplication().getFilesDir(), "", 0));
        // The thread starts only after startHostSM has set the port, address and log.
        hostSM.start();
        Socket accepted = null;
        try {
            DataReceived request = new DataReceived(Message.Type.DATA);
            request.setdata(DFS13Frame.latin1("AUTH 1250"));
            queues.getMessageQueueHandler(QueueType.HOST).send("test", request);
            if (host != null) {
                accepted = host.accept();
                // The request "AUTH 1250" is 9 bytes, so reading exactly that many confirms it
                // reached the host unchanged before the host stays silent.
                byte[] got = new byte[9];
                new DataInputStream(accepted.getInputStream()).readFully(got);
                assertArrayEquals(request.getdata(), got);
            }
            // Waits up to 5 s for the error, and the following 400 ms receive must find nothing,
            // so the failure is reported once.
            Message msg = queues.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).receive("test", 5000);
            assertEquals(Message.UsrMsgType.ERROR, msg.getUsrMsgType());
            assertNull(queues.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).receive("test", 400));
            return ((ControlCommand) msg).getctrlCmd();
        } finally {
            // The exit flag plus a CLOSE message wakes a thread waiting on its queue. The test
            // then waits up to 5 s for it before stopping HostSM and closing the accepted socket.
            hostSM._exitThread = true;
            queues.getMessageQueueHandler(QueueType.HOST).send("test", new Message(Message.Type.CLOSE));
            hostSM.join(5000);
            hostSM.stopHostSM();
            if (accepted != null) {
                accepted.close();
            }
        }
    }
}
