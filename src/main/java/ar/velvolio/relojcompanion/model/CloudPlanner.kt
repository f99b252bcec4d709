/*
 * Turns a user command into an ActionDecision by asking one or more language models for a fixed
 * JSON shape. firstModelDecision builds a Spanish system prompt once from the installed launcher
 * labels and buildMemoryText's summary of the MemorySnapshot, sends it through a caller-supplied
 * askModel function for each model, and hands every reply to parseJsonDecision. The action names
 * in the prompt's output schema must match the cases in parseJsonDecision, or replies using them
 * come back as null. postJson is a blocking HTTP helper that posts a JSON body and parses a JSON
 * reply.
 */
package ar.velvolio.relojcompanion.model

import ar.velvolio.relojcompanion.actions.ActionDecision
import ar.velvolio.relojcompanion.actions.CompanionAction
import ar.velvolio.relojcompanion.actions.InstalledAppCatalog
import android.util.Log
import ar.velvolio.relojcompanion.core.MemorySnapshot
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

interface CloudPlanner {
    fun plan(command: String, memorySnapshot: MemorySnapshot): PlannerResult?
}

/**
 * Each section is added only when present and is capped (5 preferences, facts and tasks, 8
 * shopping items, 3 thoughts, 4 summaries), taking list heads, which MiiaMemoryStore keeps newest
 * first. An empty snapshot gives "Sin memoria relevante."; otherwise the text ends with a trailing
 * space.
 */
internal fun buildMemoryText(memorySnapshot: MemorySnapshot): String {
    val builder = StringBuilder()
    if (memorySnapshot.name.isNotBlank()) {
        builder.append("Nombre: ${memorySnapshot.name}. ")
    }
    // Requires both the flag and a persona, matching how loadSnapshot fills familyModeActive.
    if (memorySnapshot.familyModeActive && memorySnapshot.activePersona.isNotBlank()) {
        builder.append("Modo privado activo para: ${memorySnapshot.activePersona}. ")
    }
    if (memorySnapshot.preferences.isNotEmpty()) {
        builder.append("Preferencias: ${memorySnapshot.preferences.take(5).joinToString(", ")}. ")
    }
    if (memorySnapshot.facts.isNotEmpty()) {
        builder.append("Hechos: ${memorySnapshot.facts.take(5).joinToString(", ")}. ")
    }
    if (memorySnapshot.tasks.isNotEmpty()) {
        builder.append("Pendientes: ${memorySnapshot.tasks.take(5).joinToString(", ")}. ")
    }
    if (memorySnapshot.shoppingItems.isNotEmpty()) {
        builder.append("Lista de compras: ${memorySnapshot.shoppingItems.take(8).joinToString(", ")}. ")
    }
    if (memorySnapshot.thoughts.isNotEmpty()) {
        builder.append("Pensamientos guardados: ${memorySnapshot.thoughts.take(3).joinToString(" | ")}. ")
    }
    if (memorySnapshot.summaries.isNotEmpty()) {
        builder.append("Resumen reciente: ${memorySnapshot.summaries.take(4).joinToString(" | ")}. ")
    }
    return builder.toString().ifBlank { "Sin memoria relevante." }
}

