/*
 * Robolectric tests that drive PayPointActivity end to end with a card terminal over Bluetooth.
 * start() grants the Bluetooth permission, enables the shadow adapter with one bonded device,
 * resets the socket shadow's terminal id and the stored operation info, starts a PaymentHost and
 * sets up the activity. Logging in makes the app call startService; runStartedService replays that
 * start into a Robolectric ServiceController so BluetoothService really runs. Tests then poll the
 * action bar title to learn when the link is up. The service controller and the start id counter
 * are shared by all helpers within one test, and stop() destroys the service in a finally block
 * even when tearing down the activity fails.
 */
package eu.quamera.baxi.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alnolix.pclservice.BluetoothService;
import com.squareup.otto.Subscribe;

import eu.quamera.baxi.ef.BaxiEF;
import eu.quamera.baxi.paypoint.baxievents.BaxiEvent;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventType;
import eu.quamera.baxi.paypoint.common.EventBusProvider;
import eu.quamera.baxi.paypoint.common.controller.BaxiOpenCloseController;
import eu.quamera.baxi.paypoint.common.controller.BaxiOperationController;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.protocols.dfs13.TamperingProtect;
import eu.quamera.baxi.protocols.dfs13.TidSupervision;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.device.ShadowBackActivity;
import stubs.host.PaymentHost;
import stubs.terminal.ShadowTerminalSocket;

