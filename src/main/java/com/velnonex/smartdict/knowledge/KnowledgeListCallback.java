/*
 * Adapts KnowledgeListFragment actions to a one-argument Kotlin function whose meaning is fixed by
 * kind. Kinds 0 and 1 expect an Integer article id; every other kind expects a Boolean, which is
 * handed to a runnable posted on the fragment's view.
 */
package com.velnonex.smartdict.knowledge;

import android.view.View;

import kotlin.Unit;

import com.velnonex.smartdict.book.BookRefreshRunnable;

import kotlin.jvm.functions.Function1;

// KnowledgeListFragment 的回调 lambda 集合。
// kind=0/1 打开文章详情；其余 kind 把布尔结果投递到视图上处理。
public final class KnowledgeListCallback implements Function1<Object, Object> {
    public final int kind;
    public final com.velnonex.smartdict.knowledge.KnowledgeListFragment f;

    public KnowledgeListCallback(com.velnonex.smartdict.knowledge.KnowledgeListFragment knowledgeListFragment, int kind) {
        this.kind = kind;
        this.f = knowledgeListFragment;
    }

    // 当 kind=0/1 时跳转文章详情页，参数是文章 id；其余 kind 在视图上 post 一个 BookRefreshRunnable。
    @Override
    public final Object invoke(Object p1) {
        int i = kind;
        Unit unitValue = Unit.INSTANCE;
        com.velnonex.smartdict.knowledge.KnowledgeListFragment f = this.f;
        switch (i) {
            // Kinds 0 and 1 have identical bodies, so two sources can open details through
            // separate instances.
            case 0: {
                // Unboxing throws if the argument is null or not an Integer.
                int articleId = (Integer) p1;
                f.openArticleDetail(articleId);
                return unitValue;
            }
            case 1: {
                int articleId = (Integer) p1;
                f.openArticleDetail(articleId);
                return unitValue;
            }
            default: {
                // The argument must be a non-null Boolean for any kind outside 0 and 1.
                boolean flag = ((Boolean) p1).booleanValue();
                // With no view, for example before creation or after destruction, the flag is
                // dropped.
                View root = f.getView();
                if (root != null) {
                    // Same runnable class the home callback posts, but with this fragment and 2 as
                    // its third argument.
                    root.post(new BookRefreshRunnable(flag, f, 2));
                }
                return unitValue;
            }
        }
    }
}
