/*
 * Fills the about-platform sheet from a PlatformInfoDto: app name, version, description, contact
 * email and three detail rows. bind shows the cached copy at once, then fetches from the server
 * and binds again over it, so the same views can be filled twice. A built-in default is used only
 * when both sources return null. Each detail row opens its URL in a browser when one is set,
 * otherwise it shows its text through showInfoDialog.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.PlatformInfoDto

object AboutPlatformBinder {

    // Shows cached info first, then refreshes from the server; returns whether the refresh succeeded.
    suspend fun bind(root: View, userId: Int): Boolean {
        val cached = ProfileExtrasRepository.getCachedPlatformInfo(userId)
        if (cached != null) root.context.bindPlatform(root, cached)
        val remote = ProfileExtrasRepository.fetchPlatformInfoRemote(userId)
        // A successful fetch overwrites whatever cached data was shown, and it is the only case
        // that returns true.
        if (remote != null) { root.context.bindPlatform(root, remote); return true }
        // Reached only when the fetch returned null. The hardcoded default is bound only if
        // nothing was cached, and false is returned either way so the caller can offer a retry.
        if (cached == null) root.context.bindPlatform(root, PlatformInfoDto(appName = "AI背单词", version = ClientContext.getAppVersion(), description = "基于 AI 的智能记忆工具，帮助你高效学习英语词汇。", contactEmail = "support@mail.example"))
        return false
    }

    private fun Context.bindPlatform(root: View, info: PlatformInfoDto) {
        root.findViewById<ImageView>(R.id.ivPlatLogo).apply {
            setImageDrawable(packageManager.getApplicationIcon(packageName))
            // The corner radius is 16dp converted to pixels; at density 2.0 it is 32px.
            val r = this@bindPlatform.resources.displayMetrics.density * 16f
            // The outline is computed from the view's current width and height, so the rounding
            // follows later size changes.
            outlineProvider = object : ViewOutlineProvider() { override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(0, 0, view.width, view.height, r) } }
            clipToOutline = true
        }
        root.findViewById<TextView>(R.id.tvPlatName).text = info.appName.ifBlank { "AI背单词" }
        val ver = info.version.takeIf { it.isNotBlank() } ?: ClientContext.getAppVersion()
        root.findViewById<TextView>(R.id.tvPlatVersion).text = "v$ver · 智能记忆，高效学习"
        root.findViewById<TextView>(R.id.tvPlatDesc).text = info.description.ifBlank { "基于 AI 的智能记忆工具，帮助你高效学习英语词汇。" }
        val email = info.contactEmail.ifBlank { "support@mail.example" }
        root.findViewById<TextView>(R.id.tvPlatEmail).text = email
        // runCatching swallows the ActivityNotFoundException thrown when no installed app handles
        // mailto, so a tap then does nothing.
        val emailClick = View.OnClickListener { runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) } }
        root.findViewById<View>(R.id.dividerEmail).setOnClickListener(emailClick)
        root.findViewById<TextView>(R.id.tvPlatEmail).setOnClickListener(emailClick)
        val container = root.findViewById<LinearLayout>(R.id.platDetailsContainer)
        // The container is cleared first because bind can call this twice; without it, the rows
        // from the cached pass and the remote pass would stack to six.
        container.removeAllViews()
        addPlatformRow(container, "📄 ${getString(R.string.about_user_agreement)}", info.userAgreementUrl, info.userAgreement)
        addPlatformRow(container, "🛡 ${getString(R.string.about_privacy_policy)}", info.privacyPolicyUrl, info.privacyPolicy)
        addPlatformRow(container, "📋 ${getString(R.string.about_about_us)}", info.aboutUsUrl, info.aboutUs)
    }

    private fun Context.addPlatformRow(container: LinearLayout, title: String, url: String?, content: String?) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_about_platform_row, container, false)
        row.findViewById<TextView>(R.id.tvPlatDetailTitle).text = title
        row.setOnClickListener {
            // A non-blank URL takes priority. The stored content is shown in a dialog only when
            // the URL is null or blank.
            if (!url.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            else showInfoDialog(this, title, content)
        }
        container.addView(row)
    }

    internal fun showInfoDialog(context: Context, title: String, content: String?) {
        // Null or blank content gives a toast instead of an empty dialog.
        if (content.isNullOrBlank()) { ToastUtils.showToast(context, "内容暂未配置"); return }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(content)
        builder.setPositiveButton("关闭", null)
        builder.show().apply {
            // The message TextView only exists after show(). Linkify turns web URLs into links,
            // and LinkMovementMethod is needed for taps on them to open.
            findViewById<TextView>(android.R.id.message)?.let { Linkify.addLinks(it, Linkify.WEB_URLS); it.movementMethod = LinkMovementMethod.getInstance() }
        }
    }
}
