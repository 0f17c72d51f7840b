package de.wellalio.ipracc

import android.app.Application
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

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

    /** Ends the core and clears the static state that outlives a test. */
    fun reset(app: Application) {
        ClientProcess.stop(app)
        ClientService::class.java.getDeclaredField("state").apply { isAccessible = true }.set(null, ClientState.OFF)
        Hint::class.java.getDeclaredField("current").apply { isAccessible = true }.set(Hint, null)
    }
}
