/*
 * Connects the Flutter Dart side to native JWT signing, key and certificate handling and an
 * identity-verification screen, all over one method channel. configureFlutterEngine creates the
 * channel and sends each call, by method name, to JwtUtil or to a new Tee instance, then replies
 * through result. The "auth" call keeps its arguments in ekycData and starts StartFaEkyc. That
 * screen's outcome comes back as intent extras, which handleIncomingIntent reads on onNewIntent
 * and onResume and sends to Dart as "onEkycResult" calls that include the stored data. Those
 * callbacks go through the nullable methodChannel, so they reach Dart only after
 * configureFlutterEngine has run.
 */
package ir.melbevex.vlm.vlm

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import ir.melbevex.vlm.vlm.pki.Tee
import ir.melbevex.vlm.vlm.pki.UserData
import ir.melbevex.vlm.vlm.sign.JwtUtil
import java.net.URLEncoder
import net.diba.ekyc.StartFaEkyc
import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {
    /**
     * Null until configureFlutterEngine assigns it; the safe calls in handleIncomingIntent skip
     * sending while it is null.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Holds the arguments of the latest "auth" call so they can be echoed back in every
     * onEkycResult map built from a token; it is null until the first "auth" call in this activity
     * instance.
     */
    private var ekycData: Map<String, String>? = null
    /**
     * Both ends of a MethodChannel must use the same name, so the Dart side has to use this exact
     * string.
     */
    private val CHANNEL = "com.vlm.sign"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)

        // The handler matches calls by method name, and any name not listed gets notImplemented.
        methodChannel!!.setMethodCallHandler { call, result ->
            when {
                call.method == "signJwt" -> {
                    // Missing arguments fall back to an empty map and false. A null from
                    // JwtUtil.sign becomes a SIGNING_FAILED error instead of a null success.
                    val inputMap = call.argument<Map<String, String>>("inputMap") ?: emptyMap()
                    val isDetached = call.argument<Boolean>("isDetached") ?: false
                    val signedJwt = JwtUtil.sign(inputMap, isDetached, this)
                    if (signedJwt != null) {
                        result.success(signedJwt)
                    } else {
                        result.error("SIGNING_FAILED", "Failed to sign JWT", null)
                    }
                }
                call.method == "auth" -> {
                    // A missing "data" argument becomes an empty map and replaces any earlier
                    // value. Absent keys then give empty strings below.
                    ekycData = call.argument<Map<String, String>>("data") ?: emptyMap()
                    val tokenValue = ekycData?.get("jwt") ?: ""
                    val tokenSignature = ekycData?.get("sign") ?: ""
                    val serverAddress = ekycData?.get("eKYC_API") ?: ""
                    val intent = Intent(this, StartFaEkyc::class.java).apply {
                        // Only the token value is URL-encoded as UTF-8; the signature and the
                        // server address are passed on as received.
                        putExtra("tokenValue", URLEncoder.encode(tokenValue, "UTF-8"))
                        putExtra("tokenSignature", tokenSignature)
                        putExtra("serverAddress", serverAddress)
                    }
                    startActivity(intent)
                    // Replies true as soon as the activity is started; the verification outcome
                    // arrives later through handleIncomingIntent.
                    result.success(true)
                }
                call.method == "generateKeyPairAndCertificateRequest" -> {
                    val keyName = call.argument<String>("keyName")
                    val keyAlgorithm = call.argument<Int>("keyAlgorithm")
                    val keyLength = call.argument<Int>("keyLength")
                    val type = call.argument<String>("certificateType")
                    // The list is positional: indexes 0 through 17 fill the UserData fields in the
                    // order written below, so the caller must send at least 18 strings in that
                    // order.
                    val userDataList = call.argument<ArrayList<String>>("userData")
                    try {
                        // result.success returns Unit, which is non-null, so the elvis branch runs
                        // only when the list itself is null and then replies NULL_USERDATA.
                        userDataList?.let {
                            val userData = UserData(
                                commonName = it[0],
                                businessAgentFirstName = it[1],
                                businessAgentLastName = it[2],
                                businessAgentNationalId = it[3],
                                businessAgentMobileNumber = it[4],
                                businessAgentPosition = it[5],
                                businessAgentNumber = it[6],
                                businessName = it[7],
                                businessPostCode = it[8],
                                businessAddress = it[9],
                                businessNationalId = it[10],
                                businessRegistrationNumber = it[11],
                                businessInternationalNumber = it[12],
                                businessRegion = it[13],
                                businessNumber = it[14],
                                businessEmail = it[15],
                                businessMobileNumber = it[16],
                                businessTelephoneNumber = it[17],
                            )
                            // Defaults for missing arguments are an empty key name, algorithm 0,
                            // key length 2048 and an empty certificate type.
                            result.success(Tee().generateKeyPairAndCsr(
                                keyName ?: "",
                                keyAlgorithm ?: 0,
                                keyLength ?: 2048,
                                userData,
                                type ?: "",
                            ))
                        } ?: result.error("NULL_USERDATA", "User data is null", null)
                    } catch (e: Exception) {
                        // Any failure, including a list with fewer than 18 entries, is rethrown
                        // unchecked rather than sent as a channel error.
                        throw RuntimeException(e)
                    }
                }
                call.method == "deleteKey" -> {
                    val keyName = call.argument<String>("keyName")
                    try {
                        // A missing key name is passed as an empty string, and the reply is
                        // whatever Tee.deleteKey returns.
                        result.success(Tee().deleteKey(keyName ?: ""))
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
                call.method == "sign" -> {
                    val message = call.argument<ByteArray>("message")
                    val algo = call.argument<String>("algorithm")
                    val keyName = call.argument<String>("keyName")
                    try {
                        // Looks up the private key stored under keyName and signs the message
                        // bytes with it. A missing message becomes an empty byte array and a
                        // missing algorithm becomes "SHA1".
                        result.success(
                            Tee().let { it.sign(it.getPrivateKey(keyName ?: ""), message ?: byteArrayOf(), algo ?: "SHA1") }
                        )
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
                call.method == "cert" -> {
                    val crt = call.argument<String>("crt")
                    val keyName = call.argument<String>("keyName") ?: ""
                    try {
                        // crt is passed on even when null, and keyName defaults to an empty
                        // string. The reply is true once storing returns without throwing.
                        Tee().storeIssuedCertificate(keyName, crt)
                        result.success(true)
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
                call.method == "hasCert" -> {
                    try {
                        result.success(Tee().hasCertificate())
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
                call.method == "deleteCert" -> {
                    try {
                        // Replies true once Tee.deleteCertificates returns; this call takes no
                        // arguments.
                        Tee().deleteCertificates()
                        result.success(true)
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
                call.method == "decodeCert" -> {
                    val crt = call.argument<String>("crt")
                    val keyName = call.argument<String>("keyName")

                    try {
                        val tee = Tee()
                        // A non-empty crt string wins and is decoded directly; otherwise the
                        // certificate stored under keyName is read. Any IllegalArgumentException
                        // in this block, including one thrown inside Tee, is answered as
                        // INVALID_CERT instead of being rethrown.
                        val certData = when {
                            !crt.isNullOrEmpty() -> tee.decodeCertificate(crt)
                            !keyName.isNullOrEmpty() -> tee.getCertificateInfo(keyName)
                            else -> throw IllegalArgumentException("Certificate data is empty")
                        }
                        result.success(certData)
                    } catch (e: IllegalArgumentException) {
                        result.error("INVALID_CERT", e.message, null)
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
                call.method == "getCsr" -> {
                    val keyName = call.argument<String>("keyName")
                    val type = call.argument<String>("certificateType")
                    val userDataList = call.argument<ArrayList<String>>("userData")
                    // Uses the same 18-entry positional layout as
                    // generateKeyPairAndCertificateRequest. Unlike that call, the certificate type
                    // is passed on possibly null, and no key algorithm or length is taken.
                    userDataList?.let {
                        try {
                            val userData = UserData(
                                commonName = it[0],
                                businessAgentFirstName = it[1],
                                businessAgentLastName = it[2],
                                businessAgentNationalId = it[3],
                                businessAgentMobileNumber = it[4],
                                businessAgentPosition = it[5],
                                businessAgentNumber = it[6],
                                businessName = it[7],
                                businessPostCode = it[8],
                                businessAddress = it[9],
                                businessNationalId = it[10],
                                businessRegistrationNumber = it[11],
                                businessInternationalNumber = it[12],
                                businessRegion = it[13],
                                businessNumber = it[14],
                                businessEmail = it[15],
                                businessMobileNumber = it[16],
                                businessTelephoneNumber = it[17],
                            )
                            result.success(Tee().getGeneratedCsr(keyName ?: "", userData, type))
                        } catch (e: Exception) {
                            throw RuntimeException(e)
                        }
                    } ?: result.error("NULL_USERDATA", "User data is null", null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Only calls the superclass; the launching intent is handled by onResume, which follows
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles extras carried by an intent delivered to the already running activity.
        handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Checks the activity's current intent on every resume, which includes the intent that
        // launched it.
        handleIncomingIntent(intent)
    }
    /**
     * Copies chosen payload claims next to the raw token into a new JSON string. Missing keys take
     * the opt defaults: an empty string, 0 for ResultCode and 0L for exp and iat. Keys are read
     * case-sensitively and some are renamed. For example, a payload of {"orderId":"7","exp":100}
     * gives OrderId "7", exp 100, CallerCode "" and ResultCode 0.
     */
    fun buildCsrJson(token: String, decoded: JSONObject): String {
        val csr = JSONObject()

        csr.put("Token", token)
        csr.put("CallerCode", decoded.optString("callerCode"))
        csr.put("OrderId", decoded.optString("orderId"))
        csr.put("ResultCode", decoded.optInt("ResultCode"))
        csr.put("ResultMessage", decoded.optString("ResultMessage"))

        csr.put("exp", decoded.optLong("exp"))
        csr.put("iat", decoded.optLong("iat"))

        csr.put("birthDate", decoded.optString("birthDate"))
        csr.put("AdmintanceText", decoded.optString("AdmintanceText"))

        return csr.toString()
    }
    private fun handleIncomingIntent(intent: Intent?) {
        val tokenValue = intent?.extras?.getString("token")
        val tokenSignature = intent?.extras?.getString("tokenSignature")
        val error = intent?.extras?.getString("error")
        // Handled once: a later resume must not send the same result to Dart again.
        listOf("token", "tokenSignature", "error").forEach { intent?.removeExtra(it) }

        // An error extra and a token can both be present. Each then produces its own onEkycResult
        // call, with the error sent first.
        if (error != null) {
            methodChannel?.invokeMethod("onEkycResult", mapOf(
                "status" to "error",
                "message" to error
            ))
        }
        if (tokenValue != null) {
            // Declared outside the try so the error map can include it; it stays null if decoding
            // or parsing fails before buildCsrJson returns.
            var csrJson: String? = null
            try {
                // A JWT has the form header.payload.signature, so index 1 is the payload segment.
                val payload = tokenValue.split(".")[1]

                // JWT payload is base64url-encoded
                val decoded = String(Base64.decode(payload, Base64.URL_SAFE))
                // The decoded text is parsed here for the CSR fields and parsed again below to
                // read ResultMessage.
                csrJson = buildCsrJson(tokenValue, JSONObject(decoded))

                val jsonObject = JSONObject(decoded)
                // The success map carries the payload's ResultMessage, the decoded payload text,
                // the token, the built CSR JSON, the signature and the stored ekycData, which may
                // be null.
                methodChannel?.invokeMethod("onEkycResult", mapOf(
                    "status" to "success",
                    "message" to jsonObject.optString("ResultMessage"),
                    "payload" to decoded,
                    "token" to tokenValue,
                    "csr" to csrJson,
                    "tokenSignature" to tokenSignature,
                    "ekycData" to ekycData
                ))
            } catch (e: Exception) {
                // A token without a payload part, or one that is not Base64 or JSON
                e.printStackTrace()
                // The error map keeps the token, the signature and ekycData, with csr set only if
                // buildCsrJson finished before the failure.
                methodChannel?.invokeMethod("onEkycResult", mapOf(
                    "status" to "error",
                    "message" to "Invalid token format",
                    "token" to tokenValue,
                    "csr" to csrJson,
                    "tokenSignature" to tokenSignature,
                    "ekycData" to ekycData
                ))
            }
        }
    }
}
