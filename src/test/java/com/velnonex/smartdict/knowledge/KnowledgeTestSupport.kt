package com.velnonex.smartdict.knowledge

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.account.UserServiceImpl
import kotlinx.coroutines.runBlocking

object KnowledgeTestSupport {

    fun waitUntil(done: () -> Boolean) = AccountTestSupport.waitUntil(done)

    /** Signs the seeded user lin@example.com in against the replacement server, as the login screen stores it. */
    fun login(): Int {
        TestServer.start()
        val dto = runBlocking { AuthRepository.passwordLogin("lin@example.com", "Smart2025!") }.getOrThrow()
        AccountTestSupport.storeSession(dto)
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
