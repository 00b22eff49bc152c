/*
 * Checks signJwt, which returns a compact JWS over a map that jose4j verifies against the
 * certificate in the token's own x5c header. The payload is either attached, or detached and
 * unencoded. Without a key, signJwt returns an error and reports to Crashlytics without logging
 * the map's values.
 */
package ir.melbevex.vlm.vlm

import android.util.Log
import org.jose4j.json.JsonUtil
import org.jose4j.jws.JsonWebSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignJwtTest {
    private val dart = DartSide()
    private val inputMap = mapOf("organizationNationalCode" to "10101010", "data" to "payment 42")

    /**
     * signJwt takes no key name, so these tests first make the RSA key named clientKey; the
     * eighteen userData values only need to exist, and the reply is ignored.
     */
    private fun makeClientKey() {
        dart.call("generateKeyPairAndCertificateRequest", mapOf(
            "keyName" to "clientKey", "keyAlgorithm" to 0, "keyLength" to 2048, "certificateType" to "SIGN",
            "userData" to ArrayList(List(18) { "v$it" }),
        ))
    }

    /** Verifies the token against its own x5c certificate, as a receiver would. */
    private fun verified(token: String, detachedPayload: String? = null) = JsonWebSignature().apply {
        // jose4j refuses a token whose crit header names a parameter not listed here.
        setKnownCriticalHeaders("sigT", "sigD", "b64")
        compactSerialization = token
        if (detachedPayload != null) payload = detachedPayload
        // The key comes from the first x5c certificate the token carries, so this shows that the
        // token and the certificate belong together.
        key = certificateChainHeaderValue[0].publicKey
        assertTrue(verifySignature())
        // sigD lists the input map's keys in their order, here organizationNationalCode then data.
        assertEquals(inputMap.keys.toList(), headers.getObjectHeaderValue("sigD"))
        assertTrue(getHeader("sigT").endsWith("GMT"))
        assertEquals("RS256", algorithmHeaderValue)
    }

    @Test
    fun signsAttachedPayload() {
        makeClientKey()
        val token = dart.call("signJwt", mapOf("inputMap" to inputMap, "isDetached" to false)).value as String
        val jws = verified(token)
        assertEquals(true, jws.headers.getObjectHeaderValue("b64"))
        assertEquals(inputMap, JsonUtil.parseJson(jws.payload))
    }

    @Test
    fun signsDetachedUnencodedPayload() {
        makeClientKey()
        val token = dart.call("signJwt", mapOf("inputMap" to inputMap, "isDetached" to true)).value as String
        assertEquals("", token.split(".")[1])
        // With b64 false the signed bytes are this JSON text itself, so verification passes only
        // if it matches what the app signed character for character.
        val jws = verified(token, JsonUtil.toJson(inputMap))
        assertEquals(false, jws.headers.getObjectHeaderValue("b64"))
    }

    @Test
    fun noPrivateKeyIsAnErrorReportedToCrashlytics() {
        val reply = dart.call("signJwt", mapOf("inputMap" to inputMap, "isDetached" to false))
        assertEquals(Reply("error", code = "error", message = "Key entry not found or invalid"), reply)
        val recorded = ShadowLog.getLogsForTag("FirebaseCrashlytics").filter { it.type == Log.ERROR }
        assertEquals("Key entry not found or invalid", recorded.single().throwable.message)
        val reported = ShadowLog.getLogsForTag("FirebaseCrashlytics").joinToString { it.msg }
        // The national code is reported only as present, and neither input value appears in any
        // log line.
        assertTrue(reported.contains("organizationNationalCode=present"))
        assertTrue(inputMap.values.none { reported.contains(it) })
    }
}
