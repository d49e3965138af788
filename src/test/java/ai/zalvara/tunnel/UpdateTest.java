/*
 * Robolectric tests for the update path: phone and TV banners that enqueue the unique
 * "update-download" work, the release notice leading to the banner, UpdateDownloader.fetch
 * resuming a broken download and handing the file to PackageInstaller, the version check, the
 * mirror allow list, and sharing the installed APK. ControlPlaneStub offers the update, grants
 * days and serves APK bytes, while makeApk registers each file's package info with Robolectric's
 * package manager so the check can read it. setUp installs a test WorkManager; tearDown withdraws
 * the offer and the days and waits for queued work before closing the work database.
 */
package ai.zalvara.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zalvara.tunnel.testing.ShadowBoundNetwork;
import ai.zalvara.tunnel.testing.TestHosts;
import ai.zalvara.tunnel.testing.Waits;
import ai.zalvara.vseti.R;
import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import stubs.controlplane.ControlPlaneStub;

/** The update banners, the download worker, the check and the install; sharing the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoundNetwork.class)
public class UpdateTest {
    /**
     * The single mirror each update offer here advertises; the banner's work must carry exactly
     * this URL.
     */
    private static final String MIRROR = "https://mirror-a.example/vseti.apk";
    private ControlPlaneStub controlPlane;
    private Application app;

    @Before
    public void setUp() throws Exception {
        controlPlane = TestHosts.controlPlane();
        app = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs work tasks on the calling thread, and the test WorkManager must
        // exist before any activity enqueues work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() throws Exception {
        controlPlane.offerUpdate(null, null);
        // The device identity may outlive this test: leave its account unpaid, as the stand-in starts it.
        String token = AccountStore.loadInstallToken(app);
        if (token != null) controlPlane.takeDays(token);
        // Waits at most 10 s for the processor to go idle, then 200 ms more, before closing the
        // work database.
        long deadline = System.currentTimeMillis() + 10_000;
        while (WorkManagerImpl.getInstance(app).getProcessor().hasWork() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        Thread.sleep(200);
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void thePhoneBannerStartsTheDownloadWorkOverTheAdvertisedMirrors() throws Exception {
        offerUpdateWithDays();
        // The device is online (the worker does nothing offline).
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as having internet so the worker attempts the download.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.refreshUi();
        assertEquals(View.VISIBLE, activity.updateBanner.getVisibility());
        assertEquals(app.getString(R.string.update_available), activity.updateBanner.getText().toString());

        activity.updateBanner.performClick();
        // The banner click enqueues the unique work; its input, read back from the stored work
        // spec, lists only the advertised mirror.
        WorkInfo work = downloadWork();
        assertArrayEquals(new String[]{MIRROR}, WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.getId().toString()).input.getStringArray("urls"));
        // The mirror is not reachable from here: every route is tried, and the banner returns to "update".
        Waits.until(() -> downloadWork().getState().isFinished(), 60_000);
        // With the mirror refused off the tunnel, the work finishes as failed and dl_note records
        // the refusal and its host.
        assertEquals("failed", app.getSharedPreferences("update", 0).getString("dl_state", null));
        assertEquals("REFUSED off-tunnel mirror-a.example", app.getSharedPreferences("update", 0).getString("dl_note", null));
        activity.refreshUi();
        assertEquals(app.getString(R.string.update_available), activity.updateBanner.getText().toString());
    }

    @Test
    public void theTvBannerStartsTheDownloadWork() throws Exception {
        offerUpdateWithDays();
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        tv.refreshUi();
        // The TV update button shows once the offer and paid days are stored, and its click
        // enqueues the same unique work.
        assertEquals(View.VISIBLE, tv.updateButton.getVisibility());
        tv.updateButton.performClick();
        assertNotNull(downloadWork());
    }

    @Test
    public void theReleaseNoticeTapShowsTheUpdateBanner() throws Exception {
        AccountStore.loadOrRefresh(app, false);
        controlPlane.offerUpdate("24321326", List.of(MIRROR));
        controlPlane.grantDays(AccountStore.loadInstallToken(app), 30);
        // POST_NOTIFICATIONS is granted so NoticeWorker can post; the notice is then read by its
        // id 3 and its content intent relaunched.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestListenableWorkerBuilder.from(app, NoticeWorker.class).build().startWork().get();
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        // The activity is started with the intent saved in the notice's PendingIntent, as a tap
        // would.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        Waits.until(() -> tapped.updateBanner.getVisibility() == View.VISIBLE, 20_000);
        assertEquals(app.getString(R.string.update_available), tapped.updateBanner.getText().toString());
    }

    @Test
    public void aDownloadResumesWithRangeAndTheCheckedApkGoesToPackageInstaller() throws Exception {
        File target = new File(app.getCacheDir(), "vseti-update.apk");
        // The target path is registered as this package at the offered version, and the 5000
        // returned bytes are what the server serves.
        byte[] apk = makeApk(target, 24321326);
        // The first reply breaks off after 1000 bytes.
        controlPlane.serveApk(apk, 1000);
        UpdateDownloadWorker worker = TestListenableWorkerBuilder.from(app, UpdateDownloadWorker.class).build();
        // Both fetches use the same request, so the second continues the file the first left
        // behind.
        DownloadRequest attempt = new DownloadRequest(controlPlane.baseUrl() + "/update/vseti.apk", TunnelRoute.TUNNEL);

        // The reply stops after 1000 bytes: fetch returns STALLED, keeps those bytes on disk, and
        // records 1000 as dl_bytes and the full 5000 as dl_total.
        assertEquals(Outcome.STALLED, UpdateDownloader.fetch(worker, app, attempt, target));
        assertEquals(1000, target.length());
        assertEquals(1000, app.getSharedPreferences("update", 0).getLong("dl_bytes", 0));
        assertEquals(apk.length, app.getSharedPreferences("update", 0).getLong("dl_total", 0));

        // The second fetch asks only for the remaining 4000 bytes; the joined file must equal the
        // served array byte for byte.
        assertEquals(Outcome.OK, UpdateDownloader.fetch(worker, app, attempt, target));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(UpdateDownloadWorker.NOTIFICATION_ID));

        // Once verified, the file goes into exactly one installer session, for this app's own
        // package.
        UpdateDownloaderKt.onDownloadVerified(app, target);
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());

        // A failed install shows a toast.
        new UpdateSessionReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anApkThatIsNoNewerBuildIsABadFile() throws Exception {
        File target = new File(app.getCacheDir(), "vseti-update.apk");
        // This file carries version 24321325, one below the 24321326 used elsewhere; fetch reports
        // it as BAD_FILE and the check names it DOWNGRADE.
        controlPlane.serveApk(makeApk(target, 24321325), -1);
        UpdateDownloadWorker worker = TestListenableWorkerBuilder.from(app, UpdateDownloadWorker.class).build();
        assertEquals(Outcome.BAD_FILE, UpdateDownloader.fetch(worker, app,
                new DownloadRequest(controlPlane.baseUrl() + "/update/vseti.apk", TunnelRoute.TUNNEL), target));
        assertEquals(ApkCheckResult.DOWNGRADE, ApkChecks.checkDownloadedApk(app, target));
    }

    @Test
    public void theAllowListTakesHttpsMirrorsOnlyAndTheWorkerFetchesNothingElse() throws Exception {
        // Accepted: https URLs on the default port, written out or not, with the host in any
        // letter case, including a host one label under the CDN domain.
        assertTrue(Params.Companion.isAllowedApkUrl(MIRROR));
        assertTrue(Params.Companion.isAllowedApkUrl("https://zone-1.b-cdn.net/vseti.apk"));
        assertTrue(Params.Companion.isAllowedApkUrl("https://MIRROR-B.example:443/a.apk"));
        // Rejected: plain http, another port, user info before the host, two labels under the CDN
        // domain, and an accepted host with another domain appended.
        assertFalse(Params.Companion.isAllowedApkUrl("http://mirror-a.example/vseti.apk"));
        assertFalse(Params.Companion.isAllowedApkUrl("https://mirror-a.example:8443/vseti.apk"));
        assertFalse(Params.Companion.isAllowedApkUrl("https://user@mirror-a.example/vseti.apk"));
        assertFalse(Params.Companion.isAllowedApkUrl("https://a.b.b-cdn.net/vseti.apk"));
        assertFalse(Params.Companion.isAllowedApkUrl("https://mirror-a.example.evil.test/vseti.apk"));

        controlPlane.serveApk(makeApk(new File(app.getCacheDir(), "vseti-update.apk"), 24321326), -1);
        // The worker is handed only the control plane's own URL, which the allow list does not
        // take.
        UpdateDownloadWorker worker = TestListenableWorkerBuilder.from(app, UpdateDownloadWorker.class)
                .setInputData(new Data.Builder().putStringArray("urls", new String[]{controlPlane.baseUrl() + "/update/vseti.apk"}).build())
                .build();
        // The work still returns success, but nothing is recorded in dl_last_url or dl_state and
        // no installer session opens.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        SharedPreferences update = app.getSharedPreferences("update", 0);
        assertNull(update.getString("dl_last_url", null));
        assertNull(update.getString("dl_state", null));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void shareOffersTheInstalledApkThroughTheFileProvider() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File installed = File.createTempFile("base", ".apk");
        Files.write(installed.toPath(), new byte[]{1, 2, 3});
        // Points the app's sourceDir at a three-byte temporary file so the shared copy can be
        // compared.
        activity.getApplicationInfo().sourceDir = installed.getPath();

        Button share = null;
        for (View v : views(activity.getWindow().getDecorView())) {
            // Scans every view for the button labelled share_app; if none exists, share stays null
            // and the click below throws.
            if (v instanceof Button && app.getString(R.string.share_app).contentEquals(((Button) v).getText())) share = (Button) v;
        }
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent, which carries the APK MIME type and a content URI
        // from the app's FileProvider authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/vnd.android.package-archive", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ai.zalvara.vseti.fileprovider", stream.getAuthority());
        // The file shared is a copy of the installed APK in cache/share/vseti.apk.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(new File(app.getCacheDir(), "share"), "vseti.apk").toPath()));
    }

    private void offerUpdateWithDays() throws Exception {
        controlPlane.offerUpdate("24321326", List.of(MIRROR));
        // The first load creates the account whose token receives the days; the forced reload then
        // fetches the account with the offer and days in place.
        AccountStore.loadOrRefresh(app, false);
        controlPlane.grantDays(AccountStore.loadInstallToken(app), 30);
        AccountStore.loadOrRefresh(app, true);
    }

    private WorkInfo downloadWork() {
        List<WorkInfo> infos;
        try {
            infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-download").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Returns null when the unique work was never enqueued; a failed lookup fails the test.
        return infos.isEmpty() ? null : infos.get(0);
    }

    private static List<View> views(View root) {
        // Pre-order: the root first, then each child's subtree in child order.
        List<View> all = new java.util.ArrayList<>();
        all.add(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
        }
        return all;
    }

    /**
     * The installer bytes the stand-in serves (5000 of them); Robolectric's package manager is told
     * that the file at [target] is this package at [versionCode], as parsing it would find.
     */
    private byte[] makeApk(File target, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getPath(), info);
        byte[] bytes = new byte[5000];
        // Seeding with the version code gives the same bytes for the same version on every call.
        new java.util.Random(versionCode).nextBytes(bytes);
        return bytes;
    }
}
