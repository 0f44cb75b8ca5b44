/*
 * Produces MD5 hex digests and two kinds of encryption: short text is RSA-encrypted with a bundled
 * public key, and JSON is AES-encrypted with a random per-run key. The AES key is created and
 * RSA-wrapped into encryptedMyKey once, when the object is first loaded. encryptMe then uses that
 * same key with a fresh IV on each call, so decrypting its output needs both encryptedMyKey and
 * the IV at the front of the data.
 */
package com.prirara.ai.android.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object HexUtils {

    /**
     * Base64 text of an X.509 public key, with embedded line breaks that Android's Base64.DEFAULT
     * decoder in encrypt skips.
     */
    private val publicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA01OJhh2eTvYmzD07rrpa\n" +
                "7Nk8CW2GmI8tcOy10cMtboTd3+rjSKHYyD5vpQJ8UVBnApP8PfFwdAuzh6tY7IVo\n" +
                "wmeM3QBLe/GG/RtSG0yTYSnuG21ovSppwLsebC/JubsHr0931TlWqKsksVeW9uW0\n" +
                "h/lv7aytqK+EgMVDcXAKlmj1n2zHsohXtJuP4veQ2ga9qeO5W51Ky4ArsVE20aqM\n" +
                "9BrwkUo5W8+IG/UwBrbHRTSrH5bx6s1Si0vuCRTZ7aqd6g6OahD6VBrXD9dAFjb0\n" +
                "8grVuAQrtq0yZjoUoquXCyhd8qvj9eMQZ5WC4PUFe3WaLG3PewUkvheG7HFfXFVa\n" +
                "PQIDAQAB"

    /**
     * Upper-case digits, so output reads like "0A1F".
     */
    private val HEX_DIGITS = charArrayOf(
        '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E',
        'F'
    )


    @JvmStatic
    fun md5ToString(data: String): String {
        // Kotlin's toByteArray uses UTF-8, so the digest covers the UTF-8 bytes of the text.
        return encryptMD5ToString(data.toByteArray())
    }

    @JvmStatic
    fun encryptMD5ToString(data: ByteArray): String {
        return bytes2HexString(encryptMD5(data))
    }

    @JvmStatic
    fun bytes2HexString(bytes: ByteArray): String {
        val len = bytes.size
        // Each byte becomes two characters, so the array is twice the byte count (shl 1).
        val ret = CharArray(len shl 1)
        var i = 0
        var j = 0
        while (i < len) {
            // toInt sign-extends, so byte -1 becomes 0xFFFFFFFF. The shift and the 0x0f mask keep
            // only the high nibble, giving 'F', and the next line gives the low 'F', so -1 prints
            // as "FF".
            ret[j++] = HEX_DIGITS[bytes[i].toInt().ushr(4) and 0x0f]
            ret[j++] = HEX_DIGITS[bytes[i].toInt() and 0x0f]
            i++
        }
        return String(ret)
    }

    @JvmStatic
    fun encryptMD5(data: ByteArray): ByteArray {
        return encryptAlgorithm(data, "MD5")
    }

    /**
     * If the algorithm is unavailable, returns an empty array, which bytes2HexString turns into an
     * empty string.
     */
    private fun encryptAlgorithm(data: ByteArray, algorithm: String): ByteArray {
        try {
            val md = MessageDigest.getInstance(algorithm)
            md.update(data)
            return md.digest()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return byteArrayOf()
        }
    }


    /**
     * Serializes the map to JSON, then strips every double quote and comma before RSA encryption.
     * Example: {"a":"1","b":"2"} becomes {a:1b:2}. Quotes or commas inside values are removed too.
     * Returns null if encrypt fails.
     */
    fun dealParame(obj: Map<String, String>): String? {
        return encrypt(
            Json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                obj
            ).replace("\"", "").replace(",", ""), publicKey
        )
    }


    /**
     * The String serializer wraps the text in quotes and escapes it; the quotes are then stripped.
     * A 32-character hex key therefore passes through unchanged.
     */
    fun dealParame(obj: String): String? {
        return encrypt(
            Json.encodeToString(
                String.serializer(),
                obj
            ).replace("\"", "").replace(",", ""), publicKey
        )
    }

    /**
     * Base64-decodes the key, builds an RSA public key and encrypts with PKCS#1 v1.5 padding. That
     * padding caps the input at the key's byte length minus 11, and a longer text makes doFinal
     * throw. Every exception, including bad key text, yields null. The result is single-line
     * Base64 (NO_WRAP).
     */
    fun encrypt(txt: String, publicKey: String): String? {
        return try {
            val keyBytes: ByteArray = Base64.decode(publicKey, Base64.DEFAULT)
            val keySpec: X509EncodedKeySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val key: PublicKey = keyFactory.generatePublic(keySpec)
            val cipher: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encryptedBytes: ByteArray = cipher.doFinal(txt.toByteArray())
            Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    fun padZero(data: String): String {
        val blockSize = 16
        val dataBytes = data.toByteArray()
        // Measured in bytes, so multibyte characters count fully. Always adds 1 to 16 NUL
        // characters: 20 bytes get 12 more (32), and exactly 16 bytes get a whole extra block.
        // Each NUL is one UTF-8 byte, so the byte length ends on a multiple of 16.
        val paddingLength = blockSize - (dataBytes.size % blockSize)
        return data.padEnd(data.length + paddingLength, '\u0000')
    }

    /**
     * Cuts or pads with '0' to 32 characters, which gives 32 ASCII bytes and so an AES-256 key.
     * symmetricKey is already 32 hex characters, so it passes unchanged.
     */
    fun adjustKeyLength(key: String): String {
        return if (key.length > 32) {
            key.substring(0, 32)
        } else {
            key.padEnd(32, '0')
        }
    }

    /** A random key made for this run (32 hex characters), never one shipped in the code. */
    val symmetricKey = bytes2HexString(ByteArray(16).also { SecureRandom().nextBytes(it) })
    /**
     * Computed once, when HexUtils is first loaded: the key above for the server, which holds the
     * RSA private key. It is null if the RSA step fails.
     */
    val encryptedMyKey = dealParame(symmetricKey)

    fun encryptMe(jsonString: String): String {
        val paddedJson = padZero(jsonString)
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val symmetricKey = adjustKeyLength(this.symmetricKey)
        val key = SecretKeySpec(symmetricKey.toByteArray(Charsets.UTF_8), "AES")

        val ivSpec = IvParameterSpec(iv)
        // NoPadding needs input whose length is a multiple of 16, which padZero provides.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
        val encryptedData = cipher.doFinal(paddedJson.toByteArray())
        // The IV is prepended to the ciphertext before encoding
        return Base64.encodeToString(iv + encryptedData, Base64.DEFAULT)
    }
}
