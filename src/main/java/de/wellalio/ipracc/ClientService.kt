/*
 * Runs a foreground service that keeps a client process alive and shows its connection state in an
 * ongoing notification. The first start command creates a single-thread supervisor that restarts
 * the process, polls its status through AdminApi and publishes the result in the companion's
 * shared state. A second executor carries delayed reconnect requests from the default-network
 * callback. Wake and Wi-Fi locks follow the WakeLock preference. The companion's start and stop
 * set the ready preference before sending their intents, so a system restart with a null intent
 * resumes only if no stop has happened since.
 */
package de.wellalio.ipracc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ClientService : Service() {

    private var executor: ScheduledExecutorService? = null
    private var aux: ScheduledExecutorService? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile private var lastNetwork: Network? = null
    @Volatile private var lastReconnectMs = 0L

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    @Volatile private var shownText: String = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent tears everything down and returns START_NOT_STICKY so the system does not
        // recreate the service.
        if (intent?.action == ACTION_STOP) { shutdown(); return START_NOT_STICKY }

        // null-intent = system restart after memory pressure: honor only if 'off' hasn't happened since
        if (intent == null && !Prefs.isReady(this)) { stopSelf(); return START_NOT_STICKY }

        // If starting in the foreground throws, the state becomes FAILED and the ready flag is
        // cleared, so a later system restart is not resumed either.
        try {
            beginForeground(notification(getString(R.string.notif_starting)))
        } catch (_: Exception) {
            // keine Erlaubnis für Vordergrund-Dienst → sauber abbrechen statt Absturz
            state = ClientState.FAILED
            Prefs.setReady(this, false)
            stopSelf()
            return START_NOT_STICKY
        }

        // A non-null executor means the supervisor already runs; repeated start intents only
        // refresh the foreground notification and the locks.
        if (executor == null) {
            state = ClientState.STARTING
            executor = Executors.newSingleThreadScheduledExecutor().also { ex ->
                ex.execute { supervise(ex) }
            }
            aux = Executors.newSingleThreadScheduledExecutor()
            registerNetworkCallback()
        }
        // Runs on every start command, so a changed WakeLock setting takes effect with the next
        // start intent.
        applyLocks()
        return START_STICKY
    }

    // Hält/gibt die Sperren passend zur WakeLock-Einstellung.
    private fun applyLocks() {
        if (!Prefs.isWakeLock(this)) { releaseLocks(); return }
        // Each lock is created and acquired once; null means it is not held, which releaseLocks
        // restores.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IPrAcc:connection").apply { acquire() }
        }
        if (wifiLock == null) {
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = applicationContext.getSystemService(WifiManager::class.java)
                .createWifiLock(mode, "IPrAcc:wifi").apply { acquire() }
        }
    }

    private fun releaseLocks() {
        wakeLock?.takeIf { it.isHeld }?.release(); wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release(); wifiLock = null
    }

    private fun beginForeground(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    /**
     * Each round starts the process if it is not running, then polls its status: a null status
     * gives STARTING, connected gives CONNECTED, otherwise CONNECTING. An IOException gives FAILED
     * and counts one more consecutive failure, and any successful round resets the count.
     */
    private fun supervise(ex: ScheduledExecutorService) {
        val api = AdminApi(this)
        // Runs once before the loop to clear a leftover process from an earlier run.
        ClientProcess.killStale(this)
        var failures = 0
        // shutdownNow interrupts the sleeps, so the loop ends through InterruptedException or these
        // checks.
        while (!ex.isShutdown) {
            try {
                if (!ClientProcess.isRunning(this)) {
                    state = ClientState.STARTING
                    ClientProcess.start(this)
                    Thread.sleep(500)
                }
                val st = api.status()
                if (ex.isShutdown) return  // the call is not interrupted: after 'off' its result would undo OFF
                state = when {
                    st == null -> ClientState.STARTING
                    st.connected -> ClientState.CONNECTED
                    else -> ClientState.CONNECTING
                }
                failures = 0
            } catch (_: InterruptedException) {
                return
            } catch (_: IOException) {
                state = ClientState.FAILED
                failures++
            }
            // Runs after every round, including failed ones; the text check inside limits it to
            // actual changes.
            updateNotification()
            // Backoff example: after 1 failure the wait is 5 s, after 3 it is 15 s, and from 6 on
            // it stays at 30 s; any other state waits 3 s.
            try {
                // bei wiederholtem Fehlschlag schrittweise länger warten (höchstens 30 s)
                Thread.sleep(if (state == ClientState.FAILED) minOf(5000L * failures, 30_000L) else 3000)
            } catch (_: InterruptedException) { return }
        }
    }

    // Netzwechsel (oder neues Netz während des Verbindens) → Wiederaufbau anfordern
    private fun registerNetworkCallback() {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The first onAvailable after registration only records the network; a switch
                // needs a previous, different network.
                val switched = lastNetwork != null && lastNetwork != network
                Log.i("IPrAcc", "Netz verfuegbar (gewechselt=$switched, Zustand=$state)")
                lastNetwork = network
                if (switched || state == ClientState.CONNECTING) requestReconnect()
            }
        }
        netCallback = cb
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
    }

    private fun requestReconnect() {
        val now = System.currentTimeMillis()
        // Example: events at 0 ms and 1000 ms trigger only the first reconnect; an event at 1600
        // ms triggers another.
        if (now - lastReconnectMs < 1500) return  // eine Übergabe löst oft mehrere Ereignisse aus — nur eines zählt
        lastReconnectMs = now
        // Runs on aux after 800 ms; once shutdown has cleared aux, nothing is scheduled.
        aux?.schedule({ Log.i("IPrAcc", "Wiederaufbau angefordert: ${AdminApi(this).reconnect()}") },
            800, TimeUnit.MILLISECONDS)
    }

    private fun shutdown() {
        netCallback?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        netCallback = null
        // The field is cleared before shutting the executor down, so onDestroy does not run
        // shutdown a second time.
        val ex = executor; executor = null
        ex?.shutdownNow()  // stops the supervise loop
        aux?.shutdownNow(); aux = null
        releaseLocks()
        // Prozess asynchron beenden, nicht auf dem Hauptthread.
        Thread { ClientProcess.stop(applicationContext) }.start()
        // Set after the executor is shut down; the supervisor checks isShutdown after its status
        // call, so it cannot overwrite OFF.
        state = ClientState.OFF
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Shuts down only when the service is destroyed without a prior stop intent.
     */
    override fun onDestroy() { if (executor != null) shutdown(); super.onDestroy() }

    private fun updateNotification() {
        val text = when (state) {
            ClientState.CONNECTED -> getString(R.string.notif_connected)
            ClientState.CONNECTING -> getString(R.string.notif_disconnected)
            ClientState.FAILED -> getString(R.string.status_failed)
            else -> getString(R.string.notif_starting)
        }
        // shownText stores the last posted text, so the notification is reposted only when the
        // text changes.
        if (text == shownText) return
        shownText = text
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Request codes 0 and 1 keep the two pending intents apart; the off action sends
        // ACTION_STOP straight to onStartCommand.
        val off = PendingIntent.getService(this, 1,
            Intent(this, ClientService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, getString(R.string.notif_action_off), off).build())
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "de.wellalio.ipracc.START"
        const val ACTION_STOP = "de.wellalio.ipracc.STOP"
        private const val CHANNEL = "connection"
        private const val NOTIF_ID = 1
        /**
         * Kept in the companion so other components can read it through getState; it is volatile
         * because the supervisor thread writes it.
         */
        @Volatile private var state = ClientState.OFF

        fun getState(): ClientState = state

        fun start(ctx: Context) {
            // The ready flag is set before the service starts, so a null-intent restart is
            // honored.
            Prefs.setReady(ctx, true)   // expliziter 'on' — wiederherstellen erlaubt
            ctx.startForegroundService(
                Intent(ctx, ClientService::class.java).setAction(ACTION_START))
        }

        fun stop(ctx: Context) {
            // Cleared before the stop intent, so a restart with a null intent stops itself right
            // away.
            Prefs.setReady(ctx, false)  // expliziter 'off' — dient als Wache gegen Wiederherstellung
            ctx.startService(
                Intent(ctx, ClientService::class.java).setAction(ACTION_STOP))
        }
    }
}
