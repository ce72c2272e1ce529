/*
 * Plain value holding a remote session's id, status text and control flag.
 */
package br.com.belmezo.mobile

data class RemoteSession(
    val id: String,
    val status: String,
    val canControl: Boolean
)
