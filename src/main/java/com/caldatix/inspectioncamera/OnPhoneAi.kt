/*
 * Runs the downloaded model locally on a single worker thread, writing photo notes through lookAt
 * and answering free questions through ask, each reporting through an Answer callback. Both queue
 * a job that checks ModelStore.isReady, builds the engine lazily through load, opens a
 * conversation for one message and joins the text parts of the reply. load tries a GPU engine
 * first and keeps per-version records in Prefs that decide when to go straight to the CPU. release
 * bumps generation at once and queues the engine's close on the same thread, so the close runs
 * after jobs already waiting.
 */
package com.caldatix.inspectioncamera

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.LogSeverity
import com.google.ai.edge.litertlm.Message
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONException

/**
 * The model that runs on the inspector's own phone.
 *
 * When it is downloaded, this is how the app reads a photo with no signal: it looks at the
 * shot and writes a draft note, or answers a question, without touching the network.
 *
 * The engine is built once and kept. It is never built unless the model is actually on disk.
 */
object OnPhoneAi {

    // One background thread for the engine, so requests are answered one at a time, in order.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "on-phone-ai")
    }
    // Built once, then reused for every request.
    @Volatile private var engine: Engine? = null

    /**
     * Which device actually ran the engine. Read this, not [Prefs] "ai_gpu_trying",
     * which is an in-flight latch that is empty everywhere except mid-load.
     */
    @Volatile var usingGpu = false
        private set

    /**
     * Bumped every time the engine is let go. Callers pass the value they read to [lookAt],
     * which drops the job if the engine was released in between.
     */
    @Volatile private var generation = 0

    /**
     * Callers read this before calling lookAt and hand the value back as gen.
     */
    @JvmStatic fun generation(): Int = generation

    // The instructions sent ahead of every photo.
    private const val INSTRUCTIONS =
        "You help a licensed home inspector in Florida write photo notes for an inspection report. " +
        "Look only at what is visible in the photo. In 2 to 4 short lines give: 1) what the item is, " +
        "2) its visible condition and any likely defect, 3) the report section it belongs in (Roof, " +
        "Exterior, Structure, Electrical, Plumbing, Water heater, HVAC, Interior, Attic, Garage, " +
        "Grounds, 4-Point, Wind mitigation), and 4) Info, Maintenance, Recommendation or Safety. " +
        "If you can't tell from the photo, say so plainly. " +
        "Don't guess ages, brands or causes you can't see. This is a draft for the inspector to check, not a finding."

    /**
     * onAnswer gets the trimmed, non-empty reply and onError a message for the inspector; an
     * exception thrown from onAnswer, including the declared JSONException, is caught by the job
     * and reported again through onError.
     */
    interface Answer {
        @Throws(JSONException::class) fun onAnswer(text: String)
        fun onError(message: String)
    }

    /**
     * Try the graphics chip first, and fall back to the processor if that fails.
     *
     * The first try is recorded as being in progress, in a store that commits to disk at once.
     * If the app dies during that load, the record survives, and the next attempt under the
     * same app version goes straight to the processor.
     */
    private fun load(c: Context): Engine {
        // Returns the cached engine at once, so only the first call, or the first after release,
        // pays for a build.
        engine?.let { return it }
        // Only errors from the native engine reach the device log.
        Engine.setNativeMinLogSeverity(LogSeverity.ERROR)
        val path = ModelStore.file(c).absolutePath
        val cache = c.cacheDir.absolutePath
        val version = appVersion(c)
        // If a previous run left ai_gpu_trying holding this same version, the GPU load took the
        // process down, so this load skips it; ai_cpu_only then keeps every later load under this
        // version on the CPU.
        val skipGpu = Prefs.get(c, "ai_gpu_trying") == version ||
            Prefs.get(c, "ai_cpu_only") == version
        // Version-scoped like ai_gpu_trying, so an app update gets one more GPU try.
        if (skipGpu) Prefs.put(c, "ai_cpu_only", version)
        var built: Engine? = null
        if (!skipGpu) {
            try {
                // The latch has to be on disk before the native build starts; a crash inside
                // initialize leaves it set to this version, which the skip check above reads on
                // the next load.
                Prefs.putNow(c, "ai_gpu_trying", version)
                built = Engine(EngineConfig(path, Backend.GPU(), Backend.GPU(), null, 2048, 1, cache))
                built.initialize()
                Prefs.put(c, "ai_gpu_trying", "")
                // usingGpu turns true only after initialize has returned without throwing.
                usingGpu = true
                return built.also { engine = it }
            } catch (e: Throwable) {
                // A clean failure records nothing, so the GPU is tried again on the next load.
            }
        }
        // Reaching this line means the GPU load did not take the app down, so the latch is cleared.
        Prefs.put(c, "ai_gpu_trying", "")
        // Close the GPU engine that failed to start, if one was built.
        try { built?.close() } catch (e: Throwable) { }
        usingGpu = false
        // If the CPU build throws, the engine is closed and the exception reaches the catch in
        // lookAt or ask and becomes onError, and engine stays null so the next request tries again.
        val cpu = Engine(EngineConfig(
            path,
            Backend.CPU(),
            Backend.CPU(),
            null, 2048, 1, cache))
        try { cpu.initialize() } catch (e: Throwable) { try { cpu.close() } catch (x: Throwable) { }; throw e }
        return cpu.also { engine = it }
    }

    /** The installed version code as text, or "0" if it can't be read. */
    private fun appVersion(c: Context): String {
        return try {
            // Any failure to read the package info yields "0", so all such runs share one version
            // key for the GPU records.
            val info = c.packageManager.getPackageInfo(c.packageName, 0)
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
             else info.versionCode.toLong()).toString()
        } catch (e: Exception) { "0" }
    }

    /**
     * Reads a photo locally and writes a draft note for it. Never touches the network.
     *
     * Runs on a background thread; [Answer] is called back there too, so the caller that turns
     * it into views must hop to its own main thread first.
     *
     * [gen] is the caller's [generation] value; if the engine has been released since, the job
     * is dropped so it cannot rebuild the engine.
     */
    @JvmStatic
    fun lookAt(c: Context, gen: Int, photo: Bitmap, inspectorNote: String, out: Answer) {
        val app = c.applicationContext
        // The photo is scaled and compressed on the caller's thread before queuing, so the job
        // holds only JPEG bytes, not the Bitmap.
        val bytes = shrink(photo)
        worker.execute {
            // Compared when the job starts, not when it was queued: a release in between makes gen
            // stale, and the job returns without any callback, so load cannot rebuild the engine.
            if (gen != generation) return@execute
            try {
                if (!ModelStore.isReady(app)) {
                    out.onError("The on-phone A-I isn't downloaded yet. It downloads on Wi-Fi from the home screen.")
                    return@execute
                }
                // use closes the conversation when the block ends, even on an exception, while the
                // engine itself stays cached for the next request.
                load(app).createConversation().use { conversation ->
                    val sb = StringBuilder(INSTRUCTIONS)
                    // The inspector's note is trimmed and placed after the instructions; a blank
                    // note adds nothing.
                    if (inspectorNote.isNotBlank()) sb.append("\nThe inspector's note for this photo: ").append(inspectorNote.trim())
                    sb.append("\nWrite the draft note now.")
                    // Only Text parts of the reply are kept, joined with no separator and trimmed,
                    // so a reply with only whitespace or no text parts ends up empty and goes to
                    // onError.
                    val reply = conversation
                        .sendMessage(
                            Message.user(Contents.of(Content.ImageBytes(bytes), Content.Text(sb.toString())))
                        )
                        .contents.contents
                        .filterIsInstance<Content.Text>()
                        .joinToString("") { it.text }
                        .trim()
                    if (reply.isEmpty()) out.onError("The A-I didn't have an answer for this photo.")
                    else out.onAnswer(reply)
                }
            } catch (t: Throwable) {
                // Falls back to the exception's class name when it has no message, so the reason
                // shown is not blank.
                out.onError("The on-phone A-I couldn't run: " + (t.message ?: t.javaClass.simpleName))
            }
        }
    }

    /** Asks the downloaded model about [prompt], and [jpeg] too if one is given. */
    @JvmStatic
    fun ask(c: Context, prompt: String, jpeg: ByteArray?, out: Answer) {
        val app = c.applicationContext
        worker.execute {
            try {
                if (!ModelStore.isReady(app)) {
                    out.onError("The on-phone A-I isn't downloaded yet. It downloads on Wi-Fi from the home screen.")
                    return@execute
                }
                load(app).createConversation().use { conversation ->
                    val contents = if (jpeg != null) {
                        Contents.of(Content.ImageBytes(jpeg), Content.Text(prompt))
                    } else {
                        Contents.of(Content.Text(prompt))
                    }
                    val reply = conversation
                        .sendMessage(Message.user(contents))
                        .contents.contents
                        .filterIsInstance<Content.Text>()
                        .joinToString("") { it.text }
                        .trim()
                    if (reply.isEmpty()) out.onError("The A-I didn't answer.") else out.onAnswer(reply)
                }
            } catch (t: Throwable) {
                out.onError("The on-phone A-I couldn't run: " + (t.message ?: t.javaClass.simpleName))
            }
        }
    }

    /** Lets the engine go, for example after the model is deleted to free the space. */
    @JvmStatic
    fun release() {
        // The increment happens on the calling thread straight away, while the close waits its
        // turn on the worker; lookAt jobs already queued with the old value then return at their
        // generation check.
        generation++ // stale every answer that was waiting its turn
        worker.execute {
            try { engine?.close() } catch (t: Throwable) { }
            engine = null
        }
    }

    // A phone photo can be large; the model only needs a small image, so the long side is
    // scaled down to 768 pixels before it is sent as a JPEG.
    private fun shrink(b: Bitmap): ByteArray {
        // Example: a 4000x3000 photo gives a scale of 0.192 and is sent at about 768x576; a
        // 600x400 image gives a scale above 1 and is compressed at its own size.
        val scale = 768f / max(b.width, b.height)
        val small = if (scale < 1f) Bitmap.createScaledBitmap(b, (b.width * scale).toInt(), (b.height * scale).toInt(), true) else b
        val out = ByteArrayOutputStream()
        small.compress(Bitmap.CompressFormat.JPEG, 88, out)
        // Only the scaled copy is recycled; the caller's bitmap is left usable.
        if (small !== b) small.recycle()
        return out.toByteArray()
    }
}
