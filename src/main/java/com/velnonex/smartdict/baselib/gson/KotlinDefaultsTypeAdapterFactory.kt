/*
 * Gson factory that builds non-abstract, non-sealed, non-generic, non-enum Kotlin classes in the
 * app package by calling their primary constructor with callBy. create works out each parameter's
 * JSON name once per type. The adapter's read parses the JSON into a tree and converts each
 * present field with the shared Gson. It passes absent or null fields to fillMissingParam, which
 * leaves them to Kotlin defaults or supplies null or an empty value. Writing goes unchanged to the
 * adapter Gson would otherwise have used.
 */
package com.velnonex.smartdict.baselib.gson

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.lang.reflect.Type
import java.util.HashMap

import kotlin.Metadata
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType

/**
 * 对 `com.velnonex.smartdict` 下的 Kotlin 类，改为通过 Kotlin 主构造（`callBy`）反序列化，
 * JSON 中缺失的字段用构造默认值或空值填充。
 */
class KotlinDefaultsTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        // 只处理应用自家的 Kotlin 类。
        if (!rawType.name.startsWith("com.velnonex.smartdict") ||
            !rawType.isAnnotationPresent(Metadata::class.java)
        ) {
            // Returning null lets Gson fall through to its other factories for this type.
            return null
        }
        val kClass = rawType.kotlin
        if (kClass.isAbstract || kClass.isSealed || rawType.isEnum ||
            kClass.typeParameters.isNotEmpty()
        ) return null
        val constructor = kClass.primaryConstructor ?: return null
        // Lets callBy invoke a private primary constructor as well.
        constructor.isAccessible = true

        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
        // without it; it handles writing and non-object JSON.
        val delegate = gson.getDelegateAdapter(this, type)
        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        // 各主构造参数对应的序列化名（字段上的 `@SerializedName` 值，否则用参数名）。
        val jsonNames: Map<KParameter, String> = constructor.parameters.associateWith { p ->
            val field = runCatching { rawType.getDeclaredField(p.name!!) }.getOrNull()
            // A parameter with no matching declared field, or no SerializedName on it, uses its
            // own parameter name.
            field?.getAnnotation(SerializedName::class.java)?.value ?: (p.name ?: "")
        }

        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                delegate.write(out, value)
            }

            override fun read(reader: JsonReader): T? {
                val tree = elementAdapter.read(reader)
                if (tree == null || tree.isJsonNull) {
                    return null
                }
                if (!tree.isJsonObject) {
                    return delegate.fromJsonTree(tree)
                }
                val obj = tree.asJsonObject
                val args = HashMap<KParameter, Any?>(constructor.parameters.size)
                for (param in constructor.parameters) {
                    val element = obj.get(jsonNames[param])
                    if (element == null || element.isJsonNull) {
                        fillMissingParam(param, args)
                    } else {
                        val paramType = param.type.javaType
                        // Each present value is parsed with its full generic type, e.g.
                        // List<String> rather than a raw List.
                        args[param] = gson.fromJson(element, TypeToken.get(paramType).type)
                    }
                }
                // If construction throws, for example because a required parameter was left out,
                // read returns null instead of propagating the error.
                return runCatching { constructor.callBy(args) }.getOrNull() as T?
            }
        }
    }

    /**
     * JSON 中缺失（或为 null）的字段：
     * - 带默认值的参数直接省略，`callBy` 会使用其默认值。
     * - 无默认值的可空参数传 `null`。
     * - 无默认值的非空参数用 [emptyFor] 给出的空值；推断不出时不填。
     */
    internal fun fillMissingParam(param: KParameter, args: HashMap<KParameter, Any?>) {
        if (param.isOptional) return // `callBy` 会使用 Kotlin 默认值
        if (param.type.isMarkedNullable) {
            args[param] = null
            return
        }
        // When emptyFor yields null the parameter stays absent, so callBy throws and read returns
        // null.
        emptyFor(param)?.let { args[param] = it }
    }

    private fun emptyFor(param: KParameter): Any? {
        return when (param.type.classifier) {
            String::class -> ""
            List::class, MutableList::class -> emptyList<Any?>()
            Int::class -> 0
            Long::class -> 0L
            Boolean::class -> false
            Double::class -> 0.0
            Float::class -> 0f
            else -> when {
                // 其他实现 java.util.List 的类型也回退到空列表；返回 null 表示无法推断。
                List::class.java.isAssignableFrom(param.type.javaType.rawClass()) -> emptyList<Any?>()
                else -> null
            }
        }
    }

    /**
     * Type kinds other than Class and ParameterizedType, such as wildcards, map to Any, which the
     * List check in emptyFor never matches.
     */
    private fun Type.rawClass(): Class<*> = when (this) {
        is Class<*> -> this
        is java.lang.reflect.ParameterizedType -> this.rawType as Class<*>
        else -> Any::class.java
    }
}
