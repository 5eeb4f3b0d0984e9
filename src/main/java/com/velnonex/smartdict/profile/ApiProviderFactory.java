package com.velnonex.smartdict.profile;

import com.velnonex.smartdict.network.NetworkModule;
import com.velnonex.smartdict.network.api.SmartDictIseApi;
import com.velnonex.smartdict.network.api.SmartDictRecognizeApi;
import com.velnonex.smartdict.network.api.SmartDictWordApi;
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi;
import com.velnonex.smartdict.network.api.SmartUserPayApi;
import com.velnonex.smartdict.network.api.SmartUserProfileApi;
import com.velnonex.smartdict.recognize.MlKitRecognizer;
import com.velnonex.smartdict.recognize.RecognizeRepository;
import com.velnonex.smartdict.search.SearchRepository;
import com.velnonex.smartdict.word.WordRepository;
import com.velnonex.smartdict.word.list.WordListRepository;
import com.velnonex.smartdict.word.pron.PronEvalRepository;

import i4.mg;

import java.util.concurrent.Executor;

/**
 * Builds one dependency per type value. Any type not listed, including negatives, falls to the
 * default and yields the SmartDictIseApi client. Several types resolve to the same API interface:
 * 0 and 3, then 1, 11 and 13, then 8, 10 and 12.
 */
public final class ApiProviderFactory implements kotlin.jvm.functions.Function0<Object> {

    public final int type;

    public ApiProviderFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                // Reading INSTANCE initializes the owning class if that has not happened yet. This
                // runs before the client is created. The same pattern repeats in every case.
                ProfileRepository profileRepository = ProfileRepository.INSTANCE;
                return (SmartUserProfileApi) NetworkModule.INSTANCE.create(SmartUserProfileApi.class);
            case 1:
                ProfileRepository profileRepository2 = ProfileRepository.INSTANCE;
                return (SmartDictWordRecordApi) NetworkModule.INSTANCE.create(SmartDictWordRecordApi.class);
            case 2:
                VipPurchaseHelper vipPurchaseHelper = VipPurchaseHelper.INSTANCE;
                return (SmartUserPayApi) NetworkModule.INSTANCE.create(SmartUserPayApi.class);
            case 3:
                VipServiceImpl vipServiceImpl = VipServiceImpl.INSTANCE;
                return (SmartUserProfileApi) NetworkModule.INSTANCE.create(SmartUserProfileApi.class);
            case 4:
                MlKitRecognizer mlKitRecognizer = MlKitRecognizer.INSTANCE;
                // The same options object is passed to cache.c and to the m7.e_2 constructor, and
                // mg.a receives options.b(), so all three see one instance.
                l7.a_2 options = new l7.a_2();
                m7.f_2 factory = (m7.f_2) x6.g_2.c().a(m7.f_2.class);
                a0.h0 cache = factory.a;
                return new m7.e_2((m7.a_2) cache.c(options), (Executor) factory.b.a.get(), mg.a(options.b()), options);
            case 5:
                MlKitRecognizer mlKitRecognizer2 = MlKitRecognizer.INSTANCE;
                c7.a_2 builder = new c7.a_2();
                builder.a();
                c7.b_2 options2 = new c7.b_2(builder);
                Class<a7.f_2> registryClass = a7.f_2.class;
                a7.f_2 registry;
                // The registry lookup is synchronized on the a7.f_2 class object. Case 6 locks the
                // same object, so lookups from the two cases never overlap.
                synchronized (registryClass) {
                    registry = (a7.f_2) x6.g_2.c().a(registryClass);
                }
                // The provider is keyed by the options class, so c7.b_2 here and g7.b_2 in case 6
                // select different providers.
                j6.a_2 provider = (j6.a_2) registry.a.get(c7.b_2.class);
                p3.s_2.f(provider);
                return (b7.b_2) ((a7.b_2) provider.get()).a(options2);
            case 6:
                MlKitRecognizer mlKitRecognizer3 = MlKitRecognizer.INSTANCE;
                g7.a_2 builder2 = new g7.a_2();
                builder2.a = 1;
                builder2.b = false;
                builder2.c = false;
                // These assignments replace the three above, so options3 is built from 2, true and
                // true.
                builder2.a = 2;
                builder2.b = true;
                builder2.c = true;
                g7.b_2 options3 = new g7.b_2(builder2);
                Class<a7.f_2> registryClass2 = a7.f_2.class;
                a7.f_2 registry2;
                synchronized (registryClass2) {
                    registry2 = (a7.f_2) x6.g_2.c().a(registryClass2);
                }
                j6.a_2 provider2 = (j6.a_2) registry2.a.get(g7.b_2.class);
                p3.s_2.f(provider2);
                return (f7.c_2) ((a7.b_2) provider2.get()).a(options3);
            case 7:
                RecognizeRepository recognizeRepository = RecognizeRepository.INSTANCE;
                return (SmartDictRecognizeApi) NetworkModule.INSTANCE.create(SmartDictRecognizeApi.class);
            case 8:
                SearchRepository searchRepository = SearchRepository.INSTANCE;
                return (SmartDictWordApi) NetworkModule.INSTANCE.create(SmartDictWordApi.class);
            case 9:
                // Returns the shared kotlin.Unit.INSTANCE value and creates nothing.
                return kotlin.Unit.INSTANCE;
            case 10:
                WordRepository wordRepository = WordRepository.INSTANCE;
                return (SmartDictWordApi) NetworkModule.INSTANCE.create(SmartDictWordApi.class);
            case 11:
                WordRepository wordRepository2 = WordRepository.INSTANCE;
                return (SmartDictWordRecordApi) NetworkModule.INSTANCE.create(SmartDictWordRecordApi.class);
            case 12:
                WordListRepository wordListRepository = WordListRepository.INSTANCE;
                return (SmartDictWordApi) NetworkModule.INSTANCE.create(SmartDictWordApi.class);
            case 13:
                WordListRepository wordListRepository2 = WordListRepository.INSTANCE;
                return (SmartDictWordRecordApi) NetworkModule.INSTANCE.create(SmartDictWordRecordApi.class);
            default:
                PronEvalRepository pronEvalRepository = PronEvalRepository.INSTANCE;
                return (SmartDictIseApi) NetworkModule.INSTANCE.create(SmartDictIseApi.class);
        }
    }
}
