package de.wellalio.ipracc

import android.content.Context
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schmaler Client fuer den lokalen Admin-HTTP-Server
 * (Port `ClientProcess.adminPort`, Auth `ipracc:<adminPassword>`).
 * GETs gehen mit Basic-Auth, POSTs zusaetzlich mit einem Token, den die
 * App zuerst von der Startseite liest.
 */
class AdminApi(private val ctx: Context) {

    /**
     * Null until the first post, and set back to null after a rejected attempt so that the next
     * try fetches a fresh token.
     */
    private var token: String? = null

    /**
     * A computed getter, so the port is looked up again on each request.
     */
    private val base get() = "http://127.0.0.1:${ClientProcess.adminPort(ctx)}"

    private fun open(path: String, method: String): HttpURLConnection =
        (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 2 s to connect, 4 s to read.
            connectTimeout = 2_000
            readTimeout = 4_000
            val cred = "${ClientProcess.ADMIN_USER}:${ClientProcess.adminPassword(ctx)}"
                .toByteArray(Charsets.UTF_8)
            setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(cred, Base64.NO_WRAP))
        }

    private fun get(path: String): String {
        val conn = open(path, "GET")
        try {
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /** Token steht in der Startseite als `ACC_TOKEN = '...'` (Hex). */
    private fun fetchToken(): String {
        val html = get("/")
        // Takes the first match only. If the page has no hex token, this throws and post fails
        // without trying again.
        return Regex("""ACC_TOKEN = '([0-9a-fA-F]+)'""").find(html)?.groupValues?.get(1)
            ?: error("kein Token in der Startseite")
    }

    private fun post(path: String) {
        // At most two attempts. For example, a stale cached token gets a non-200 reply, the token
        // is cleared and the second attempt fetches a new one. A second failure throws.
        repeat(2) { attempt ->
            val tok = token ?: fetchToken().also { token = it }
            val conn = open(path, "POST")
            try {
                conn.doOutput = true
                conn.setRequestProperty("X-Acc-Token", tok)
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode == 200) return
                // Token abgelehnt: einmal neu holen und nochmal versuchen.
                if (attempt == 0) { token = null; return@repeat }
                error("HTTP ${conn.responseCode}")
            } finally {
                conn.disconnect()
            }
        }
    }

    /** connected + connectionMessage aus `/api/status`, oder null wenn der Server nicht erreichbar ist. */
    fun status(): ClientStatus? = try {
        val json = JSONObject(get("/api/status"))
        // Missing fields fall back to the opt defaults instead of throwing.
        ClientStatus(json.optBoolean("connected"), json.optString("connectionMessage"))
    } catch (e: Exception) {
        null
    }

    /** Stoesst per `/api/reconnect` einen Neuaufbau der Verbindung an. */
    fun reconnect(): Boolean = try {
        post("/api/reconnect"); true
    } catch (e: Exception) {
        false
    }

    /**
     * Alle `mode == "listen"`-`enabled`-Eintraege aus `/api/connections`.
     */
    fun listenEntries(): List<ListenEntry> = try {
        val arr = JSONArray(get("/api/connections"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("mode") == "listen" && it.optBoolean("enabled", true) }
            .map {
                ListenEntry(
                    name = it.optString("name"),
                    ip = it.optString("ip"),
                    port = it.optInt("port"),
                    state = it.optString("state")
                )
            }
    } catch (e: Exception) {
        // An HTTP or parse failure looks the same as having no listen entries.
        emptyList()
    }
}
