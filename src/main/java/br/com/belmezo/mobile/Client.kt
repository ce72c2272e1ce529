/*
 * Immutable client record for the client filter and the device edit dialog.
 */
package br.com.belmezo.mobile

data class Client(val id: String, val name: String)
