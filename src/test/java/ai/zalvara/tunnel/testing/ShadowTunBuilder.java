package ai.zalvara.tunnel.testing;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Tests only: the device's VPN slot. Robolectric has no VPN service behind VpnService.Builder, so
 * establish() hands out a descriptor of a scratch file in place of the TUN; the String forms of the
 * address and route calls go through InetAddress, since the platform's numeric parser is not on the JVM.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder builder;

    /** The routes of the TUN last established ("address/prefix"), for tests that follow the profile. */
    public static volatile java.util.List<String> lastRoutes = java.util.Collections.emptyList();
    private final java.util.List<String> routes = new java.util.ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        routes.add(address + "/" + prefixLength);
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /** Set by a test (TestHosts clears it for the next): the slot is not the app's, so establish() gives null as on a device. */
    public static volatile boolean slotTaken;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (slotTaken) return null;
        lastRoutes = new java.util.ArrayList<>(routes);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
