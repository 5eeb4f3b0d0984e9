/*
 * Turns cache entities into INSERT statements for Room: Room calls createQuery() once to compile
 * the SQL for this adapter's kind, then bind() for each entity to fill the placeholders by
 * position. Knowledge and word list pages are upserted, while pronunciation evaluations are
 * inserted strictly. One instance serves one table, so an instance built with kind 1 must only
 * receive PronEvalEntity values.
 */
package app.cache.query;

import androidx.room.EntityInsertionAdapter;

import com.velnonex.smartdict.storage.cache.KnowledgeListPageEntity;
import com.velnonex.smartdict.storage.cache.PronEvalEntity;
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;
import com.velnonex.smartdict.storage.cache.WordListPageEntity;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * One class serves three tables; kind picks both the SQL text in createQuery() and the binding
 * order in bind(), so the two switches must stay in step.
 */
public final class CacheEntityInsertAdapter extends EntityInsertionAdapter<Object> {
    // 0: knowledge list pages, 1: pronunciation evaluations, otherwise word list pages
    public final int kind;

    /**
     * kind is fixed at construction, and the compiled statement Room keeps for this adapter
     * matches only that kind.
     */
    public CacheEntityInsertAdapter(SmartDictDatabase_Impl database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected final String createQuery() {
        switch (this.kind) {
            case 0:
                // With OR REPLACE, a row that clashes on a key is deleted before the new one is
                // written, so saving the same page again overwrites it.
                return "INSERT OR REPLACE INTO `knowledge_list_page` (`userId`,`page`,`payloadJson`,`updatedAt`) VALUES (?,?,?,?)";
            case 1:
                // nullif turns a bound id of 0 into NULL: getId() 0 inserts NULL, while 42 inserts
                // 42. OR ABORT makes a key clash fail the statement with an exception instead of
                // replacing a row.
                return "INSERT OR ABORT INTO `pron_eval` (`id`,`wordKey`,`word`,`roundIndex`,`createdAt`,`lastUsedAt`,`overall`,`accuracy`,`fluency`,`integrity`,`standard`,`tip`,`weakSyllable`,`audioPath`,`rawXml`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            default:
                return "INSERT OR REPLACE INTO `word_list_page` (`cacheKey`,`page`,`total`,`itemsJson`,`userId`,`updatedAt`) VALUES (?,?,?,?,?,?)";
        }
    }

    /**
     * Positions bound here follow the column order of the matching SQL in createQuery(); value must be the
     * entity type for this kind or the cast throws ClassCastException.
     */
    protected final void bind(SupportSQLiteStatement statement, Object value) {
        switch (this.kind) {
            case 0:
                KnowledgeListPageEntity entity = (KnowledgeListPageEntity) value;
                statement.bindLong(1, entity.getUserId());
                statement.bindLong(2, entity.getPage());
                statement.bindString(3, entity.getPayloadJson());
                statement.bindLong(4, entity.getUpdatedAt());
                return;
            case 1:
                PronEvalEntity entity2 = (PronEvalEntity) value;
                // Position 1 feeds the nullif(?, 0) wrapper, so an entity carrying id 0 is written
                // with a NULL id.
                statement.bindLong(1, entity2.getId());
                statement.bindString(2, entity2.getWordKey());
                statement.bindString(3, entity2.getWord());
                statement.bindLong(4, entity2.getRoundIndex());
                statement.bindLong(5, entity2.getCreatedAt());
                statement.bindLong(6, entity2.getLastUsedAt());
                statement.bindLong(7, entity2.getOverall());
                statement.bindLong(8, entity2.getAccuracy());
                statement.bindLong(9, entity2.getFluency());
                statement.bindLong(10, entity2.getIntegrity());
                statement.bindLong(11, entity2.getStandard());
                // tip and weakSyllable may be null and are bound with bindNull, since bindString
                // does not accept a null value.
                if (entity2.getTip() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity2.getTip());
                }
                if (entity2.getWeakSyllable() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity2.getWeakSyllable());
                }
                statement.bindString(14, entity2.getAudioPath());
                statement.bindString(15, entity2.getRawXml());
                return;
            default:
                // Every kind other than 0 and 1 binds a WordListPageEntity, matching the default
                // SQL.
                WordListPageEntity entity3 = (WordListPageEntity) value;
                statement.bindString(1, entity3.getCacheKey());
                statement.bindLong(2, entity3.getPage());
                statement.bindLong(3, entity3.getTotal());
                statement.bindString(4, entity3.getItemsJson());
                statement.bindLong(5, entity3.getUserId());
                statement.bindLong(6, entity3.getUpdatedAt());
                return;
        }
    }
}
