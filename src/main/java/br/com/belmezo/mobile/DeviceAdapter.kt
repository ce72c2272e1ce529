/*
 * Shows a filterable device list in a RecyclerView and reports card taps to a callback. submit
 * replaces the full list and reapplies the last filter, so a refresh keeps the current search and
 * client choice. filter stores both inputs and rebuilds the visible subset, which is the only list
 * that binding and counting read. Each card tap passes the device, an action name and the tapped
 * view to the callback.
 */
package br.com.belmezo.mobile

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceAdapter(
    private val action: (Device, String, View) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.Holder>() {
    private var all = listOf<Device>()
    private var visible = listOf<Device>()
    /**
     * The last filter inputs, kept so that submit can reapply them to new data.
     */
    private var query = ""
    private var clientId = ""

    fun submit(devices: List<Device>) {
        all = devices
        filter(query, clientId)
    }

    fun filter(term: String, client: String) {
        query = term
        clientId = client
        val cleanTerm = term.trim().lowercase()
        // Client rule: empty matches every device, "__unassigned__" matches a blank clientId, and
        // anything else needs an exact clientId. The term is matched case-insensitively against
        // id, accessCode and name joined by spaces. For example, the term " ABC " matches an
        // accessCode of "xabc1".
        visible = all.filter { device ->
            (client.isEmpty() || device.clientId == client || client == "__unassigned__" && device.clientId.isBlank()) &&
                (
                    cleanTerm.isEmpty() ||
                        "${device.id} ${device.accessCode} ${device.name}".lowercase().contains(cleanTerm)
                    )
        }
        // The whole list is refreshed because filtering can add, drop or reorder any rows.
        notifyDataSetChanged()
    }

    fun isEmpty() = visible.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(visible[position])

    override fun getItemCount() = visible.size

    inner class Holder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(device: Device) {
            view.findViewById<TextView>(R.id.device_name).text = device.name
            view.findViewById<TextView>(R.id.device_client).text = device.clientName
            view.findViewById<TextView>(R.id.device_id).text = device.id
            val online = device.status == "online"
            view.findViewById<TextView>(R.id.device_status).apply {
                text = "●  ${if (online) "ONLINE" else "OFFLINE"}"
                setTextColor(if (online) Color.rgb(0, 155, 12) else Color.rgb(108, 128, 163))
            }
            // card_more and card_menu both report "more". Listeners are set again on every bind,
            // so a recycled view always reports its current device.
            listOf(
                R.id.card_connect to "connect",
                R.id.card_details to "details",
                R.id.card_edit to "edit",
                R.id.card_more to "more",
                R.id.card_menu to "more"
            ).forEach { (id, name) ->
                view.findViewById<View>(id).apply {
                    setOnClickListener { action(device, name, this) }
                    // Connect is disabled and dimmed to 0.4 alpha for any status other than
                    // "online".
                    if (name == "connect") {
                        isEnabled = online
                        alpha = if (online) 1.0f else 0.4f
                    }
                }
            }
        }
    }
}
