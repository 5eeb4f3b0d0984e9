package com.velnonex.smartdict.knowledge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.account.UserServiceImpl
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

object KnowledgeTestSupport {

    /** Runs the main looper until [done] holds; network calls finish on their own threads meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Signs the seeded user lin@example.com in against the replacement server, as the login screen stores it. */
    fun login(): Int {
        TestServer.start()
        val dto = runBlocking { AuthRepository.passwordLogin("lin@example.com", "Smart2025!") }.getOrThrow()
        PropertyStorage.putString("token", dto.token)
        PropertyStorage.putLong(dto.expiresAt, "token_expired")
        PropertyStorage.putInt(dto.user!!.id, "user_id")
        UserServiceImpl.notifyLoginState(true)
        return dto.user!!.id
    }

    /** Each row of the list, bound into a fresh holder: the row's visible texts joined by "|". */
    fun rows(list: RecyclerView): List<String> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { pos ->
            val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(pos))
            adapter.onBindViewHolder(holder, pos)
            texts(holder.itemView).joinToString("|")
        }
    }

    /** The bound holder of one row, for clicking its views. */
    fun holder(list: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.onCreateViewHolder(list, adapter.getItemViewType(pos)).also { adapter.onBindViewHolder(it, pos) }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
