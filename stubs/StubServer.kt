/*
 * Stand-in for the remote-support server: a small HTTP server on 127.0.0.1 and a free port, its
 * state in memory, seeded with one technician account, three clients and five devices. It serves
 * every endpoint that ApiClient calls and draws each session's screen from its device and the
 * inputs it received.
 */
package br.com.belmezo.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    companion object {
        const val EMAIL = "tecnico@belmezo.com.br"
        const val PASSWORD = "suporte123"
        const val ITERATIONS = 20_000
    }

    class Machine(
        val id: String, val name: String, var nickname: String, val user: String, var clientId: String,
        val status: String, val accessCode: String, val password: String? = null,
        val viewOnly: Boolean = false, val needsConsent: Boolean = false
    ) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    }

    class Session(val id: String, val machine: Machine, val status: String, val scopes: List<String>) {
        val inputs = mutableListOf<JSONObject>()
        var version = 1
    }

    val clients = linkedMapOf("cli_padaria" to "Padaria Central", "cli_lima" to "Escritório Lima", "cli_clinica" to "Clínica Sorriso")
    val machines = listOf(
        Machine("dev_recepcao", "RECEPCAO-01", "", "ana", "cli_padaria", "online", "482913"),
        Machine("dev_caixa", "CAIXA-02", "Caixa da loja", "bruno", "cli_padaria", "online", "731540", password = "acesso123"),
        Machine("dev_notebook", "NOTE-LIMA", "", "carla", "cli_lima", "offline", "205118"),
        Machine("dev_servidor", "SERVIDOR", "", "admin", "", "online", "664201", viewOnly = true),
        Machine("dev_estoque", "ESTOQUE", "", "diego", "", "online", "390877", needsConsent = true)
    ).associateBy { it.id }.toMutableMap()
    val sessions = linkedMapOf<String, Session>()
    private val tokens = mutableSetOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = http.address.port

    fun start() = apply {
        http.createContext("/") { exchange ->
            val (status, body) = try {
                handle(exchange)
            } catch (e: Exception) {
                500 to JSONObject().put("error", "Erro interno: ${e.message}")
            }
            when (body) {
                null -> exchange.sendResponseHeaders(status, -1)
                is ByteArray -> {
                    exchange.responseHeaders.add("Content-Type", "image/png")
                    exchange.sendResponseHeaders(status, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                else -> {
                    val bytes = body.toString().toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                    exchange.sendResponseHeaders(status, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
            exchange.close()
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun error(status: Int, message: String) = status to JSONObject().put("error", message)

    private fun handle(exchange: HttpExchange): Pair<Int, Any?> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(2)
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (method == "POST" && path == listOf("auth", "login")) {
            val email = body.optString("email").trim()
            val password = body.optString("password")
            if (email.isEmpty() || password.isEmpty()) return error(400, "Informe o e-mail e a senha.")
            if (email != EMAIL || password != PASSWORD) return error(401, "E-mail ou senha incorretos.")
            val token = UUID.randomUUID().toString()
            tokens += token
            exchange.responseHeaders.add("Set-Cookie", "raidesk_session=$token; Path=/; HttpOnly")
            return 200 to JSONObject().put("ok", true)
        }
        val token = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("raidesk_session=") }?.substringAfter('=')
        if (token == null || token !in tokens) return error(401, "Sessão expirada. Entre novamente.")
        val resource = path.getOrNull(0)
        val id = path.getOrNull(1)
        val action = path.getOrNull(2)
        return when {
            method == "POST" && path == listOf("auth", "logout") -> { tokens -= token; 200 to JSONObject() }
            method == "GET" && path == listOf("clients") ->
                200 to JSONArray(clients.map { (id, name) -> JSONObject().put("id", id).put("name", name) })
            method == "GET" && path == listOf("devices") -> 200 to JSONArray(machines.values.map(::describe))
            resource == "devices" && id != null -> {
                val machine = machines[id] ?: return error(404, "Dispositivo não encontrado.")
                when {
                    method == "PATCH" && action == null -> {
                        val clientId = body.optString("clientId")
                        if (clientId.isNotEmpty() && clientId !in clients) return error(400, "Cliente não encontrado.")
                        machine.nickname = body.optString("nickname").trim()
                        machine.clientId = clientId
                        200 to describe(machine)
                    }
                    method == "DELETE" && action == null -> { machines.remove(id); 200 to JSONObject() }
                    method == "GET" && action == "unattended-access" -> 200 to JSONObject()
                        .put("enabled", machine.password != null)
                        .put("salt", Base64.getEncoder().encodeToString(machine.salt))
                        .put("iterations", ITERATIONS)
                    else -> error(404, "Rota não encontrada.")
                }
            }
            method == "POST" && path == listOf("sessions") ->
                open(machines[body.optString("deviceId")] ?: return error(404, "Dispositivo não encontrado."), body)
            method == "POST" && path == listOf("access", "requests") ->
                open(machines.values.firstOrNull { it.accessCode == body.optString("code").trim() }
                    ?: return error(404, "Código de acesso não encontrado."), body)
            method == "GET" && path == listOf("sessions") -> 200 to JSONArray(sessions.values.map(::describe))
            resource == "sessions" && id != null -> {
                val session = sessions[id] ?: return error(404, "Sessão encerrada ou inexistente.")
                when {
                    method == "POST" && action == "heartbeat" -> 200 to JSONObject()
                    method == "POST" && action == "input" -> {
                        session.inputs += body
                        session.version++
                        200 to JSONObject()
                    }
                    method == "POST" && action == "close" -> { sessions.remove(id); 200 to JSONObject() }
                    method == "GET" && action == "screenshot" -> {
                        if (session.status == "pending_consent") return 204 to null
                        exchange.responseHeaders.add("x-frame-updated-at", session.version.toString())
                        200 to draw(session)
                    }
                    else -> error(404, "Rota não encontrada.")
                }
            }
            else -> error(404, "Rota não encontrada.")
        }
    }

    private fun describe(machine: Machine) = JSONObject()
        .put("id", machine.id).put("name", machine.name).put("nickname", machine.nickname)
        .put("user", machine.user).put("clientId", machine.clientId.ifEmpty { JSONObject.NULL })
        .put("status", machine.status).put("lastSeenAt", "2026-12-01T10:00:00Z")
        .put("accessCode", machine.accessCode).put("unattendedEnabled", machine.password != null)
        .put("agentVersion", "2.4.1")

    private fun describe(session: Session) = JSONObject()
        .put("id", session.id).put("deviceId", session.machine.id)
        .put("status", session.status).put("scopes", JSONArray(session.scopes))

    private fun open(machine: Machine, body: JSONObject): Pair<Int, Any?> {
        if (machine.status != "online") return error(409, "O computador está offline.")
        if (machine.password != null) {
            val verifier = body.optString("unattendedVerifier")
            if (verifier.isEmpty()) return 200 to JSONObject().put("requiresPassword", true)
                .put("salt", Base64.getEncoder().encodeToString(machine.salt)).put("iterations", ITERATIONS)
            val spec = PBEKeySpec(machine.password.toCharArray(), machine.salt, ITERATIONS, 256)
            val expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            if (!expected.contentEquals(Base64.getDecoder().decode(verifier))) return error(403, "Senha de acesso incorreta.")
        }
        val scopes = listOf("screen:view") + if (machine.viewOnly || !body.optBoolean("control")) emptyList() else listOf("input:control")
        val session = Session("ses_" + UUID.randomUUID().toString().take(8), machine, if (machine.needsConsent) "pending_consent" else "active", scopes)
        sessions[session.id] = session
        return 200 to describe(session)
    }

    /**
     * The session's screen: its device's name, the keys received as text and each click as a mark.
     */
    private fun draw(session: Session): ByteArray {
        val image = BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(16, 60, 110)
        g.fillRect(0, 0, 800, 500)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        g.drawString(session.machine.name, 30, 50)
        g.font = Font(Font.MONOSPACED, Font.PLAIN, 22)
        val typed = StringBuilder()
        session.inputs.filter { it.optString("type") == "key" }.forEach {
            when (val key = it.optString("key")) {
                "Backspace" -> if (typed.isNotEmpty()) typed.setLength(typed.length - 1)
                "Enter" -> typed.append('\n')
                else -> typed.append(if (key.length == 1) key else "[$key]")
            }
        }
        typed.lines().forEachIndexed { line, text -> g.drawString(text, 30, 100 + line * 30) }
        g.color = Color(196, 229, 56)
        g.stroke = BasicStroke(4f)
        session.inputs.filter { it.optString("type") == "click" }.forEach {
            g.drawOval((it.optDouble("x") * 800).toInt() - 12, (it.optDouble("y") * 500).toInt() - 12, 24, 24)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
