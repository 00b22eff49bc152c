/*
 * Drives the auth call with a hand-made token and checks what the app sends back to Dart as
 * onEkycResult. That includes the fields read from the token's payload, the request data echoed
 * back, and the error maps for a missing server address or a token without parts.
 */
package ir.melbevex.vlm.vlm

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EkycTest {
    private val dart = DartSide()
    private val payload = """{"ResultCode":0,"ResultMessage":"Verified","callerCode":"C-7","orderId":"O-9",""" +
        """"exp":1900000000,"iat":1800000000,"birthDate":"1370/01/01"}"""
    /**
     * The header, the payload and the bare text sig are each encoded as URL-safe Base64 without
     * padding and joined by dots into a compact JWT.
     */
    private val jwt = listOf("""{"alg":"RS256"}""", payload, "sig")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    private fun auth(serverAddress: String, token: String = jwt): Map<*, *> {
        val data = mapOf("jwt" to token, "sign" to "token-signature", "eKYC_API" to serverAddress)
        // auth itself answers true at once even when the outcome is an error; the outcome reaches
        // Dart only through onEkycResult, and single() requires it to be the only call received.
        assertEquals(Reply("success", true), dart.call("auth", mapOf("data" to data)))
        val result = dart.received.single()
        assertEquals("onEkycResult", result.method)
        return result.arguments as Map<*, *>
    }

    @Test
    fun authRoundTripHandsTokenBackToDart() {
        val result = auth("https://ekyc.test")
        assertEquals("success", result["status"])
        assertEquals("Verified", result["message"])
        assertEquals(payload, result["payload"])
        assertEquals(jwt, result["token"])
        assertEquals("token-signature", result["tokenSignature"])
        assertEquals(mapOf("jwt" to jwt, "sign" to "token-signature", "eKYC_API" to "https://ekyc.test"), result["ekycData"])
        val csr = JSONObject(result["csr"] as String)
        assertEquals(jwt, csr.getString("Token"))
        assertEquals("C-7", csr.getString("CallerCode"))
        assertEquals("O-9", csr.getString("OrderId"))
        assertEquals(0, csr.getInt("ResultCode"))
        assertEquals("Verified", csr.getString("ResultMessage"))
        assertEquals(1900000000L, csr.getLong("exp"))
        assertEquals(1800000000L, csr.getLong("iat"))
        assertEquals("1370/01/01", csr.getString("birthDate"))
        // AdmintanceText is present but empty; none of the input fields supplies it.
        assertEquals("", csr.getString("AdmintanceText"))
    }

    @Test
    fun authWithoutServerAddressComesBackAsError() {
        // The whole map is compared, so this error carries only status and message, with no token.
        assertEquals(mapOf("status" to "error", "message" to "serverAddress is missing"), auth(""))
    }

    @Test
    fun tokenWithoutPayloadPartComesBackAsError() {
        val result = auth("https://ekyc.test", token = "not-a-jwt")
        assertEquals("error", result["status"])
        assertEquals("Invalid token format", result["message"])
        // Even the unparsable token is handed back under token.
        assertEquals("not-a-jwt", result["token"])
    }
}
