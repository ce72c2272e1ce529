/*
 * The app's start: the sign-in form and, once a cookie is held, the device list with its search,
 * client filter and card actions, connect by id or code, and sign out. Every server call runs on
 * a worker thread through AppServices.api, and its result comes back on the main thread.
 */
package br.com.belmezo.mobile

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

/**
 * Calls on `worker` run one at a time, in the order they were queued, so a sign-out queued behind
 * a load runs after it. `clients` and `clientIds` are replaced only together, by `load` and
 * `showClients`. Every loaded device goes to `adapter` through `submit`, and `filter` then narrows
 * what it shows.
 */
class MainActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val adapter = DeviceAdapter { device, action, view -> onCard(device, action, view) }
    /**
     * This is the client list from the last successful load. It stays empty until then, so the
     * edit dialog offers only "Sem cliente" before any load succeeds.
     */
    private var clients = listOf<Client>()
    /**
     * Filter values in the order of client_filter's entries: all clients, unassigned, each client.
     */
    private var clientIds = listOf("", "__unassigned__")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val root = findViewById<View>(R.id.main_root)
        // The background is set once with no status bar height, so the root has one before the
        // first insets arrive. The listener then rebuilds it with the real top inset and hands the
        // insets back as received.
        root.background = bars(0)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            root.background = bars(insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
        findViewById<RecyclerView>(R.id.devices).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<View>(R.id.login).setOnClickListener { signIn() }
        findViewById<View>(R.id.retry).setOnClickListener { load() }
        findViewById<View>(R.id.logout).setOnClickListener { signOut() }
        findViewById<View>(R.id.connect_by_id).setOnClickListener {
            val target = EditText(this).apply { hint = "Código de acesso ou ID do dispositivo" }
            // Only the typed text is known here, so the trimmed entry is passed as both the
            // connect target and the name shown for the kept session.
            ask("Conectar por ID", target) { target.text.toString().trim().let { connect(it, it) } }
        }
        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter()
        })
        // `filter` runs again on every selection change, including a position change caused by
        // `setSelection` in `showClients`.
        findViewById<Spinner>(R.id.client_filter).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = filter()
            override fun onNothingSelected(parent: AdapterView<*>?) = filter()
        }
        // This runs before any load, so the spinner already has its two fixed entries and
        // `chosenClient` has a position to map.
        showClients()
        // A cookie already in memory wins. The saved one is read only when none is held. It exists
        // only if a past sign-in had remember checked.
        if (SessionStore.cookie == null) SessionStore.cookie = SessionStore.preferences(this).getString("cookie", null)
        // `show(true)` starts a load. If the server rejects a saved cookie with 401, `load` calls
        // `forget`, which returns to the sign-in form.
        show(SessionStore.cookie != null)
    }

    override fun onDestroy() {
        // `shutdownNow` drops queued tasks. A result that still finishes is discarded by the
        // `isDestroyed` check in `background`.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun bars(statusHeight: Int) = SystemBarsBackground(
        ContextCompat.getColor(this, R.color.header), ContextCompat.getColor(this, R.color.background), statusHeight
    )

    /**
     * `runCatching` turns any exception from `work` into a failed `Result`, so one callback
     * handles both outcomes. `done` runs on the main thread, and only while the activity is alive,
     * so a late reply never touches views that are gone.
     */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        worker.execute {
            val result = runCatching(work)
            runOnUiThread { if (!isDestroyed) done(result) }
        }
    }

    private fun message(error: Throwable) = error.message ?: "Falha na conexão com o servidor."

    private fun visible(id: Int, shown: Boolean) {
        findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun show(devices: Boolean) {
        visible(R.id.login_content, !devices)
        visible(R.id.devices_content, devices)
        if (devices) load()
    }

    /**
     * Only the email is trimmed, so spaces inside or around the password reach the server
     * unchanged.
     */
    private fun signIn() {
        val remember = findViewById<CheckBox>(R.id.remember).isChecked
        val email = findViewById<EditText>(R.id.email).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString()
        visible(R.id.login_error, false)
        visible(R.id.login_progress, true)
        // The button stays disabled until the reply, so repeated taps cannot queue several logins.
        // Both outcomes re-enable it and hide the progress.
        findViewById<View>(R.id.login).isEnabled = false
        background({ AppServices.api.login(email, password, remember) }) { result ->
            visible(R.id.login_progress, false)
            findViewById<View>(R.id.login).isEnabled = true
            result.onSuccess {
                SessionStore.cookie = it.cookie
                // Without remember, the cookie lives only in `SessionStore.cookie` and is gone
                // once the process ends.
                if (remember) SessionStore.preferences(this).edit().putString("cookie", it.cookie).apply()
                show(true)
            }.onFailure {
                findViewById<TextView>(R.id.login_error).text = message(it)
                visible(R.id.login_error, true)
            }
        }
    }

    private fun signOut() {
        val cookie = SessionStore.cookie
        // The cookie is read before the worker runs. `logout` is called only when there is a
        // cookie. `forget` runs whether logout succeeds or fails, so the local sign-out always
        // happens.
        background({ cookie?.let { AppServices.api.logout(it) } }) { forget() }
    }

    private fun forget() {
        SessionStore.cookie = null
        SessionStore.preferences(this).edit().remove("cookie").apply()
        show(false)
    }

    private fun load() {
        // With no cookie there is nothing to send, so the user goes back to the sign-in form
        // instead.
        val cookie = SessionStore.cookie ?: return forget()
        visible(R.id.devices_progress, true)
        visible(R.id.retry, false)
        visible(R.id.empty, false)
        // Clients and devices come from one worker task, so the callback gets a matching pair.
        // Each device takes the name of the client whose id equals its clientId. For example, a
        // device with clientId "c1" and a client ("c1", "Loja") gets clientName "Loja". A device
        // with no match keeps its own clientName.
        background({
            val clients = AppServices.api.clients(cookie)
            clients to AppServices.api.devices(cookie).map { device ->
                clients.firstOrNull { it.id == device.clientId }?.let { device.copy(clientName = it.name) } ?: device
            }
        }) { result ->
            visible(R.id.devices_progress, false)
            // The client list and spinner are rebuilt before `submit` and `filter`, so `filter`
            // reads the chosen client from the new `clientIds`.
            result.onSuccess { (clients, devices) ->
                this.clients = clients
                showClients()
                adapter.submit(devices)
                filter()
            }.onFailure {
                // A 401 means the server no longer accepts the cookie, so the session is dropped.
                // Any other failure empties the list and shows the error in the empty view next to
                // retry.
                if (it is ApiException && it.statusCode == 401) return@onFailure forget()
                adapter.submit(emptyList())
                findViewById<TextView>(R.id.empty).text = message(it)
                visible(R.id.empty, true)
                visible(R.id.retry, true)
            }
        }
    }

    /**
     * Rebuilds client_filter's entries from clients, keeping the chosen client when it remains.
     */
    private fun showClients() {
        // The chosen id is read before `clientIds` is replaced, because the spinner position only
        // means something against the old list.
        val chosen = chosenClient()
        val spinner = findViewById<Spinner>(R.id.client_filter)
        clientIds = listOf("", "__unassigned__") + clients.map { it.id }
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Todos os clientes", "Sem cliente") + clients.map { it.name }
        )
        // Suppose the old ids were ["", "__unassigned__", "a", "b"] with position 3 chosen ("b").
        // If "a" disappears, "b" is found at 2 and stays selected. If "b" itself is gone,
        // `indexOf` gives -1, which is coerced to 0, meaning all clients.
        spinner.setSelection(clientIds.indexOf(chosen).coerceAtLeast(0))
    }

    /**
     * A position of -1 (nothing selected) or one past the list falls back to "", the all-clients
     * value.
     */
    private fun chosenClient() = clientIds.getOrElse(findViewById<Spinner>(R.id.client_filter).selectedItemPosition) { "" }

    private fun filter() {
        adapter.filter(findViewById<EditText>(R.id.search).text.toString(), chosenClient())
        // This replaces any load error message in the shared empty view. The view is shown only
        // when no device passes the search and client filter.
        findViewById<TextView>(R.id.empty).text = "Nenhum dispositivo encontrado."
        visible(R.id.empty, adapter.isEmpty())
    }

    /**
     * The fields are stacked in the order given, which is the order the tests index them by.
     * `confirm` runs only on the positive button. Cancelling just closes the dialog.
     */
    private fun ask(title: String, vararg fields: View, confirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 16, 48, 0)
                fields.forEach { addView(it) }
            })
            .setPositiveButton("Confirmar") { _, _ -> confirm() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun onCard(device: Device, action: String, view: View) {
        // The cookie is read once when the card is tapped. Later confirmations in the dialogs
        // below send that same cookie.
        val cookie = SessionStore.cookie ?: return forget()
        when (action) {
            "connect" -> connect(device.id, device.name)
            "details" -> AlertDialog.Builder(this)
                .setTitle(device.name)
                .setMessage(
                    "Cliente: ${device.clientName}\nUsuário: ${device.user}\nStatus: ${device.status}\n" +
                        "Visto por último: ${device.lastSeenAt.ifBlank { "-" }}\n" +
                        "Código de acesso: ${device.accessCode.ifBlank { "-" }}\n" +
                        "Acesso autônomo: ${if (device.unattendedEnabled) "ativado" else "desativado"}\n" +
                        "Versão do agente: ${device.agentVersion.ifBlank { "-" }}"
                )
                .setPositiveButton("Fechar", null)
                .show()
            "edit" -> {
                val nickname = EditText(this).apply { hint = "Apelido"; setText(device.name) }
                // `ids` runs parallel to the spinner's entries: "" for "Sem cliente", then each
                // client id. A clientId not in the list selects position 0.
                val ids = listOf("") + clients.map { it.id }
                val client = Spinner(this).apply {
                    adapter = ArrayAdapter(
                        this@MainActivity, android.R.layout.simple_spinner_dropdown_item,
                        listOf("Sem cliente") + clients.map { it.name }
                    )
                    setSelection(ids.indexOf(device.clientId).coerceAtLeast(0))
                }
                ask("Editar dispositivo", nickname, client) {
                    val text = nickname.text.toString().trim()
                    // The spinner position indexes `ids`, so choosing "Sem cliente" sends "".
                    change { AppServices.api.updateDevice(cookie, device.id, text, ids[client.selectedItemPosition]) }
                }
            }
            "more" -> PopupMenu(this, view).apply {
                menu.add("Desvincular")
                setOnMenuItemClickListener {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Desvincular ${device.name}?")
                        .setMessage("O dispositivo sairá da sua lista.")
                        .setPositiveButton("Desvincular") { _, _ -> change { AppServices.api.unlinkDevice(cookie, device.id) } }
                        .setNegativeButton("Cancelar", null)
                        .show()
                    // Returning true marks the menu click as handled.
                    true
                }
                show()
            }
        }
    }

    /**
     * Runs a change on the server, then reloads the list, or shows why it failed.
     */
    private fun change(work: () -> Unit) {
        // On success the whole list is reloaded, so edits and unlinks show up. On failure a toast
        // explains why and the current list stays as it is.
        background(work) { result ->
            result.onSuccess { load() }.onFailure { Toast.makeText(this, message(it), Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * The first attempt sends no password. A 428 reply opens a password dialog titled with the
     * server's message, and confirming retries the same target and name with the typed password.
     * Any other failure, including a rejected password, becomes a toast.
     */
    private fun connect(target: String, name: String, password: String? = null) {
        val cookie = SessionStore.cookie ?: return forget()
        background({ AppServices.api.connect(cookie, target, password) }) { result ->
            result.onSuccess {
                // The kept session combines the server's session id and canControl with the cookie
                // used here. The remote screen opens only when `keep` returns true.
                val session = KeptRemoteSession(it.id, name, cookie, it.canControl)
                if (RemoteSessionKeeper.keep(this, session)) startActivity(RemoteSessionKeeper.resumeIntent(this, session))
            }.onFailure {
                if (it is ApiException && it.statusCode == 428) {
                    val field = EditText(this).apply {
                        hint = "Senha de acesso remoto"
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }
                    ask(message(it), field) { connect(target, name, field.text.toString()) }
                } else {
                    Toast.makeText(this, message(it), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
