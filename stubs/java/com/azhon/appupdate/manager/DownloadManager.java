/*
 * Stand-in for io.github.azhon:appupdate (not served by the registry), with the members
 * AppUpdateDialog calls: downloads apkUrl into the app's cache folder on a background thread,
 * reports progress to the listener on the main thread, shows a progress notification when asked,
 * and on completion opens the package installer through the app's FileProvider
 * (authority <package>.appupdate.fileprovider).
 */
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.azhon.appupdate.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadManager {
    private static final String CHANNEL_ID = "app_update";
    private static final int NOTIFICATION_ID = 1011;

    private final Builder b;
    private final Handler main = new Handler(Looper.getMainLooper());

    private DownloadManager(Builder b) {
        this.b = b;
    }

    public void download() {
        final Context ctx = b.context;
        final File apk = new File(ctx.getCacheDir(), b.apkName);
        if (b.showBgdToast) Toast.makeText(ctx, "正在后台下载新版本…", Toast.LENGTH_SHORT).show();
        post(() -> { if (b.listener != null) b.listener.start(); });
        // In this stub the download runs on a plain background thread, whereas the library runs it
        // in its own service.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(b.apkUrl).openConnection();
                int total = c.getContentLength();
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[16 * 1024];
                    int n, done = 0, lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        int pct = total > 0 ? (int) (done * 100L / total) : -1;
                        if (pct != lastPct) {
                            lastPct = pct;
                            final int max = total, cur = done;
                            post(() -> progress(max, cur));
                        }
                    }
                } finally {
                    c.disconnect();
                }
                post(() -> finished(apk));
            } catch (Throwable e) {
                post(() -> failed(e));
            }
        }, "apk-download").start();
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private void progress(int max, int cur) {
        if (b.listener != null) b.listener.downloading(max, cur);
        if (b.showNotification) notify(max > 0 ? (int) (cur * 100L / max) : 0, max <= 0, "正在下载新版本");
    }

    private void finished(File apk) {
        if (b.showNotification) NotificationManagerCompat.from(b.context).cancel(NOTIFICATION_ID);
        if (b.listener != null) b.listener.done(apk);
        if (b.jumpInstallPage) {
            Context ctx = b.context;
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".appupdate.fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(install);
        }
    }

    private void failed(Throwable e) {
        if (b.showNotification) NotificationManagerCompat.from(b.context).cancel(NOTIFICATION_ID);
        if (b.listener != null) b.listener.error(e);
    }

    private void notify(int pct, boolean indeterminate, String text) {
        Context ctx = b.context;
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
        }
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(b.smallIcon)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setProgress(100, pct, indeterminate)
                .build());
        } catch (SecurityException ignored) {
            // No notification permission: the download goes on without one.
        }
    }

    public static final class Builder {
        final Context context;
        String apkUrl = "";
        String apkName = "update.apk";
        int smallIcon = android.R.drawable.stat_sys_download;
        boolean showNotification = true;
        boolean showBgdToast = true;
        boolean jumpInstallPage = true;
        boolean forcedUpgrade = false;
        OnDownloadListener listener;

        public Builder(Activity activity) {
            this.context = activity.getApplicationContext();
        }

        public Builder apkUrl(String url) { this.apkUrl = url; return this; }

        public Builder apkName(String name) { this.apkName = name; return this; }

        public Builder smallIcon(int icon) { this.smallIcon = icon; return this; }

        public Builder showNotification(boolean show) { this.showNotification = show; return this; }

        public Builder showBgdToast(boolean show) { this.showBgdToast = show; return this; }

        public Builder jumpInstallPage(boolean jump) { this.jumpInstallPage = jump; return this; }

        public Builder forcedUpgrade(boolean forced) { this.forcedUpgrade = forced; return this; }

        public Builder onDownloadListener(OnDownloadListener l) { this.listener = l; return this; }

        public DownloadManager build() { return new DownloadManager(this); }
    }
}
