/*
 * Supplies the SQL for Room's shared, reusable statements: kind picks one of six texts that delete
 * cached list pages or pronunciation rows, or refresh a row's lastUsedAt. Callers acquire the
 * statement, bind by position and then release it.
 */
package app.cache.query;

import androidx.room.SharedSQLiteStatement;

import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

public final class CacheDeleteAdapter extends SharedSQLiteStatement {
    // Selects which delete or update statement this adapter prepares
    public final int kind;

    public CacheDeleteAdapter(SmartDictDatabase_Impl database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected final String createQuery() {
        switch (this.kind) {
            case 0:
                return "DELETE FROM knowledge_list_page WHERE userId = ?";
            case 1:
                return "DELETE FROM pron_eval WHERE id = ?";
            case 2:
                return "DELETE FROM pron_eval WHERE wordKey = ?";
            case 3:
                return "UPDATE pron_eval SET lastUsedAt = ? WHERE wordKey = ?";
            case 4:
                return "DELETE FROM word_list_page WHERE userId = ?";
            // Any kind other than 0 to 4, for example 5 or -1, lands here.
            default:
                return "DELETE FROM word_list_page WHERE cacheKey = ?";
        }
    }
}
