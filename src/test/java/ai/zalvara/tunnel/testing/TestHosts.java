package ai.zalvara.tunnel.testing;

import java.io.IOException;
import stubs.controlplane.ControlPlaneStub;

/**
 * Tests only: the outside pieces every test shares. The control-plane stand-in starts once per test
 * sandbox on 127.0.0.1 and the app is pointed at it before its BuildConfig is first read; the keystore
 * stand-in is installed fresh for each test.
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
        return controlPlane;
    }
}
