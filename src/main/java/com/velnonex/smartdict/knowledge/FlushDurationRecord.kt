/*
 * Saves an article's elapsed reading seconds through the repository's record upsert.
 */
package com.velnonex.smartdict.knowledge

internal suspend fun KnowledgeDetailActivity.flushDurationRecord(id: Int, elapsed: Int) {
    ArticleRepository.upsertRecord(id, readDurationSec = elapsed)
}
