/*
 * Decides, from a saved power mode, the battery level, the charging state, the system battery
 * saver and whether the active network is unmetered, when heavy work and uploads should wait, and
 * supplies the matching text. mode folds the saved choice into run, plug or auto; saverOn and
 * mayUpload branch on that result, and line and waitWhy word the reason for the screen.
 */
package com.caldatix.inspectioncamera

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager

/**
 * Battery rules for the heavy work: when sending is held back, and the line that says why.
 * The inspector can turn the saver off, or plug in to lift it.
 */
object Power {

    // The phone counts as low on battery at or below this percentage.
    const val LOW = 30

    /**
     * The power mode in effect. "on" counts as "plug" and "off" as "run"; with no saved
     * choice ([chosen] tells the two apart) the app behaves as "auto".
     */
    @JvmStatic
    fun mode(c: Context): String {
        // Example: a stored "off" reads as "run", and a missing or unknown value reads as "auto".
        return when (Prefs.get(c, "power_mode")) {
            "run" -> "run"
            "plug" -> "plug"
            "off" -> "run"
            "on" -> "plug"
            else -> "auto"
        }
    }

    /**
     * A stored "auto" gives true here even though mode returns "auto" either way; only a missing
     * or empty value gives false.
     */
    @JvmStatic
    fun chosen(c: Context): Boolean = Prefs.get(c, "power_mode").isNotEmpty()

    @JvmStatic
    fun setMode(c: Context, m: String) {
        Prefs.put(c, "power_mode", m)
    }

    @JvmStatic
    fun level(c: Context): Int {
        val bm = c.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val p = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // An unreadable or out-of-range value becomes 100, so it never counts as low on its own.
        return if (p in 0..100) p else 100 // if we can't tell, assume full
    }

    @JvmStatic
    fun charging(c: Context): Boolean {
        // A null receiver just reads the last sticky battery broadcast; any non-zero plug type
        // counts as charging.
        val b = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }

    /** The system battery saver the inspector may have switched on themselves. */
    @JvmStatic
    fun systemSaver(c: Context): Boolean {
        val pm = c.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return pm != null && pm.isPowerSaveMode
    }

    /** True when Drip Check should hold back the heavy stuff. */
    @JvmStatic
    fun saverOn(c: Context): Boolean {
        when (mode(c)) {
            "plug" -> return !charging(c) // saver while unplugged, running while plugged
            "run" -> return false
        }
        // Battery saver is on when the battery is low OR when the phone's own
        // battery saver is on, as long as the phone isn't charging.
        return !charging(c) && (level(c) <= LOW || systemSaver(c))
    }

    @JvmStatic
    fun onWifi(c: Context): Boolean {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val nw = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(nw) ?: return false
        // Judged by NOT_METERED rather than by transport, so an unmetered cellular link counts
        // here and a metered Wi-Fi network does not.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** True when the background upload is allowed to run right now. */
    @JvmStatic
    fun mayUpload(c: Context): Boolean {
        val m = mode(c)
        if (m == "run") return true
        if (m == "plug") return charging(c) // photos wait until the phone is plugged in
        // In auto mode the saver matters only when it is on; then an unmetered network or a
        // charger still lets the upload run.
        if (!saverOn(c)) return true
        return charging(c) || onWifi(c)
    }

    /** The one-line reason shown when uploads are being held back. */
    @JvmStatic
    fun waitWhy(c: Context): String {
        // Chosen by mode alone; it does not check whether uploads are actually being held back.
        return if (mode(c) == "plug") "Waiting until plugged in: sending starts when a charger is connected"
               else "Battery saver: sending waits for Wi-Fi or a charger"
    }

    /**
     * The line shown when battery saver is holding the work back, or "" when it
     * isn't. Built in one place so the reason always reads the same.
     */
    @JvmStatic
    fun line(c: Context): String {
        // Run mode always returns "" here, since saverOn is false for it.
        if (!saverOn(c)) return ""
        if (mode(c) == "plug") return "Waiting until plugged in. Photos are safe on the phone; sending and the A-I fill start when a charger is connected."
        return "Battery ${level(c)}%: battery saver is on. Photos are safe on the phone; sending waits for Wi-Fi or a charger, and the A-I fills reports when the phone is plugged in."
    }
}
