package ai.zalvara.tunnel.testing;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Tests only: a connection opened on a given network. The platform's Network.openConnection resolves
 * through an Android-only InetAddress call the JVM lacks; here it opens the URL on the host's one network.
 */
@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
