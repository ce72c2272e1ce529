/*
 * Holds one replaceable ApiClient, which KeptRemoteSession uses as its default client.
 */
package br.com.belmezo.mobile

object AppServices {
    var api = ApiClient()
}
