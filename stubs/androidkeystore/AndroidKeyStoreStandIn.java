package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the phone's key store in secure hardware, the "AndroidKeyStore" provider, which
 * Robolectric lacks. Its entries live in memory, shared by the whole process, and are not kept.
 * A new key pair is stored with a self-signed certificate, as the phone stores it. Install it with
 * Security.addProvider(new AndroidKeyStoreStandIn()) before app code runs.
 */
public class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.Rsa.class.getName());
        put("KeyPairGenerator.EC", Generator.Ec.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.key == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain.length == 0 ? null : entry.chain[0];
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key == null) {
                return new KeyStore.TrustedCertificateEntry(entry.chain[0]);
            }
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain == null ? new Certificate[0] : chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be written out");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The store lives in memory: there is nothing to read.
        }
    }

    public abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private final int defaultKeySize;
        private final String certificateSignatureAlgorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm, int defaultKeySize, String certificateSignatureAlgorithm) {
            this.algorithm = algorithm;
            this.defaultKeySize = defaultKeySize;
            this.certificateSignatureAlgorithm = certificateSignatureAlgorithm;
        }

        public static class Rsa extends Generator {
            public Rsa() {
                super("RSA", 2048, "SHA256withRSA");
            }
        }

        public static class Ec extends Generator {
            public Ec() {
                super("EC", 256, "SHA256withECDSA");
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore takes a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new IllegalArgumentException("AndroidKeyStore takes a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Keys come from the JDK's own generator, so the private key is an ordinary one
                // whose encoded bytes can be read; on the phone, key material never leaves the key
                // store.
                KeyPairGenerator jdk = KeyPairGenerator.getInstance(algorithm);
                int size = spec.getKeySize();
                // Only the key size is read from the spec. Purposes, digests, paddings, user
                // authentication and an EC curve or RSA exponent given as a parameter spec are
                // ignored here, while the phone applies them.
                jdk.initialize(size > 0 ? size : defaultKeySize);
                KeyPair pair = jdk.generateKeyPair();
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                                spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                                spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder(certificateSignatureAlgorithm)
                                        .build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }
}
