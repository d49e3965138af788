package ai.zalvara.tunnel.testing;

import ai.zalvara.tunnel.AwgKey;
import ai.zalvara.tunnel.DeviceKeys;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.RuntimeEnvironment;
import stubs.controlplane.ControlPlaneStub;

/**
 * Tests only: the outside pieces every test shares. The control-plane stand-in starts once per test
 * sandbox on 127.0.0.1 and the app is pointed at it before its BuildConfig is first read, and trusts its
 * certificate; the keystore stand-in is installed fresh for each test, and each test starts as a new install; the awg stand-in is installed where AwgProcess looks.
 */
public final class TestHosts {
    private static ControlPlaneStub controlPlane;

    private TestHosts() {
    }

    public static synchronized ControlPlaneStub controlPlane() throws IOException {
        FakeAndroidKeyStore.install();
        if (controlPlane == null) {
            controlPlane = ControlPlaneStub.start(0);
            System.setProperty("vseti.controlPlane", controlPlane.baseUrl());
            System.setProperty("vseti.controlPlaneKey", controlPlane.publicKeyBase64());
        }
        // The app dials the stand-in's door (and its speed-test download) over https: it trusts the door's
        // certificate, as a device trusts a real door's.
        javax.net.ssl.SSLContext.setDefault(controlPlane.doorTls());
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(controlPlane.doorTls().getSocketFactory());
        // The identity caches and device signals outlive a test's app data: each test is a new device.
        android.app.Application app = RuntimeEnvironment.getApplication();
        DeviceKeys.INSTANCE.wipe(app);
        AwgKey.INSTANCE.wipe(app);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                java.util.UUID.randomUUID().toString().replace("-", ""));
        ai.zalvara.tunnel.DeviceId.signal = java.util.UUID.randomUUID().toString();
        ai.zalvara.tunnel.DeviceId.ready = true;
        ShadowTunBuilder.slotTaken = false;
        return controlPlane;
    }

    /** Copies the awg stand-in to libawg.so in a folder the app takes as its native library dir. */
    public static void installAwg() throws IOException {
        File dir = new File("target/awg").getAbsoluteFile();
        dir.mkdirs();
        File binary = new File(dir, "libawg.so");
        Files.copy(new File("stubs/awg/awg").toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        binary.setExecutable(true);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
    }
}
