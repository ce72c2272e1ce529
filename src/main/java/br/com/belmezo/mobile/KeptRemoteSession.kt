/*
 * A kept remote session. The api and both timestamps default at construction, and the volatile
 * lastViewedAt makes updates visible across threads.
 */
package br.com.belmezo.mobile

data class KeptRemoteSession(
    val id: String,
    val name: String,
    val cookie: String,
    val canControl: Boolean,
    val api: ApiClient = AppServices.api,
    val openedAt: Long = System.currentTimeMillis(),
    @Volatile var lastViewedAt: Long = System.currentTimeMillis()
)
