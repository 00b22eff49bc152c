/*
 * Finds the signing key pair in the Android keystore for JwtUtil. loadPropertiesAndKeystore must
 * run first, because it initialises the keystore that both getters read. Each getter calls
 * resolveSigningEntry, which prefers an alias containing clientkey and otherwise falls back to the
 * first private key entry. It records the chosen alias in loadedAlias for crash reporting.
 */
package ir.melbevex.vlm.vlm.sign

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.security.KeyStore
import java.security.KeyStore.PrivateKeyEntry
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.Properties

class KeyLoader(private val context: Context) {

    private lateinit var keyStore: KeyStore
    private var properties: Properties? = null
    /**
     * Stays null until a lookup finds a private key entry.
     */
    var loadedAlias: String? = null

    fun loadPropertiesAndKeystore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The AndroidKeyStore needs no stream or password, so load is called with null.
            keyStore.load(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @return the certificate
     */
    val certificate: X509Certificate
        @Throws(android.security.KeyStoreException::class, java.security.KeyStoreException::class)
        get() {
            val entry = resolveSigningEntry()
                ?: throw RuntimeException("Cannot locate signing certificate in AndroidKeyStore")
            return entry.certificate as X509Certificate
        }

    /**
     * @return the private key
     * @throws KeyStoreException if keystore exception occurred exception
     */
    val privateKey: PrivateKey
        @Throws(java.security.KeyStoreException::class)
        get() {
            val entry = resolveSigningEntry()
                ?: throw RuntimeException("Key entry not found or invalid")
            return entry.privateKey
        }

    @Throws(java.security.KeyStoreException::class)
    private fun resolveSigningEntry(): PrivateKeyEntry? {
        // Returns the first private key entry whose alias contains clientkey, ignoring case;
        // otherwise it returns the first private key entry seen, or null if there is none. With
        // aliases backup and App_ClientKey, App_ClientKey is chosen.
        val aliases = keyStore.aliases()
        var firstPrivateEntry: PrivateKeyEntry? = null

        while (aliases.hasMoreElements()) {
            val alias = aliases.nextElement()
            val entry = try {
                // An alias whose entry cannot be read is recorded and skipped rather than ending
                // the search.
                keyStore.getEntry(alias, null)
            } catch (error: Exception) {
                FirebaseCrashlytics.getInstance().recordException(error)
                Log.w("KeyLoader", "Failed to inspect alias $alias", error)
                continue
            }

            if (entry is PrivateKeyEntry) {
                val normalizedAlias = alias.lowercase(Locale.US)
                val isClientKey = normalizedAlias == "clientkey" ||
                    normalizedAlias.endsWith("_clientkey") ||
                    normalizedAlias.contains("clientkey")

                if (isClientKey) {
                    loadedAlias = alias
                    return entry
                }

                if (firstPrivateEntry == null) {
                    firstPrivateEntry = entry
                    // This alias is only provisional and is overwritten if a clientkey alias turns
                    // up later.
                    loadedAlias = alias
                }
            }
        }

        return firstPrivateEntry
    }
}
