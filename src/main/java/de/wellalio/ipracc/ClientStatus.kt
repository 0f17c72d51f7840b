/*
 * Connection status record: a connected flag plus an accompanying message text.
 */
package de.wellalio.ipracc

data class ClientStatus(val connected: Boolean, val message: String)
