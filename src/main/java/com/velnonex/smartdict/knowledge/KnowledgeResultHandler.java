/*
 * Shares one Function1 implementation between unrelated callers, namely the audio service, two
 * word-id matchers, search results and word cards. The kind passed to the constructor fixes both
 * the expected type of target and the expected type of the argument, and a mismatch throws
 * ClassCastException at invoke time. The matcher kinds return a Boolean, while every other kind
 * returns Unit after forwarding to a static helper.
 */
package com.velnonex.smartdict.knowledge;

import kotlin.Unit;

import com.velnonex.smartdict.network.MarkMasteredItem;
import com.velnonex.smartdict.network.ReviewedRecordItem;
import com.velnonex.smartdict.network.model.UnlockAdvancedResp;
import com.velnonex.smartdict.search.SearchActivity;
import com.velnonex.smartdict.search.SearchResultItem;
import com.velnonex.smartdict.word.WordCardFragment;

import kotlin.jvm.functions.Function1;

// 多个步骤共用的通用 lambda 容器，按 kind 分发不同语义的结果处理。
// kind=0：音频状态回调；kind=1/2：按 wordId 比较记录；kind=3：搜索结果点击；其余 kind：高级内容解锁结果。
public final class KnowledgeResultHandler implements Function1<Object, Object> {
    public final int kind;
    /**
     * Its runtime type must follow kind: KnowledgeAudioService for 0, MarkMasteredItem for 1,
     * ReviewedRecordItem for 2, SearchActivity for 3, and WordCardFragment otherwise.
     */
    public final Object target;

    public KnowledgeResultHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // kind=1/2 返回两条记录的 wordId 是否相同，其余 kind 处理后返回 Unit。
    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0: {
                // The new controller state is passed to a static helper together with the service
                // held in target.
                AudioPlayerController.State state = (AudioPlayerController.State) p1;
                KnowledgeAudioService.applyState((KnowledgeAudioService) target, state);
                return Unit.INSTANCE;
            }
            case 1: {
                // Target is the item to match against; with a target wordId of 42, an argument
                // with wordId 42 gives true and one with 7 gives false.
                MarkMasteredItem masteredItem = (MarkMasteredItem) target;
                // Returns a Boolean, not Unit; p1 must be the same item type as target.
                return ((MarkMasteredItem) p1).getWordId() == masteredItem.getWordId();
            }
            // The same comparison as kind 1, applied to reviewed-record items.
            case 2: {
                ReviewedRecordItem reviewedRecordItem = (ReviewedRecordItem) target;
                return ((ReviewedRecordItem) p1).getWordId() == reviewedRecordItem.getWordId();
            }
            // Forwards the clicked result to the SearchActivity held in target.
            case 3: {
                SearchResultItem searchResultItem = (SearchResultItem) p1;
                SearchActivity.onSearchResultClick((SearchActivity) target, searchResultItem);
                return Unit.INSTANCE;
            }
            // Every kind above 3, and any negative kind, treats the argument as an unlock response
            // for the word card held in target.
            default: {
                UnlockAdvancedResp unlockAdvancedResp = (UnlockAdvancedResp) p1;
                WordCardFragment.onAdvancedUnlocked((WordCardFragment) target, unlockAdvancedResp);
                return Unit.INSTANCE;
            }
        }
    }
}
