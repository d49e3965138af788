package ai.zalvara.tunnel

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import java.io.File

object UpdateDownloader {
    /** One download attempt into [file] (UpdateDownloadTask, variant 1; it never suspends). */
    @JvmStatic
    fun fetch(worker: UpdateDownloadWorker, context: Context, attempt: DownloadRequest, file: File): Outcome =
        UpdateDownloadTask(worker, context, attempt, file, null).invokeSuspend(Unit) as Outcome
}

object ApkChecks {
    /**
     * A file that does not parse as an APK reads as TRUNCATED (the download may resume); then the
     * package name, a version above the installed one and the installed signer are required.
     */
    @JvmStatic
    fun checkDownloadedApk(context: Context, file: File): ApkCheckResult {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return ApkCheckResult.TRUNCATED
        if (archive.packageName != context.packageName) return ApkCheckResult.WRONG_PACKAGE
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        if (archive.longVersionCode <= installed.longVersionCode) return ApkCheckResult.DOWNGRADE
        if (signers(archive) != signers(installed)) return ApkCheckResult.WRONG_SIGNER
        return ApkCheckResult.OK
    }

    private fun signers(info: PackageInfo): Set<String> =
        info.signingInfo?.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet()
}

/**
 * Hands the checked APK to a PackageInstaller session. The result comes to UpdateSessionReceiver;
 * its PendingIntent is mutable because the installer adds the status extras.
 */
fun onDownloadVerified(context: Context, file: File) {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(context.packageName)
    val sessionId = installer.createSession(params)
    installer.openSession(sessionId).use { session ->
        file.inputStream().use { input ->
            session.openWrite("vseti-update.apk", 0, file.length()).use { output ->
                input.copyTo(output)
                session.fsync(output)
            }
        }
        val status = PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, UpdateSessionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        session.commit(status.intentSender)
    }
}

/** Runs the download as foreground work under the progress notification (its own id, which the download updates). */
suspend fun showDownloadForeground(worker: CoroutineWorker, notification: Notification) {
    worker.setForeground(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(UpdateDownloadWorker.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(UpdateDownloadWorker.NOTIFICATION_ID, notification)
        },
    )
}
