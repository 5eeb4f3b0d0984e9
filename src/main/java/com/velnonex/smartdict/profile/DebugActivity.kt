/*
 * Shows a read-only diagnostics screen. onCreate builds the diagnostics text once through
 * ClientDiagnostics, keeps it in displayText and shows it. The toolbar's copy item puts that same
 * stored text on the clipboard, and the navigation button closes the activity.
 */
package com.velnonex.smartdict.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils

class DebugActivity : AppCompatActivity() {

    /**
     * Filled once in onCreate, so the copy action copies exactly the text on screen and never
     * rebuilds the diagnostics.
     */
    private var displayText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_dict_debug)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener { onMenuItemClicked(this, it) }

        val tvContent = findViewById<TextView>(R.id.tv_content)
        val diag = ClientDiagnostics.buildDiagnostics()
        displayText = diag.displayText
        tvContent.text = displayText
    }

    companion object {
        @Suppress("SameReturnValue")
        internal fun onMenuItemClicked(host: DebugActivity, item: MenuItem): Boolean {
            // The copy item is consumed even when nothing is copied. Any other item returns false
            // so normal menu handling goes on.
            if (item.itemId == R.id.menu_copy) {
                // Blank diagnostics are neither copied nor announced by a toast.
                if (host.displayText.isNotBlank()) {
                    val cm = host.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("debug", host.displayText))
                    ToastUtils.showToast(host, host.getString(R.string.copied_to_clipboard))
                }
                return true
            }
            return false
        }
    }
}
