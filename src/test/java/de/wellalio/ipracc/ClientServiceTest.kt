package de.wellalio.ipracc

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.PowerManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ClientServiceTest {
    private val app = StandIns.app()
    private val serverPort = StandIns.freePort()
    private var server: Process? = null
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val pidFile = File(app.filesDir, "client.pid")

    @After
    fun tearDown() {
        StandIns.reset(app)
        server?.destroy()
    }

    /** The user's switch: ClientService.start, and the recorded intent handed to the service as Android would. */
    private fun switchOn(): ClientService {
        ClientService.start(app)
        return StandIns.service()
    }

    private fun notification(): Notification? = notifications.allNotifications.singleOrNull()
    private fun notificationText() = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun switchOnRunsTheCoreAndReportsTheServer() {
        server = StandIns.server(serverPort)
        StandIns.setUp(app, serverPort)
        switchOn()
        StandIns.waitFor("connected") { notificationText() == app.getString(R.string.notif_connected) }
        assertEquals(ClientState.CONNECTED, ClientService.getState())
        assertTrue(pidFile.exists() && ClientProcess.isRunning(app))

        server!!.destroy()
        StandIns.waitFor("disconnected") { notificationText() == app.getString(R.string.notif_disconnected) }
        assertEquals(ClientState.CONNECTING, ClientService.getState())
    }

    @Test
    fun notificationOffActionStopsServiceAndCore() {
        StandIns.setUp(app, serverPort)
        val service = switchOn()
        StandIns.waitFor("core") { pidFile.exists() && ClientService.getState() == ClientState.CONNECTING }
        val pid = pidFile.readText().trim()
        // The core is held, so that a status poll is still in flight when the user switches off.
        ProcessBuilder("sh", "-c", "kill -STOP $pid").start().waitFor()
        Thread.sleep(3500)

        val off = shadowOf(notification()!!.actions.single().actionIntent).savedIntent
        service.onStartCommand(off, 0, 2)
        StandIns.waitFor("core ended") { !File("/proc/$pid").exists() }
        assertEquals(ClientState.OFF, ClientService.getState())
        assertFalse(pidFile.exists())
        assertNull(notification())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun networkChangeAsksTheCoreToReconnect() {
        server = StandIns.server(serverPort)
        StandIns.setUp(app, serverPort)
        switchOn()
        StandIns.waitFor("connected") { ClientService.getState() == ClientState.CONNECTED }

        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(1))
        callback.onAvailable(ShadowNetwork.newInstance(2))
        StandIns.waitFor("reconnect in run.log") { "Wiederaufbau angefordert" in StandIns.runLog(app) }
    }

    @Test
    fun systemRestartOnlyWhileReadyAndLocksFollowTheSetting() {
        val restarted = StandIns.service(handOn = false)
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        assertEquals(ClientState.OFF, ClientService.getState())
        assertNull(ShadowPowerManager.getLatestWakeLock())

        Prefs.setWakeLock(app, true)
        val service = switchOn()
        service.onStartCommand(null, 0, 2)
        StandIns.waitFor("core") { ClientProcess.isRunning(app) }
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        Prefs.setWakeLock(app, false)
        service.onStartCommand(Intent(app, ClientService::class.java).setAction(ClientService.ACTION_START), 0, 3)
        assertFalse(lock.isHeld)

        ClientService.stop(app)
        assertFalse(Prefs.isReady(app))
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 4)
        assertEquals(ClientState.OFF, ClientService.getState())
    }
}
