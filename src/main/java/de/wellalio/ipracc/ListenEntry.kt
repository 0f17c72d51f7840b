package de.wellalio.ipracc

/** Ein `listen`-Eintrag aus `/api/connections`: der Core lauscht auf ip:port. */
data class ListenEntry(val name: String, val ip: String, val port: Int, val state: String)
