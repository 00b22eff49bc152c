/*
 * Keeps signing keys in the Android Keystore for a certificate enrollment flow. It creates or
 * reuses an RSA or EC key pair under a caller-supplied id, builds a single-line Base64 PKCS#10
 * request signed by that key, and later stores the issued X.509 certificate back on the same
 * alias. Reading methods turn a certificate, taken either from a Base64 string or from the
 * keystore entry, into a flat map through extractCertificateInfo and its helpers. Each keystore
 * method opens "AndroidKeyStore" afresh with load(null), and aliases pass through
 * getPrivateKeyname, which returns its input, so pkiId is the alias itself. The expected order is
 * generateKeyPairAndCsr (or getGeneratedCsr for an existing key), then storeIssuedCertificate with
 * the certificate returned for that request.
 */
package ir.melbevex.vlm.vlm.pki;

import android.app.NotificationChannel;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import com.lyokone.location.FlutterLocationService;

import io.flutter.embedding.android.FlutterActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class Tee extends FlutterActivity {


    private Context context;

    public Tee() {
        context = getContext();
    }


    /**
     * Returns the existing pair when an alias equal to pkiId holds a PrivateKeyEntry, taking the
     * public half from that entry's certificate; only otherwise does it generate a new pair.
     * keyAlgorithm 0 selects RSA and 1 selects EC, and keySize is applied only for RSA. Every
     * failure, including an unsupported keyAlgorithm such as 2, is logged and turned into a null
     * return, so the declared exception is not thrown from inside the try.
     */
    public KeyPair generateKeypair(String pkiId, int keySize, int keyAlgorithm)
            throws Exception {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String tempAlias = aliases.nextElement();
                if (tempAlias.equals(getPrivateKeyname(pkiId))) {
                    KeyStore.Entry entry = ks.getEntry(getPrivateKeyname(pkiId), null);
                    // A matching alias that holds some other kind of entry is skipped, so the scan
                    // ends without a match and generation under that same alias follows.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        Log.w("PKI", "Alias exists but not a PrivateKeyEntry");
                        continue;
                    }
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    PublicKey publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate()
                            .getPublicKey();
                    return new KeyPair(publicKey, privateKey);
                }

            }


            KeyPairGenerator kpg;
            Log.wtf("PKI", "Creating new master key");
            if (keyAlgorithm == 0) {
                kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            } else if (keyAlgorithm == 1) {
                kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            } else {
                throw new IllegalArgumentException("Unsupported key algorithm");
            }
            // The key may only sign and verify with SHA-256 or SHA-512 digests; generateCSR signs
            // with SHA-512, so that digest has to stay in this list for the request to be
            // signable.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    getPrivateKeyname(pkiId),
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
            // RSA keys get PKCS#1 signature padding, which is what the SHA512withRSA signer in
            // generateCSR and the sign method with an RSA algorithm name use.
            if (keyAlgorithm == 0) {
                builder.setKeySize(keySize);
                builder.setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
            }
            kpg.initialize(builder.build());
            // With a KeyGenParameterSpec, the AndroidKeyStore generator stores the new pair under
            // the alias as part of this call, so a later getKey(pkiId) finds it without any
            // explicit save.
            return kpg.generateKeyPair();
        } catch (Exception e) {
            Log.wtf("PKI", e.toString());
            return null;
        }
    }

    /**
     * Deletes the entry for the alias exactly as passed, without mapping it through
     * getPrivateKeyname; returns true whenever deleteEntry returns, and keystore failures
     * propagate as the declared checked exceptions.
     */
    public boolean deleteKey(String alias)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(alias);
        return true;
    }

    /**
     * Same lookup as the first half of generateKeypair, but it never creates a key: the result is
     * null when no alias matches or the matching entry is not a PrivateKeyEntry, and keystore
     * errors propagate to the caller.
     */
    public KeyPair getKey(String pkiId)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException,
            UnrecoverableEntryException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        KeyPair keyPair = null;
        ks.load(null);
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            Log.wtf("PKI", "Aliases has elements");
            String tempAlias = aliases.nextElement();
            Log.wtf("PKI", "Alias: " + tempAlias);
            if (!tempAlias.equals(getPrivateKeyname(pkiId))) {
                continue;
            }
            Log.wtf("PKI", "Aliases are matched");
            KeyStore.Entry entry = ks.getEntry(getPrivateKeyname(pkiId), null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.w("PKI", "Not an instance of a PrivateKeyEntry");
                continue;
            }
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            PublicKey publicKey = ((KeyStore.PrivateKeyEntry) entry)
                    .getCertificate().getPublicKey();
            keyPair = new KeyPair(publicKey, privateKey);
            // Aliases are unique within the keystore, so at most one entry can match and the loop
            // stops there.
            break;
        }
        return keyPair;
    }

    /**
     * signatureAlgorithm is a JCA name such as "SHA256withRSA" or "SHA512withECDSA"; it must suit
     * the key type and one of the digests the key was created with, otherwise one of the declared
     * exceptions surfaces. The raw signature is returned Base64-encoded through Common.
     */
    public String sign(PrivateKey privateKey, byte[] signThis, String signatureAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            UnsupportedEncodingException {
        Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(privateKey);
        signature.update(signThis);
        byte[] signed = signature.sign();
        return Common.convertByteArrayToBase64String(signed);
    }

    /**
     * Returns only the private half of the entry stored under pkiId. The empty catch turns every
     * failure into null, so null stands both for a missing alias and for a keystore error.
     */
    public PrivateKey getPrivateKey(String pkiId)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, UnrecoverableEntryException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String tempAlias = aliases.nextElement();
                if (!tempAlias.equals(getPrivateKeyname(pkiId))) {
                    continue;
                }
                Log.wtf("PKI", "Aliases are matched");
                KeyStore.Entry entry = ks.getEntry(
                        getPrivateKeyname(pkiId), null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    continue;
                }

                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the subject in a fixed RDN order: C, O set to "Unaffiliated", CN, SERIALNUMBER from
     * the national code, SURNAME and GIVENNAME from the Fa fields, ST and L. CN joins the La first
     * name, the La last name and deviceId with single spaces, so A, B and D give "A B D". Any
     * exception, including a null keyPair left by a failed generation, makes the method return "".
     */
    public String generateCSR(KeyPair keyPair, UserData userData, String deviceId) {
        try {
            X500NameBuilder nameBuilder = new X500NameBuilder();
            nameBuilder.addRDN(BCStyle.C, userData.getCountry());
            nameBuilder.addRDN(BCStyle.O, "Unaffiliated");
            nameBuilder.addRDN(BCStyle.CN, userData.getLaFirstName() + " " + userData.getLaLastName() + " " + deviceId);
            nameBuilder.addRDN(BCStyle.SERIALNUMBER, userData.getNationalCode());
            nameBuilder.addRDN(BCStyle.SURNAME, userData.getFaLastName());
            nameBuilder.addRDN(BCStyle.GIVENNAME, userData.getFaFirstName());
            nameBuilder.addRDN(BCStyle.ST, userData.getState());
            nameBuilder.addRDN(BCStyle.L, userData.getCity());
            // Email and phone are optional: null or empty values add no RDN, whereas the other
            // fields are added unconditionally.
            if (userData.getEmail() != null && !userData.getEmail().equals("")) {
                nameBuilder.addRDN(BCStyle.EmailAddress, userData.getEmail());
            }
            // UTF-16LE takes two bytes per character, so an 11-digit number feeds 22 bytes into
            // the hash, and the CSR carries only the hex digest, not the number itself.
            if (userData.getMobileNo() != null && !userData.getMobileNo().equals("")) {
                //MobileNo in CSR is hash of SHA256 of utf-16-LE
                nameBuilder.addRDN(BCStyle.TELEPHONE_NUMBER, Common.byteArrayToHexString(CryptoUtils.generateHash("SHA-256", userData.getMobileNo().getBytes(StandardCharsets.UTF_16LE))));
            }
            X500Name name = nameBuilder.build();

            String sAlgorithm;
            // The signer follows the private key's algorithm name: "RSA" gives SHA512withRSA, and
            // any other name, such as the "EC" keys from generateKeypair, gives SHA512withECDSA.
            if (keyPair.getPrivate().getAlgorithm().equals("RSA"))
                sAlgorithm = "SHA512withRSA";
            else sAlgorithm = "SHA512withECDSA";
            ContentSigner signGen = new JcaContentSignerBuilder(sAlgorithm)
                    .build(keyPair.getPrivate());
            ASN1InputStream stream = new ASN1InputStream(
                    Common.convertFromBase64("BBTOTFB/ENyN7mYRofOnnJyV0VwU9g=="));
            stream.readObject();
            stream.close();
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                    name, keyPair.getPublic());


            // The request asks for exactly one extension: a critical keyUsage whose DER value is
            // parsed from the fixed Base64 constant below. It travels inside the PKCS#9
            // extensionRequest attribute.
            ExtensionsGenerator extGen = new ExtensionsGenerator();

            ASN1InputStream keyUsageInputStream = new ASN1InputStream(Common.convertFromBase64("AwIHgA=="));
            ASN1Primitive keyUsage = keyUsageInputStream.readObject();
            extGen.addExtension(
                    Extension.keyUsage,
                    true, keyUsage);
            keyUsageInputStream.close();

            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    extGen.generate());

            // build signs the request body with the keystore private key through signGen, which is
            // why the key was created with the sign purpose.
            PKCS10CertificationRequest csr = p10Builder.build(signGen);
            // CR and LF are stripped so the result is one unbroken Base64 line, whatever line
            // wrapping Common's encoder applies.
            return Common.convertToBase64(csr.getEncoded()).replace("\n", "").replace("\r", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Precondition: a private key entry must already exist for this alias, or a RuntimeException
     * reports it missing. The key is re-written together with a one-element chain holding the
     * parsed certificate, which replaces the certificate on the entry because getPrivateKeyname
     * returns its input. Every failure, including bad Base64 or bytes that are not an X.509
     * certificate, is rethrown wrapped in a RuntimeException.
     */
    public void storeIssuedCertificate(String aliasName, String base64Cert) {

        try {
            // 1) Decode base64 to DER
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            byte[] der;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                der = Base64.getDecoder().decode(base64Cert);
            } else {
                der = android.util.Base64.decode(base64Cert, android.util.Base64.DEFAULT);
            }
            X509Certificate x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));

            // 2) Open AndroidKeyStore
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // 3) Get existing private key entry for this alias
            KeyStore.Entry e = ks.getEntry(getPrivateKeyname(aliasName), null);
            if (!(e instanceof KeyStore.PrivateKeyEntry)) {
                throw new RuntimeException("Key entry not found or invalid");
            }
            KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) e;
            PrivateKey priv = pk.getPrivateKey();

            // 4) Store key + cert under same alias (no password on Android)
            ks.setKeyEntry(aliasName, priv, null, new Certificate[]{x509});
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Null or empty input fails fast with IllegalArgumentException before any parsing. Any later
     * failure becomes a RuntimeException carrying the cause. On API 26 and later the basic decoder
     * rejects PEM header lines, so callers pass bare Base64 DER.
     */
    public Map<String, Object> decodeCertificate(String certificateData) {
        if (certificateData == null || certificateData.isEmpty()) {
            throw new IllegalArgumentException("Certificate data is empty");
        }

        try {
            byte[] der = decodeBase64(certificateData);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (InputStream inputStream = new ByteArrayInputStream(der)) {
                X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
                return extractCertificateInfo(cert);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to decode certificate", e);
        }
    }

    /**
     * Reads whatever certificate sits on the private key entry: after storeIssuedCertificate that
     * is the issued certificate, and before it the placeholder certificate the keystore creates
     * along with the key. A missing entry or a non-X.509 certificate is thrown as a
     * RuntimeException naming the alias.
     */
    public Map<String, Object> getCertificateInfo(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            String actualAlias = getPrivateKeyname(alias);
            KeyStore.Entry entry = ks.getEntry(actualAlias, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new RuntimeException("No private key entry found for alias: " + actualAlias);
            }

            Certificate cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            if (!(cert instanceof X509Certificate)) {
                throw new RuntimeException("Certificate is not X509 for alias: " + actualAlias);
            }

            return extractCertificateInfo((X509Certificate) cert);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read certificate info", e);
        }
    }

    /**
     * Builds a map of strings, numbers, booleans and lists; the optional keys keySize,
     * subjectAlternativeNames, keyUsage, extendedKeyUsage and the name details appear only when
     * they have a value, so readers must treat each of them as possibly absent. Dates are
     * formatted in UTC with a literal Z suffix.
     */
    private Map<String, Object> extractCertificateInfo(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException, CertificateParsingException {
        Map<String, Object> info = new HashMap<>();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        info.put("subject", cert.getSubjectX500Principal().getName());
        info.put("issuer", cert.getIssuerX500Principal().getName());
        info.put("serialNumber", cert.getSerialNumber().toString());
        // The serial number is given twice, in decimal and in unpadded lowercase hex, so serial
        // 255 yields "255" and "ff".
        info.put("serialNumberHex", cert.getSerialNumber().toString(16));
        info.put("version", cert.getVersion());
        info.put("validFrom", iso.format(cert.getNotBefore()));
        info.put("validTo", iso.format(cert.getNotAfter()));
        info.put("signatureAlgorithm", cert.getSigAlgName());
        info.put("publicKeyAlgorithm", cert.getPublicKey().getAlgorithm());
        // getBasicConstraints returns the path length for a CA and -1 otherwise, so any
        // non-negative value, including 0, counts as a CA.
        info.put("isCa", cert.getBasicConstraints() >= 0);
        info.put("signature", encodeBase64(cert.getSignature()));
        // Uppercase hex of SHA-256 over the full DER encoding, which always gives 64 characters.
        info.put("sha256Fingerprint", toHex(sha256(cert.getEncoded())));

        int keySize = estimateKeySize(cert.getPublicKey());
        if (keySize > 0) {
            info.put("keySize", keySize);
        }

        addNameDetails(info, cert);

        // Each SAN item is a list of [type, value]; only the value's string form is kept, so names
        // of different types end up indistinguishable in the output.
        Collection<List<?>> san = cert.getSubjectAlternativeNames();
        if (san != null) {
            List<String> names = new ArrayList<>();
            for (List<?> item : san) {
                if (item != null && item.size() > 1 && item.get(1) != null) {
                    names.add(item.get(1).toString());
                }
            }
            if (!names.isEmpty()) {
                info.put("subjectAlternativeNames", names);
            }
        }

        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            String[] labels = new String[]{
                    "digitalSignature",
                    "nonRepudiation",
                    "keyEncipherment",
                    "dataEncipherment",
                    "keyAgreement",
                    "keyCertSign",
                    "cRLSign",
                    "encipherOnly",
                    "decipherOnly"
            };
            List<String> usages = new ArrayList<>();
            // Bits map by index to the standard keyUsage order; the min bound ignores bits past
            // the ninth and tolerates shorter arrays.
            for (int i = 0; i < Math.min(keyUsage.length, labels.length); i++) {
                if (keyUsage[i]) {
                    usages.add(labels[i]);
                }
            }
            if (!usages.isEmpty()) {
                info.put("keyUsage", usages);
            }
        }

        List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
        if (extendedKeyUsage != null && !extendedKeyUsage.isEmpty()) {
            // The list is copied so the map holds its own mutable list rather than the
            // certificate's.
            info.put("extendedKeyUsage", new ArrayList<>(extendedKeyUsage));
        }

        return info;
    }

    /**
     * Re-parses each principal's string form into a Bouncy Castle X500Name so attributes can be
     * looked up by OID. SERIALNUMBER is reported as nationalCode because generateCSR puts the
     * national code in that attribute.
     */
    private void addNameDetails(Map<String, Object> info, X509Certificate cert) {
        X500Name subject = new X500Name(cert.getSubjectX500Principal().getName());

        putIfNotEmpty(info, "commonName", getRdnValue(subject, BCStyle.CN));
        putIfNotEmpty(info, "givenName", getRdnValue(subject, BCStyle.GIVENNAME));
        putIfNotEmpty(info, "surname", getRdnValue(subject, BCStyle.SURNAME));
        putIfNotEmpty(info, "nationalCode", getRdnValue(subject, BCStyle.SERIALNUMBER));
        putIfNotEmpty(info, "email", getRdnValue(subject, BCStyle.EmailAddress));
        putIfNotEmpty(info, "organization", getRdnValue(subject, BCStyle.O));
        putIfNotEmpty(info, "organizationalUnit", getRdnValue(subject, BCStyle.OU));

        X500Name issuer = new X500Name(cert.getIssuerX500Principal().getName());
        putIfNotEmpty(info, "issuerCommonName", getRdnValue(issuer, BCStyle.CN));
        putIfNotEmpty(info, "issuerOrganization", getRdnValue(issuer, BCStyle.O));
    }

    private void putIfNotEmpty(Map<String, Object> info, String key, String value) {
        if (value != null && !value.isEmpty()) {
            info.put(key, value);
        }
    }

    /**
     * Takes the first RDN carrying the OID and the first attribute within it, so a repeated
     * attribute reports only its first value; an absent one gives null, which putIfNotEmpty skips.
     */
    private String getRdnValue(X500Name name, ASN1ObjectIdentifier oid) {
        RDN[] rdns = name.getRDNs(oid);
        if (rdns == null || rdns.length == 0 || rdns[0].getFirst() == null) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /**
     * RSA gives the modulus bit length and EC gives the field size, so 2048 and 256 for typical
     * keys. Other key types fall back to the whole encoded key length times 8, so a 44-byte
     * encoding reports 352. The result is -1 only when the key has no encoding.
     */
    private int estimateKeySize(PublicKey publicKey) {
        if (publicKey instanceof RSAPublicKey) {
            return ((RSAPublicKey) publicKey).getModulus().bitLength();
        }
        if (publicKey instanceof ECPublicKey) {
            return ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize();
        }
        if (publicKey.getEncoded() != null) {
            return publicKey.getEncoded().length * 8;
        }
        return -1;
    }

    private byte[] sha256(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(input);
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so byte -1 becomes "FF" and every byte
            // yields exactly two characters.
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    /**
     * java.util.Base64 exists only from API 26, so older devices use android.util.Base64.
     */
    private byte[] decodeBase64(String data) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(data);
        }
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    /**
     * Null gives "". Both branches produce unwrapped output: the java.util basic encoder inserts
     * no line breaks, and NO_WRAP does the same for android.util.
     */
    private String encodeBase64(byte[] data) {
        if (data == null) {
            return "";
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(data);
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * The parameter order differs from generateKeypair, with keyAlgorithm before keySize here, and
     * the call swaps them back. An existing key under pkiId is reused, and a failed generation
     * passes null on, so the result is "".
     */
    public String generateKeyPairAndCsr(String pkiId, int keyAlgorithm, int keySize, UserData userData, String deviceId) throws Exception {
        KeyPair keyPair = generateKeypair(pkiId, keySize, keyAlgorithm);
        return generateCSR(keyPair, userData, deviceId);
    }

    /**
     * Builds a new request for a key that already exists; when getKey finds nothing, the null pair
     * makes generateCSR return "".
     */
    public String getGeneratedCsr(String pkiId, UserData userData, String deviceId) throws Exception {
        KeyPair keyPair = getKey(pkiId);
        return generateCSR(keyPair, userData, deviceId);
    }

    /**
     * Looks at every alias rather than one pkiId and returns true for the first entry of any kind
     * that has an X.509 certificate. When there is none, it reports this by throwing with the list
     * of aliases seen, so it does not return false.
     */
    public boolean hasCertificate() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            List<String> aliasesList = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                aliasesList.add(alias);
                Certificate certificate = ks.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    return true;
                }
            }
            throw new RuntimeException("No X509 certificate found. Aliases: " + aliasesList);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to inspect AndroidKeyStore for certificates", e);
        }
    }

    /**
     * Deletes every entry whose certificate is X.509, which takes private key entries together
     * with their certificates. Returns true if at least one entry was removed, and false when none
     * was or on a keystore error.
     */
    public boolean deleteCertificates() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            boolean deleted = false;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = ks.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    ks.deleteEntry(alias);
                    deleted = true;
                }
            }
            return deleted;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every lookup passes its alias through here, while deleteKey and the write in
     * storeIssuedCertificate use the alias directly; the two agree only while this returns its
     * input unchanged.
     */
    public String getPrivateKeyname(String alias) {
        return alias;
    }

    /**
     * Each is a thin wrapper: a constructor call, a cast, a no-op, or a stopForeground call on the
     * service.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Toast.Callback toToastCallback(Object callback) {
        return (Toast.Callback) callback;
    }

    public static void noOp() {
    }

    /**
     * Uses the stopForeground overload that takes a behaviour flag for the notification, forwarded
     * unchanged to the location service.
     */
    public static void stopForeground(FlutterLocationService service, int notificationBehavior) {
        service.stopForeground(notificationBehavior);
    }


}
