/*
 * Shows an update prompt for the release passed in the fragment arguments, then downloads that
 * release's APK through the azhon DownloadManager. onCreate and onStart lock the dialog open when
 * the release is forced, and onViewCreated fills in the text and wires the two buttons.
 * startDownload then splits by mode. An optional update starts a notification-only download and
 * closes the dialog. A forced update hides the buttons and reports progress through a listener.
 * The downloading flag stops repeat taps and is cleared only by the listener's error callback.
 */
package com.velnonex.smartdict.profile

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.azhon.appupdate.listener.OnDownloadListener
import com.azhon.appupdate.manager.DownloadManager
import com.google.android.material.button.MaterialButton
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.AppUpdateReleaseDto
import java.io.File
import kotlin.math.roundToInt

class AppUpdateDialog : DialogFragment() {

    /**
     * Resolved on first use, which is the isForceUpdate call in onCreate, so a missing or wrongly
     * typed argument fails as soon as the dialog is created.
     */
    private val release: AppUpdateReleaseDto by lazy {
        // AppUpdateChecker puts the release in as a Serializable.
        @Suppress("DEPRECATION")
        requireArguments().getSerializable(ARG_RELEASE) as? AppUpdateReleaseDto
            ?: throw IllegalStateException("缺少 release 参数")
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var btnPrimary: MaterialButton
    private lateinit var btnSecondary: MaterialButton
    /**
     * Set true on the first startDownload call, so further taps return at once until a forced
     * download reports an error.
     */
    private var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_SmartDict_UpdateDialog)
        // For a forced release this stops back presses and outside taps from dismissing the
        // dialog; onStart adds the key and touch guards on the Dialog itself.
        isCancelable = !isForceUpdate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_app_update, container, false)

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val screenWidth = resources.displayMetrics.widthPixels
            // The window takes 86% of the screen width, so a 1080px screen gives round(928.8) =
            // 929px.
            setLayout((screenWidth * 0.86f).roundToInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        if (isForceUpdate()) {
            dialog?.setCanceledOnTouchOutside(false)
            // Returning true for KEYCODE_BACK consumes the key, so the dialog stays open; other
            // keys return false and pass on as usual.
            dialog?.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvTitle: TextView = view.findViewById(R.id.tvUpdateTitle)
        val tvVersion: TextView = view.findViewById(R.id.tvUpdateVersion)
        val tvDesc: TextView = view.findViewById(R.id.tvUpdateDesc)
        btnPrimary = view.findViewById(R.id.btnUpdateNow)
        btnSecondary = view.findViewById(R.id.btnUpdateLater)
        progressBar = view.findViewById(R.id.progressDownload)
        tvProgress = view.findViewById(R.id.tvDownloadProgress)

        tvTitle.text = "发现新版本"
        // The size suffix is omitted when the size is unknown or zero, rather than showing an
        // empty value.
        val sizePart = if (release.apkSize > 0) " · ${formatApkSize(release.apkSize)}" else ""
        // When versionName is blank, versionCode 42 is shown as "v42".
        val versionLabel = release.versionName.ifBlank { "v${release.versionCode}" }
        tvVersion.text = "$versionLabel$sizePart"
        tvDesc.text = release.description.ifBlank { "修复了一些已知问题，提升使用体验。" }

        btnPrimary.text = if (isForceUpdate()) "开始更新" else "立即更新"
        btnSecondary.text = if (isForceUpdate()) "停止使用" else "以后再说"

        btnPrimary.setOnClickListener { startDownload() }
        // A forced update can't be skipped: "停止使用" leaves the app.
        btnSecondary.setOnClickListener { if (isForceUpdate()) activity?.finishAffinity() else dismissAllowingStateLoss() }
    }

    private fun formatApkSize(bytes: Long): String {
        if (bytes <= 0) return ""
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        // For example, 5,242,880 bytes gives 5120 KB and 5.0 MB, shown as "5.0MB". 512,000 bytes
        // gives 500 KB and about 0.49 MB, shown as "500KB".
        return if (mb >= 1.0) "%.1fMB".format(mb) else "%.0fKB".format(kb)
    }

    fun startDownload() {
        if (downloading) return
        downloading = true
        val host = activity ?: return
        // An optional update runs in the background with no listener, so its progress appears only
        // in the notification.
        if (!isForceUpdate()) {
            ToastUtils.showToast(host, "已开始下载，可在通知栏查看进度")
            startAzhonDownload(withProgress = false)
            dismissAllowingStateLoss()
            return
        }
        // Hiding both buttons leaves a forced update with no way out while it downloads; the error
        // callback shows them again.
        btnPrimary.visibility = View.GONE
        btnSecondary.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        tvProgress.visibility = View.VISIBLE
        tvProgress.text = "正在下载中…"
        startAzhonDownload(withProgress = true)
    }

    fun isForceUpdate(): Boolean {
        return release.forceUpdate
    }

    private fun startAzhonDownload(withProgress: Boolean) {
        val host = activity ?: return
        // A listener is built only for the forced path, because only that path keeps the dialog
        // and its views on screen.
        val listener = if (withProgress)
            object : OnDownloadListener {
                override fun downloading(total: Int, current: Int) {
                    updateProgress(total, current)
                }
                override fun done(apk: File) {
                    progressBar.isIndeterminate = false
                    progressBar.progress = 100
                    tvProgress.text = "下载完成，正在安装…"
                }
                override fun error(e: Throwable) {
                    downloading = false
                    progressBar.visibility = View.GONE
                    tvProgress.visibility = View.GONE
                    btnPrimary.visibility = View.VISIBLE
                    btnSecondary.visibility = View.VISIBLE
                    context?.let { ToastUtils.showToast(it, "下载失败，请重试") }
                }
                // At start the total is 0, so updateProgress switches the bar to indeterminate
                // mode.
                override fun start() { updateProgress(0, 0) }
                override fun cancel() { }
            }
        else null

        // Each release gets its own file name, for example versionCode 42 gives smartdict_42.apk.
        val builder = DownloadManager.Builder(host)
            .apkUrl(release.downloadUrl)
            .apkName("smartdict_${release.versionCode}.apk")
            .smallIcon(android.R.drawable.stat_sys_download)
            .showNotification(true)
            .showBgdToast(false)
            .jumpInstallPage(true)
            .forcedUpgrade(withProgress)
        listener?.let { builder.onDownloadListener(it) }
        builder.build().download()
    }

    private fun updateProgress(total: Int, current: Int) {
        // A total of zero or less means the size is not known yet, so the bar runs indeterminate
        // with no percentage.
        if (total <= 0) {
            progressBar.isIndeterminate = true
            tvProgress.text = "正在下载中…"
        } else {
            progressBar.isIndeterminate = false
            // Multiplying by 100f keeps the math in Float, so large byte counts do not overflow
            // Int. For example, 500,000 of 2,000,000 gives 25%, and the result is clamped to
            // 0..100.
            val progress = (current * 100f / total).roundToInt().coerceIn(0, 100)
            progressBar.progress = progress
            tvProgress.text = "正在下载中… $progress%"
        }
    }

    companion object {
        private const val ARG_RELEASE = "release"
    }
}
