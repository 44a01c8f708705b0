/*
 * Keeps the downloaded model's file paths, its expected byte size, and a download state and
 * message saved through Prefs, and turns them into the progress, status text and space checks the
 * UI shows. The download grows a .part file; isReady, downloaded and statusLine read that file's
 * length together with the saved state. setState writes the state and message together, replacing
 * both. delete stops the download service and releases the engine before it removes both files and
 * resets the state.
 */
package com.caldatix.inspectioncamera

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import java.io.File
import java.util.Locale

/**
 * Where the on-phone model lives, and where its download stands.
 *
 * The model is downloaded once on Wi-Fi, then sits in the app's own storage.
 */
object ModelStore {
    const val FILE_NAME = "gemma-4-E4B-it.litertlm"

    const val URL = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/80a37bb066c198b9464c839124b8541c33d5463f/gemma-4-E4B-it.litertlm"

    // The model is fetched by commit, not by branch, so SIZE and SHA256 below belong to it.
    private const val COMMIT = "80a37bb066c198b9464c839124b8541c33d5463f"
    /**
     * Exact byte length of the finished model: isReady compares the file length to it, and the
     * percentage and space figures here are computed from it.
     */
    const val SIZE = 3486040064L

    // Expected SHA-256 of the model file at COMMIT.
    const val SHA256 = "5fe10535721076d52470ace26f54952b1648fbbaf5e56f707e5432a74dc5bd1d"

    // Below this much total RAM the model is not offered.
    private const val MIN_RAM = 5_500_000_000L

    // How much must be left over once the model is on disk.
    private const val SPARE = 1_000_000_000L

    // The states the UI draws from.
    const val IDLE = ""
    const val CHECKING = "checking"
    const val WAIT_WIFI = "wifi"
    const val RUNNING = "running"
    const val READY = "ready"
    const val FAILED = "failed"

    /**
     * mkdirs runs on every call, so the folder exists before any path from file or partFile is
     * used.
     */
    private fun dir(c: Context): File = File(c.filesDir, "models").apply { mkdirs() }
    @JvmStatic fun file(c: Context) = File(dir(c), FILE_NAME)
    @JvmStatic fun partFile(c: Context) = File(dir(c), "$FILE_NAME.part")

    /** True only when the model on disk is exactly the file the app expects. */
    @JvmStatic
    fun isReady(c: Context): Boolean {
        // Both checks must pass: a READY state with a file of any other length, or a full-length
        // file under another state, counts as not ready.
        return state(c) == READY && file(c).length() == SIZE
    }

    @JvmStatic fun state(c: Context): String = Prefs.get(c, "ai_state")
    @JvmStatic fun message(c: Context): String = Prefs.get(c, "ai_msg")

    @JvmStatic
    @JvmOverloads
    fun setState(c: Context, s: String, msg: String = "") {
        Prefs.put(c, "ai_state", s)
        Prefs.put(c, "ai_msg", msg)
    }

    /**
     * Once ready this reports SIZE without looking at the .part file; before that the .part length
     * is the progress, and a missing .part file reads as 0.
     */
    @JvmStatic
    fun downloaded(c: Context): Long =
        if (isReady(c)) SIZE else partFile(c).length()

    /** Whether this phone has enough memory to run the model. */
    @JvmStatic
    fun phoneCanRunIt(c: Context): Boolean {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.totalMem >= MIN_RAM
    }

    /**
     * Bytes still needed before the download can start, or 0 for enough.
     *
     * The .part file already on disk counts toward the target, so only what is still
     * missing, plus the spare room, is asked for.
     */
    @JvmStatic
    fun spaceShort(c: Context): Long {
        val free = StatFs(c.filesDir.path).availableBytes
        // Example: with 1,000,000,000 bytes already in the .part file, needed is 3,486,040,064;
        // with 3,000,000,000 bytes free the method returns 486,040,064, which gb shows as "0.5
        // GB".
        val needed = SIZE + SPARE - partFile(c).length()
        return if (free >= needed) 0 else needed - free
    }

    @JvmStatic
    fun gb(bytes: Long) = String.format(Locale.US, "%.1f GB", bytes / 1e9)

    /** The one line the inspector reads: where it stands and what, if anything, is needed. */
    @JvmStatic
    fun statusLine(c: Context): String {
        // Integer division truncates: half the file (1,743,020,032 bytes) gives 50, and any part
        // of a percent below the next whole one is dropped.
        val pct = (downloaded(c) * 100 / SIZE).toInt()
        return when (state(c)) {
            READY -> "On-phone A-I is ready. It works with no signal."
            RUNNING -> "Downloading the on-phone A-I: $pct% (${gb(downloaded(c))} of ${gb(SIZE)})"
            WAIT_WIFI -> "On-phone A-I download paused at $pct%. It picks up on Wi-Fi."
            CHECKING -> "Checking the A-I download..."
            FAILED -> "On-phone A-I download stopped: ${message(c)}"
            else -> if (partFile(c).length() > 0) "On-phone A-I download paused at $pct%."
                    else "On-phone A-I isn't downloaded yet (${gb(SIZE)}, Wi-Fi only)."
        }
    }

    /** Removes the model so the space comes back. */
    @JvmStatic
    fun delete(c: Context) {
        ModelDownloadService.stop(c)
        // Drop any native resources before the file they point at goes away.
        OnPhoneAi.release()
        file(c).delete()
        partFile(c).delete()
        setState(c, IDLE)
    }
}
