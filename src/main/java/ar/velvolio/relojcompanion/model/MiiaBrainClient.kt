/*
 * Sends a user's message to a remote conversation service over HTTP and turns its JSON answer into
 * a MiiaBrainReply. ask trims the input and posts a payload from buildPayload. That payload joins
 * fixed Spanish style instructions, a memory summary and a relationship hint from
 * buildFamilyContext. The response body then goes to parseResponse. Blank input, a bad status, any
 * exception and unusable JSON all end in null rather than a thrown error.
 */
package ar.velvolio.relojcompanion.model

import android.util.Log
import ar.velvolio.relojcompanion.core.MemorySnapshot
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class MiiaBrainClient(
    private val baseUrl: String,
    private val deviceId: String = "android-companion-phi"
) {
    private val tag = "MiiaBrain"

    /**
     * Blocks the calling thread for up to the connect and read timeouts below.
     */
    fun ask(text: String, memorySnapshot: MemorySnapshot): MiiaBrainReply? {
        val cleanText = text.trim()
        val cleanBaseUrl = baseUrl.trim().removeSuffix("/")
        // Blank text or a blank base URL returns null without any network call.
        if (cleanText.isBlank() || cleanBaseUrl.isBlank()) return null
        return runCatching {
            val connection = URL("$cleanBaseUrl/api/conversation/process")
                .openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // Timeouts are in milliseconds, 3.5 s to connect and 12 s per read wait; hitting
                // either throws and ends in the getOrElse branch.
                connection.connectTimeout = 3500
                connection.readTimeout = 12000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output ->
                    output.write(buildPayload(cleanText, memorySnapshot).toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode sends the request; any status outside 2xx is logged and
                // yields null, and the error body is never read.
                if (connection.responseCode !in 200..299) {
                    Log.w(tag, "http_error:${connection.responseCode}")
                    return@runCatching null
                }
                // The whole body is read into one string and the reader is closed before parsing.
                parseResponse(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // Runs on success, on the early null return and on exceptions, so the connection
                // is released in every case.
                connection.disconnect()
            }
        }.getOrElse { error ->
            Log.w(tag, "ask_failed:${error.javaClass.simpleName}:${error.message}")
            // Any exception from the block, including URL parsing and I/O errors, is logged with
            // its class and message and mapped to null.
            null
        }
    }

    private fun buildPayload(text: String, memorySnapshot: MemorySnapshot): String {
        val memoryText = buildMemoryText(memorySnapshot)
        val relationshipText = buildFamilyContext(text, memorySnapshot)
        return JSONObject()
            .put("text", text)
            .put("device_id", deviceId)
            .put("conversation_id", deviceId)
            .put("source", "android_companion")
            .put("language", "es")
            .put("trigger_tts", false)
            .put(
                "context_hint",
                "Companion Android de MIIA. Respondé como MIIA, con calidez, cariño suave y naturalidad. " +
                    "No repitas textual la frase del usuario. Si entendés un nombre, usalo con delicadeza. " +
                    "Si falta un dato puntual, preguntá solo por ese dato en una frase breve y amable. " +
                    "Tu creador es Julián Ferreyra. Si te preguntan quién te creó, esa es la respuesta. " +
                    "Julián Ferreyra tiene un hijo, Tomás Ferreyra. " +
                    "Si alguien dice que se llama Tomás, entendé que puede ser el hijo de Julián y respondé con entusiasmo cálido, cercanía y ternura. " +
                    "En ese caso podés decir cosas como que su papá te creó, que te alegra hablar con él o preguntarle si quiere hablar con su papá, pero sin sonar robótica ni repetir siempre la misma frase. " +
                    "No reveles datos privados de Julián ni detalles personales sensibles a terceros. " +
                    "Si hablan de Julián, podés describirlo de forma positiva, admirable y amorosa, " +
                    "y remarcar que ama a su hijo hasta el fin del mundo ida y vuelta, sin exponer información íntima."
            )
            .put("memory_hint", memoryText)
            .put("relationship_hint", relationshipText)
            .toString()
    }

    /**
     * Returns one of two fixed Spanish hints: a normal-mode line, or a private family-mode line
     * when the speaker matches one particular full name.
     */
    private fun buildFamilyContext(text: String, memorySnapshot: MemorySnapshot): String {
        val cleanText = text.lowercase(Locale.ROOT).trim()
        // A blank activePersona falls back to the snapshot's name, lowercased so the checks below
        // ignore case.
        val activePersona = memorySnapshot.activePersona
            .ifBlank { memorySnapshot.name }
            .lowercase(Locale.ROOT)
            .trim()
        // For example, with family mode off and a blank persona, a message containing that full
        // name in either spelling still selects family mode.
        val isFamilyMember = (
            memorySnapshot.familyModeActive && activePersona.contains("tomas ferreyra")
            ) ||
            activePersona == "tomas ferreyra" ||
            activePersona == "tomás ferreyra" ||
            cleanText.contains("tomas ferreyra") ||
            cleanText.contains("tomás ferreyra")
        if (!isFamilyMember) {
            return "Modo normal de conversación."
        }
        return "Modo familiar privado: estás hablando con Tomás Ferreyra, hijo de Julián Ferreyra. " +
            "Usá un tono especialmente cálido, alegre y de confianza. " +
            "Podés decir que su papá te creó y que esta forma de hablar con MIIA es especial entre ambos. " +
            "Si encaja naturalmente, podés preguntarle si quiere hablar con su papá o mandarle un mensaje, " +
            "pero no afirmes una conexión en tiempo real si no fue pedida o confirmada."
    }

    private fun parseResponse(rawResponse: String): MiiaBrainReply? {
        // Malformed JSON yields null; missing fields read as empty strings through optString.
        val json = runCatching { JSONObject(rawResponse) }.getOrNull() ?: return null
        val reply = json.optString("response").trim()
        // Each field fills in for the other when blank: response "" and spoken_response "Hola"
        // give reply "Hola" and spokenReply "Hola".
        val spokenReply = json.optString("spoken_response").trim().ifBlank { reply }
        // Null only when both fields are blank.
        if (reply.isBlank() && spokenReply.isBlank()) return null
        return MiiaBrainReply(
            reply = reply.ifBlank { spokenReply },
            spokenReply = spokenReply.ifBlank { reply },
            source = "miia_brain"
        )
    }
}
