/*
 * Neither registers nor encodes anything. The static block builds nested Protobuf-keyed maps
 * through CommonHelpers and keeps no reference to the result, so INSTANCE is the only state.
 * encode rejects every value by throwing.
 */
package app.pronunciation;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;
import velsaria.CommonHelpers;

public final class ClassCastStub4 implements ObjectEncoder<Object> {
    public static final ClassCastStub4 INSTANCE = new ClassCastStub4();

    static {
        Class<Protobuf> firstType = Protobuf.class;
        Class<Protobuf> secondType = Protobuf.class;
        Class<Protobuf> thirdType = Protobuf.class;
        // Wraps the @Protobuf tag 1 three levels deep, keyed by Protobuf each time, with
        // createCopiedV counts 2, 3 and 4 from the inside out.
        CommonHelpers.copyMapUnmodifiable(CommonHelpers.singletonMapV(Protobuf.class,
                CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(thirdType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(secondType, CommonHelpers.createCopiedV(CommonHelpers.singletonMapV(firstType, new AtProtobuf().tag(1).build()), 2)), 3)), 4)));
    }

    @Override
    public final void encode(Object value, ObjectEncoderContext context) {
        // A null value goes to throw null, which Java raises as a NullPointerException, so the
        // context is never written to.
        if (value == null) {
            ObjectEncoderContext encoderContext = context;
            throw null;
        }
        // Every non-null value ends here, whatever its runtime type.
        throw new ClassCastException();
    }
}
