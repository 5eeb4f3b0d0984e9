package com.velnonex.smartdict.knowledge;

import kotlin.Unit;

import com.velnonex.smartdict.baselib.util.FragmentLoadJob;

import kotlin.jvm.functions.Function0;

// KnowledgeListFragment 的加载 lambda。
// kind=0 调用 loadPage，其余 kind 创建 FragmentLoadJob。
public final class KnowledgeListLoadAction implements Function0<Object> {
    public final int kind;
    public final com.velnonex.smartdict.knowledge.KnowledgeListFragment f;

    public KnowledgeListLoadAction(com.velnonex.smartdict.knowledge.KnowledgeListFragment knowledgeListFragment, int kind) {
        this.kind = kind;
        this.f = knowledgeListFragment;
    }

    @Override
    public final Object invoke() {
        // Kind 0 returns Unit after loading, while the default returns a new FragmentLoadJob,
        // so callers receive different types.
        switch (kind) {
            case 0: {
                f.loadPage(true, false);
                return Unit.INSTANCE;
            }
            default: {
                return new FragmentLoadJob(f);
            }
        }
    }
}
