// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the members the app calls, no traffic.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    int openTun(TunOptions options) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    NetworkInterfaceIterator getInterfaces() throws Exception;

    LocalDNSTransport localDNSTransport();

    void clearDNSCache();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void sendNotification(Notification notification) throws Exception;

    StringIterator systemCertificates();

    boolean underNetworkExtension();

    boolean useProcFS();
}
