/*
 * Wraps the remote-support server's JSON HTTP API for the Android technician app, covering login,
 * device and client listings, remote sessions, screen frames and input. Every call opens its own
 * HttpURLConnection through connection, runs the status through check, which turns any non-2xx
 * reply into an ApiException, and always disconnects in a finally block. Login is the only call
 * made without a cookie; it returns the session cookie that every later method must be passed.
 * Connect must succeed before heartbeat, screenshot, input or close can use the returned session
 * id.
 */
package br.com.belmezo.mobile

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val baseUrl: String = BASE_URL) {
    companion object {
        const val BASE_URL = "https://remote-support.example"
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches check and fails as an error. Timeouts are
     * in milliseconds: 10 s to connect, 15 s to read.
     */
    private fun connection(path: String, method: String, cookie: String?): HttpURLConnection =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 15000
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            if (cookie != null) setRequestProperty("Cookie", cookie)
        }

    /**
     * JSONObject("") throws on an empty or non-JSON body, and runCatching turns that into null. A
     * 500 reply with an HTML body therefore yields the generic message containing "HTTP 500", and
     * the status code is kept on the exception.
     */
    private fun check(connection: HttpURLConnection) {
        val code = connection.responseCode
        if (code in 200..299) return
        val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
        val message = runCatching { JSONObject(body ?: "").optString("error") }.getOrNull()
        throw ApiException(if (message.isNullOrBlank()) "Falha na conexão com o servidor (HTTP $code)." else message, code)
    }

    /**
     * Any method other than GET always writes a JSON body, {} when payload is null, so DELETE and
     * bodiless POSTs still carry Content-Type and an empty object. The body must be written before
     * check reads responseCode, because that read sends the request.
     */
    private fun request(path: String, cookie: String, method: String = "GET", payload: JSONObject? = null): String {
        val connection = connection(path, method, cookie)
        try {
            if (method != "GET") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val body = (payload ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { it.write(body) }
            }
            check(connection)
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    fun login(email: String, password: String, remember: Boolean): LoginResponse {
        val connection = connection("/api/auth/login", "POST", null)
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject().put("email", email).put("password", password).put("remember", remember)
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            check(connection)

            // Pick the first non-empty session cookie from the Set-Cookie headers
            val cookie = connection.headerFields
                .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                .values.flatMap { it ?: emptyList() }
                .map { it.substringBefore(';') }
                .firstOrNull { it.startsWith("raidesk_session=") && it.substringAfter('=').isNotBlank() }
                ?: throw ApiException("O servidor não retornou uma sessão válida.")
            return LoginResponse(cookie)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Items are read by index and sorted by lower-cased name, so the order does not depend on the
     * server.
     */
    fun devices(cookie: String): List<Device> {
        val items = JSONArray(request("/api/devices", cookie))
        val output = mutableListOf<Device>()
        // isNull is true for a missing key and for JSON null, so both give the fallback instead of
        // the text "null".
        fun text(obj: JSONObject, key: String, fallback: String = ""): String =
            if (obj.isNull(key)) fallback else obj.optString(key, fallback)
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            output += Device(
                id = text(item, "id"),
                name = text(item, "nickname").ifBlank { text(item, "name", "Máquina sem nome") },
                user = text(item, "user", "Não informado"),
                clientId = text(item, "clientId"),
                status = text(item, "status", "offline"),
                lastSeenAt = text(item, "lastSeenAt"),
                accessCode = text(item, "accessCode"),
                unattendedEnabled = item.optBoolean("unattendedEnabled"),
                agentVersion = text(item, "agentVersion")
            )
        }
        return output.sortedBy { it.name.lowercase() }
    }

    fun clients(cookie: String): List<Client> {
        val items = JSONArray(request("/api/clients", cookie))
        return (0 until items.length()).map {
            val item = items.getJSONObject(it)
            // getString makes a client without an id abort the whole listing with a JSONException.
            Client(item.getString("id"), item.optString("name", "Cliente sem nome"))
        }.sortedBy { it.name.lowercase() }
    }

    fun updateDevice(cookie: String, id: String, nickname: String, clientId: String) {
        request("/api/devices/$id", cookie, "PATCH", JSONObject().put("nickname", nickname).put("clientId", clientId))
    }

    fun unlinkDevice(cookie: String, id: String) {
        request("/api/devices/$id", cookie, "DELETE")
    }

    fun logout(cookie: String) {
        request("/api/auth/logout", cookie, "POST")
    }

    /**
     * Targets starting with "dev_" are device ids sent to /api/sessions; anything else is an
     * access code sent to /api/access/requests.
     */
    fun connect(cookie: String, target: String, password: String? = null): RemoteSession {
        val isDevice = target.startsWith("dev_")
        val endpoint = if (isDevice) "/api/sessions" else "/api/access/requests"
        val payload = JSONObject()
            .put(if (isDevice) "deviceId" else "code", target)
            .put("operator", "Técnico Android")
            .put("control", true)
            .put("fileTransfer", true)

        // The salt and iteration count for the verifier come from one of two places. Devices read
        // them from the unattended-access status. Codes post the request first, and if the server
        // does not ask for a password, that first reply is already the session. Otherwise the same
        // endpoint is posted a second time, now with the verifier.
        if (password != null) {
            val accessStatus = if (isDevice) {
                JSONObject(request("/api/devices/$target/unattended-access", cookie))
            } else {
                JSONObject(request(endpoint, cookie, "POST", payload))
            }
            if (!isDevice && !accessStatus.optBoolean("requiresPassword")) return session(accessStatus)
            val salt = Base64.decode(accessStatus.getString("salt"), Base64.DEFAULT)
            val verifier = PasswordVerifier.derive(password, salt, accessStatus.getInt("iterations"))
            payload.put("unattendedVerifier", Base64.encodeToString(verifier, Base64.NO_WRAP))
            // Zeroing happens after the Base64 text is built, so only the encoded copy stays in
            // the payload.
            verifier.fill(0)
        }

        val response = JSONObject(request(endpoint, cookie, "POST", payload))
        // Reached when no password was given, or when the server still demands one after the
        // verifier is sent; 428 marks this case for callers.
        if (response.optBoolean("requiresPassword")) {
            throw ApiException("Este computador exige a senha de acesso remoto.", 428)
        }
        return session(response)
    }

    /**
     * canControl is true only when scopes holds "input:control". A missing scopes array gives
     * null, and null == true is false.
     */
    private fun session(item: JSONObject): RemoteSession =
        RemoteSession(
            id = item.getString("id"),
            status = item.getString("status"),
            canControl = item.optJSONArray("scopes")?.let { scopes ->
                (0 until scopes.length()).any { scopes.optString(it) == "input:control" }
            } == true
        )

    fun heartbeat(cookie: String, id: String) {
        request("/api/sessions/$id/heartbeat", cookie, "POST")
    }

    /**
     * Returns null when the listing has no session with this id, for example after the server has
     * ended it.
     */
    fun activeSession(cookie: String, id: String): RemoteSession? {
        val sessions = JSONArray(request("/api/sessions", cookie))
        return (0 until sessions.length())
            .map { sessions.getJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
            ?.let { session(it) }
    }

    /**
     * The raw connection is used here because the body is image bytes rather than text.
     */
    internal fun screenshot(cookie: String, id: String): RemoteFrame {
        val connection = connection("/api/sessions/$id/screenshot", "GET", cookie)
        try {
            check(connection)
            // A 204 reply passes check, being within 2xx, and means no frame is available, so both
            // fields are null. Otherwise the timestamp header may still be absent, giving null.
            if (connection.responseCode == 204) return RemoteFrame(null, null)
            val bytes = connection.inputStream.use { it.readBytes() }
            return RemoteFrame(bytes, connection.getHeaderField("x-frame-updated-at"))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The event object is sent unchanged as the POST body.
     */
    fun input(cookie: String, id: String, event: JSONObject) {
        request("/api/sessions/$id/input", cookie, "POST", event)
    }

    fun close(cookie: String, id: String) {
        request("/api/sessions/$id/close", cookie, "POST")
    }
}
