package de.wellalio.ipracc

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * Der eine Bildschirm der App, im Code gebaut: Status, Bereit-Schalter, Einrichtung (Einmalcode oder
 * Client-Paket), Weboberflaeche, Optionen und Akku-Optimierung.
 */
class MainActivity : Activity() {
    private lateinit var column: LinearLayout
    private lateinit var status: TextView
    private lateinit var ready: Switch
    private lateinit var sas: TextView
    private lateinit var placeholder: TextView
    private lateinit var web: WebView
    private val main = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() { showStatus(); main.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        status = label(0).apply { textSize = 18f }
        ready = add(Switch(this).apply { setText(R.string.ready_switch) })
        ready.setOnClickListener { switchReady(ready.isChecked) }

        label(R.string.setup_label).textSize = 18f
        label(R.string.setup_code)
        val server = field(R.string.hint_server, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val port = field(R.string.hint_port, InputType.TYPE_CLASS_NUMBER)
        val code = field(R.string.hint_code, InputType.TYPE_CLASS_TEXT)
        lateinit var enroll: BusyButton
        enroll = BusyButton(button(R.string.btn_enroll) {
            setUp(enroll, listOf(server, port, code), R.string.hint_fill_all) {
                listOf("enroll", server.text.toString().trim(), port.text.toString().trim()) to code.text.toString().trim()
            }
        })
        sas = label(0).apply { visibility = View.GONE }
        label(R.string.setup_package)
        val pkg = field(R.string.hint_package, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        lateinit var import: BusyButton
        import = BusyButton(button(R.string.btn_import) {
            setUp(import, listOf(pkg), R.string.hint_fill_package) { listOf("import") to pkg.text.toString() }
        })

        button(R.string.btn_open_web) { openWeb(it) }
        button(R.string.btn_options) { options() }
        button(R.string.btn_battery) { battery(it) }
        placeholder = label(R.string.web_placeholder)
        web = add(WebView(this).apply { webViewClient = WebViewClient(); visibility = View.GONE })
        web.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1200)
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onResume() {
        super.onResume()
        ready.isChecked = Prefs.isReady(this)
        main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    private fun <V : View> add(v: V): V = v.also { column.addView(it) }
    private fun label(text: Int) = add(TextView(this).apply { if (text != 0) setText(text) })
    private fun field(hint: Int, type: Int) = add(EditText(this).apply { setHint(hint); inputType = type })
    private fun button(text: Int, onClick: (View) -> Unit) = add(Button(this).apply { setText(text); setOnClickListener(onClick) })
    private fun hint(anchor: View, text: Int) = Hint.show(anchor, getString(text))

    private fun showStatus() {
        status.setText(if (!ClientProcess.isSetUp(this)) R.string.status_not_set_up else when (ClientService.getState()) {
            ClientState.OFF -> R.string.status_off
            ClientState.STARTING -> R.string.status_starting
            ClientState.CONNECTED -> R.string.status_connected
            ClientState.CONNECTING -> R.string.status_connecting
            ClientState.FAILED -> R.string.status_failed
        })
    }

    private fun switchReady(on: Boolean) {
        if (!on) ClientService.stop(this)
        else if (!ClientProcess.isSetUp(this)) { ready.isChecked = false; hint(ready, R.string.hint_cannot_start) }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            ClientService.start(this)
        }
        showStatus()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) hint(ready, R.string.hint_notif_denied)
    }

    /** Einrichtung ueber ein Einweg-Kommando des Core, abseits des Hauptthreads; die SAS-Zeile erscheint unter sas_caption. */
    private fun setUp(btn: BusyButton, fields: List<EditText>, fillHint: Int, command: () -> Pair<List<String>, String>) {
        if (btn.busy) { hint(btn.button, R.string.hint_busy); return }
        btn.reset()
        val empty = fields.filter { it.text.isBlank() }
        empty.forEach { it.error = getString(fillHint) }
        if (empty.isNotEmpty()) return
        val (args, input) = command()
        btn.begin()
        thread {
            var last = ""
            val rc = try {
                ClientProcess.runOneShot(this, args, input) { line ->
                    last = line
                    if (line.startsWith("SAS")) runOnUiThread {
                        sas.text = getString(R.string.sas_caption) + "\n" + line
                        sas.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) { last = e.message ?: e.toString(); -1 }
            runOnUiThread {
                if (rc == 0) { btn.success(); hint(btn.button, R.string.hint_setup_done) } else btn.error(last)
                showStatus()
            }
        }
    }

    private fun openWeb(anchor: View) {
        if (ClientService.getState() == ClientState.OFF) { hint(anchor, R.string.hint_need_ready); return }
        thread {
            val entries = AdminApi(this).listenEntries()
            runOnUiThread {
                when (entries.size) {
                    0 -> hint(anchor, R.string.hint_no_listen)
                    1 -> show(entries[0])
                    else -> AlertDialog.Builder(this).setTitle(R.string.btn_open_web)
                        .setItems(entries.map { it.name }.toTypedArray()) { _, i -> show(entries[i]) }.show()
                }
            }
        }
    }

    private fun show(entry: ListenEntry) {
        placeholder.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl("http://${entry.ip}:${entry.port}/")
    }

    private fun options() {
        val labels = arrayOf(getString(R.string.opt_autostart), getString(R.string.opt_wakelock))
        AlertDialog.Builder(this).setTitle(R.string.btn_options)
            .setMultiChoiceItems(labels, booleanArrayOf(Prefs.isAutostart(this), Prefs.isWakeLock(this))) { _, which, on ->
                if (which == 0) Prefs.setAutostart(this, on)
                else {
                    Prefs.setWakeLock(this, on)
                    // Der laufende Dienst uebernimmt die Sperren mit dem naechsten Startbefehl (applyLocks).
                    if (ClientService.getState() != ClientState.OFF) ClientService.start(this)
                }
            }
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun battery(anchor: View) {
        if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) {
            hint(anchor, R.string.hint_battery_ok)
        } else {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }
}
