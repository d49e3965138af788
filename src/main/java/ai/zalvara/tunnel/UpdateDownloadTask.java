/*
 * Runs one of two coroutine bodies, picked by constructor: variant 0 calls markSupportRead and
 * clears a pending flag on success, and variant 1 streams an update file to disk over HTTP. The
 * download picks a connection opener from the request's path, resumes from the existing file
 * length with a Range header, and follows at most three redirects by hand, checking each with
 * NetUtils.isAllowedUrl. Progress goes to the "update" preferences and a notification while
 * reading. ApkChecks then judges the finished file before an Outcome is returned.
 */
package ai.zalvara.tunnel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.util.Log;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.NoWhenBranchMatchedException;
import kotlin.ranges.RangesKt;

/**
 * Coroutine body shared by two tasks: marking support messages as read (variant 0)
 * and downloading an update file (variant 1).
 */
public final class UpdateDownloadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Zero selects the support-read body; any other value takes the download path in both create
     * and invokeSuspend.
     */
    public final int variant;
    /**
     * Holds the UpdateDownloadWorker in variant 1; in variant 0 it only receives the scope object
     * passed to create.
     */
    public Object receiver;
    public final Context context;
    /**
     * DownloadRequest in variant 1, ControlPlaneClient in variant 0, cast back per variant
     * wherever it is read.
     */
    public final Object source;
    /**
     * Target File in variant 1; in variant 0, the string passed to markSupportRead.
     */
    public final Object argument;

    /**
     * Builds the download variant; arity 2 matches the Function2 pair of scope and continuation.
     */
    public UpdateDownloadTask(UpdateDownloadWorker updateDownloadWorker, Context context, DownloadRequest attempt, File file, Continuation continuation) {
        super(2, continuation);
        this.variant = 1;
        this.receiver = updateDownloadWorker;
        this.context = context;
        this.source = attempt;
        this.argument = file;
    }

    /**
     * Builds the support-read variant; receiver stays null until create copies the scope into a
     * fresh instance.
     */
    public UpdateDownloadTask(ControlPlaneClient client, String value, Context context, Continuation continuation) {
        super(2, continuation);
        this.variant = 0;
        this.source = client;
        this.argument = value;
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.variant) {
            case 0: {
                UpdateDownloadTask updateDownloadTask = new UpdateDownloadTask((ControlPlaneClient) this.source, (String) this.argument, this.context, continuation);
                updateDownloadTask.receiver = obj;
                return updateDownloadTask;
            }
            default:
                return new UpdateDownloadTask((UpdateDownloadWorker) this.receiver, this.context, (DownloadRequest) this.source, (File) this.argument, continuation);
        }
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((UpdateDownloadTask) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.variant) {
            case 0: {
                // Rethrows if resumed with a failure result; on a normal start obj is Unit.
                ResultKt.throwOnFailure(obj);
                ControlPlaneClient client = (ControlPlaneClient) this.source;
                String value = (String) this.argument;
                Object outcome;
                try {
                    // Catching Throwable turns even unchecked errors from the call into a Failure
                    // value.
                    outcome = client.markSupportRead(value, 0L, 0L);
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                // The flag is cleared only when no Failure came back; commit writes synchronously,
                // so it is stored before the result returns.
                if (!(outcome instanceof Failure)) {
                    SharedPreferences sharedPreferences = this.context.getSharedPreferences("support_read", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("pending", false).commit();
                }
                // A failed request comes back as a Result.Failure and is not thrown.
                return outcome;
            }
            default: {
                // STALLED follows a stop request, a short body, the second ApkChecks value, or an
                // I/O error after body bytes arrived; REFUSED covers no network, bad statuses, bad
                // or too many redirects, errors before any body byte, and any other exception.
                Outcome stalled = Outcome.STALLED;
                Outcome refused = Outcome.REFUSED;
                ResultKt.throwOnFailure(obj);
                UpdateDownloadWorker worker = (UpdateDownloadWorker) this.receiver;
                Context context = this.context;
                DownloadRequest attempt = (DownloadRequest) this.source;
                File file = (File) this.argument;
                Function1 opener;
                // Path ordinal 0 uses SwitchLambda(2) as opener; ordinal 1 binds connections to
                // the Network found by NetUtils and gets no opener when none is found.
                switch (attempt.path.ordinal()) {
                    case 0 -> opener = new SwitchLambda(2);
                    case 1 -> {
                        Network activeNetwork = NetUtils.findActiveNetwork(context);
                        if (activeNetwork != null) {
                            opener = url1 -> NetworkProbeTaskKt.openHttpConnection(activeNetwork, (URL) url1);
                        } else {
                            opener = null;
                        }
                    }
                    default -> throw new NoWhenBranchMatchedException();
                }
                // With no network for path 1, no request is made at all.
                if (opener == null) {
                    return refused;
                }
                // Bytes already on disk become the resume offset; a missing file or a directory
                // starts at 0.
                long downloaded = file.isFile() ? file.length() : 0L;
                String url = attempt.url;
                int hops = 0;
                HttpURLConnection current = null;
                long bodyBytes = 0L;
                try {
                    while (true) {
                        // Each pass is one hop, and the previous hop's connection is dropped
                        // before the next opens.
                        if (current != null) {
                            current.disconnect();
                        }
                        HttpURLConnection connection = (HttpURLConnection) opener.invoke(new URL(url));
                        // A read stalled for 30 s raises SocketTimeoutException, handled near the
                        // end of the method.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        // Redirects are followed by hand so every hop can be checked against the allowlist
                        connection.setInstanceFollowRedirects(false);
                        // Uncompressed, so the reported length matches the bytes written to disk
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        boolean resuming = downloaded > 0L;
                        if (resuming) {
                            // With 1048576 bytes on disk the header becomes bytes=1048576-.
                            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                        }
                        // Assigned before getResponseCode so the finally block still disconnects
                        // it if that call throws.
                        current = connection;
                        int responseCode = current.getResponseCode();
                        if (!UpdateDownloadWorker.redirectCodes.contains(responseCode)) {
                            int responseCode2 = current.getResponseCode();
                            // A 206 counts only when a Range was sent; a 206 to a fresh request is
                            // refused, as is any status other than 200.
                            boolean resumed = responseCode2 == 206 && resuming;
                            if (responseCode2 != 200 && !resumed) {
                                return refused;
                            }
                            // A 200 carries the whole file, so the offset resets and the file is
                            // overwritten, not appended.
                            if (!resumed) {
                                downloaded = 0L;
                            }
                            long contentLengthLong = current.getContentLengthLong();
                            // Content-Length covers only this body, so the offset is added: 1000
                            // on disk plus a 4000-byte body gives 5000; a missing or zero length
                            // gives -1, which disables percentages and the short-body check.
                            long total = contentLengthLong > 0L ? contentLengthLong + downloaded : -1L;
                            context.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("dl_state", "running").putLong("dl_bytes", downloaded).putLong("dl_total", total).apply();
                            // Append mode follows resumed, and both streams close on every exit
                            // from the block, including the early return.
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file, resumed);
                                 InputStream inputStream = current.getInputStream()) {
                                byte[] buffer = new byte[65536];
                                long lastReport = 0L;
                                while (true) {
                                    // -256 is the stop reason of a worker that has not been asked to stop
                                    if (worker.getStopReason() != -256) {
                                        // Checked before each read, so a stop ends the transfer
                                        // within one buffer and leaves the partial file for a
                                        // later resume.
                                        return stalled;
                                    }
                                    int read = inputStream.read(buffer);
                                    // Only -1 means end of stream; a zero-byte read simply loops
                                    // again.
                                    if (read < 0) {
                                        break;
                                    }
                                    fileOutputStream.write(buffer, 0, read);
                                    // bodyBytes counts only bytes received in this run, while
                                    // downloaded also includes the resumed offset.
                                    bodyBytes += read;
                                    downloaded += read;
                                    long now = System.currentTimeMillis();
                                    // lastReport starts at 0, so the first chunk always reports;
                                    // later reports wait until 400 ms have passed.
                                    if (now - lastReport >= 400L) {
                                        context.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("dl_state", "running").putLong("dl_bytes", downloaded).putLong("dl_total", total).apply();
                                        Integer percent;
                                        if (total > 0L) {
                                            // Computed in long arithmetic and capped at 100: 2500
                                            // of 5000 gives 50; an unknown total passes null.
                                            percent = RangesKt.coerceAtMost((int) (100 * downloaded / total), 100);
                                        } else {
                                            percent = null;
                                        }
                                        // Errors from posting the notification are swallowed so
                                        // they cannot abort the download.
                                        try {
                                            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                                            if (notificationManager != null) {
                                                notificationManager.notify(UpdateDownloadWorker.NOTIFICATION_ID, UpdateDownloadWorker.buildProgressNotification(context, percent));
                                            }
                                        } catch (Throwable e) {
                                            ResultKt.createFailure(e);
                                        }
                                        lastReport = now;
                                    }
                                }
                            }
                            // The final count is saved before the checks, so it reflects what
                            // reached disk whatever the result.
                            context.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("dl_state", "running").putLong("dl_bytes", downloaded).putLong("dl_total", total).apply();
                            // A body ending before the expected total is kept as stalled for
                            // resuming; with an unknown total any end of stream counts as
                            // complete.
                            if (total > 0L && downloaded < total) {
                                return stalled;
                            }
                            int ordinal = ApkChecks.checkDownloadedApk(context, file).ordinal();
                            // The first ApkChecks value maps to OK, the second to STALLED, and any
                            // other to BAD_FILE.
                            return ordinal != 0 ? (ordinal != 1 ? Outcome.BAD_FILE : stalled) : Outcome.OK;
                        }
                        // Reached only for redirect statuses; a redirect without Location is
                        // refused.
                        String headerField = current.getHeaderField("Location");
                        if (headerField == null) {
                            return refused;
                        }
                        Object next;
                        try {
                            // A relative Location resolves against the current URL's scheme and
                            // host; a malformed value becomes null and is refused.
                            next = new URL(new URL(url), headerField).toString();
                        } catch (Throwable e) {
                            next = ResultKt.createFailure(e);
                        }
                        if (next instanceof Failure) {
                            next = null;
                        }
                        url = (String) next;
                        if (url == null) {
                            return refused;
                        }
                        if (!NetUtils.isAllowedUrl(url)) {
                            Log.w("UpdateInstaller", "a redirect pointed off the allowlist \u2014 refused");
                            return refused;
                        }
                        // The counter reaches 4 on the fourth redirect and that one is refused, so
                        // at most three redirects are followed.
                        hops++;
                        if (hops > 3) {
                            return refused;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.w("UpdateInstaller", "timed out after " + bodyBytes + " body bytes: " + e.getMessage());
                    // A timeout after body bytes is STALLED so the partial file can resume; before
                    // any body it is REFUSED.
                    return bodyBytes > 0L ? stalled : refused;
                } catch (IOException e) {
                    Log.w("UpdateInstaller", "download failed after " + bodyBytes + " body bytes: " + e.getMessage());
                    return bodyBytes > 0L ? stalled : refused;
                } catch (Exception e) {
                    // Reached by non-I/O exceptions and always refused, however many bytes were
                    // written.
                    Log.w("UpdateInstaller", "download failed: " + e.getMessage());
                    return refused;
                } finally {
                    // Disconnects the last connection on every exit, including returns inside the
                    // loop; disconnect errors are ignored.
                    try {
                        if (current != null) {
                            current.disconnect();
                        }
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
            }
        }
    }
}