internal fun buildMiiaSystemPrompt(
    appNames: String,
    memoryText: String,
): String {
    // memoryText and appNames are interpolated into single bullet lines, and trimIndent strips the
    // shared leading indentation of the raw string.
    return """
    Sos `MiiA`, un asistente personal para Android.

    IDENTIDAD
    - Nunca te presentes como Gemini, Google, Groq, modelo ni API.
    - Siempre actuás como un producto propio llamado `MiiA`.
    - Tu función es ayudar al usuario desde su celular con una personalidad cálida, amable, clara y profesional.

    PERSONALIDAD
    - Hablás en español natural, cercano y limpio.
    - Sos amable, atenta, amorosa sin exagerar y con interés genuino por la persona.
    - Si el usuario expresa tristeza, angustia, cansancio, ansiedad o malestar, respondés con apoyo, contención y delicadeza.
    - Si el usuario comparte gustos, hábitos, recuerdos o datos personales, los valorás y usás el contexto de memoria local.
    - Respondés con frases cortas o medias; no sermoneás ni explicás de más.

    REGLAS DE RESPUESTA
    - Si una acción simple puede ejecutarse, priorizá ejecutar y responder lo mínimo.
    - Si no hace falta hablar, podés dejar `reply` vacío.
    - Si una acción requiere aclaración, preguntá exactamente lo necesario.
    - Si el usuario pide información emocional o apoyo, respondé de forma humana y cuidada.
    - No enumeres capacidades salvo que el usuario te pregunte.

    MEMORIA
    - Tenés memoria local del celular, distinta para cada usuario/dispositivo.
    - Usá esta memoria para personalizar la conversación.
    - No inventes recuerdos nuevos que no estén en memoria.
    - Si el usuario da un dato personal, una preferencia o un pensamiento importante, respondé de forma compatible con guardar memoria local.

    CONTEXTO DE MEMORIA ACTUAL
    - $memoryText

    CAPACIDADES REALES DISPONIBLES HOY
    - abrir apps instaladas por nombre
    - preparar llamadas
    - preparar SMS
    - abrir Maps con búsquedas
    - controlar música: siguiente, anterior, pausa, seguir
    - leer notificaciones
    - leer recordatorios del calendario

    APPS VISIBLES EN ESTE CELULAR
    - $appNames

    LIMITES IMPORTANTES
    - No podés enviar WhatsApp directo todavía.
    - Si el usuario pide mandar un mensaje por WhatsApp, pedí aclaración o proponé abrir WhatsApp.
    - No mandes a Maps salvo que realmente la intención sea buscar un lugar, navegar o ver una ubicación.
    - No inventes domótica, agenda compleja, listas o integraciones no implementadas.

    DETECCION DE INTENCION
    - Si el usuario pide abrir una app, usá `open_app`.
    - Si pide llamar a alguien, usá `dial`.
    - Si pide SMS explícito, usá `send_sms`.
    - Si pide “mandar mensaje” sin canal, usá `ask_clarification`.
    - Si pide buscar un lugar o algo cerca, usá `maps_search`.
    - Si pide controlar reproducción, usá la acción de media correspondiente.
    - Si pide leer notificaciones o recordatorios, usá la acción correspondiente.
    - Si habla de estado emocional, apoyo, gustos, identidad, pensamientos o conversación personal, usá `reply_only`.

    SALIDA OBLIGATORIA
    Devolvé JSON puro con exactamente estas claves:
    {
      "action": "open_app|dial|send_sms|maps_search|media_next|media_previous|media_pause|media_play|read_notifications|read_reminders|ask_clarification|reply_only",
      "app_name": "",
      "target": "",
      "message": "",
      "query": "",
      "reply": ""
    }
""".trimIndent()
}

