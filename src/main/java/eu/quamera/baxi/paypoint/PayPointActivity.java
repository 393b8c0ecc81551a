package eu.quamera.baxi.paypoint;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import eu.quamera.baxi.paypoint.administration.AdministrationFragment;
import eu.quamera.baxi.paypoint.baxievents.BaxiEvent;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventType;
import eu.quamera.baxi.paypoint.common.EventBusProvider;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.ui.PayPointNavContract;
import eu.quamera.baxi.paypoint.common.util.PayPointUtilities;
import eu.quamera.baxi.paypoint.ituresponse.DisplayPrintTextFragment;
import eu.quamera.baxi.paypoint.ituresponse.OperationResultFragment;
import eu.quamera.baxi.paypoint.ituresponse.WaitForITUResponseFragment;
import eu.quamera.baxi.paypoint.login.LoginFragment;
import eu.quamera.baxi.paypoint.settings.ConnectionWizardFragment;
import eu.quamera.baxi.paypoint.settings.SettingsFragment;
import eu.quamera.baxi.paypoint.transaction.ChooseTransactionFragment;
import eu.quamera.baxi.paypoint.transaction.TransactionAmountFragment;

/**
 * The main Activity of the PayPoint application.
 * It holds the Navigation drawer and takes the responsibility
 * of delegating between the fragments.
 */
public class PayPointActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, PayPointNavContract {

    private static final String LOG_TAG = PayPointActivity.class.getName();
    private static final String CURRENT_FRAGMENT_BUNDLE_KEY = "current_fragment";
    private static final String CONNECTION_STATUS_BUNDLE_KEY = "connection_status";
    private static final String CURRENT_NAVIGATION_ITEM_BUNDLE_KEY = "current_navigation_item";
    /**
     * Each tag serves as both the fragment tag and the back stack entry name, so tags must stay
     * distinct. replaceCurrentFragment compares them ignoring case.
     */
    private static final String CONNECTION_WIZARD_FRAGMENT_TAG = "connection_wizard";
    private static final String SETTINGS_FRAGMENT_TAG = "settings";
    private static final String TRANSACTION_AMOUNT_FRAGMENT_TAG = "transaction_amount";
    private static final String WAIT_ITU_RESPONSE_FRAGMENT_TAG = "wait_itu_response";
    private static final String OPERATION_RESULT_FRAGMENT_TAG = "operation_result";
    private static final String DISPLAY_PRINT_TEXT_FRAGMENT_TAG = "display_print_text";

    public static final String CHOOSE_TRANSACTION_FRAGMENT_TAG = "choose_transaction";
    public static final String ADMINISTRATION_FRAGMENT_TAG = "admin_operation";
    private static final String LOGIN_FRAGMENT_TAG = "login";

    /**
     * Every show method sets this before calling replaceCurrentFragment, which reads it as the tag
     * and the back stack name.
     */
    private String currentFragmentTag = LOGIN_FRAGMENT_TAG;
    private PayPointApplication application;
    private Toolbar toolbar;
    private Menu optionsMenu;
    private NavigationView navigationView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here touch
     * views on that thread.
     */
    private Handler mainThread = new Handler();
    private int selectedNavigationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (PayPointApplication) getApplication();

        setContentView(R.layout.activity_paypoint);

        // Create and setup the Toolbar
        setupToolbar();

        // Create and setup the Navigation drawer
        setupNavigationDrawer();

