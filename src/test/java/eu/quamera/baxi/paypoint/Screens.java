package eu.quamera.baxi.paypoint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

/**
 * Drives PayPoint's screens in tests as a user would. The app's terminal work runs on background
 * threads that post to the main looper, so waits idle the looper until the screen shows the result.
 */
final class Screens {

    private static final long WAIT_MS = 20000;

    private Screens() {
    }

    /** Idles the main looper until done is true, failing after 20 seconds. */
    static void idleUntil(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + WAIT_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Presses number pad keys by their labels ("0".."9", "Del", "OK"). */
    static void press(Activity activity, String keys) {
        for (String key : keys.split(" ")) {
            activity.findViewById(R.id.number_pad).findViewWithTag(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Touches a view as a finger would (down, then up), for views that respond to touch rather than clicks. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the navigation drawer, as a tap on it does. */
    static void navigate(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    static void enter(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** On the transactions screen: the transfer button, the amount keys and OK; the result's status. */
    static String transfer(Activity activity, int button, String amountKeys) {
        click(activity, button);
        press(activity, amountKeys + " OK");
        return awaitResult(activity);
    }

    /** Waits for the result screen and returns its status text. */
    static String awaitResult(final Activity activity) {
        idleUntil("result screen", () -> activity.findViewById(R.id.operation_result_status) != null);
        return text(activity, R.id.operation_result_status);
    }

    /** The button showing text on the current screen, or null. */
    static Button button(Activity activity, String text) {
        return find(activity.findViewById(R.id.fragment_container), text);
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
