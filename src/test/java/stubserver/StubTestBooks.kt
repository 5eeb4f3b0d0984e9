/*
 * Adds a generated platform book straight into the running replacement server. It reads the
 * server's private store field by reflection and holds the store's lock while the book and its
 * words pg001 upward are written in order.
 */
package stubserver

/** Test data: a platform book larger than one page of 200, added to the running replacement server. */
object StubTestBooks {
    fun addBook(server: StubServer, code: String, size: Int) {
        val store = StubServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server) as Store
        synchronized(store) {
            // A code that exists already is left as is, so the book keeps the size it was first
            // given.
            if (store.books.containsKey(code)) return
            val book = Store.Book().apply { id = 900 + store.books.size; this.code = code; name = code }
            for (i in 1..size) {
                val w = Store.Word().apply { id = store.words.size + 1; spell = "pg%03d".format(i); uk = ""; us = ""; zhDefs = mutableListOf("第${i}词") }
                store.words[w.id] = w
                store.bySpell[w.spell] = w
                book.words.add(w.spell)
                book.wordIds.add(w.id)
                book.sortOf[w.id] = i
            }
            store.books[code] = book
        }
    }
}
