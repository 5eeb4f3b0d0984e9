/*
 * Runs a Room read query prepared elsewhere and turns its cursor into a result for the owner DAO.
 * Kinds 0, 1 and 3 yield one Integer taken from the first column of the first row. Kinds 2, 4 and
 * every other value yield a list of PronEvalEntity rows. The SQL and its arguments arrive already
 * bound in the RoomSQLiteQuery, so the branches differ only in how they read the cursor. Each
 * call() releases the query back to Room's pool, so one instance serves one call.
 */
package app.cache.query;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import com.velnonex.smartdict.storage.cache.PronEvalEntity;
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;

import app.pronunciation.RoomPronEvalDao;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class PronEvalQueryCallable implements Callable {
    /**
     * Kinds 0, 1 and 3 read a single integer; kinds 2, 4 and anything else read entity rows.
     */
    public final int kind;
    public final RoomPronEvalDao owner;
    /**
     * Once passed in, this query belongs to the callable: call() releases it, after which it must
     * not be bound or run again.
     */
    public final RoomSQLiteQuery statement;

    /**
     * The caller chooses kind to match what the bound query returns, either a single value or full
     * pron_eval rows.
     */
    public PronEvalQueryCallable(RoomPronEvalDao owner, RoomSQLiteQuery statement, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        // Each branch closes the cursor and then releases the statement in finally, so both
        // run whether reading returns or throws.
        switch (this.kind) {
            case 0:
                SmartDictDatabase_Impl database = (SmartDictDatabase_Impl) this.owner.store;
                RoomSQLiteQuery query = this.statement;
                // Passing false asks Room not to copy the cursor into memory first, and the null
                // cancellation signal means the query cannot be cancelled.
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    // moveToFirst is false on an empty result, which yields 0; otherwise the first
                    // row's first column is read, so a single row holding 7 returns Integer 7.
                    return Integer.valueOf(cursor.moveToFirst() ? cursor.getInt(0) : 0);
                } finally {
                    cursor.close();
                    query.release();
                }
            // Same single-integer read as case 0; only the query the owner bound differs.
            case 1:
                SmartDictDatabase_Impl database2 = (SmartDictDatabase_Impl) this.owner.store;
                RoomSQLiteQuery query2 = this.statement;
                Cursor cursor2 = DBUtil.query(database2, query2, false, null);
                try {
                    return Integer.valueOf(cursor2.moveToFirst() ? cursor2.getInt(0) : 0);
                } finally {
                    cursor2.close();
                    query2.release();
                }
            // Maps every row of the result to a PronEvalEntity and returns them in cursor order.
            case 2:
                SmartDictDatabase_Impl database3 = (SmartDictDatabase_Impl) this.owner.store;
                RoomSQLiteQuery query3 = this.statement;
                Cursor cursor3 = DBUtil.query(database3, query3, false, null);
                try {
                    // Each column index comes from getColumnIndexOrThrow with the column name, once before the loop
                    // rather than per row.
                    int idIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "id");
                    int wordKeyIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "wordKey");
                    int wordIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "word");
                    int roundIndexIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "roundIndex");
                    int createdAtIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "createdAt");
                    int lastUsedAtIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "lastUsedAt");
                    int overallIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "overall");
                    int accuracyIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "accuracy");
                    int fluencyIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "fluency");
                    int integrityIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "integrity");
                    int standardIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "standard");
                    int tipIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "tip");
                    int weakSyllableIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "weakSyllable");
                    int audioPathIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "audioPath");
                    // If any of the fifteen names is missing from the result,
                    // getColumnIndexOrThrow throws here, so the query must select all of them, in
                    // any order.
                    int rawXmlIdx = CursorUtil.getColumnIndexOrThrow(cursor3, "rawXml");
                    // getCount presizes the list; an empty result returns an empty list, never
                    // null.
                    ArrayList rows = new ArrayList(cursor3.getCount());
                    // A fresh cursor sits before the first row, so the first moveToNext lands on
                    // row 0, and the loop ends after the last row.
                    while (cursor3.moveToNext()) {
                        long id = cursor3.getLong(idIdx);
                        String wordKey = cursor3.getString(wordKeyIdx);
                        String word = cursor3.getString(wordIdx);
                        int roundIndex = cursor3.getInt(roundIndexIdx);
                        long createdAt = cursor3.getLong(createdAtIdx);
                        long lastUsedAt = cursor3.getLong(lastUsedAtIdx);
                        int overall = cursor3.getInt(overallIdx);
                        int accuracy = cursor3.getInt(accuracyIdx);
                        int fluency = cursor3.getInt(fluencyIdx);
                        int integrity = cursor3.getInt(integrityIdx);
                        int standard = cursor3.getInt(standardIdx);
                        // tip and weakSyllable are the only columns checked with isNull, so a NULL
                        // there becomes a Java null; the other columns are read directly.
                        String tip = cursor3.isNull(tipIdx) ? null : cursor3.getString(tipIdx);
                        String weakSyllable = cursor3.isNull(weakSyllableIdx) ? null : cursor3.getString(weakSyllableIdx);
                        // The arguments follow the column order of the pron_eval insert in
                        // CacheEntityInsertAdapter, with id first and rawXml last.
                        rows.add(new PronEvalEntity(id, wordKey, word, roundIndex, createdAt, lastUsedAt, overall, accuracy, fluency, integrity, standard, tip,
                                weakSyllable, cursor3.getString(audioPathIdx), cursor3.getString(rawXmlIdx)));
                    }
                    // The list is raw-typed, and callers receive it as an Object from call().
                    return rows;
                } finally {
                    cursor3.close();
                    query3.release();
                }
            // Third single-integer branch, read the same way as cases 0 and 1; a result with no
            // rows gives 0.
            case 3:
                SmartDictDatabase_Impl database4 = (SmartDictDatabase_Impl) this.owner.store;
                RoomSQLiteQuery query4 = this.statement;
                Cursor cursor4 = DBUtil.query(database4, query4, false, null);
                try {
                    return Integer.valueOf(cursor4.moveToFirst() ? cursor4.getInt(0) : 0);
                } finally {
                    cursor4.close();
                    query4.release();
                }
            // Builds the same entity list as case 2, with its own index variables; which rows
            // appear depends only on the bound query.
            case 4:
                SmartDictDatabase_Impl database5 = (SmartDictDatabase_Impl) this.owner.store;
                RoomSQLiteQuery query5 = this.statement;
                Cursor cursor5 = DBUtil.query(database5, query5, false, null);
                try {
                    // Indices are looked up by name, so the column positions in the bound SELECT
                    // need not match the table order.
                    int idIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "id");
                    int wordKeyIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "wordKey");
                    int wordIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "word");
                    int roundIndexIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "roundIndex");
                    int createdAtIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "createdAt");
                    int lastUsedAtIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "lastUsedAt");
                    int overallIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "overall");
                    int accuracyIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "accuracy");
                    int fluencyIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "fluency");
                    int integrityIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "integrity");
                    int standardIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "standard");
                    int tipIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "tip");
                    int weakSyllableIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "weakSyllable");
                    int audioPathIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "audioPath");
                    int rawXmlIdx2 = CursorUtil.getColumnIndexOrThrow(cursor5, "rawXml");
                    // Presized from getCount; with zero rows the loop body never runs and an empty
                    // list comes back.
                    ArrayList rows2 = new ArrayList(cursor5.getCount());
                    while (cursor5.moveToNext()) {
                        long id2 = cursor5.getLong(idIdx2);
                        String wordKey2 = cursor5.getString(wordKeyIdx2);
                        String word2 = cursor5.getString(wordIdx2);
                        int roundIndex2 = cursor5.getInt(roundIndexIdx2);
                        long createdAt2 = cursor5.getLong(createdAtIdx2);
                        long lastUsedAt2 = cursor5.getLong(lastUsedAtIdx2);
                        int overall2 = cursor5.getInt(overallIdx2);
                        int accuracy2 = cursor5.getInt(accuracyIdx2);
                        int fluency2 = cursor5.getInt(fluencyIdx2);
                        int integrity2 = cursor5.getInt(integrityIdx2);
                        int standard2 = cursor5.getInt(standardIdx2);
                        // A NULL in tip or weakSyllable stays null in the entity rather than
                        // becoming an empty string.
                        String tip2 = cursor5.isNull(tipIdx2) ? null : cursor5.getString(tipIdx2);
                        String weakSyllable2 = cursor5.isNull(weakSyllableIdx2) ? null : cursor5.getString(weakSyllableIdx2);
                        rows2.add(new PronEvalEntity(id2, wordKey2, word2, roundIndex2, createdAt2, lastUsedAt2, overall2, accuracy2, fluency2, integrity2, standard2,
                                tip2, weakSyllable2, cursor5.getString(audioPathIdx2), cursor5.getString(rawXmlIdx2)));
                    }
                    return rows2;
                } finally {
                    cursor5.close();
                    query5.release();
                }
            // Any kind outside 0 to 4, for example 5 or -1, falls here and reads entity rows the
            // same way as cases 2 and 4.
            default:
                SmartDictDatabase_Impl database6 = (SmartDictDatabase_Impl) this.owner.store;
                RoomSQLiteQuery query6 = this.statement;
                Cursor cursor6 = DBUtil.query(database6, query6, false, null);
                try {
                    // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException
                    // before the list is created.
                    int idIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "id");
                    int wordKeyIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "wordKey");
                    int wordIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "word");
                    int roundIndexIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "roundIndex");
                    int createdAtIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "createdAt");
                    int lastUsedAtIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "lastUsedAt");
                    int overallIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "overall");
                    int accuracyIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "accuracy");
                    int fluencyIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "fluency");
                    int integrityIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "integrity");
                    int standardIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "standard");
                    int tipIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "tip");
                    int weakSyllableIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "weakSyllable");
                    int audioPathIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "audioPath");
                    int rawXmlIdx3 = CursorUtil.getColumnIndexOrThrow(cursor6, "rawXml");
                    ArrayList rows3 = new ArrayList(cursor6.getCount());
                    // Each iteration reads one row into fifteen values and then advances; the
                    // cursor is never rewound.
                    while (cursor6.moveToNext()) {
                        long id3 = cursor6.getLong(idIdx3);
                        String wordKey3 = cursor6.getString(wordKeyIdx3);
                        String word3 = cursor6.getString(wordIdx3);
                        int roundIndex3 = cursor6.getInt(roundIndexIdx3);
                        long createdAt3 = cursor6.getLong(createdAtIdx3);
                        long lastUsedAt3 = cursor6.getLong(lastUsedAtIdx3);
                        int overall3 = cursor6.getInt(overallIdx3);
                        int accuracy3 = cursor6.getInt(accuracyIdx3);
                        int fluency3 = cursor6.getInt(fluencyIdx3);
                        int integrity3 = cursor6.getInt(integrityIdx3);
                        int standard3 = cursor6.getInt(standardIdx3);
                        // Only these two columns are null-checked; audioPath and rawXml are read
                        // with getString as they are.
                        String tip3 = cursor6.isNull(tipIdx3) ? null : cursor6.getString(tipIdx3);
                        String weakSyllable3 = cursor6.isNull(weakSyllableIdx3) ? null : cursor6.getString(weakSyllableIdx3);
                        // The entity receives the values in pron_eval column order, which is the
                        // same order bind() writes them for kind 1.
                        rows3.add(new PronEvalEntity(id3, wordKey3, word3, roundIndex3, createdAt3, lastUsedAt3, overall3, accuracy3, fluency3, integrity3, standard3,
                                tip3, weakSyllable3, cursor6.getString(audioPathIdx3), cursor6.getString(rawXmlIdx3)));
                    }
                    // Rows come back in the order the cursor gave them; no sorting happens here.
                    return rows3;
                } finally {
                    cursor6.close();
                    // Returns the query to Room's shared pool after the cursor is closed, which
                    // ends this instance's use of statement.
                    query6.release();
                }
        }
    }
}
