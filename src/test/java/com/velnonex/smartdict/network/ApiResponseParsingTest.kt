/*
 * Checks how NetworkModule.parseJson turns a JSON body into an ApiResponse of the type carried by
 * a Gson TypeToken. It covers a login body with nested fields, a region body whose missing or null
 * fields take the DTO defaults, and bodies with null data or no object at all. Each test builds
 * its JSON inline and reads the parsed fields, and the tests share no state.
 */
package com.velnonex.smartdict.network

import com.google.gson.reflect.TypeToken
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.network.model.RegionInfoDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiResponseParsingTest {

    /**
     * The anonymous TypeToken subclass keeps the generic argument at runtime, so parseJson can
     * build the nested DTO instead of a plain map.
     */
    private val loginType = object : TypeToken<ApiResponse<LoginResponseDto>>() {}.type
    private val regionType = object : TypeToken<ApiResponse<RegionInfoDto>>() {}.type

    @Test
    fun dataIsParsedAsTheDeclaredTypeWithNestedSerializedNames() {
        val r: ApiResponse<LoginResponseDto> = NetworkModule.parseJson(
            """{"code":0,"msg":"ok","data":{"token":"t1","expiresAt":5,"user":{"ID":7,"nickName":"n"}}}""", loginType)
        assertTrue(r.isSuccess)
        assertEquals("t1", r.data!!.token)
        assertEquals(7, r.data!!.user!!.id)
        // The user object in the body has no username field, so the assertion shows the DTO's
        // empty default rather than null.
        assertEquals("", r.data!!.user!!.username)
    }

    @Test
    fun missingAndNullFieldsTakeTheDefaults() {
        val r: ApiResponse<RegionInfoDto> = NetworkModule.parseJson(
            """{"msg":null,"data":{"isp":null,"city":"X","domains":null}}""", regionType)
        // The body has no code field, so the response keeps -1, and isSuccess is false for it.
        assertEquals(-1, r.code)
        assertFalse(r.isSuccess)
        assertNull(r.msg)
        assertEquals(RegionInfoDto(city = "X"), r.data)
    }

    @Test
    fun nullDataAndNonObjectBodies() {
        val empty: ApiResponse<RegionInfoDto> = NetworkModule.parseJson("""{"code":3,"msg":"bad","data":null}""", regionType)
        assertEquals("bad", empty.msg)
        assertNull(empty.data)
        // A JSON array where an object is expected yields null rather than an exception, hence the
        // nullable type argument.
        assertNull(NetworkModule.parseJson<ApiResponse<RegionInfoDto>?>("[1]", regionType))
    }
}
