/*
 * Holds the in-memory session cookie and opens encrypted shared preferences named
 * technician_session, protected by an AES-256-GCM master key. Each preferences call builds a new
 * EncryptedSharedPreferences instance.
 */
package br.com.belmezo.mobile

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SessionStore {
    var cookie: String? = null

    fun preferences(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "technician_session",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}
