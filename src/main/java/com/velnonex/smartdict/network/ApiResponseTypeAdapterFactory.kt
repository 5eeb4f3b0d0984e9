/*
 * Gson factory that reads ApiResponse JSON leniently and writes it with Gson's default reflective
 * adapter. create returns an adapter only for ApiResponse with exactly one type argument; other
 * types get null, so Gson keeps looking. Reading parses the whole value as a JsonElement, takes
 * code and msg with defaults, and decodes data through the argument's adapter.
 */
package com.velnonex.smartdict.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ApiResponseTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val raw = type.rawType
        // 只拦截最外层 ApiResponse 类型，其余原样
        if (raw != ApiResponse::class.java) return null

        // A raw ApiResponse with no type parameter also returns null, leaving it to other
        // adapters.
        val dataType = resolveDataType(type.type) ?: return null

        val dataAdapter: TypeAdapter<*> = gson.getAdapter(TypeToken.get(dataType))
        val elementAdapter: TypeAdapter<JsonElement> = gson.getAdapter(JsonElement::class.java)

        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                // 序列化直接走默认（反射）输出，保持结构：{"code":..,"msg":..,"data":..}
                gson.getDelegateAdapter(this@ApiResponseTypeAdapterFactory, type).write(out, value)
            }

            override fun read(reader: JsonReader): T? {
                val el: JsonElement = elementAdapter.read(reader) ?: return null
                // A non-object payload, such as a JSON array or string, yields null rather than an
                // error.
                if (!el.isJsonObject) return null
                val obj = el.asJsonObject

                // A missing or null code becomes -1, so isSuccess is false for such replies.
                val code = obj.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: -1
                val msg = obj.get("msg")?.takeIf { !it.isJsonNull }?.asString

                val dataEl = obj.get("data")
                val data = if (dataEl == null || dataEl.isJsonNull) {
                    null
                } else {
                    dataAdapter.fromJsonTree(dataEl)
                }

                @Suppress("UNCHECKED_CAST")
                return ApiResponse(
                    code = code,
                    msg = msg,
                    data = data
                ) as T
            }
        }
    }

    private fun resolveDataType(type: Type): Type? {
        val pType = type as? ParameterizedType ?: return null
        return pType.actualTypeArguments.singleOrNull()
    }
}
