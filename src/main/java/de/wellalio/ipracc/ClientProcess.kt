package de.wellalio.ipracc

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Startet/stoppt das ausgelieferte `libipraccclient.so` als Kindprozess
 * und verwaltet dessen Konfiguration (`cfg/IPrAccClient.cfg`).
 *
 * Daten- und Programmverzeichnis werden dem Core über `ACCMS_DATA_DIR` bzw. `ACCMS_PROGRAM_DIR`
 * als beschreibbare app-eigene Verzeichnisse übergeben.
 */
object ClientProcess {
    private const val EXE_NAME = "libipraccclient.so"

    /**
     * Admin-Zugang: fixer Benutzername und das in der cfg erzeugte Zufallspasswort
     * (`adminenabled=1`, gebunden an 127.0.0.1).
     */
    const val ADMIN_USER = "ipracc"
    const val DEFAULT_ADMIN_PORT = 8111

    /**
     * Volatile because killStale reads the field without taking the lock.
     */
    @Volatile
    private var process: Process? = null

    private fun exe(ctx: Context) = File(ctx.applicationInfo.nativeLibraryDir, EXE_NAME)
    private fun dataDir(ctx: Context) = File(ctx.filesDir, "data")
    fun cfgDir(ctx: Context) = File(ctx.filesDir, "cfg")
    private fun cfgFile(ctx: Context) = File(cfgDir(ctx), "IPrAccClient.cfg")
    private fun pidFile(ctx: Context) = File(ctx.filesDir, "client.pid")
    private fun runLog(ctx: Context) = File(cfgDir(ctx), "run.log")

    /** Legt fehlende Verzeichnisse und eine Standard-cfg an (Client-only, lokale Admin-WebUI). */
    @Synchronized
    fun ensureConfig(ctx: Context) {
        dataDir(ctx).mkdirs(); cfgDir(ctx).mkdirs()
        val f = cfgFile(ctx)
        // An existing cfg is never rewritten, so its password and setup entries survive restarts.
        if (f.exists()) return
        // Zufälliges Passwort (16 Bytes, hex) für die Admin-WebUI
        val pw = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        f.writeText(
            """
            ; IPrAccClient.cfg - von der Android-App angelegt. Server/Port/Client-ID setzt die Einrichtung (Einmalcode oder Client-Paket).
            serverport=5050
            interval=30
            keepaliveseconds=30
            idletimeoutseconds=90
            reconnectminseconds=1
            reconnectmaxseconds=60
            logtoconsole=0
            logfile=IPrAccClient.log
            loglevel=info
            logretentiondays=7
            adminenabled=1
            adminport=$DEFAULT_ADMIN_PORT
            adminbindaddress=127.0.0.1
            adminuser=$ADMIN_USER
            adminpassword=$pw
            guiautostart=0
            keyprotect=1
            """.trimIndent() + "\n"
        )
    }

    /**
     * Liest einen Schlüssel=Wert-Eintrag aus cfg/IPrAccClient.cfg, oder null.
     */
    private fun cfgValue(ctx: Context, key: String): String? = runCatching {
        // A missing or unreadable file yields null; the first matching line wins and its value is
        // trimmed.
        cfgFile(ctx).readLines()
            .firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')?.trim()
    }.getOrNull()

    fun adminPort(ctx: Context): Int = cfgValue(ctx, "adminport")?.toIntOrNull() ?: DEFAULT_ADMIN_PORT
    fun adminPassword(ctx: Context): String = cfgValue(ctx, "adminpassword") ?: ""
    /**
     * Both server and clientid must be present and non-empty.
     */
    fun isSetUp(ctx: Context): Boolean = !cfgValue(ctx, "server").isNullOrEmpty() && !cfgValue(ctx, "clientid").isNullOrEmpty()

    private fun environment(pb: ProcessBuilder, ctx: Context) {
        // Keyservice vor dem Core starten; ACCMS_KEYSERVICE nennt ihn dem Core
        KeyService.start()
        pb.environment()["ACCMS_KEYSERVICE"] = KeyService.NAME
        pb.environment()["ACCMS_DATA_DIR"] = dataDir(ctx).path
        pb.environment()["ACCMS_PROGRAM_DIR"] = cfgDir(ctx).path
        pb.directory(cfgDir(ctx))
    }

    /** Eigener Prozess lebt; ohne eigenen Prozess: die PID-Datei verweist auf einen laufenden Core. */
    @Synchronized
    fun isRunning(ctx: Context): Boolean = process?.isAlive ?: (stalePid(ctx) != null)

