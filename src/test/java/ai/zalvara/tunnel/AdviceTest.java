/*
 * Checks MainActivity's advice dialogs, the long press on its title and its help links under
 * Robolectric. The Wi-Fi advice is driven in one of two ways. Either TunnelService runs on a
 * shadowed Wi-Fi network from joinWifi until it stores first-hop loss readings in the tunnel
 * prefs, or feedReadings writes those readings directly. The activity then decides whether
 * wifiAdviceDialog appears. tearDown stops any session a test started, because
 * TunnelService.isRunning is shared across tests.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowBoundNetwork;
import ai.zalvara.tunnel.testing.ShadowLossyPing;
import ai.zalvara.tunnel.testing.ShadowTunBuilder;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Views;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.net.InetAddress;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi and Private DNS advice, the title's copy of the debug rows, the help links. */
@RunWith(RobolectricTestRunner.class)
public class AdviceTest {
    private Application app;
    private ServiceController<TunnelService> service;

    @Before
    public void setUp() throws Exception {
        TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so acceptedVersion is stored before any activity in the
        // test reads the disclosure prefs.
        app.getSharedPreferences("disclosure", 0).edit().putString("acceptedVersion", "2026-10-22").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Leaves no session behind for the next test (TunnelService.isRunning is static).
        if (service != null && TunnelService.isRunning()) {
            // The stop goes through the same controller with ACTION_STOP. The test then waits
            // until the service no longer reports running.
            service.withIntent(new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_STOP)).startCommand(0, 9);
            Waits.until(() -> !TunnelService.isRunning(), 20_000);
        }
    }

    @Test
    @Config(shadows = {ShadowTunBuilder.class, ShadowBoundNetwork.class, ShadowLossyPing.class})
    public void twoLossyReadingsOnOneWifiShowTheAdviceOnce() throws Exception {
        joinWifi("home");
        // The tunnel runs on this 5 GHz Wi-Fi, whose gateway answers every second ping: two readings.
        ShadowProcess.setPid(4242);
        // create followed by startCommand with ACTION_START runs a session with the shadowed tun
        // builder, bound network and lossy ping.
        service = Robolectric.buildService(TunnelService.class,
                new Intent(app, TunnelService.class).setAction(TunnelService.ACTION_START)).create();
        service.startCommand(0, 1);
        // Counts readings by splitting the stored JSON on lossPct: one reading gives 2 parts and
        // two give 3, so more than 2 means at least two readings. The wait is up to 60 s.
        Waits.until(() -> app.getSharedPreferences("tunnel", 0).getString("wifi.adviceReadings", "").split("lossPct").length > 2, 60_000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The dialog is not there as soon as setup returns, so the test waits for the field to be
        // set.
        Waits.until(() -> activity.wifiAdviceDialog != null, 10_000);
        Dialog shown = activity.wifiAdviceDialog;
        assertEquals(app.getString(R.string.wifi_advice_title), shadowOf((android.app.AlertDialog) shown).getTitle().toString());
        String message = shadowOf((android.app.AlertDialog) shown).getMessage().toString();
        // The message must include the band clue formatted with 2.4.
        assertTrue(message, message.contains(app.getString(R.string.wifi_advice_clue_band, "2.4")));
        shown.dismiss();
        // Shown for this network: not again within the day.
        controller.pause().resume();
        Thread.sleep(1_500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(shown, activity.wifiAdviceDialog);
        assertTrue(!shown.isShowing());
    }

    @Test
    public void theWifiRuleWantsTheLastTwoReadingsLossy() throws Exception {
        String network = joinWifi("cafe");
        // Loss of 40 then 10 percent, two minutes and one minute ago. The newer reading is not
        // lossy, so the dialog must stay null.
        feedReadings(network, System.currentTimeMillis(), 40, 10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The real sleep plus an idle give the activity time to decide, as in the first test,
        // before the null check.
        Thread.sleep(1_500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.wifiAdviceDialog);
    }

    @Test
    public void strictPrivateDnsWithTheTunnelMeantOnShowsItsAdvice() throws Exception {
        // private_dns_mode set to hostname is Android's strict Private DNS. Together with
        // intentOn, the advice is expected in the updateDialog field.
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "hostname");
        app.getSharedPreferences("tunnel", 0).edit().putBoolean("intentOn", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> activity.updateDialog != null, 10_000);
        assertEquals(app.getString(R.string.private_dns_advice_title),
                shadowOf((android.app.AlertDialog) activity.updateDialog).getTitle().toString());
    }

    @Test
    public void longPressOnTheTitleCopiesTheDebugRowsAndError() {
        // The published error must come back as the last line of the copied text, after debug rows
        // that begin with "state: ".
        Status.INSTANCE.publishError(app, "start: refused");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.titleView.performLongClick());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("state: "));
        assertTrue(copied, copied.endsWith("\n" + Status.INSTANCE.lastError(app)));
    }

    @Test
    public void eachHelpLinkStartsItsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The help links are the menu button's siblings in its row: child 1 opens the support URL,
        // child 2 the privacy URL and child 3 the system VPN settings.
        LinearLayout row = (LinearLayout) Views.button(activity.getWindow().getDecorView(), activity.getString(R.string.menu)).getParent();
        row.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.support_url), shadowOf(app).getNextStartedActivity().getDataString());
        row.getChildAt(2).performClick();
        assertEquals(app.getString(R.string.privacy_url), shadowOf(app).getNextStartedActivity().getDataString());
        row.getChildAt(3).performClick();
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Makes [ssid] the only, Wi-Fi (5 GHz, gateway 192.168.1.1), network and returns its key. */
    private String joinWifi(String ssid) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // All networks are cleared first, so the Wi-Fi added below is the only one
        // ConnectivityManager reports.
        shadowOf(cm).clearAllNetworks();
        Network net = ShadowNetwork.newInstance(7);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(net, info);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        shadowOf(cm).setDefaultNetworkActive(true);
        LinkProperties link = new LinkProperties();
        // A RouteInfo built from an address alone is a route through that gateway.
        link.addRoute(new RouteInfo(InetAddress.getByName("192.168.1.1")));
        shadowOf(cm).setLinkProperties(net, link);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        // 5180 MHz puts the joined Wi-Fi in the 5 GHz band.
        shadowOf(wifi).setFrequency(5180);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The key must start with w: and must not end with :none, or the helper fails at once.
        String key = AppUtils.networkKey(app);
        assertTrue(String.valueOf(key), key != null && key.startsWith("w:") && !key.endsWith(":none"));
        return key;
    }

    private void feedReadings(String network, long now, int firstLoss, int secondLoss) throws Exception {
        // The two readings sit 120 s and 60 s before now. They are stored under
        // wifi.adviceReadings in the same JSON form the service writes, tied to the network by
        // wifi.adviceNetwork.
        JSONArray readings = new JSONArray()
                .put(new JSONObject().put("atMs", now - 120_000).put("lossPct", firstLoss))
                .put(new JSONObject().put("atMs", now - 60_000).put("lossPct", secondLoss));
        app.getSharedPreferences("tunnel", 0).edit().putString("wifi.adviceNetwork", network)
                .putString("wifi.adviceReadings", readings.toString()).commit();
    }
}
