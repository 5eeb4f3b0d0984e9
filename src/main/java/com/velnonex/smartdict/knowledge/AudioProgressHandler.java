package com.velnonex.smartdict.knowledge;

import core.UnitValue;

import function.InviteAction;

// 进度回调转交给 KnowledgeAudioService。
public final class AudioProgressHandler implements InviteAction {
    public final KnowledgeAudioService service;

    public AudioProgressHandler(KnowledgeAudioService service) {
        this.service = service;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Both arguments must be Integer; a null throws NullPointerException on unboxing.
        int current = (Integer) p1;
        int duration = (Integer) p2;
        KnowledgeAudioService.updateProgress(service, current, duration);
        return UnitValue.INSTANCE;
    }
}
