/*
 * Keeps one refresh token on the device, encrypted with an AES-GCM key held in the Android
 * Keystore. The ciphertext is saved in the private "session" preferences under "refresh". write
 * encrypts a new token or clears it, and read decrypts it. Both get the key through secret(),
 * which creates the key the first time it is needed.
 */
package jalmenix.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import jalmenix.client.TokenStore

internal class AndroidTokens(context: Context) : TokenStore {
    private val values = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val alias = "jalmenix.session"

    /**
     * Returns the key stored under alias, or generates it once. It is limited to GCM with no
     * padding, which matches the "AES/GCM/NoPadding" cipher used by read and write.
     */
    private fun secret(): SecretKey {
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keys.getKey(alias, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    // Stored as "<base64 IV>:<base64 ciphertext>"; an unreadable value is dropped.
    override fun read() = values.getString("refresh", null)?.let { encrypted ->
        runCatching {
            // Base64 never produces ':', so the first colon splits IV from ciphertext. A value
            // with no colon fails destructuring and falls into the cleanup below.
            val (iv, payload) = encrypted.split(':', limit = 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits. The IV must be the one saved by write, or doFinal
            // throws.
            cipher.init(Cipher.DECRYPT_MODE, secret(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
            cipher.doFinal(Base64.decode(payload, Base64.NO_WRAP)).decodeToString()
        }.getOrElse {
            // Any failure, such as a missing key, a bad tag or malformed text, deletes the entry.
            // Later reads then return null at once instead of failing again.
            values.edit().remove("refresh").apply()
            null
        }
    }

    override fun write(value: String?) {
        // A null token means sign-out: the entry is removed and nothing is encrypted.
        if (value == null) return values.edit().remove("refresh").apply()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher makes a fresh random one for each write. It is read back
        // from cipher.iv and saved next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(cipher.doFinal(value.encodeToByteArray()), Base64.NO_WRAP)
        values.edit().putString("refresh", "$iv:$payload").apply()
    }
}
