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
import org.robolectric.RuntimeEnvironment;
import stubs.controlplane.ControlPlaneStub;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, not a test (its name matches no test pattern): starts the control-plane
 * stand-in on 127.0.0.1 and points the app at it, installs the awg stand-in where AwgProcess looks,
 * launches the phone screen (MainActivity), or the TV screen with -Dscreen=tv, under Robolectric,
 * prints the screen's visible texts and writes target/screens/&lt;screen&gt;.png.
 * Run: mvn -B -q test -Dtest=Start [-Dscreen=tv]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ControlPlaneStub controlPlane = ControlPlaneStub.start(0);
        System.setProperty("vseti.controlPlane", controlPlane.baseUrl());
        System.setProperty("vseti.controlPlaneKey", controlPlane.publicKeyBase64());
        installAwg();
        String screen = System.getProperty("screen", "main");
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
        controlPlane.stop();
    }

    /** Copies the awg stand-in to libawg.so in a folder the app takes as its native library dir. */
    static void installAwg() throws java.io.IOException {
        File dir = new File("target/awg").getAbsoluteFile();
        dir.mkdirs();
        File binary = new File(dir, "libawg.so");
        java.nio.file.Files.copy(new File("stubs/awg/awg").toPath(), binary.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        binary.setExecutable(true);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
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
