package app.pronunciation;

import app.encoding.EncoderContext;
import app.encoding.FieldEncoder;
import velsaria.CommonHelpers;

public final class ClassCastStub4 implements FieldEncoder {
    public static final ClassCastStub4 INSTANCE = new ClassCastStub4();

    static {
        Class<FieldAnnotation> firstType = FieldAnnotation.class;
        Class<FieldAnnotation> secondType = FieldAnnotation.class;
        Class<FieldAnnotation> thirdType = FieldAnnotation.class;
        // Wraps FieldTag(1) three levels deep, keyed by FieldAnnotation each time, with
        // createCopiedV counts 2, 3 and 4 from the inside out.
        CommonHelpers.copyMapUnmodifiable(CommonHelpers.singletonMapV(FieldAnnotation.class,
                CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(thirdType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(secondType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(firstType, new FieldTag(1)), 2)), 3)), 4)));
    }

    /**
     * Always throws: NullPointerException for a null value, ClassCastException for anything else.
     */
    @Override
    public final void encode(Object value, Object context) {
        if (value == null) {
            EncoderContext encoderContext = (EncoderContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
