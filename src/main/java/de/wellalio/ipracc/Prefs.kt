package de.wellalio.ipracc

import android.content.Context

/** Einstellungen der App in den SharedPreferences; alles ist anfangs aus. */
object Prefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ipracc", Context.MODE_PRIVATE)

    /** Der Bereit-Schalter: an erlaubt dem System, den Dienst wiederherzustellen. */
    fun isReady(ctx: Context) = prefs(ctx).getBoolean("ready", false)
    fun setReady(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("ready", on).apply()

    /** WakeLock und WLAN-Sperre halten, solange der Client an ist. */
    fun isWakeLock(ctx: Context) = prefs(ctx).getBoolean("wakelock", false)
    fun setWakeLock(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("wakelock", on).apply()

    /** Nach dem Hochfahren einschalten (BootReceiver). */
    fun isAutostart(ctx: Context) = prefs(ctx).getBoolean("autostart", false)
    fun setAutostart(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("autostart", on).apply()
}
