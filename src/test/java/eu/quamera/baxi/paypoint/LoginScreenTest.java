/*
 * Robolectric tests of the app's first screen. Each test builds and shows PayPointActivity, then
 * idles the main looper so work posted during startup has run. After each test the activity is
 * torn down. One test checks the untouched login screen and its drawer. The other types a
 * three-digit operator id followed by OK and expects the login alert with the splash progress
 * hidden.
 */
package eu.quamera.baxi.paypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app: PayPointActivity comes up on the login screen, and the login key checks the
 * operator id before anything is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * Kept so the teardown can drive this same activity through pause, stop and destroy.
     */
    private ActivityController<PayPointActivity> controller;
    private PayPointActivity activity;

    @Before
    public void start() {
        // setup() runs the activity's lifecycle until it is visible, and the looper idle then runs
        // what startup posted to the main thread, so the assertions see the settled screen.
        controller = Robolectric.buildActivity(PayPointActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Ending the lifecycle after every test means each test starts from a freshly built
        // activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsLoginScreen() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Only the end of the title is checked, so any text before the disconnected text is
        // allowed.
        assertTrue(toolbar.getTitle().toString().endsWith(activity.getString(R.string.str_virtual_ecr_disconnected)));
        assertEquals("", ((TextView) activity.findViewById(R.id.operator_id)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.remember_operator_id)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.number_pad).getVisibility());

        // The drawer must list Login, Transactions and Administration in that order, with Login
        // checked as the current entry.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Login", drawer.getItem(0).getTitle().toString());
        assertEquals("Transactions", drawer.getItem(1).getTitle().toString());
        assertEquals("Administration", drawer.getItem(2).getTitle().toString());
        assertTrue(drawer.getItem(0).isChecked());
        // The expected text is built from BuildConfig, so it follows whatever version name the
        // build sets.
        assertEquals("Version " + BuildConfig.VERSION_NAME,
                ((TextView) activity.findViewById(R.id.application_version)).getText().toString());
    }

    @Test
    public void shortOperatorIdGetsLoginAlert() {
        // Keys are found by their view tag, which is the key's label, so this types "123" and then
        // submits it with OK.
        for (String key : new String[] {"1", "2", "3", "OK"}) {
            activity.findViewById(R.id.number_pad).findViewWithTag(key).performClick();
        }
        // Idling once after all four clicks lets a posted alert exist before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The id is still in the field after OK, so a rejected id is not cleared.
        assertEquals("123", ((TextView) activity.findViewById(R.id.operator_id)).getText().toString());
        // getLatestDialog gives the most recently shown dialog, which is expected to be the login
        // alert.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.activity_login_alert_body), message.getText().toString());
        // The splash progress view must be INVISIBLE after the alert, not merely absent from the
        // screen.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_splashscreen).getVisibility());
    }
}
