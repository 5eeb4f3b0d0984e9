package app.cache.query;

import androidx.room.v_2;

import com.velnonex.smartdict.storage.cache.KnowledgeListPageEntity;
import com.velnonex.smartdict.storage.cache.PronEvalEntity;
import com.velnonex.smartdict.storage.cache.SmartDictDatabase_Impl;
import com.velnonex.smartdict.storage.cache.WordListPageEntity;

import sqlite.ProfileClickHandler;

/**
 * One class serves three tables; kind picks both the SQL text in d() and the binding order in k(),
 * so the two switches must stay in step.
 */
public final class CacheEntityInsertAdapter extends v_2 {
    // 0: knowledge list pages, 1: pronunciation evaluations, otherwise word list pages
    public final int kind;

    public CacheEntityInsertAdapter(SmartDictDatabase_Impl database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public final String d() {
        switch (this.kind) {
            case 0:
                return "INSERT OR REPLACE INTO `knowledge_list_page` (`userId`,`page`,`payloadJson`,`updatedAt`) VALUES (?,?,?,?)";
            case 1:
                // OR ABORT makes a conflicting pron_eval insert fail instead of overwriting,
                // unlike the two page caches; nullif(?, 0) stores NULL for id when the entity's id
                // is 0.
                return "INSERT OR ABORT INTO `pron_eval` (`id`,`wordKey`,`word`,`roundIndex`,`createdAt`,`lastUsedAt`,`overall`,`accuracy`,`fluency`,`integrity`,`standard`,`tip`,`weakSyllable`,`audioPath`,`rawXml`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            default:
                return "INSERT OR REPLACE INTO `word_list_page` (`cacheKey`,`page`,`total`,`itemsJson`,`userId`,`updatedAt`) VALUES (?,?,?,?,?,?)";
        }
    }

    /**
     * Positions bound here follow the column order of the matching SQL in d(); value must be the
     * entity type for this kind or the cast throws ClassCastException.
     */
    public final void k(ProfileClickHandler statement, Object value) {
        switch (this.kind) {
            case 0:
                KnowledgeListPageEntity entity = (KnowledgeListPageEntity) value;
                statement.w(1, entity.getUserId());
                statement.w(2, entity.getPage());
                statement.d(3, entity.getPayloadJson());
                statement.w(4, entity.getUpdatedAt());
                return;
            case 1:
                PronEvalEntity entity2 = (PronEvalEntity) value;
                statement.w(1, entity2.getId());
                statement.d(2, entity2.getWordKey());
                statement.d(3, entity2.getWord());
                statement.w(4, entity2.getRoundIndex());
                statement.w(5, entity2.getCreatedAt());
                statement.w(6, entity2.getLastUsedAt());
                statement.w(7, entity2.getOverall());
                statement.w(8, entity2.getAccuracy());
                statement.w(9, entity2.getFluency());
                statement.w(10, entity2.getIntegrity());
                statement.w(11, entity2.getStandard());
                // Only tip and weakSyllable get a null check; every other value is passed straight
                // through.
                if (entity2.getTip() == null) {
                    statement.R(12);
                } else {
                    statement.d(12, entity2.getTip());
                }
                if (entity2.getWeakSyllable() == null) {
                    statement.R(13);
                } else {
                    statement.d(13, entity2.getWeakSyllable());
                }
                statement.d(14, entity2.getAudioPath());
                statement.d(15, entity2.getRawXml());
                return;
            default:
                WordListPageEntity entity3 = (WordListPageEntity) value;
                statement.d(1, entity3.getCacheKey());
                statement.w(2, entity3.getPage());
                statement.w(3, entity3.getTotal());
                statement.d(4, entity3.getItemsJson());
                statement.w(5, entity3.getUserId());
                statement.w(6, entity3.getUpdatedAt());
                return;
        }
    }
}
