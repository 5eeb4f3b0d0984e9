/*
 * Supplies one client object per call, chosen by the type code fixed at construction: most codes
 * ask NetworkModule for a network API interface, and codes 4 to 6 build ML Kit on-device
 * recognition clients. invoke is declared to return Object, so the caller must cast the result to
 * the interface it expects. Several codes resolve to the same interface: 0 and 3 give
 * SmartUserProfileApi, 1, 11 and 13 give SmartDictWordRecordApi, and 8, 10 and 12 give
 * SmartDictWordApi.
 */
package com.velnonex.smartdict.profile;

import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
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

public final class ApiProviderFactory implements kotlin.jvm.functions.Function0<Object> {

    /**
     * Selects the branch taken by invoke. Because it is final, one instance yields the same kind
     * of client on every call.
     */
    public final int type;

    public ApiProviderFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        // Each branch builds its result fresh on every call, so a caller that keeps the returned
        // client must hold on to it itself. For example, new ApiProviderFactory(2).invoke() yields
        // SmartUserPayApi, while code 7 yields SmartDictRecognizeApi.
        switch (this.type) {
            case 0:
                ProfileRepository profileRepository = ProfileRepository.INSTANCE;
                // Codes 0 and 3 both map to SmartUserProfileApi.
                return NetworkModule.INSTANCE.create(SmartUserProfileApi.class);
            case 1:
                ProfileRepository profileRepository2 = ProfileRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictWordRecordApi.class);
            case 2:
                VipPurchaseHelper vipPurchaseHelper = VipPurchaseHelper.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartUserPayApi.class);
            case 3:
                VipServiceImpl vipServiceImpl = VipServiceImpl.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartUserProfileApi.class);
            case 4:
                MlKitRecognizer mlKitRecognizer = MlKitRecognizer.INSTANCE;
                // Uses the Latin-script recognizer with the builder's default settings.
                return TextRecognition.getClient(new TextRecognizerOptions.Builder().build());
            case 5:
                MlKitRecognizer mlKitRecognizer2 = MlKitRecognizer.INSTANCE;
                // Image labeler with default options, so no custom confidence threshold is set.
                ImageLabelerOptions options2 = new ImageLabelerOptions.Builder().build();
                return ImageLabeling.getClient(options2);
            case 6:
                MlKitRecognizer mlKitRecognizer3 = MlKitRecognizer.INSTANCE;
                // One photo at a time, every object in it, each with a coarse label.
                ObjectDetectorOptions options3 = new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                        .enableMultipleObjects()
                        .enableClassification()
                        .build();
                return ObjectDetection.getClient(options3);
            case 7:
                RecognizeRepository recognizeRepository = RecognizeRepository.INSTANCE;
                // Code 7 is the only route to the remote recognition API, in contrast to the
                // on-device ML Kit clients of codes 4 to 6.
                return NetworkModule.INSTANCE.create(SmartDictRecognizeApi.class);
            case 8:
                SearchRepository searchRepository = SearchRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictWordApi.class);
            case 9:
                // Returns the shared kotlin.Unit.INSTANCE value and creates nothing.
                return kotlin.Unit.INSTANCE;
            case 10:
                WordRepository wordRepository = WordRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictWordApi.class);
            case 11:
                WordRepository wordRepository2 = WordRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictWordRecordApi.class);
            case 12:
                WordListRepository wordListRepository = WordListRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictWordApi.class);
            case 13:
                WordListRepository wordListRepository2 = WordListRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictWordRecordApi.class);
            // Any code outside 0 to 13, for example 14 or -1, lands here and yields the speech
            // evaluation API, SmartDictIseApi. A wrong code therefore returns a client of the
            // wrong interface, and the caller's cast to the interface it expects then fails with
            // ClassCastException.
            default:
                PronEvalRepository pronEvalRepository = PronEvalRepository.INSTANCE;
                return NetworkModule.INSTANCE.create(SmartDictIseApi.class);
        }
    }
}
