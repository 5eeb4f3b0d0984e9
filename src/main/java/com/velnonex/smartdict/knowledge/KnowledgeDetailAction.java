/*
 * Wraps two no-argument actions on a KnowledgeDetailActivity as one Kotlin function, with the
 * action chosen by kind. Both branches return Unit.
 */
package com.velnonex.smartdict.knowledge;

import kotlin.Unit;

import com.velnonex.smartdict.baselib.util.ToastUtils;

import kotlin.jvm.functions.Function0;

// 详情页 lambda 集合。
// kind=0：音频播放失败提示；其余 kind：手动标记已读。
public final class KnowledgeDetailAction implements Function0<Object> {
    public final int kind;
    public final KnowledgeDetailActivity activity;

    public KnowledgeDetailAction(KnowledgeDetailActivity knowledgeDetailActivity, int kind) {
        this.kind = kind;
        this.activity = knowledgeDetailActivity;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        Unit unitValue = Unit.INSTANCE;
        KnowledgeDetailActivity activity = this.activity;
        switch (i) {
            case 0: {
                // Shows a fixed text through ToastUtils, with the activity as the context.
                ToastUtils.showToast(activity, "\u64ad\u653e\u5931\u8d25\uff0c\u7a0d\u540e\u91cd\u8bd5");
                return unitValue;
            }
            default: {
                // Any kind other than 0 reaches this branch.
                activity.markReadManually();
                return unitValue;
            }
        }
    }
}
