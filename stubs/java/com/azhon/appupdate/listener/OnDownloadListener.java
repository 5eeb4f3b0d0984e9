/*
 * Stand-in for io.github.azhon:appupdate (not served by the registry): the download callbacks that
 * AppUpdateDialog implements. See manager/DownloadManager.
 */
package com.azhon.appupdate.listener;

import java.io.File;

public interface OnDownloadListener {
    void start();

    void downloading(int max, int progress);

    void done(File apk);

    void cancel();

    void error(Throwable e);
}
