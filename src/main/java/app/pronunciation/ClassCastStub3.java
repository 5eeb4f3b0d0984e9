package app.pronunciation;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;
import velsaria.CommonHelpers;

public final class ClassCastStub3 implements ObjectEncoder<Object> {
    public static final ClassCastStub3 INSTANCE = new ClassCastStub3();

    static {
        Class<Protobuf> firstType = Protobuf.class;
        Class<Protobuf> secondType = Protobuf.class;
        // Wraps the @Protobuf tag 1 two levels deep, keyed by Protobuf, with createCopiedV counts 2
        // then 3 from the inside out.
        CommonHelpers.copyMapUnmodifiable(CommonHelpers.singletonMapV(Protobuf.class, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(secondType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(firstType, new AtProtobuf().tag(1).build()), 2)), 3)));
    }

    /**
     * Never encodes anything: a null value throws NullPointerException, and
     * any other value throws ClassCastException.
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
