/*
 * Exercises the key and certificate calls end to end against the in-memory key store. The tests
 * make a key pair and signed CSR, rebuild a CSR from a stored key, sign, store an issued
 * certificate and read its details, and check or delete keys. CSRs come back as Base64 DER and are
 * parsed with Bouncy Castle, and stored entries are read back from the same process-wide key store
 * the app uses.
 */
package ir.melbevex.vlm.vlm

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeeJobsTest {
    private val dart = DartSide()
    /**
     * Eighteen values in the order UserData takes them. The asserts below read index 0 as common
     * name, 1 and 2 as given name and surname, 3 as national id, 4 as agent mobile, 9 as address,
     * 13 as region and 15 as email.
     */
    private val userData = arrayListOf(
        "Ali Rezaei", "Ali", "Rezaei", "0012345678", "09121234567", "Manager", "12", "Acme", "1234567890",
        "Valiasr 1", "10101010", "555", "IR-1", "Tehran", "77", "ali@example.com", "09120000000", "02100000000",
    )

    private fun generate(keyName: String, keyAlgorithm: Int, type: String = "SIGN") =
        dart.call("generateKeyPairAndCertificateRequest", mapOf(
            "keyName" to keyName, "keyAlgorithm" to keyAlgorithm, "keyLength" to 2048,
            "certificateType" to type, "userData" to userData,
        ))

    /**
     * The basic decoder rejects line breaks, so this also checks that the CSR text arrives
     * unwrapped.
     */
    private fun csr(reply: Reply) = JcaPKCS10CertificationRequest(Base64.getDecoder().decode(reply.value as String))

    /**
     * Gives the first value of that attribute type as text; an absent type fails with an index
     * error.
     */
    private fun rdn(name: X500Name, oid: org.bouncycastle.asn1.ASN1ObjectIdentifier) =
        IETFUtils.valueToString(name.getRDNs(oid)[0].first.value)

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun storedCertificate(keyName: String) = keyStore().getCertificate(keyName) as X509Certificate?

    @Test
    fun generateKeyPairAndCertificateRequestMakesKeyAndSignedCsr() {
        // keyAlgorithm 0 and 1 must both yield a valid CSR with the same subject and extensions; 0
        // gives RSA, as the SHA256withRSA check in signVerifiesWithKeyCertificate shows.
        for ((keyName, algorithm) in listOf("rsaKey" to 0, "ecKey" to 1)) {
            val request = csr(generate(keyName, algorithm))
            // The signature is verified with the public key inside the CSR, which shows that the
            // request was signed by the matching private key.
            assertTrue(request.isSignatureValid(JcaContentVerifierProviderBuilder().build(request.subjectPublicKeyInfo)))
            // The CSR's key equals the key of the certificate stored under that alias, so the
            // request is built from the stored key pair.
            assertEquals(storedCertificate(keyName)!!.publicKey, request.publicKey)

            val subject = request.subject
            assertEquals("IR", rdn(subject, BCStyle.C))
            // The common name is the userData common name plus a space and the certificateType,
            // SIGN here.
            assertEquals("Ali Rezaei SIGN", rdn(subject, BCStyle.CN))
            assertEquals("0012345678", rdn(subject, BCStyle.SERIALNUMBER))
            assertEquals("Rezaei", rdn(subject, BCStyle.SURNAME))
            assertEquals("Ali", rdn(subject, BCStyle.GIVENNAME))
            // State takes the region at index 13 and locality takes the address at index 9.
            assertEquals("Tehran", rdn(subject, BCStyle.ST))
            assertEquals("Valiasr 1", rdn(subject, BCStyle.L))
            assertEquals("ali@example.com", rdn(subject, BCStyle.EmailAddress))
            // The telephone RDN holds no number. The agent mobile is encoded as UTF-16LE, two
            // bytes per character, so 22 bytes for these 11 digits, then hashed with SHA-256 and
            // written as 64 lowercase hex digits.
            val phoneHash = MessageDigest.getInstance("SHA-256").digest("09121234567".toByteArray(Charsets.UTF_16LE))
            assertEquals(phoneHash.joinToString("") { "%02x".format(it) }, rdn(subject, BCStyle.TELEPHONE_NUMBER))

            val extensions = Extensions.getInstance(
                request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].attrValues.getObjectAt(0))
            assertTrue(extensions.getExtension(Extension.keyUsage).isCritical)
            // keyUsage is critical and allows digital signature alone.
            assertEquals(KeyUsage(KeyUsage.digitalSignature), KeyUsage.fromExtensions(extensions))
        }
        // Any other algorithm number gives success with an empty string instead of an error, and
        // stores nothing under that alias.
        assertEquals(Reply("success", ""), generate("badKey", 2))
        assertEquals(null, storedCertificate("badKey"))
    }

    @Test
    fun getCsrReusesStoredKey() {
        val first = csr(generate("rsaKey", 0))
        // getCsr on the same alias yields the same public key, so it reuses the stored pair rather
        // than making a new one.
        val again = dart.call("getCsr", mapOf("keyName" to "rsaKey", "certificateType" to "SIGN", "userData" to userData))
        assertEquals(first.publicKey, csr(again).publicKey)
        // An unknown alias is again a success with an empty string, not an error.
        assertEquals(Reply("success", ""),
            dart.call("getCsr", mapOf("keyName" to "noKey", "certificateType" to "SIGN", "userData" to userData)))
    }

    @Test
    fun signVerifiesWithKeyCertificate() {
        generate("rsaKey", 0)
        val message = "hello".toByteArray()
        val reply = dart.call("sign", mapOf("message" to message, "algorithm" to "SHA256withRSA", "keyName" to "rsaKey"))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(storedCertificate("rsaKey")); update(message) }
        assertTrue(verifier.verify(Base64.getDecoder().decode(reply.value as String)))
        assertEquals("error", dart.call("sign", mapOf("message" to message, "algorithm" to "SHA256withRSA", "keyName" to "noKey")).kind)
    }

    @Test
    fun certStoresIssuedCertificateAndDecodeCertReadsIt() {
        val request = csr(generate("rsaKey", 0))
        val caKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // A CA key pair made here issues a certificate for the CSR's subject and key, with serial
        // 4242 and one day of validity (86,400,000 ms), allowing digital signature and
        // non-repudiation.
        val issued = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(X500Name("CN=Test CA,O=Test"), BigInteger.valueOf(4242), Date(),
                Date(System.currentTimeMillis() + 86_400_000L), request.subject, request.publicKey)
                .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature or KeyUsage.nonRepudiation))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(caKeys.private)))
        val crt = Base64.getEncoder().encodeToString(issued.encoded)

        assertEquals(Reply("success", true), dart.call("cert", mapOf("crt" to crt, "keyName" to "rsaKey")))
        // cert replaces what generation stored under the alias with the issued certificate, byte
        // for byte.
        assertArrayEquals(issued.encoded, storedCertificate("rsaKey")!!.encoded)
        assertEquals("error", dart.call("cert", mapOf("crt" to crt, "keyName" to "noKey")).kind)

        @Suppress("UNCHECKED_CAST")
        val info = dart.call("decodeCert", mapOf("keyName" to "rsaKey")).value as Map<String, Any>
        assertEquals("Test CA", info["issuerCommonName"])
        assertEquals("Ali Rezaei SIGN", info["commonName"])
        assertEquals("0012345678", info["nationalCode"])
        assertEquals("4242", info["serialNumber"])
        // The same serial in hex: 4242 is 1·4096 + 0·256 + 9·16 + 2, so 1092.
        assertEquals("1092", info["serialNumberHex"])
        assertEquals(2048, info["keySize"])
        // The issued certificate has no basic constraints extension and reads as not a CA.
        assertEquals(false, info["isCa"])
        assertEquals(listOf("digitalSignature", "nonRepudiation"), info["keyUsage"])
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(issued.encoded)
        // Upper-case hex of the SHA-256 of the DER bytes, unlike the lower-case hex Common writes.
        assertEquals(fingerprint.joinToString("") { "%02X".format(it) }, info["sha256Fingerprint"])
        // Decoding the Base64 text directly gives the same map as reading the stored certificate
        // by alias.
        assertEquals(info, dart.call("decodeCert", mapOf("crt" to crt)).value)
        assertEquals(Reply("error", code = "INVALID_CERT", message = "Certificate data is empty"),
            dart.call("decodeCert", mapOf("crt" to "", "keyName" to "")))
    }

    @Test
    fun hasCertDeleteCertAndDeleteKey() {
        // DartSide emptied the store, so with no entry at all hasCert answers with an error, not
        // false.
        assertEquals("error", dart.call("hasCert").kind)
        generate("rsaKey", 0)
        generate("ecKey", 1)
        assertEquals(Reply("success", true), dart.call("hasCert"))

        // deleteKey removes only the named alias; the RSA entry stays.
        assertEquals(Reply("success", true), dart.call("deleteKey", mapOf("keyName" to "ecKey")))
        assertEquals(null, storedCertificate("ecKey"))
        assertFalse(storedCertificate("rsaKey") == null)

        // deleteCert takes no alias and leaves the store with no entries at all, keys included.
        assertEquals(Reply("success", true), dart.call("deleteCert"))
        assertEquals(0, keyStore().size())
        assertEquals("error", dart.call("hasCert").kind)
    }
}
