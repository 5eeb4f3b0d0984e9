package app.pronunciation;

import app.encoding.EncoderContext;
import app.encoding.FieldEncoder;
import velsaria.CommonHelpers;

public final class ClassCastStub5 implements FieldEncoder {
    public static final ClassCastStub5 INSTANCE = new ClassCastStub5();

    static {
        Class<FieldAnnotation> firstType = FieldAnnotation.class;
        Class<FieldAnnotation> secondType = FieldAnnotation.class;
        // Same two-level nesting as ClassCastStub3, with counts 2 then 3 around FieldTag(1).
        CommonHelpers.copyMapUnmodifiable(CommonHelpers.singletonMapV(FieldAnnotation.class, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(secondType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(firstType, new FieldTag(1)), 2)), 3)));
    }

    /**
     * Never encodes: a null value ends in NullPointerException after the context cast, and every
     * other value ends in ClassCastException.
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
