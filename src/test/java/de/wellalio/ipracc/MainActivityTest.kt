package de.wellalio.ipracc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = StandIns.app()
    private val serverPort = StandIns.freePort()
    private var server: Process? = null
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @After
    fun tearDown() {
        StandIns.reset(app)
        server?.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun tap(text: Int) = StandIns.find(screen, text).performClick().also { idle() }
    private fun type(hint: Int, text: String) = (StandIns.find(screen, hint) as EditText).setText(text)
    private fun shows(text: Int) = app.getString(text) in StandIns.texts(screen)
    private fun hint() = StandIns.hintText()
    private fun waitOnScreen(what: String, cond: () -> Boolean) = StandIns.waitFor(what) { idle(); cond() }
    private fun startedService() = shadowOf(app).nextStartedService

    /** Switches the client on as the user does and hands the start on to ClientService, as Android would. */
    private fun switchOn() {
        tap(R.string.ready_switch)
        StandIns.service()
    }

    @Test
    fun statusLineShowsTheService() {
        server = StandIns.server(serverPort)
        assertTrue(shows(R.string.status_not_set_up))
        StandIns.setUp(app, serverPort)
        idle()
        assertTrue(shows(R.string.status_off))
        switchOn()
        waitOnScreen("connected") { shows(R.string.status_connected) }
    }

    @Test
    fun readySwitchStartsAndStopsTheClient() {
        StandIns.setUp(app, serverPort)
        Prefs.setReady(app, true)
        assertTrue((StandIns.find(screen, R.string.ready_switch) as Switch).isChecked)
        tap(R.string.ready_switch)
        assertEquals(ClientService.ACTION_STOP, startedService().action)
        assertFalse(Prefs.isReady(app))

        tap(R.string.ready_switch)
        assertEquals(ClientService.ACTION_START, startedService().action)
        assertTrue(Prefs.isReady(app))
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.hint_notif_denied), hint())
    }

    @Test
    fun setupWithOneTimeCodeShowsTheSas() {
        server = StandIns.server(serverPort)
        type(R.string.hint_server, "127.0.0.1")
        type(R.string.hint_port, "$serverPort")
        type(R.string.hint_code, "4711-0815")
        tap(R.string.btn_enroll)
        waitOnScreen("setup done") { hint() == app.getString(R.string.hint_setup_done) }
        assertTrue(StandIns.texts(screen).any { it.startsWith(app.getString(R.string.sas_caption) + "\nSAS: ") })
        assertTrue(ClientProcess.isSetUp(app))
    }

    @Test
    fun setupWithClientPackage() {
        type(R.string.hint_package, "server=127.0.0.1\nserverport=$serverPort\nclientid=handy-1\n")
        tap(R.string.btn_import)
        waitOnScreen("setup done") { hint() == app.getString(R.string.hint_setup_done) }
        assertTrue(ClientProcess.isSetUp(app))
    }

    @Test
    fun openWebShowsTheListenEntry() {
        val port = StandIns.freePort()
        StandIns.setUp(app, serverPort, "connection=web,listen,127.0.0.1,$port\n")
        switchOn()
        StandIns.waitFor("core") { AdminApi(app).status() != null }
        tap(R.string.btn_open_web)
        val web = StandIns.views(screen.window.decorView).filterIsInstance<WebView>().single()
        waitOnScreen("web view") { shadowOf(web).lastLoadedUrl == "http://127.0.0.1:$port/" }
        assertFalse(shows(R.string.web_placeholder))
    }

    @Test
    fun optionsAreBoundToPrefs() {
        tap(R.string.btn_options)
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        list.performItemClick(list, 0, 0)
        assertTrue(Prefs.isAutostart(app))
        StandIns.state(ClientState.CONNECTED)                   // the client is on: the locks follow at once
        list.performItemClick(list, 1, 1)
        assertTrue(Prefs.isWakeLock(app))
        assertEquals(ClientService.ACTION_START, startedService().action)
    }

    @Test
    fun autostartAfterBootOnlyWithTheOption() {
        StandIns.setUp(app, serverPort)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).also { idle() }
        assertNull(startedService())
        Prefs.setAutostart(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).also { idle() }
        assertEquals(ClientService.ACTION_START, startedService().action)
    }

    @Test
    fun batteryButtonAsksForExemptionOnce() {
        tap(R.string.btn_battery)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(screen).nextStartedActivity.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        tap(R.string.btn_battery)
        assertEquals(app.getString(R.string.hint_battery_ok), hint())
    }

    @Test
    fun errorPathsTellTheUser() {
        tap(R.string.ready_switch)                              // not set up
        assertFalse((StandIns.find(screen, R.string.ready_switch) as Switch).isChecked)
        assertEquals(app.getString(R.string.hint_cannot_start), hint())
        assertNull(startedService())

        val enroll = StandIns.find(screen, R.string.btn_enroll) as android.widget.Button
        val colors = enroll.textColors
        tap(R.string.btn_enroll)                                // empty fields
        assertEquals(app.getString(R.string.hint_fill_all), (StandIns.find(screen, R.string.hint_server) as EditText).error)
        tap(R.string.btn_import)
        assertEquals(app.getString(R.string.hint_fill_package), (StandIns.find(screen, R.string.hint_package) as EditText).error)

        type(R.string.hint_server, "127.0.0.1")                 // nothing listens on serverPort
        type(R.string.hint_port, "$serverPort")
        type(R.string.hint_code, "4711")
        enroll.performClick()
        enroll.performClick()
        assertEquals(app.getString(R.string.hint_busy), hint())
        assertEquals(android.graphics.Color.BLACK, enroll.currentTextColor)   // black on the busy yellow
        waitOnScreen("the core's reason") { hint()?.startsWith("Fehler: Server 127.0.0.1:$serverPort") == true }
        assertFalse(ClientProcess.isSetUp(app))
        type(R.string.hint_code, "")
        enroll.performClick()                                   // a new tap shows the button as it was
        assertEquals(colors, enroll.textColors)

        tap(R.string.btn_open_web)                              // not on
        assertEquals(app.getString(R.string.hint_need_ready), hint())
        StandIns.state(ClientState.CONNECTING)                  // on, but no core answers with listen entries
        tap(R.string.btn_open_web)
        waitOnScreen("no listen entries") { hint() == app.getString(R.string.hint_no_listen) }
    }
}
