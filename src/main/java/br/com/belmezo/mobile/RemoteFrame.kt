/*
 * Pairs an optional byte array with an optional version string.
 */
package br.com.belmezo.mobile

internal data class RemoteFrame(val bytes: ByteArray?, val version: String?)
