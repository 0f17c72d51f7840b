/*
 * Lifecycle states that ClientService publishes for its client process and notification.
 */
package de.wellalio.ipracc

enum class ClientState { OFF, STARTING, CONNECTED, CONNECTING, FAILED }