        // If we are being re-created, restore the saved state
        if(savedInstanceState != null) {
            // Retrieve the currentFragmentTag, and an indicator whether BAXI is connected
            // from the savedInstanceState bundle
            currentFragmentTag = savedInstanceState.getString(CURRENT_FRAGMENT_BUNDLE_KEY);
            // Posted rather than run directly, so it runs after onCreate returns and replaces the
            // title set in setupToolbar with the saved status. No fragment is shown in this branch
            // because the fragment manager restores them itself.
            mainThread.post(new SetConnectionStatus(savedInstanceState.getBoolean(CONNECTION_STATUS_BUNDLE_KEY)));

            // Retrieve the currently selected item from the navigation drawer
            selectedNavigationItem = savedInstanceState.getInt(CURRENT_NAVIGATION_ITEM_BUNDLE_KEY);
        } else {
            // Without a configured connection, default to bluetooth
            if(application.getConnectionType() == TerminalConnection.NONE) {
                // Null settings are accepted for BLUETOOTH, which reads none of them.
                application.setTerminalConnection(TerminalConnection.BLUETOOTH, null);
                showLoginFragment();
            } else {
                // Show the login fragment as default
                showLoginFragment();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Bus events arrive only while the activity is in the foreground. Keep this paired with
        // the unregister in onPause, because Otto rejects unregistering an object that is not
        // registered.
        EventBusProvider.getAppBus().register(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBusProvider.getAppBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is static on the application, so this closes the connection shared by
        // every screen. A configuration change (rotation) keeps it for the recreated activity.
        if (!isChangingConfigurations()) {
            PayPointApplication.baxiCtrl.close();
        }
    }

    /**
     * Setup and display the toolbar
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title here is the bare status string. SetConnectionStatus later puts the app name in
        // front of it.
        if(PayPointApplication.baxiCtrl.isOpen()) {
            toolbar.setTitle(R.string.str_virtual_ecr_connected);
        } else {
            toolbar.setTitle(R.string.str_virtual_ecr_disconnected);
        }
    }

    /**
     * Setup the Navigation drawer
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // navigationView must be assigned before setCheckedNavigationItem, which dereferences it.
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setCheckedNavigationItem(0);

        TextView appVersion = findViewById(R.id.application_version);
        appVersion.setText(String.format(getResources().getString(R.string.str_application_version),
                PayPointUtilities.getApplicationVersion()));
    }

    /**
     * Method triggered when the system is about to kill the activity
     * <p>
     * It stores the currentFragmentTag tag, and the connection status.
     *
     * @param outState a Bundle with the currentFragmentTag tag to rebuild the Activity
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(CURRENT_FRAGMENT_BUNDLE_KEY, currentFragmentTag);
        outState.putBoolean(CONNECTION_STATUS_BUNDLE_KEY, application.isTerminalConnected());
        outState.putInt(CURRENT_NAVIGATION_ITEM_BUNDLE_KEY, selectedNavigationItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Toggles disabled/enabled state of navigation drawer menu item
     *
     * @param enabled disabled state (false) / enabled state (true) of navigation drawer menu
     * @param optionEnabled disabled state (false) / enabled state (true) of options menu
     */
    private void toggleNavigation(boolean enabled, boolean optionEnabled) {
        // Show or hide the first options menu item
        if (optionsMenu != null) {
            // optionsMenu stays null until onPrepareOptionsMenu runs, so earlier calls only change
            // the drawer.
            optionsMenu.getItem(0).setVisible(optionEnabled);
        }

        // Enable or disable the navigation drawer items
        if (navigationView != null) {
            // Indexes 0, 1 and 2 are the login, transactions and administration entries, matching
            // the indexes passed to setCheckedNavigationItem.
            navigationView.getMenu().getItem(0).setEnabled(enabled);
            navigationView.getMenu().getItem(1).setEnabled(enabled);
            navigationView.getMenu().getItem(2).setEnabled(enabled);
        }
    }

    private void toggleNavigation(boolean enabled) {
        toggleNavigation(enabled, enabled);
    }

    /**
     * Replaces the fragment in fragment_container with the given fragment,
     * unless the top back stack entry already matches the current fragment tag.
     */
    private void replaceCurrentFragment(Fragment newFragment, boolean addToBackStack) {
        // Precondition: the caller has already set currentFragmentTag to the new fragment's tag.
        FragmentManager fragmentManager = getFragmentManager();
        int numOfBackstackEntries = fragmentManager.getBackStackEntryCount();
        if(numOfBackstackEntries > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(numOfBackstackEntries -1);
            // Skipped when the newest back stack entry already has the new tag. For example, if
            // the top entry is "settings" and showSettingsFragment is called again, no transaction
            // is made.
            if(backStackEntry != null && backStackEntry.getName().equalsIgnoreCase(currentFragmentTag)) {
                Log.d(LOG_TAG, "Not replacing the current fragment, fragment already active: " + currentFragmentTag);
                return;
            }
        }

        Log.d(LOG_TAG, "Replacing the current fragment with: " + currentFragmentTag + " addToBackStack: " + addToBackStack);
        // Nothing is replaced when the layout has no fragment_container.
        if(findViewById(R.id.fragment_container) != null) {
            if(addToBackStack) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, newFragment, currentFragmentTag)
                        .addToBackStack(currentFragmentTag)
                        .commit();
            } else {
                // A screen replaced without a back stack entry cannot be returned to with back.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, newFragment, currentFragmentTag)
                        .commit();
            }

            // Force fragment transactions to be executed immediately
            fragmentManager.executePendingTransactions();

            // The count was taken before the commit, so an entry just added is not listed.
            Log.d(LOG_TAG, "backstack entry count: " + numOfBackstackEntries);
            for(int i = 0; i < numOfBackstackEntries; i++) {
                FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(i);
                Log.d(LOG_TAG, String.format("Backstack entry at %d: %s", i, bse.getName()));
            }
        }
    }

