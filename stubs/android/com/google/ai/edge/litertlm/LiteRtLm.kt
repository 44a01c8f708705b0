/*
 * Stand-in for Google's LiteRT-LM on-device language model runtime, which no registry serves and
 * which needs the phone's native engine. It keeps the calls OnPhoneAi makes: the model file must
 * be on disk, this machine has no GPU backend, and a reply is worked out from the message itself
 * (the photo's size and brightness, and the words of the prompt), never a fixed answer.
 */
package com.google.ai.edge.litertlm

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

enum class LogSeverity { VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL }

sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend?,
    val audioBackend: Backend?,
    val maxNumTokens: Int?,
    val maxNumImages: Int?,
    val cacheDir: String?,
)

sealed class Content {
    class Text(val text: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        @JvmStatic fun of(vararg parts: Content) = Contents(parts.toList())
    }
}

class Message private constructor(val contents: Contents) {
    companion object {
        @JvmStatic fun user(contents: Contents) = Message(contents)
        internal fun model(text: String) = Message(Contents.of(Content.Text(text)))
    }
}

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var ready = false

    fun initialize() {
        if (config.backend is Backend.GPU) throw IllegalStateException("No GPU backend on this device")
        if (!File(config.modelPath).isFile) throw IOException("Model file not found: ${config.modelPath}")
        ready = true
    }

    fun createConversation(): Conversation {
        check(ready) { "Engine is not initialized" }
        return Conversation()
    }

    override fun close() { ready = false }

    companion object {
        @Volatile var minLogSeverity = LogSeverity.INFO
            private set

        @JvmStatic fun setNativeMinLogSeverity(severity: LogSeverity) { minLogSeverity = severity }
    }
}

class Conversation internal constructor() : AutoCloseable {
    private val sections = listOf("Roof", "Exterior", "Structure", "Electrical", "Plumbing", "Water heater",
        "HVAC", "Interior", "Attic", "Garage", "Grounds")

    fun sendMessage(message: Message): Message {
        val parts = message.contents.contents
        val text = parts.filterIsInstance<Content.Text>().joinToString(" ") { it.text }
        val lines = ArrayList<String>()
        for (image in parts.filterIsInstance<Content.ImageBytes>()) {
            val photo = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size)
            if (photo == null) { lines.add("The image could not be read."); continue }
            var sum = 0L
            var n = 0
            for (y in 0 until photo.height step maxOf(1, photo.height / 16)) {
                for (x in 0 until photo.width step maxOf(1, photo.width / 16)) {
                    val p = photo.getPixel(x, y)
                    sum += ((p shr 16 and 0xFF) + (p shr 8 and 0xFF) + (p and 0xFF)) / 3
                    n++
                }
            }
            val light = if (n == 0) 0L else sum / n
            lines.add("A ${photo.width}x${photo.height} photo, " +
                (if (light < 60) "too dark to judge" else if (light > 200) "very bright, details washed out" else "evenly lit") + ".")
        }
        // the inspector's own words: the note given with a photo, or a one-line question
        val asked = Regex("note for this photo: (.*)").find(text)?.groupValues?.get(1)
            ?: if (text.trim().lines().size == 1) text.trim() else ""
        val section = sections.firstOrNull { asked.contains(it, ignoreCase = true) }
        if (asked.isNotEmpty()) lines.add("About \"$asked\": " +
            (section?.let { "this belongs under $it." } ?: "no report section is named, so check it on site."))
        return Message.model(lines.joinToString("\n"))
    }

    override fun close() { }
}
