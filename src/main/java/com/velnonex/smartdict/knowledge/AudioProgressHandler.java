/*
 * Adapts a two-argument Kotlin function into progress updates on a KnowledgeAudioService.
 */
package com.velnonex.smartdict.knowledge;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

// 进度回调转交给 KnowledgeAudioService。
public final class AudioProgressHandler implements Function2<Object, Object, Object> {
    public final KnowledgeAudioService service;

    public AudioProgressHandler(KnowledgeAudioService service) {
        this.service = service;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Both arguments must be Integers; unboxing a null or a value of another type throws.
        int current = (Integer) p1;
        int duration = (Integer) p2;
        // A static helper that takes the service as its first argument does the update.
        KnowledgeAudioService.updateProgress(service, current, duration);
        return Unit.INSTANCE;
    }
}
