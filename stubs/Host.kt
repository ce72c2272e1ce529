/*
 * Host setup for Robolectric, the app's host here: installs the in-memory AndroidKeyStore and
 * OkHttp's URL handlers (which send PATCH as Android's HTTP stack does), starts a new stand-in
 * server and points AppServices.api at it.
 */
package br.com.belmezo.mobile

import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

object Host {
    private var server: StubServer? = null

    fun start(): StubServer {
        InMemoryAndroidKeyStore.install()
        // The factory can be set once per JVM, which may hold more than one Robolectric sandbox.
        if (System.getProperty("stubs.urlFactory") == null) {
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
            System.setProperty("stubs.urlFactory", "set")
        }
        server?.stop()
        return StubServer().start().also {
            server = it
            AppServices.api = ApiClient("http://127.0.0.1:${it.port}")
        }
    }
}
