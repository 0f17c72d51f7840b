package de.wellalio.ipracc

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the service's jobs rest on: ClientProcess's cfg and port handling, AdminApi's reading of the core. */
@RunWith(RobolectricTestRunner::class)
class ClientProcessTest {
    private val app = StandIns.app()
    private val api = AdminApi(app)

    @After
    fun tearDown() = StandIns.reset(app)

    private fun startCore() {
        ClientProcess.start(app)
        StandIns.waitFor("admin server") { api.status() != null }
    }

    @Test
    fun setUpNeedsServerAndClientId() {
        val cfg = File(ClientProcess.cfgDir(app), "IPrAccClient.cfg")
        assertFalse(ClientProcess.isSetUp(app))
        cfg.appendText("server=127.0.0.1\nclientid=\n")
        assertFalse(ClientProcess.isSetUp(app))
        cfg.writeText(cfg.readText().replace("clientid=", "clientid=abc"))
        assertTrue(ClientProcess.isSetUp(app))
    }

    @Test
    fun busyAdminPortMovesToTheNextFreeOneAndIntoTheCfg() {
        val cfg = File(ClientProcess.cfgDir(app), "IPrAccClient.cfg")
        val busy = StandIns.freePort()
        cfg.writeText(cfg.readText().replace("adminport=${ClientProcess.DEFAULT_ADMIN_PORT}", "adminport=$busy"))
        ServerSocket(busy, 1, InetAddress.getByName("127.0.0.1")).use {
            assertNull(api.status())                         // no core, no status
            startCore()
        }
        assertTrue(ClientProcess.adminPort(app) in busy + 1..busy + 50)
        assertTrue("adminport=${ClientProcess.adminPort(app)}" in cfg.readText())
    }

    @Test
    fun listenEntriesKeepOnlyEnabledListenConnections() {
        val port = StandIns.freePort()
        StandIns.setUp(app, StandIns.freePort(), "connection=web,listen,127.0.0.1,$port\n" +
            "connection=off,listen,127.0.0.1,${StandIns.freePort()},0\nconnection=ssh,connect,127.0.0.1,22\n")
        startCore()
        assertEquals(listOf(ListenEntry("web", "127.0.0.1", port, "lauscht")), api.listenEntries())
    }

    @Test
    fun rejectedTokenIsFetchedAnewOnce() {
        StandIns.setUp(app, StandIns.freePort())
        startCore()
        assertTrue(api.reconnect())
        ClientProcess.stop(app)                              // a new core has a new token
        startCore()
        assertTrue(api.reconnect())
        StandIns.waitFor("both reconnects") { StandIns.runLog(app).split("Wiederaufbau angefordert").size == 3 }
        ClientProcess.stop(app)
        assertFalse(api.reconnect())
    }
}
