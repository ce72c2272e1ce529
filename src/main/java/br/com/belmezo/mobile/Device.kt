/*
 * Immutable device record for the list; DeviceAdapter treats a blank clientId as unassigned and
 * only status "online" as online.
 */
package br.com.belmezo.mobile

data class Device(
    val id: String,
    val name: String,
    val user: String,
    val clientId: String,
    val clientName: String = "Sem cliente",
    val status: String,
    val lastSeenAt: String,
    val accessCode: String = "",
    val unattendedEnabled: Boolean = false,
    val agentVersion: String = ""
)