    /**
     * Creates a ChooseTransactionFragment, if it does not exists,
     * and assigns it to fragment_container
     */
    @Override
    public void showChooseTransactionFragment() {
        // Set first, because replaceCurrentFragment reads it as the tag and back stack name.
        currentFragmentTag = CHOOSE_TRANSACTION_FRAGMENT_TAG;
        setCheckedNavigationItem(1);
        // Reuse the fragment if one with the new currentFragmentTag already exists
        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            existingFragment = ChooseTransactionFragment.newInstance();
        }

        toggleNavigation(true);
        replaceCurrentFragment(existingFragment, true);
    }

    /**
     * Creates a SettingsFragment, if it does not exists,
     * and assigns it to fragment_container
     */
    @Override
    public void showSettingsFragment(boolean addToBackstack) {
        currentFragmentTag = SETTINGS_FRAGMENT_TAG;

        // Reuse the fragment if one with the new currentFragmentTag already exists
        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            existingFragment = SettingsFragment.newInstance();
        }
        replaceCurrentFragment(existingFragment, addToBackstack);
    }

    @Override
    public void showTransactionAmountFragment(ITUOperation operationType) {
        currentFragmentTag = TRANSACTION_AMOUNT_FRAGMENT_TAG;

        // Check to see if the fragment is already active, if it is not active, create it
        // with the operationType as the single argument

        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        // operationType is used only when a new fragment is created. A reused fragment is not
        // given the new operationType.
        if(existingFragment == null) {
            existingFragment = TransactionAmountFragment.newInstance(operationType);
        }

        replaceCurrentFragment(existingFragment, true);
    }

    @Override
    public void showWaitForITUResponseFragment(ITUOperation operation) {
        currentFragmentTag = WAIT_ITU_RESPONSE_FRAGMENT_TAG;

        // Check to see if the fragment is already active, if it is not active, create it
        // with the operationType as the single argument
        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            Log.d(LOG_TAG, "New instance of WAIT ITU response fragment created");
            existingFragment = WaitForITUResponseFragment.newInstance(operation);
        }

        // Navigation is disabled while waiting, and the screen is kept off the back stack.
        // onBackPressed also ignores back on this screen.
        toggleNavigation(false);
        replaceCurrentFragment(existingFragment, false);
    }

    @Override
    public void showOperationResultFragment(
            ITUOperation operationType,
            int operationResult,
            String operationResultText,
            String operationResultTextContent) {
        currentFragmentTag = OPERATION_RESULT_FRAGMENT_TAG;

        // Check to see if the fragment is already active, if it is not active, create it
        // with the operation type and result as arguments
        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            Log.d(LOG_TAG, "New instance of Operation Result Fragment created");
            // The result values reach a fragment only here. A reused fragment is not given the new
            // result.
            existingFragment = OperationResultFragment.newInstance(operationType, operationResult, operationResultText, operationResultTextContent);
        }

        toggleNavigation(false);
        replaceCurrentFragment(existingFragment, false);
    }

    @Override
    public void showDisplayPrintTextFragment(ITUOperation operationType) {
        currentFragmentTag = DISPLAY_PRINT_TEXT_FRAGMENT_TAG;

        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            existingFragment = DisplayPrintTextFragment.newInstance(operationType);
        }
        replaceCurrentFragment(existingFragment, true);
    }

    @Override
    public void showAdministrationFragment() {
        currentFragmentTag = ADMINISTRATION_FRAGMENT_TAG;
        setCheckedNavigationItem(2);

        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            existingFragment = AdministrationFragment.newInstance();
        }

        toggleNavigation(true);
        replaceCurrentFragment(existingFragment, true);
    }

    @Override
    public void showLoginFragment() {
        currentFragmentTag = LOGIN_FRAGMENT_TAG;
        setCheckedNavigationItem(0);

        // If login fragment is already active, re-attach it, otherwise create a new one and attach.
        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if(existingFragment == null) {
            existingFragment = LoginFragment.newInstance();
        }

        // Drawer entries are disabled on the login screen, but the first options item stays
        // visible.
        toggleNavigation(false, true);
        replaceCurrentFragment(existingFragment, false);
    }

    @Override
    public void showConnectionWizardFragment() {
        currentFragmentTag = CONNECTION_WIZARD_FRAGMENT_TAG;
        Fragment existingFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if (existingFragment == null) {
            existingFragment = ConnectionWizardFragment.newInstance();
        }

        toggleNavigation(true, true);
        replaceCurrentFragment(existingFragment, true);
    }

    @Override
    public void homeNavigation(String fragmentTag) {
        // Looked up before anything is removed, while currentFragmentTag still names the screen
        // being left.
        Fragment oldFragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        Fragment newFragment = getFragmentManager().findFragmentByTag(fragmentTag);

        if(newFragment == null) {
            // If fragment is inactive, then replace it with the appropriate fragment
            switch (fragmentTag) {
                case LOGIN_FRAGMENT_TAG:
                    setCheckedNavigationItem(0);
                    newFragment = LoginFragment.newInstance();
                    break;
                case ADMINISTRATION_FRAGMENT_TAG:
                    setCheckedNavigationItem(2);
                    newFragment = AdministrationFragment.newInstance();
                    break;
                default:
                    setCheckedNavigationItem(1);
                    newFragment = ChooseTransactionFragment.newInstance();
            }
        }

        // Nothing is removed or shown when no fragment is registered under the current tag.
        if(oldFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(oldFragment).commit();
            // popBackStack is asynchronous, so the count stays fixed during this loop. One pop is
            // queued per entry, which empties the stack.
            for(int i =0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }

            // Set before executing, so the replace below uses the target tag. With the back stack
            // empty, the duplicate check in replaceCurrentFragment cannot skip. The target becomes
            // the root screen, so back then leaves the activity.
            currentFragmentTag = fragmentTag;

            // Force fragment transactions to be executed immediately
            fragmentManager.executePendingTransactions();

            // Activate Navigation drawer
            toggleNavigation(true);

            // Show next fragment
            replaceCurrentFragment(newFragment, false);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed - currentFragmentTag: " + currentFragmentTag);
        /**
         * When the navigation drawer is open, then we want to close the drawer,
         * when back is pressed, not navigate ot one of the fragments in the
         * back stack.
         */
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // Close drawer
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Disable back key when an operation is running
            if(!(WAIT_ITU_RESPONSE_FRAGMENT_TAG.equals(currentFragmentTag) || OPERATION_RESULT_FRAGMENT_TAG.equals(currentFragmentTag))) {
                // Back is ignored while waiting for or showing an operation result.
                super.onBackPressed();
                // The back stack was popped at once, so the tag follows the screen now shown.
                Fragment shownFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                if(shownFragment != null) {
                    currentFragmentTag = shownFragment.getTag();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.paypoint, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so toggleNavigation can reach the options menu. This runs each time the menu is
        // about to be shown, so the operation screens disable navigation again here.
        optionsMenu = menu;
        // Disable navigation menu and ability to return to settings during operation
        if(WAIT_ITU_RESPONSE_FRAGMENT_TAG.equals(currentFragmentTag) || OPERATION_RESULT_FRAGMENT_TAG.equals(currentFragmentTag)) {
            toggleNavigation(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            showSettingsFragment(true);
            return true;
        }else if (id == R.id.action_connection_settings) {
            showConnectionWizardFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The show methods set selectedNavigationItem again through setCheckedNavigationItem. For
        // login, homeNavigation leaves the checked item unchanged when the login fragment already
        // exists.
        switch(item.getItemId()) {
            case R.id.navigation_login:
                selectedNavigationItem = 0;
                homeNavigation(LOGIN_FRAGMENT_TAG);
                break;

            case R.id.navigation_transactions:
                selectedNavigationItem = 1;
                showChooseTransactionFragment();
                break;

            case R.id.navigation_administration:
                selectedNavigationItem = 2;
                showAdministrationFragment();
                break;

            default:
                // Noop
        }

        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes for every item, including ids not handled above.
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the item as the selected one.
        return true;
    }

    public void setCheckedNavigationItem(int item) {
        selectedNavigationItem = item;
        // item must be a valid menu index and navigationView must be set, so this works only after
        // setupNavigationDrawer.
        navigationView.getMenu().getItem(item).setChecked(true);
    }

    /**
     * Updates the UI with the current BAXI connection status.
     */
    @Subscribe
    public void onBaxiConnectionChanged(BaxiEvent event) {

        // Post the UI update to the main thread
        if(BaxiEventType.CONNECTED.equals(event.type)) {
            // The event may be posted from a thread other than the UI thread. Posting here keeps
            // the toolbar change on the main thread. Other event types are ignored.
            mainThread.post(new SetConnectionStatus(true));
        } else if(BaxiEventType.DISCONNECTED.equals(event.type)) {
            mainThread.post(new SetConnectionStatus(false));
        }
    }

    /**
     * Runnable implementation that updates the UI with the connection status.
     */
    private class SetConnectionStatus implements  Runnable {

        private boolean isConnected;

        public SetConnectionStatus(boolean isConnected) {
            this.isConnected = isConnected;
        }

        @Override
        public void run() {
            // The title becomes "<app_name> - <status>", that is, the app name, a dash, then the
            // connected or disconnected string.
            if(toolbar != null) {
                if(isConnected) {
                    toolbar.setTitle(
                        String.format(
                            "%s - %s",
                            getString(R.string.app_name),
                            getString(R.string.str_virtual_ecr_connected)
                        )
                    );
                } else {
                    toolbar.setTitle(
                        String.format(
                            "%s - %s",
                            getString(R.string.app_name),
                            getString(R.string.str_virtual_ecr_disconnected)
                        )
                    );
                }
            }
        }
    }
}