    private fun stalePid(ctx: Context): Int? {
        val pid = runCatching { pidFile(ctx).readText().trim().toInt() }.getOrNull() ?: return null
        // Matching the cmdline against the executable name keeps a PID reused by an unrelated
        // process from being treated as the core and signalled.
        val cmd = runCatching { File("/proc/$pid/cmdline").readText() }.getOrNull() ?: return null
        return if (EXE_NAME in cmd) pid else null
    }

    /** Prüft, ob der Loopback-Port frei ist. */
    private fun portFree(port: Int): Boolean = try {
        // Binding only probes and closes at once; reuseAddress lets a port still in TIME_WAIT
        // count as free.
        ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }
        true
    } catch (e: IOException) { false }

    /** Weicht auf den nächsten freien Port (bis +50) aus, wenn der konfigurierte belegt ist, und schreibt ihn in die cfg. */
    private fun chooseAdminPort(ctx: Context) {
        val p = adminPort(ctx)
        if (portFree(p)) return
        // Example: 8111 busy tries 8112 through 8161; if none is free the cfg keeps 8111.
        val free = (p + 1..p + 50).firstOrNull { portFree(it) } ?: return
        // Every adminport line is rewritten; other lines pass through unchanged.
        val updated = cfgFile(ctx).readLines().map { if (it.startsWith("adminport=")) "adminport=$free" else it }
        cfgFile(ctx).writeText(updated.joinToString("\n") + "\n")
    }

    /** Startet den Client-Core-Prozess, sofern er noch nicht läuft. */
    @Synchronized
    @Throws(IOException::class)
    fun start(ctx: Context) {
        if (isRunning(ctx)) return
        ensureConfig(ctx)
        chooseAdminPort(ctx)
        val exe = exe(ctx)
        if (!exe.exists()) throw IOException("${exe.path} fehlt")
        val log = runLog(ctx)
        // The core's `$0` is "sh", so `$1` is the PID file and `$2` the executable; paths never
        // get spliced into the script text.
        if (log.length() > 512 * 1024) log.delete()
        // `exec` ersetzt die Shell durch den Core (gleiche PID → die von sh geschriebene $$-PID ist die Core-PID).
        val pb = ProcessBuilder("/system/bin/sh", "-c", "echo \$\$ > \"\$1\"; exec \"\$2\" console",
            "sh", pidFile(ctx).path, exe.path)
        // The working directory is the cfg dir for the shell and, after exec, for the core.
        environment(pb, ctx)
        pb.redirectErrorStream(true)
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        pb.redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
        process = pb.start()
    }

    /** SIGTERM → bis zu 5 s warten → SIGKILL. Ohne eigenen Prozess wird die PID aus der PID-Datei verwendet. */
    @Synchronized
    fun stop(ctx: Context) {
        val p = process; process = null
        if (p != null) {
            p.destroy()                                  // SIGTERM
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly()
        } else {
            val pid = stalePid(ctx)                      // Core aus einem früheren App-Prozess
            if (pid != null) {
                android.os.Process.sendSignal(pid, 15)   // SIGTERM
                val deadline = System.currentTimeMillis() + 5000
                // Polls every 100 ms, so at most about 50 checks before SIGKILL.
                while (File("/proc/$pid").exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
                if (File("/proc/$pid").exists()) android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL)
            }
        }
        // Removed on both paths so a later check does not fall back to this PID.
        pidFile(ctx).delete()
    }

    /**
     * Beendet einen über die PID-Datei gefundenen Core, wenn kein eigener Prozess läuft.
     */
    fun killStale(ctx: Context) {
        if (process == null && stalePid(ctx) != null) stop(ctx)
    }

    /**
     * Führt ein Einweg-Kommando aus und meldet jede nicht leere Ausgabezeile.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun runOneShot(ctx: Context, args: List<String>, stdin: String, onLine: (String) -> Unit): Int {
        ensureConfig(ctx)
        val exe = exe(ctx)
        if (!exe.exists()) throw IOException("${exe.path} fehlt")
        val pb = ProcessBuilder(listOf(exe.path) + args)
        environment(pb, ctx)
        pb.redirectErrorStream(true)
        val p = pb.start()
        p.outputStream.use { it.write(stdin.toByteArray()); it.flush() }
        // Output is read to end-of-stream before waitFor, so the child cannot stall on a full
        // pipe; closing stdin first gives it end-of-input.
        p.inputStream.bufferedReader().useLines { seq ->
            seq.forEach { line -> if (line.isNotBlank()) onLine(line) }
        }
        return p.waitFor()
    }
}
