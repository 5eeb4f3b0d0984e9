package app.pronunciation;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;
import velsaria.CommonHelpers;

public final class ClassCastStub5 implements ObjectEncoder<Object> {
    public static final ClassCastStub5 INSTANCE = new ClassCastStub5();

    static {
        Class<Protobuf> firstType = Protobuf.class;
        Class<Protobuf> secondType = Protobuf.class;
        // Same two-level nesting as ClassCastStub3, with counts 2 then 3 around the @Protobuf tag 1.
        CommonHelpers.copyMapUnmodifiable(CommonHelpers.singletonMapV(Protobuf.class, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(secondType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(firstType, new AtProtobuf().tag(1).build()), 2)), 3)));
    }

    /**
     * Never encodes: a null value ends in NullPointerException, and every
     * other value ends in ClassCastException.
     */
    @Override
    public final void encode(Object value, ObjectEncoderContext context) {
        if (value == null) {
            ObjectEncoderContext encoderContext = context;
            throw null;
        }
        throw new ClassCastException();
    }
}