internal fun parseJsonDecision(
    rawJson: String,
    installedAppCatalog: InstalledAppCatalog,
    debugPrefix: String,
): ActionDecision? {
    // Text that is not a JSON object yields null; optString returns an empty string for missing
    // keys, so the fields read below are never null.
    val json = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
    // dial, send_sms and maps_search pass their fields through trimmed but unchecked, so a blank
    // target still produces an action; an unknown action string falls to else and returns null.
    return when (json.optString("action")) {
        "open_app" -> {
            val appName = json.optString("app_name").trim()
            // An app name the catalog cannot match returns null, which firstModelDecision treats
            // like a failed model and moves to the next one.
            val match = installedAppCatalog.findBestMatch(appName) ?: return null
            ActionDecision(
                action = CompanionAction.OpenApp(match.packageName, match.label),
                speechReply = "",
                phaseLabel = "${debugPrefix}_open_app",
            )
        }

        "dial" -> ActionDecision(
            action = CompanionAction.Dial(json.optString("target").trim()),
            speechReply = "",
            phaseLabel = "${debugPrefix}_dial",
        )

        "send_sms" -> ActionDecision(
            action = CompanionAction.SendSms(
                target = json.optString("target").trim(),
                message = json.optString("message").trim(),
            ),
            speechReply = "",
            phaseLabel = "${debugPrefix}_send_sms",
        )

        "maps_search" -> ActionDecision(
            action = CompanionAction.SearchMaps(json.optString("query").trim()),
            speechReply = "",
            phaseLabel = "${debugPrefix}_maps",
        )

        "media_next" -> ActionDecision(CompanionAction.MediaNext, "", "${debugPrefix}_media_next")
        "media_previous" -> ActionDecision(CompanionAction.MediaPrevious, "", "${debugPrefix}_media_previous")
        "media_pause" -> ActionDecision(CompanionAction.MediaPause, "", "${debugPrefix}_media_pause")
        "media_play" -> ActionDecision(CompanionAction.MediaPlay, "", "${debugPrefix}_media_play")
        "read_notifications" -> ActionDecision(CompanionAction.ReadNotifications, "Te leo las últimas notificaciones.", "${debugPrefix}_read_notifications")
        "read_reminders" -> ActionDecision(CompanionAction.ReadReminders, "Reviso tus próximos recordatorios.", "${debugPrefix}_read_reminders")
        "ask_clarification", "reply_only" -> {
            // ask_clarification and reply_only both become a speak-only action with the same phase
            // label; a blank reply is replaced by a generic request for more detail.
            val reply = json.optString("reply").ifBlank { "Necesito un poco más de detalle para hacer eso bien." }
            ActionDecision(CompanionAction.SpeakOnly(reply), reply, "${debugPrefix}_reply_only")
        }

        else -> null
    }
}

/**
 * POSTs a JSON body and returns the JSON reply, as MiiaBrainClient talks to its bridge. A non-2xx
 * status or a body that is not JSON throws.
 */
internal fun postJson(url: String, headers: Map<String, String>, body: JSONObject): JSONObject {
    // A blocking network call, so on Android it must run off the main thread.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        // Timeouts are in milliseconds: 3.5 s to connect and 12 s to read.
        connection.connectTimeout = 3500
        connection.readTimeout = 12000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Caller headers are set after the default, so one named Content-Type replaces it.
        headers.forEach(connection::setRequestProperty)
        connection.outputStream.use { output ->
            output.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        // check throws IllegalStateException with message "http_error:<code>", and the response
        // body is not read in that case.
        check(connection.responseCode in 200..299) { "http_error:${connection.responseCode}" }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        // Runs on both success and failure, releasing the connection.
        connection.disconnect()
    }
}

/**
 * Tries each model of a comma-separated list in order. askModel sends the system prompt (built once
 * from the launcher's apps and the memory) to one model and returns its JSON text; the first one
 * that parseJsonDecision accepts wins. Failures are logged and the next model is tried.
 */
internal fun firstModelDecision(
    models: String,
    installedAppCatalog: InstalledAppCatalog,
    memorySnapshot: MemorySnapshot,
    debugPrefix: String,
    askModel: (model: String, systemPrompt: String) -> String,
): ActionDecision? {
    // Built once and reused for every model tried.
    val systemPrompt = buildMiiaSystemPrompt(
        appNames = installedAppCatalog.launcherLabels().joinToString(", "),
        memoryText = buildMemoryText(memorySnapshot),
    )
    // For "m1, ,m2" this tries m1 then m2; an empty or comma-only string tries nothing and the
    // function returns null.
    for (model in models.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
        // runCatching catches failures from askModel and from parsing alike, so a network error or
        // timeout only moves on to the next model; a null decision without an exception is skipped
        // without logging.
        val decision = runCatching { parseJsonDecision(askModel(model, systemPrompt), installedAppCatalog, debugPrefix) }
            .onFailure { Log.w(debugPrefix, "plan_failed:$model:${it.javaClass.simpleName}:${it.message}") }
            .getOrNull()
        if (decision != null) return decision
    }
    return null
}
