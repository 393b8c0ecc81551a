/*
 * Stand-in for the Android device that hosts PayPoint: Robolectric launches PayPointActivity, as the
 * launcher would, and a screenshot of the first screen is saved as a PNG. Run by the README's start
 * command; not part of the test suite.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import eu.quamera.baxi.paypoint.PayPointActivity;
import eu.quamera.baxi.paypoint.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PayPointStart {

    @Test
    public void start() throws Exception {
        PayPointActivity activity = Robolectric.buildActivity(PayPointActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(System.getProperty("paypoint.screenshot", "target/paypoint-start.png"));
        saveScreenshot(activity, file);
        System.out.println("PayPoint started; first screen saved as " + file.getAbsolutePath());

        // The same screen with the navigation drawer opened, as the toolbar's menu button does.
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        File drawer = new File(file.getParentFile(), file.getName().replace(".png", "-drawer.png"));
        saveScreenshot(activity, drawer);
        System.out.println("Navigation drawer saved as " + drawer.getAbsolutePath());
    }

    private static void saveScreenshot(PayPointActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
