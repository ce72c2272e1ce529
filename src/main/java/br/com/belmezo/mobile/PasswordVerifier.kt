/*
 * Derives a 32-byte PBKDF2-HMAC-SHA256 key from a password, a salt and an iteration count. derive
 * checks the count first. On API 26 and later it uses the platform SecretKeyFactory, and on older
 * versions it falls back to compatible, which computes the same single block by hand with Mac.
 */
package br.com.belmezo.mobile

import android.os.Build
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PasswordVerifier {
    fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray {
        // Zero, negative or above two million iterations throw IllegalArgumentException before any
        // hashing starts.
        require(iterations in 1..2_000_000) { "Configuração de senha inválida no servidor." }

        // Para API 26+ usamos PBKDF2WithHmacSHA256 do SecretKeyFactory;
        // abaixo disso o PBKDF2 é calculado diretamente com javax.crypto.Mac.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                // Clears the spec's password copy even if key generation throws.
                spec.clearPassword()
            }
        }
        return compatible(password, salt, iterations)
    }

    fun compatible(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val mac = Mac.getInstance("HmacSHA256")
        try {
            mac.init(SecretKeySpec(passwordBytes, "HmacSHA256"))

            // PBKDF2 com uma única saída de 32 bytes. Como o tamanho
            // da chave é igual ao hash do HMAC-SHA256, o índice de bloco é 1.
            var u = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
            // derived starts as U1, and each later U is XORed into it. With iterations = 1, repeat
            // runs zero times and the result is U1 alone.
            val derived = u.copyOf()
            repeat(iterations - 1) {
                u = mac.doFinal(u)
                for (i in derived.indices) {
                    derived[i] = (derived[i].toInt() xor u[i].toInt()).toByte()
                }
            }
            return derived
        } finally {
            // Wipes the UTF-8 password bytes on every exit path, including when the Mac fails.
            passwordBytes.fill(0)
        }
    }
}
