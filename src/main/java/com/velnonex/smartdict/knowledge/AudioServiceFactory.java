package com.velnonex.smartdict.knowledge;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Service 实例化 controller，并把控制器事件转发给 Service。
public final class AudioServiceFactory implements Function0<Object> {
    public final int kind;
    public final KnowledgeAudioService service;

    public AudioServiceFactory(KnowledgeAudioService knowledgeAudioService, int kind) {
        this.kind = kind;
        this.service = knowledgeAudioService;
    }

    // 当 kind=0 时构造 AudioPlayerController；其余 kind 调用 notifyPlaybackStopped。
    @Override
    public final Object invoke() {
        // Kind 0 builds a new controller on every call; nothing is cached here.
        switch (kind) {
            case 0: {
                // The third handler is this class with kind 1, so invoking it later calls
                // notifyPlaybackStopped on the same service.
                // Raw casts: the handlers return Object where the controller's lambdas return Unit.
                return new AudioPlayerController(
                        (Function1) new com.velnonex.smartdict.knowledge.KnowledgeResultHandler(service, 0),
                        (Function2) new com.velnonex.smartdict.knowledge.AudioProgressHandler(service),
                        (Function0) new com.velnonex.smartdict.knowledge.AudioServiceFactory(service, 1));
            }
            default: {
                service.notifyPlaybackStopped();
                return Unit.INSTANCE;
            }
        }
    }
}
