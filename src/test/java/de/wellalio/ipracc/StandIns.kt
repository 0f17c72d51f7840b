package de.wellalio.ipracc

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part under Robolectric: the core stand-in as nativeLibraryDir, the server stand-in, static state reset. */
object StandIns {
    fun app(): Application = RuntimeEnvironment.getApplication().also {
        it.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    fun freePort() = ServerSocket(0).use { it.localPort }

    /** Starts stubs/server.py on [port] and waits until it listens. */
    fun server(port: Int): Process =
        ProcessBuilder("stubs/server.py", "$port").start().also { it.inputStream.bufferedReader().readLine() }

    /** Sets the client up through the core's `import`, as the screen does. */
    fun setUp(app: Application, serverPort: Int, connections: String = "") =
        ClientProcess.runOneShot(app, listOf("import"),
            "server=127.0.0.1\nserverport=$serverPort\nclientid=test\n$connections") {}

    fun runLog(app: Application) = File(ClientProcess.cfgDir(app), "run.log").let { if (it.exists()) it.readText() else "" }

    fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!cond()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    private val state = ClientService::class.java.getDeclaredField("state").apply { isAccessible = true }
    private val hint = Hint::class.java.getDeclaredField("current").apply { isAccessible = true }

    fun state(s: ClientState) = state.set(null, s)
    fun hintText() = ((hint.get(Hint) as PopupWindow?)?.contentView as TextView?)?.text?.toString()

    private val services = mutableListOf<ClientService>()

    /** A ClientService as Android creates it; [handOn] gives it the service start that the app recorded last. */
    fun service(handOn: Boolean = true): ClientService = Robolectric.buildService(ClientService::class.java).create().get()
        .also { services += it; if (handOn) it.onStartCommand(shadowOf(it.application).nextStartedService, 0, 1) }

    /** Ends the services and the core, and clears the static state that outlives a test. */
    fun reset(app: Application) {
        services.onEach { it.onDestroy() }.clear()
        ClientProcess.stop(app)
        state(ClientState.OFF)
        hint.set(Hint, null)
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** What the screen shows: each visible text, an input field's hint where it is empty. */
    fun texts(a: Activity) = views(a.window.decorView).filter { it is TextView && it.isShown }
        .map { (it as TextView).text.ifEmpty { it.hint ?: "" }.toString() }

    /** The view whose text or hint is [text]. */
    fun find(a: Activity, text: Int): View = views(a.window.decorView)
        .first { it is TextView && a.getString(text).let { s -> it.text.toString() == s || it.hint?.toString() == s } }
}
