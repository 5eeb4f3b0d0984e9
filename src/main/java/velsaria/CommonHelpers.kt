/*
 * Static helpers on a companion object for building strings, mixing small hashes, creating
 * one-entry maps and Protobuf tag annotations, and throwing conditionally. They hold no state, and
 * each call works only on its arguments and the library calls it makes.
 */
package velsaria

import com.google.firebase.encoders.proto.AtProtobuf
import com.google.firebase.encoders.proto.Protobuf
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.ReflectionFactory
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker

abstract class CommonHelpers {
    companion object {
        @JvmStatic
        fun appendBooleanString(builder: StringBuilder, value: Boolean, suffix: String): String {
            // The Boolean is appended as "true" or "false". The return value is the builder's
            // whole content, so a builder holding "a" with value true and suffix "!" returns
            // "atrue!".
            builder.append(value)
            builder.append(suffix)
            return builder.toString()
        }

        @JvmStatic
        fun appendFourStrings(builder: StringBuilder, first: String, second: String, middle: String, third: String) {
            builder.append(first)
            builder.append(second)
            builder.append(middle)
            builder.append(third)
        }

        @JvmStatic
        fun appendKotlinClass(kotlinReflection: ReflectionFactory, type: Class<*>, builder: StringBuilder): String {
            // This appends the KClass obtained from the ReflectionFactory in its string form, then
            // returns everything in the builder.
            builder.append(kotlinReflection.getOrCreateKotlinClass(type))
            return builder.toString()
        }

        @JvmStatic
        fun builderIntStrings(prefix: Int, text: String, suffix: String): StringBuilder {
            // The text comes first and the Int follows it, so arguments (7, "a", "b") give "a7b".
            return StringBuilder(text).append(prefix).append(suffix)
        }

        @JvmStatic
        fun builderThreeStrings(first: String, second: String, third: String): StringBuilder {
            return StringBuilder(first).append(second).append(third)
        }

        @JvmStatic
        fun builderFiveStrings(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder {
            return StringBuilder(first).append(second).append(third).append(fourth).append(fifth)
        }

        @JvmStatic
        fun builderMarkerString(prefix: String, marker: SimpleTypeMarker, suffix: String): StringBuilder {
            // The marker is appended through its toString.
            return StringBuilder(prefix).append(marker).append(suffix)
        }

        @JvmStatic
        fun childFqName(name: String, parent: kotlin.reflect.jvm.internal.impl.name.FqName, suffix: String): kotlin.reflect.jvm.internal.impl.name.FqName {
            // Returns parent with name added as one more segment, so parent a.b with name c gives
            // a.b.c.
            val delegate = parent.child(kotlin.reflect.jvm.internal.impl.name.Name.identifier(name))
            return delegate
        }

        @JvmStatic
        fun concatFiveStrings(first: String, second: String, third: String, fourth: String, fifth: String): String {
            return StringBuilder(first).append(second).append(third).append(fourth).append(fifth).toString()
        }

        @JvmStatic
        fun concatFourStrings(first: String, second: String, delimiter: String, third: String): String {
            // Pieces are joined in argument order, so ("a", "b", ",", "c") gives "ab,c".
            return StringBuilder(first).append(second).append(delimiter).append(third).toString()
        }

        @JvmStatic
        fun concatIntString(prefix: Int, delimiter: String): String {
            // The delimiter comes first, so (3, "x") gives "x3".
            return StringBuilder(delimiter).append(prefix).toString()
        }

        @JvmStatic
        fun concatIntsAndStrings(first: Int, second: Int, delimiter: String, suffix: String): String {
            // The order is delimiter, first, suffix, second, so (1, 2, "[", ":") gives "[1:2".
            return StringBuilder(delimiter).append(first).append(suffix).append(second).toString()
        }

        // The unmodifiable copy is built and discarded.
        @JvmStatic
        fun copyMapUnmodifiable(source: HashMap<Any, Any>) {
            java.util.Collections.unmodifiableMap(HashMap(source))
        }

        @JvmStatic
        fun createCopiedAlpha(source: HashMap<Any, Any>, config: Int): Protobuf {
            java.util.Collections.unmodifiableMap(HashMap(source))
            // Returns a Protobuf annotation instance built by AtProtobuf with config as its tag.
            // The five createCopied variants below differ only in name and parameter name.
            return AtProtobuf().tag(config).build()
        }

        @JvmStatic
        fun createCopiedDelta(source: HashMap<Any, Any>, config: Int): Protobuf {
            java.util.Collections.unmodifiableMap(HashMap(source))
            return AtProtobuf().tag(config).build()
        }

        @JvmStatic
        fun createCopiedBeta(source: HashMap<Any, Any>, config: Int): Protobuf {
            java.util.Collections.unmodifiableMap(HashMap(source))
            return AtProtobuf().tag(config).build()
        }

        @JvmStatic
        fun createCopiedGamma(source: HashMap<Any, Any>, reason: Int): Protobuf {
            java.util.Collections.unmodifiableMap(HashMap(source))
            return AtProtobuf().tag(reason).build()
        }

        @JvmStatic
        fun createCopiedV(source: HashMap<Any, Any>, config: Int): Protobuf {
            java.util.Collections.unmodifiableMap(HashMap(source))
            return AtProtobuf().tag(config).build()
        }

        @JvmStatic
        fun hashMixList(items: List<*>, seed: Int, mask: Int): Int {
            // Int overflow wraps silently. An empty list has hashCode 1, so seed 2 and mask 3 give
            // (1+2)*3 = 9.
            return (items.hashCode() + seed) * mask
        }

        @JvmStatic
        fun hashMixString(prefix: Int, seed: Int, value: String): Int {
            // For example, prefix 1, seed 31 and value "a" (hashCode 97) give (1+97)*31 = 3038.
            // Overflow wraps.
            return (prefix + value.hashCode()) * seed
        }

        @JvmStatic
        fun singletonMapAlpha(value: Class<*>, config: Protobuf): HashMap<Any, Any> {
            // Each singletonMap variant returns a new mutable HashMap holding the single entry
            // from the class to config.
            val map = HashMap<Any, Any>()
            map[value] = config
            return map
        }

        @JvmStatic
        fun singletonMapDelta(value: Class<*>, config: Protobuf): HashMap<Any, Any> {
            val map = HashMap<Any, Any>()
            map[value] = config
            return map
        }

        @JvmStatic
        fun singletonMapBeta(value: Class<*>, config: Protobuf): HashMap<Any, Any> {
            val map = HashMap<Any, Any>()
            map[value] = config
            return map
        }

        @JvmStatic
        fun singletonMapGamma(value: Class<*>, config: Protobuf): HashMap<Any, Any> {
            val map = HashMap<Any, Any>()
            map[value] = config
            return map
        }

        @JvmStatic
        fun singletonMapV(value: Class<*>, config: Protobuf): HashMap<Any, Any> {
            val map = HashMap<Any, Any>()
            map[value] = config
            return map
        }

        @JvmStatic
        fun throwIfNonNull(value: Any?) {
            // A null argument returns normally. Any non-null argument throws a ClassCastException
            // with no message.
            if (value != null) {
                throw java.lang.ClassCastException()
            }
        }

        // Throws a NullPointerException with a stack trace trimmed of Intrinsics frames.
        @JvmStatic
        fun throwIfZero(exitCode: Int) {
            // Any nonzero value returns without effect.
            if (exitCode == 0) {
                Intrinsics.throwJavaNpe()
            }
        }

        // Throws the "parameter specified as non-null is null" NullPointerException for the named parameter.
        @JvmStatic
        fun throwIfZeroWithMessage(exitCode: Int, message: String) {
            // Only zero triggers the throw, and message is used as the parameter name.
            if (exitCode == 0) {
                Intrinsics.checkNotNullParameter(null, message)
            }
        }
    }
}
