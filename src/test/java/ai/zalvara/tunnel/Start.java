package ai.zalvara.tunnel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ai.zalvara.tunnel.testing.TestHosts;
import stubs.controlplane.ControlPlaneStub;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, not a test (its name matches no test pattern): starts the control-plane
 * stand-in on 127.0.0.1 and points the app at it, installs the awg stand-in where AwgProcess looks,
 * launches the phone screen (MainActivity), or the TV screen with -Dscreen=tv, under Robolectric,
 * prints the screen's visible texts and writes target/screens/&lt;screen&gt;.png. With -Dpress=true it
 * accepts the first run's disclosure and presses the phone's big button, as a user would, and prints
 * the dialog that answers.
 * Run: mvn -B -q test -Dtest=Start [-Dscreen=tv] [-Dpress=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ControlPlaneStub controlPlane = TestHosts.controlPlane();
        TestHosts.installAwg();
        String screen = System.getProperty("screen", "main");
        // Robolectric's pid is 0, the TV screen's "no bring-up" marker; a device's never is.
        org.robolectric.shadows.ShadowProcess.setPid(4242);
        Class<? extends Activity> type = "tv".equals(screen) ? tvActivity() : MainActivity.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + " screen ==");
        printTexts(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screen + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out.getPath());

        if (Boolean.getBoolean("press") && activity instanceof MainActivity) {
            // A first run shows the disclosure: accept it, as a new user would, then press the button.
            android.app.AlertDialog disclosure = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (disclosure != null && disclosure.isShowing()) {
                System.out.println("== accepting: " + org.robolectric.Shadows.shadowOf(disclosure).getTitle() + " ==");
                disclosure.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            }
            ((MainActivity) activity).tunnelButton.performClick();
            ai.zalvara.tunnel.testing.Waits.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                    && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != disclosure, 30_000);
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("== after pressing the button ==");
            System.out.println(org.robolectric.Shadows.shadowOf(dialog).getTitle());
            System.out.println(org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> tvActivity() throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("ai.zalvara.tunnel.TvActivity");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
