/*
 * Robolectric tests that drive PayPointActivity over a WebSocket to a CloudServer running locally.
 * start() clears the stored operation info, starts the server with one terminal, builds the
 * activity and runs the connection wizard, so each test begins on the operator screen with the
 * cloud connection chosen but not yet open. login() types the PIN and waits for both the
 * transactions screen and the Connected title before a test goes on. The tests cover transfers,
 * administration slips, settings saved to the server, wrong credentials, a server with no
 * terminals, and links closed from either side.
 */
package eu.quamera.baxi.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;
import stubs.device.ShadowBackActivity;

/**
 * PayPoint with a cloud terminal: the connection wizard, login, transfers, administration and
 * settings through the real screens and BaxiWebsocket, against the cloud stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBackActivity.class)
public class CloudConnectionTest {

    /**
     * The credentials the server accepts; connectionWizard takes the password as an argument so
     * tests can send a wrong one.
     */
    private static final String USER = "ecr", PASSWORD = "secret";

    private CloudServer cloud;
    /**
     * The address returned by the running server;
     * cloudWithoutTerminalsSaysConnectionNotEstablished overwrites it with another server's
     * address before running the wizard again.
     */
    private String address;
    private ActivityController<PayPointActivity> controller;
    private PayPointActivity activity;

    @Before
    public void start() throws Exception {
        OperationInfoManager.getInstance().clearTransactionInfo();
        OperationInfoManager.getInstance().clearAdminInfo();
        // 70000001 is the terminal id this server offers; receipts and slips below print it after
        // TERMINAL.
        cloud = new CloudServer(USER, PASSWORD, "70000001");
        address = cloud.start();
        controller = Robolectric.buildActivity(PayPointActivity.class).setup();
        activity = controller.get();
        // The wizard runs in every test, so every test starts with the WebSocket connection type
        // selected.
        connectionWizard(PASSWORD);
    }

    @After
    public void stop() throws Exception {
        cloud.shutdown();
        // the WebSocket's end reaches the (static) bus before the next test starts
        Screens.idleUntil("WebSocket closed", () -> Screens.title(activity).equals("PayPoint - Disconnected"));
        // The activity is destroyed only after the Disconnected title has been seen.
        controller.pause().stop().destroy();
    }

    @Test
    public void wizardAndLoginConnectToTheCloudTerminal() {
        assertNotNull(activity.findViewById(R.id.operator_id));
        // Before any login the title reads just Disconnected, without the PayPoint prefix.
        assertEquals("Disconnected", Screens.title(activity));
        assertEquals(TerminalConnection.WEBSOCKET, ((PayPointApplication) activity.getApplication()).getConnectionType());
        login();
        assertNotNull(activity.findViewById(R.id.button_purchase));
        assertEquals("PayPoint - Connected", Screens.title(activity));
        // Once connected, the controller reports site id 0001.
        assertEquals("0001", PayPointApplication.baxiCtrl.getSiteID());
    }

    @Test
    public void purchaseShowsReceiptAndLastTransaction() {
        login();
        Screens.click(activity, R.id.button_purchase);
        Screens.press(activity, "1 2 5 0");
        // Pressing OK on its own lets the test check the wait screen before it waits for the
        // result.
        activity.findViewById(R.id.number_pad).findViewWithTag("OK").performClick();
        assertNotNull("wait screen", activity.findViewById(R.id.terminal_display_text));

        assertEquals("Approved", Screens.awaitResult(activity));
        // The result view still shows the terminal's AUTHORISING display line, even though the
        // outcome is Approved.
        assertEquals("AUTHORISING", Screens.text(activity, R.id.operation_result_text));
        Screens.click(activity, R.id.button_home);
        String last = Screens.text(activity, R.id.last_transaction);
        // The pattern requires the amount 12.50EUR, then a time with a digit, a colon and two
        // digits, then Approved.
        assertTrue(last, last.matches("Last transaction: Purchase \\(Amount 12\\.50EUR  - Time .*\\d:\\d\\d.* - Approved\\)"));
        Screens.click(activity, R.id.show_receipt);
        assertTrue(Screens.text(activity, R.id.print_text).startsWith("PURCHASE\nEUR     12.50\nAPPROVED\nTERMINAL 70000001\n"));
        // the terminal sent the card's number and track data (CardInfoAll): none of it is logged
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each captured log message is checked for the card number the server sent.
            assertFalse(item.msg, item.msg.contains(CloudServer.CARD_PAN));
        }
    }

    @Test
    public void refundIsApproved() {
        login();
        assertEquals("Approved", Screens.transfer(activity, R.id.button_refund, "3 0 0"));
        Screens.click(activity, R.id.button_home);
        // The digits 3 0 0 mean 3.00, shown in the last-transaction line.
        assertTrue(Screens.text(activity, R.id.last_transaction).startsWith("Last transaction: Refund (Amount 3.00EUR"));
    }

    @Test
    public void lastPurchaseIsReversed() {
        login();
        Screens.transfer(activity, R.id.button_purchase, "1 2 5 0");
        Screens.click(activity, R.id.button_home);
        Screens.click(activity, R.id.reverse_transaction);
        assertEquals("Approved", Screens.awaitResult(activity));
        Screens.click(activity, R.id.button_home);
        String last = Screens.text(activity, R.id.last_transaction);
        assertTrue(last, last.startsWith("Last transaction: Reversal (Amount 12.50EUR") && last.endsWith("- Approved)"));
    }

    @Test
    public void amountOverTheHostLimitIsDeclined() {
        login();
        assertEquals("Declined", Screens.transfer(activity, R.id.button_purchase, "2 0 0 0 0 0"));
        Screens.click(activity, R.id.button_home);
        // A declined purchase is still recorded as the last transaction.
        assertTrue(Screens.text(activity, R.id.last_transaction).endsWith("- Declined)"));
    }

    @Test
    public void everyAdministrationButtonGetsItsSlipResultAndLastLine() {
        login();
        Screens.transfer(activity, R.id.button_purchase, "1 2 5 0");
        Screens.click(activity, R.id.button_home);
        // Each pair holds a button label and the start of the slip it produces; the X report
        // counts the single 12.50 purchase made above.
        String[][] operations = {{"X report", "X REPORT\nTERMINAL 70000001\nPURCHASE    1 EUR 12.50"},
                {"Reconciliation", "RECONCILIATION"}, {"Z report", "Z REPORT"}, {"Last receipt", "PURCHASE\nEUR     12.50"},
                {"Last result", "LAST RESULT\nPURCHASE"}, {"Software download", "SOFTWARE DOWNLOAD"},
                {"Dataset download", "DATASET DOWNLOAD"}};
        for (String[] operation : operations) {
            // The navigation happens inside the loop because the home button leaves the
            // administration screen each time.
            Screens.navigate(activity, R.id.navigation_administration);
            Screens.button(activity, operation[0]).performClick();
            assertEquals(operation[0], "Approved", Screens.awaitResult(activity));
            Screens.click(activity, R.id.button_home);
            String last = Screens.text(activity, R.id.last_operation);
            assertTrue(last, last.startsWith("Last operation: " + operation[0] + " - ") && last.endsWith(" - Approved"));
            // The home screen's admin_operation_result opens the slip of the last operation.
            Screens.click(activity, R.id.admin_operation_result);
            assertTrue(operation[0], Screens.text(activity, R.id.print_text).startsWith(operation[1]));
        }
    }

    @Test
    public void settingsShowAndSaveTheCloudProperties() throws Exception {
        login();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings screen starts with the server's values: printer width 32 and log prefix
        // cloud.
        assertEquals("32", Screens.text(activity, R.id.editPrinterWidth));
        assertEquals("cloud", Screens.text(activity, R.id.editLogFilePrefix));

        // An empty printer width is refused with save_failed and the screen stays open, so the
        // second save can follow on it.
        Screens.enter(activity, R.id.editPrinterWidth, "");
        Screens.click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        Screens.enter(activity, R.id.editPrinterWidth, "40");
        Screens.enter(activity, R.id.editHostPort, "9671");
        Screens.click(activity, R.id.button_save);
        // Saving completes later, so both the toast and the closing of the screen are polled.
        Screens.idleUntil("settings saved", () -> activity.getString(R.string.save_successful).equals(ShadowToast.getTextOfLatestToast()));
        Screens.idleUntil("settings closed", () -> activity.findViewById(R.id.button_save) == null);
        // The server receives the saved values as the integers 40 and 9671.
        assertEquals(40, cloud.getProperties().getInt("PrinterWidth"));
        assertEquals(9671, cloud.getProperties().getInt("HostPort"));
    }

    @Test
    public void wrongPasswordSaysConnectionNotEstablished() {
        login();
        // Running the wizard again with a wrong password after a working login ends on the
        // operator screen with the not-established toast.
        connectionWizard("wrong");
        assertEquals("Connection not established. Check your connection settings.", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.operator_id));
    }

    @Test
    public void cloudWithoutTerminalsSaysConnectionNotEstablished() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The previous handler is kept so the finally block can restore it even if the wizard
        // throws.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // an uncaught exception on any thread ends the app on a device
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Built without a terminal id, this server has no terminals to offer.
        CloudServer empty = new CloudServer(USER, PASSWORD);
        try {
            address = empty.start();
            connectionWizard(PASSWORD);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            empty.shutdown();
        }
        assertEquals("Connection not established. Check your connection settings.", ShadowToast.getTextOfLatestToast());
        // An empty list shows that no thread died while the app handled the empty terminal list.
        assertEquals("[]", uncaught.toString());
    }

    @Test
    public void loginAgainAfterCloseOrADroppedWebSocketReopens() {
        login();
        // The link ends first through the controller and later from the server side; after each, a
        // fresh login must reopen it.
        PayPointApplication.baxiCtrl.close();
        assertFalse(PayPointApplication.baxiCtrl.isOpen());
        Screens.navigate(activity, R.id.navigation_login);
        login();

        cloud.closeWebSockets();
        Screens.idleUntil("disconnected", () -> Screens.title(activity).equals("PayPoint - Disconnected"));
        assertFalse(PayPointApplication.baxiCtrl.isOpen());
        Screens.navigate(activity, R.id.navigation_login);
        login();
        // A 1.00 purchase approved after the second reconnect shows the new link works.
        assertEquals("Approved", Screens.transfer(activity, R.id.button_purchase, "1 0 0"));
    }

    @Test
    public void backKeepsTheLoginScreenAndTheWizardOpensAgainAfterAWrongPassword() {
        // Back does not leave the operator screen, so the wizard can still be opened from the
        // menu.
        activity.onBackPressed();
        connectionWizard("wrong");
        connectionWizard(PASSWORD);
        login();
    }

    @Test
    public void transferOnAClosedWebSocketReturns() throws Exception {
        login();
        // Shut down after login, so the link drops while the transactions screen is showing.
        cloud.shutdown();
        Screens.idleUntil("disconnected", () -> Screens.title(activity).equals("PayPoint - Disconnected"));
        Screens.click(activity, R.id.button_purchase);
        // the send fails, so the controller reads BaxiWebsocket's method reject code (an integer)
        Screens.press(activity, "1 0 0 OK");
        // Reaching the wait screen shows that the OK press returned normally on the test thread.
        assertNotNull("wait screen", activity.findViewById(R.id.terminal_display_text));
    }

    /** Options menu, Connection: the cloud panel, the stand-in's address, user and password, Save. */
    private void connectionWizard(String password) {
        shadowOf(activity).clickMenuItem(R.id.action_connection_settings);
        // Touching the cloud panel selects the WebSocket connection before the fields are filled
        // in.
        Screens.touch(activity.findViewById(R.id.cloud_selection_container));
        Screens.enter(activity, R.id.edit_api_address, address);
        Screens.enter(activity, R.id.edit_api_username, USER);
        Screens.enter(activity, R.id.edit_api_password, password);
        Screens.click(activity, R.id.button_save);
    }

    private void login() {
        Screens.press(activity, "1 2 3 4 OK");
        // Both the screen change and the Connected title are awaited, and the test goes on only
        // once both hold.
        Screens.idleUntil("transactions screen", () -> activity.findViewById(R.id.button_purchase) != null);
        Screens.idleUntil("terminal ready", () -> Screens.title(activity).equals("PayPoint - Connected"));
    }

}
