package app.pronunciation;

import app.encoding.EncoderContext;
import app.encoding.FieldEncoder;
import velsaria.CommonHelpers;

public final class ClassCastStub3 implements FieldEncoder {
    public static final ClassCastStub3 INSTANCE = new ClassCastStub3();

    static {
        Class<FieldAnnotation> firstType = FieldAnnotation.class;
        Class<FieldAnnotation> secondType = FieldAnnotation.class;
        // Wraps FieldTag(1) two levels deep, keyed by FieldAnnotation, with createCopiedV counts 2
        // then 3 from the inside out.
        CommonHelpers.copyMapUnmodifiable(CommonHelpers.singletonMapV(FieldAnnotation.class, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(secondType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(firstType, new FieldTag(1)), 2)), 3)));
    }

    /**
     * Never encodes anything: a null value throws NullPointerException after the context cast, and
     * any other value throws ClassCastException.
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