/**
 * PayPoint with a card terminal over Bluetooth: the screens drive BaxiEF, which reaches the
 * terminal stand-in through the PCL service (127.0.0.1:5184, BluetoothThread, Robolectric's socket
 * shadow) and the payment host stand-in through HostSM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTerminalSocket.class, ShadowBackActivity.class})
public class BluetoothTerminalTest {

    // Bluetooth address of the only device the shadow adapter reports as bonded;
    // loginWithoutPairedTerminalSaysSo replaces that set with an empty one.
    private static final String TERMINAL_ADDRESS = "00:11:22:33:44:55";
    /** Totals of one approved purchase of 12.50 in report data: type, count, sum. */
    private static final String ONE_PURCHASE_TOTALS = "0" + "0001" + "00000001250";

    private Application app;
    private BluetoothAdapter adapter;
    private PaymentHost host;
    private ActivityController<PayPointActivity> controller;
    private PayPointActivity activity;
    // Created by runStartedService on the first start the app asks for; it stays null in tests
    // that never log in, which is why stop() checks it.
    private ServiceController<BluetoothService> service;
    // Incremented before each use, so the starts delivered in one test get the ids 1, 2, 3 and so
    // on.
    private int startId;

    /** Collects the TLD data the app bus carries. */
    public static class TldSubscriber {
        /**
         * A thread-safe list, so entries added by whichever thread posts an event are visible to
         * the test thread that reads them.
         */
        final List<String> data = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onBaxiEvent(BaxiEvent event) {
            // Every other event type is ignored, so the list holds only TLD payloads, in arrival
            // order.
            if (BaxiEventType.TLD_RECEIVED.equals(event.type)) {
                data.add(event.message);
            }
        }
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with BLUETOOTH_CONNECT granted; none of them covers a refused
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(TERMINAL_ADDRESS)));
        // The terminal id is static state on the socket shadow and swappedTerminalLocksBaxi
        // changes it, so it is set back before each test.
        ShadowTerminalSocket.setNextTerminalId(ShadowTerminalSocket.DEFAULT_TERMINAL_ID);
        // OperationInfoManager is a singleton, so transaction and admin info left over from an
        // earlier test are cleared here.
        OperationInfoManager.getInstance().clearTransactionInfo();
        OperationInfoManager.getInstance().clearAdminInfo();
        host = new PaymentHost();
        // Listens on the fixed port 9670. purchaseIsCancelledWhenTheHostIsDown stops this host,
        // and savedSettingsAreWrittenAndTheTerminalReconnects replaces it with one on the port
        // that start() picks.
        host.start(9670);
        // setup() takes the activity through create, start and resume, so a test can press keys on
        // its first screen right away; it runs last so that the adapter and the cleared state are
        // already in place.
        controller = Robolectric.buildActivity(PayPointActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        host.stop();
        // The activity is torn down inside try so that a failure there still lets the finally
        // block destroy the service.
        try {
            controller.pause().stop().destroy();
        } finally {
            if (service != null) {
                // frees 127.0.0.1:5184 for the next test
                service.destroy();
            }
        }
    }

    @Test
    public void loginOpensTheTerminalLinkThatRotationKeepsAndABluetoothToggleLeavesClosed() {
        login();
        assertNotNull(activity.findViewById(R.id.button_purchase));
        assertEquals("PayPoint - Connected", Screens.title(activity));

        // recreate() plays a rotation: the activity is destroyed and rebuilt, and the static
        // baxiCtrl must still report the link as open.
        activity = controller.recreate().get();
        // Runs work the new activity has posted before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PayPointApplication.baxiCtrl.isOpen());
        assertEquals("PayPoint - Connected", Screens.title(activity));

        // Closes the link through the controller; the title is then polled because the change
        // reaches the screen later.
        new BaxiOpenCloseController().close();
        awaitTitle("PayPoint - Disconnected");
        // Forgets the start recorded at login, so getNextStartedService below sees only starts
        // caused by the broadcast.
        shadowOf(app).clearStartedServices();
        // The same STATE_ON broadcast that resumes a pending login in
        // loginWithBluetoothOffAsksToEnableItAndGoesOnWhenItIsOn must not start anything after a
        // close.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // nothing starts the PCL service or the terminal link again
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(PayPointApplication.baxiCtrl.isOpen());
    }

    @Test
    public void amountWithoutDigitsIsAskedForAndBackThenLoginFromTheDrawerShowsLogin() {
        // logged in, but the PCL service has not linked the terminal yet
        Screens.press(activity, "1 2 3 4 OK");
        // The purchase button is reachable right after the PIN even without a link, so the amount
        // screen can be tested alone.
        Screens.click(activity, R.id.button_purchase);
        // OK with no digits typed raises the empty-amount alert, and the amount field stays on
        // screen beneath it.
        Screens.press(activity, "OK");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_amount_empty),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(activity.findViewById(R.id.transaction_amount_value));

        alert.dismiss();
        // Back from the amount screen returns to the transactions screen; the drawer's login item
        // then brings operator entry back.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.button_purchase));
        Screens.navigate(activity, R.id.navigation_login);
        assertNotNull(activity.findViewById(R.id.operator_id));
    }

    @Test
    public void loginWithBluetoothOffAsksToEnableItAndGoesOnWhenItIsOn() {
        // With Bluetooth off, the PIN leads to ACTION_REQUEST_ENABLE instead of a service start,
        // and the operator screen stays.
        shadowOf(adapter).setEnabled(false);
        Screens.press(activity, "1 2 3 4 OK");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(activity.findViewById(R.id.operator_id));

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The enabling broadcast is what makes the app ask for BluetoothService; idleUntil retries
        // runStartedService until that start shows up and has been delivered.
        Screens.idleUntil("BluetoothService started", () -> runStartedService());
        awaitConnected();
        Screens.idleUntil("transactions screen", () -> activity.findViewById(R.id.button_purchase) != null);
    }

    @Test
    public void loginWithoutPairedTerminalSaysSo() {
        // With no bonded device, login ends in a toast and records no service start.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        Screens.press(activity, "1 2 3 4 OK");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No paired device"));
        assertNotNull(activity.findViewById(R.id.operator_id));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void purchaseIsApprovedWithReceiptAndSummary() {
        login();
        // The digits 1 2 5 0 mean 12.50, as the summary and receipt checks below confirm.
        assertEquals("Approved", Screens.transfer(activity, R.id.button_purchase, "1 2 5 0"));
        Screens.click(activity, R.id.button_home);

        String summary = Screens.text(activity, R.id.last_transaction);
        assertTrue(summary, summary.startsWith("Last transaction: Purchase (Amount 12.50EUR"));
        assertTrue(summary, summary.endsWith("- Approved)"));
        Screens.click(activity, R.id.show_receipt);
        assertTrue(Screens.text(activity, R.id.print_text).contains("EUR     12.50\nAPPROVED"));
    }

    @Test
    public void refundIsApproved() {
        login();
        assertEquals("Approved", Screens.transfer(activity, R.id.button_refund, "3 0 0"));
        // The receipt is read from the singleton store rather than from a screen.
        assertTrue(OperationInfoManager.getInstance().getTransactionInfo().getReceipt().startsWith("REFUND\nEUR      3.00"));
    }

    @Test
    public void lastPurchaseIsReversed() {
        login();
        // A purchase comes first so there is a last transaction to reverse; its own result is not
        // checked.
        Screens.transfer(activity, R.id.button_purchase, "1 2 5 0");
        Screens.click(activity, R.id.button_home);

        Screens.click(activity, R.id.reverse_transaction);
        assertEquals("Approved", Screens.awaitResult(activity));
        Screens.click(activity, R.id.button_home);
        assertTrue(Screens.text(activity, R.id.last_transaction).startsWith("Last transaction: Reversal (Amount 12.50EUR"));
    }

    @Test
    public void amountOverTheHostLimitIsDeclined() {
        login();
        // The digits 2 0 0 0 0 0 mean 2000.00, which the host declines, while 12.50 in the
        // purchase test is approved.
        assertEquals("Declined", Screens.transfer(activity, R.id.button_purchase, "2 0 0 0 0 0"));
    }

    @Test
    public void everyAdministrationButtonGetsItsResult() {
        TldSubscriber tld = new TldSubscriber();
        // Registered before login so no TLD event from the flow is missed; the finally block
        // unregisters it because the app bus is shared across tests.
        EventBusProvider.getAppBus().register(tld);
        try {
            login();
            // One purchase gives the totals something to count.
            Screens.transfer(activity, R.id.button_purchase, "1 2 5 0");
            Screens.click(activity, R.id.button_home);
            Screens.navigate(activity, R.id.navigation_administration);
            for (String operation : new String[] {"X report", "Reconciliation", "Last receipt", "Last result",
                    "Z report", "Software download", "Dataset download"}) {
                // Each operation is started from the administration screen; after going home, the
                // last-operation line must name it, for example "Last operation: Z report - ".
                Screens.button(activity, operation).performClick();
                assertEquals(operation, "Approved", Screens.awaitResult(activity));
                Screens.click(activity, R.id.button_home);
                assertTrue(Screens.text(activity, R.id.last_operation).startsWith("Last operation: " + operation + " - "));
            }
            // X report and reconciliation count the purchase; Z report follows the reconciliation
            assertEquals(3, tld.data.size());
            assertTrue(tld.data.get(0).contains(ONE_PURCHASE_TOTALS));
            assertTrue(tld.data.get(1).contains(ONE_PURCHASE_TOTALS));
            // The same layout as ONE_PURCHASE_TOTALS, with a count of 0000 and a sum of zero.
            assertTrue(tld.data.get(2).contains("0" + "0000" + "00000000000"));
        } finally {
            EventBusProvider.getAppBus().unregister(tld);
        }
    }

    @Test
    public void purchaseIsCancelledWhenTheHostIsDown() {
        // With the host stopped before login, the terminal link still comes up, because login
        // waits for Connected, but the purchase ends as Cancelled.
        host.stop();
        login();
        assertEquals("Cancelled", Screens.transfer(activity, R.id.button_purchase, "1 2 5 0"));
    }

    @Test
    public void savedSettingsAreWrittenAndTheTerminalReconnects() throws Exception {
        host.stop();
        host = new PaymentHost();
        // The fixed-port host is replaced by one on whatever port start() returns, so the later
        // purchase passes only if the saved settings point the app at it.
        int hostPort = host.start();
        login();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Screens.enter(activity, R.id.editHostIpAddress, "127.0.0.1");
        Screens.enter(activity, R.id.editHostPort, String.valueOf(hostPort));
        Screens.enter(activity, R.id.editLogFilePrefix, "paypoint");
        Screens.enter(activity, R.id.editVendorInfoExtended, "test");
        Screens.click(activity, R.id.button_save);
        // Saving makes the app start BluetoothService again; that start goes to the controller
        // created at login, so the terminal reconnects.
        runStartedService();

        Screens.idleUntil("settings closed", () -> activity.findViewById(R.id.button_purchase) != null);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "baxi.properties"))) {
            saved.load(in);
        }
        assertEquals("127.0.0.1", saved.getProperty("HostIpAddress"));
        assertEquals(String.valueOf(hostPort), saved.getProperty("HostPort"));
        awaitConnected();
        // A 1.00 purchase approved by the new host shows the reconnect used the saved port.
        assertEquals("Approved", Screens.transfer(activity, R.id.button_purchase, "1 0 0"));
    }

    @Test
    public void settingsWithAnEmptyFieldAreNotSaved() {
        // No login is needed first: an empty port is refused with save_failed, and the settings
        // screen stays open.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Screens.enter(activity, R.id.editHostPort, "");
        Screens.click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.button_save));
    }

    @Test
    public void settingsWithTextInANumberFieldAreNotSavedAndKeepTheTerminalOpen() {
        login();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Screens.enter(activity, R.id.editHostIpAddress, "127.0.0.1");
        Screens.enter(activity, R.id.editLogFilePrefix, "paypoint");
        Screens.enter(activity, R.id.editVendorInfoExtended, "test");
        // Entered last, so every other field is valid and only the non-numeric port triggers
        // save_wrong_input.
        Screens.enter(activity, R.id.editHostPort, "12a");
        Screens.click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.save_wrong_input), ShadowToast.getTextOfLatestToast());
        // No file is written, and the link opened by login stays open.
        assertFalse(new File(app.getFilesDir(), "baxi.properties").exists());
        assertTrue(PayPointApplication.baxiCtrl.isOpen());
    }

    @Test
    public void swappedTerminalLocksBaxi() {
        login();
        // the PCL service restarts and links another terminal
        service.destroy();
        // From now on the socket shadow reports a terminal id that differs from the one seen at
        // login.
        ShadowTerminalSocket.setNextTerminalId("20000002");
        // Stored in service, so stop() destroys this controller; it takes the next start id.
        service = Robolectric.buildService(BluetoothService.class).create().startCommand(0, ++startId);
        Screens.idleUntil("BAXI locked", () -> TidSupervision.isBaxiLocked(app));

        Screens.navigate(activity, R.id.navigation_login);
        Screens.press(activity, "1 2 3 4 OK");
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // The refusal text ends with the locked-BAXI reject message, and the title stays
        // Disconnected.
        assertTrue(message, message.endsWith(TamperingProtect.getRejectOnLockedBaxi()));
        assertNotNull(activity.findViewById(R.id.operator_id));
        assertEquals("PayPoint - Disconnected", Screens.title(activity));
        // Called without any screen, the controller also refuses, returning
        // BaxiEF.REJECT_BAXI_LOCKED.
        assertEquals(BaxiEF.REJECT_BAXI_LOCKED, new BaxiOperationController().transferAmount(ITUOperation.PURCHASE, "1234", "100"));
        // Runs any main-looper work that call posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void administrationBeforeTheTerminalIsConnectedSaysNoConnection() {
        // logged in, but the PCL service has not linked the terminal yet
        Screens.press(activity, "1 2 3 4 OK");
        Screens.navigate(activity, R.id.navigation_administration);
        Screens.button(activity, "Reconciliation").performClick();
        // The snackbar is polled because it appears only after the refusal has been posted.
        Screens.idleUntil("snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.str_no_connection),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // without a view to show it on, the same refusal is quiet
        new BaxiOperationController().administration(null, ITUOperation.RECONCILIATION, "1234");
    }

    /** Logs in with operator 1234 and waits until the terminal link is up. */
    private void login() {
        Screens.press(activity, "1 2 3 4 OK");
        // The PIN must have made the app ask for BluetoothService; that start is delivered before
        // waiting for the link.
        assertTrue("BluetoothService started", runStartedService());
        awaitConnected();
    }

    /**
     * Does what Android does for a startService call the app made: creates the service once and
     * delivers the start. False when none was made.
     */
    private boolean runStartedService() {
        // Takes one recorded start per call, so repeated calls handle the app's startService calls
        // in order.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // The service is created once per test and later starts reuse it, just as Android calls
        // onStartCommand on a running service without a second onCreate.
        if (service == null) {
            service = Robolectric.buildService(BluetoothService.class, intent).create();
        }
        // withIntent makes each delivery carry the intent the app actually sent.
        service.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    private void awaitConnected() {
        awaitTitle("PayPoint - Connected");
    }

    private void awaitTitle(String title) {
        // The title is polled because link state reaches the activity asynchronously.
        Screens.idleUntil(title, () -> Screens.title(activity).equals(title));
    }

}
