/*
 * Signs a map of string fields as an RS256 JSON Web Signature using a key pair held in the Android
 * keystore. Each call builds a fresh KeyLoader, loads the keystore, and then fills the JWS header.
 * The header carries a signing time, the list of signed field names, and a b64 flag that picks
 * attached or detached output. The payload is the map encoded as JSON. Failures are reported to
 * Crashlytics with the chosen alias and field presence, then rethrown.
 */
package ir.melbevex.vlm.vlm.sign

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jose4j.json.JsonUtil
import org.jose4j.jws.AlgorithmIdentifiers
import org.jose4j.jws.JsonWebSignature
import org.jose4j.lang.JoseException

class JwtUtil {
    companion object {
        /**
         * Shared by every call and replaced at the start of each sign call; the catch blocks read
         * its loadedAlias, so it reflects the most recent call.
         */
        lateinit var keyloader: KeyLoader

        /**
         * The constant names are written verbatim as header names, so renaming sigD or sigT
         * changes the produced token.
         */
        private enum class ExtendedHeaderNames {
            sigD, sigT
        }

        @Throws(
            android.security.KeyStoreException::class,
            java.security.KeyStoreException::class,
            JoseException::class
        )
        /**
         * Returns the compact JWS string; when isDetached is true the payload section is left
         * empty and the caller must send the JSON payload separately.
         */
        fun sign(inputMap: Map<String, String>, isDetached: Boolean, context: Context): String {
            try {
                // The keystore must be loaded before privateKey or certificate are read, because
                // both getters read the keyStore field, which is lateinit.
                keyloader = KeyLoader(context)
                keyloader.loadPropertiesAndKeystore()

                /** Json Web Signature Initialization  */
                val jws = JsonWebSignature()
                // Marks these crit entries as understood by this JWS object, so the critical list
                // set next does not make the object treat its own headers as unsupported.
                jws.setKnownCriticalHeaders(
                    ExtendedHeaderNames.sigT.name,
                    ExtendedHeaderNames.sigD.name,
                    "b64"
                )
                // Puts sigT, sigD and b64 into the crit header, so a verifier must understand all
                // three.
                jws.setCriticalHeaderNames(
                    ExtendedHeaderNames.sigT.name,
                    ExtendedHeaderNames.sigD.name,
                    "b64"
                )

                // false means b64 will be false means Detach Signature
                jws.setHeader("b64", !isDetached)
                val time: String
                // java.time is only used on API 26 and above; older devices fall back to
                // SimpleDateFormat with the same GMT zone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    val gmtZoneId =
                        ZoneId.of("GMT") // or ZoneOffset.UTC
                    time = ZonedDateTime.now(gmtZoneId).format(DateTimeFormatter.RFC_1123_DATE_TIME)
                } else {
                    // Locale.US keeps day and month names in English whatever the device locale
                    // is.
                    val dateFormat =
                        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                    dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                    time = dateFormat.format(Date())
                }
                jws.setHeader(ExtendedHeaderNames.sigT.name, time)
                // sigD holds only the key names, not the values; a map keyed data and
                // organizationNationalCode yields a list of those two names.
                jws.headers.setObjectHeaderValue(
                    ExtendedHeaderNames.sigD.name,
                    inputMap.keys
                )

                /** Set information of payload
                 * @param [payload] is the requirement parameter to sign the data
                 */
                val payloadJson = JsonUtil.toJson(inputMap)
                // With b64 false the signature covers these JSON bytes as they are, without
                // base64url encoding.
                jws.payload = payloadJson

                // Sign with RS256
                jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256)

                /** Set information of signature
                 * @param [privateKey] and set [certificate] as well
                 */
                jws.setKey(keyloader.privateKey)
                // The certificate goes into the x5c header; privateKey and certificate each scan
                // the aliases again under the same selection rule.
                jws.setCertificateChainHeaderValue(keyloader.certificate)

                //Return sign JWT
                var output = ""
                // Detached output has the form header..signature, with an empty middle part.
                if (isDetached) {
                    // Use detached content serialization
                    output = jws.detachedContentCompactSerialization
                } else {
                    // Use normal serialization
                    output = jws.compactSerialization
                }

                // Guards against an empty token reaching the caller; the resulting
                // IllegalStateException is caught and reported below.
                if (output.isBlank()) {
                    throw IllegalStateException("signJwt serialization was empty")
                }

                return output
            } catch (e: JoseException){
                // Records the alias and whether two input fields were given (not their values, which
                // are personal data) before rethrowing, to tie a failure to the key and request.
                FirebaseCrashlytics.getInstance().apply {
                    // Logs only the field names, never their values.
                    log("signJwt failed; detached=$isDetached; keys=${inputMap.keys}")
                    setCustomKey("JoseException", "true")
                    setCustomKey("alias", keyloader.loadedAlias ?: "unknown")
                    setCustomKey("organizationNationalCode", inputMap["organizationNationalCode"]?.let { "present" } ?: "missing")
                    setCustomKey("data", inputMap["data"]?.let { "present" } ?: "missing")
                    recordException(e)
                }
                throw e
            } catch (e: Exception){
                FirebaseCrashlytics.getInstance().apply {
                    log("signJwt failed; detached=$isDetached; keys=${inputMap.keys}")
                    setCustomKey("JoseException", "false")
                    setCustomKey("alias", keyloader.loadedAlias ?: "unknown")
                    setCustomKey("organizationNationalCode", inputMap["organizationNationalCode"]?.let { "present" } ?: "missing")
                    setCustomKey("data", inputMap["data"]?.let { "present" } ?: "missing")
                    recordException(e)
                }
                throw e
            }
        }

    }
}
