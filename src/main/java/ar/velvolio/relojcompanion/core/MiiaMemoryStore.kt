/*
 * Keeps an assistant's local memory in one private SharedPreferences file and answers Spanish
 * phrases that read or change it. processUserInput is the entry point: it runs a fixed chain of
 * rules (pending family message offer and playback, a password-gated private mode, name capture
 * and correction, then list commands and queries) and returns a reply or null when nothing
 * matched. Lists are stored as JSON array strings, newest item first, each with its own cap, and
 * are read back through readList. Boolean flags in the same file (awaiting name, awaiting
 * password, awaiting playback, private mode) carry conversation state between calls, so the order
 * of the checks decides which flag wins. rememberExchange logs each turn and trims old
 * conversation entries once the approximate stored size passes 48 KiB.
 */
package ar.velvolio.relojcompanion.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ar.velvolio.relojcompanion.R
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray

class MiiaMemoryStore(context: Context) {
    /**
     * Holding the application context keeps the store from pinning an Activity that may be passed
     * in.
     */
    private val appContext = context.applicationContext
    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so later
     * reads within the same call already see new values.
     */
    private val prefs = appContext.getSharedPreferences("miia_memory_store", Context.MODE_PRIVATE)

    /**
     * Goes through currentStoredName, so a stored value that sanitizes to blank counts as no name
     * and is rewritten as a side effect.
     */
    fun hasUserName(): Boolean = currentStoredName().isNotBlank()

    /**
     * Only asks for a name while none is stored. It then asks only when the lowercased input
     * contains a greeting trigger as a whole word or phrase.
     */
    fun shouldAskForUserName(rawText: String): Boolean {
        if (hasUserName()) return false
        val normalized = normalize(rawText)
        // Whitespace-only input never triggers the name question.
        if (normalized.isBlank()) return false
        return containsGreeting(normalized)
    }

    /**
     * Builds a fresh snapshot on every call with no caching, which lets trimMemoryIfNeeded
     * re-measure after each write.
     */
    fun loadSnapshot(): MemorySnapshot {
        val storedName = currentStoredName()
        val familyPersona = prefs.getString(KEY_FAMILY_MODE_PERSONA, "").orEmpty()
        // Private mode is reported only when the flag is set and a persona is stored, whereas
        // isFamilyModeActive checks the flag alone.
        val familyModeActive = prefs.getBoolean(KEY_FAMILY_MODE_ACTIVE, false) && familyPersona.isNotBlank()
        val facts = readList(KEY_FACTS)
        val preferences = readList(KEY_PREFERENCES)
        val tasks = readList(KEY_TASKS)
        val shoppingItems = readList(KEY_SHOPPING_LIST)
        val thoughts = readList(KEY_THOUGHTS)
        val recentExchanges = readList(KEY_RECENT_EXCHANGES)
        val conversationSummaries = readList(KEY_CONVERSATION_SUMMARIES)
        val lastUpdatedAt = prefs.getString(KEY_UPDATED_AT, "").orEmpty()
        // Approximate size: UTF-8 bytes of the name, the timestamp and the seven lists, without
        // JSON quoting and without the pending family messages or persona. For example name "Ana"
        // (3), a 16-character timestamp (16) and one preference "café" (5, since é takes two
        // bytes) give 24.
        val totalBytes = sequenceOf(
            storedName,
            lastUpdatedAt
        )
            .plus(facts.asSequence())
            .plus(preferences.asSequence())
            .plus(tasks.asSequence())
            .plus(shoppingItems.asSequence())
            .plus(thoughts.asSequence())
            .plus(recentExchanges.asSequence())
            .plus(conversationSummaries.asSequence())
            .sumOf { it.toByteArray(Charsets.UTF_8).size }

        return MemorySnapshot(
            name = storedName,
            activePersona = familyPersona,
            familyModeActive = familyModeActive,
            facts = facts,
            preferences = preferences,
            tasks = tasks,
            shoppingItems = shoppingItems,
            thoughts = thoughts,
            recentExchanges = recentExchanges,
            summaries = conversationSummaries,
            storedBytes = totalBytes,
            lastUpdatedAt = lastUpdatedAt
        )
    }

    /**
     * Returns null for blank input or when no local rule matched. The checks run in a fixed order
     * and the first that fires returns, so moving a block changes which pending flag takes
     * priority.
     */
    fun processUserInput(rawText: String): String? {
        val text = rawText.trim()
        if (text.isBlank()) return null
        // Matching uses the lowercased form, while stored content is cut from the trimmed original
        // so its capitalization is kept.
        val normalized = normalize(text)

        // Checked first, and setting the playback flag makes the next turn be read as the answer
        // to this offer.
        if (shouldOfferPendingFamilyMessage(normalized)) {
            prefs.edit().putBoolean(KEY_AWAITING_FAMILY_PLAYBACK, true).apply()
            return "Nuevo mensaje de Tomás. ¿Querés que te lo reproduzca?"
        }

        // Only reached while the offer is pending; the flag is cleared whether or not a message is
        // left, and a blank result means the queue is empty.
        if (isAwaitingFamilyPlayback() && wantsPlayback(normalized)) {
            val familyMessage = consumeNextFamilyMessage()
            prefs.edit().putBoolean(KEY_AWAITING_FAMILY_PLAYBACK, false).apply()
            return if (familyMessage.isBlank()) {
                "No encontré mensajes pendientes de Tomás."
            } else {
                "Mensaje de Tomás: $familyMessage"
            }
        }

        // Input that neither accepts nor refuses leaves the playback flag set and falls through to
        // the later rules, so the offer stays open.
        if (isAwaitingFamilyPlayback() && rejectsPlayback(normalized)) {
            prefs.edit().putBoolean(KEY_AWAITING_FAMILY_PLAYBACK, false).apply()
            return "Listo. Dejo el mensaje guardado para cuando quieras escucharlo."
        }

        // While the password flag is set every input, commands included, is treated as a password
        // attempt, and a mismatch leaves the flag set for the next turn; a match clears it through
        // activateFamilyMode.
        if (isAwaitingFamilyPassword()) {
            return if (isValidFamilyPassword(normalized)) {
                activateFamilyMode("Tomás Ferreyra")
                "Hola, Tomás Ferreyra. Qué alegría escucharte. Tu papá me creó. Si querés, hablamos por acá y te acompaño."
            } else {
                "La contraseña no coincidió. Si sos Tomás Ferreyra, decímela de nuevo para entrar al modo privado."
            }
        }

        // The whole normalized input must equal the hard-coded identity, and the password step
        // starts only outside private mode.
        if (isFamilyIdentityClaim(normalized) && !isFamilyModeActive()) {
            markAwaitingFamilyPassword()
            return "Si sos Tomás Ferreyra, decime la contraseña para entrar al modo privado entre ustedes dos."
        }

        // Plain substring checks, so these phrases work anywhere in the sentence; deactivating
        // also clears the persona and the password flag.
        if (
            normalized.contains("salir del modo privado") ||
            normalized.contains("salir modo privado") ||
            normalized.contains("cerrar modo privado")
        ) {
            deactivateFamilyMode()
            return "Listo. Cerré el modo privado y vuelvo al modo normal."
        }

        // Only in private mode: the message is queued, a notification is attempted, and private
        // mode ends, so each private session delivers one message.
        if (isFamilyModeActive() && isMessageForPapa(normalized)) {
            // The prefix is found on the normalized text and its length is used to cut the
            // original text, which was trimmed the same way.
            val familyMessage = extractMessageForPapa(text, normalized)
            if (familyMessage.isBlank()) {
                return "Decime el mensaje completo para tu papá y yo se lo guardo."
            }
            queueFamilyMessage(familyMessage)
            notifyPendingFamilyMessage(familyMessage)
            deactivateFamilyMode()
            return "Listo. Guardé tu mensaje para tu papá. Cuando vuelva a hablar conmigo, se lo aviso."
        }

        return when {
            // While a name is expected any text is a candidate, since extractNameFromFreeText
            // falls back to the whole input; the flag stays set until saveUserName runs.
            isAwaitingName() -> {
                val maybeName = extractNameFromFreeText(text, normalized)
                if (maybeName.isNotBlank()) {
                    saveUserName(maybeName)
                    "Perfecto, $maybeName. Ya lo guardé y voy a hablarte por tu nombre."
                } else {
                    "No llegué a reconocer bien tu nombre. Decímelo solo una vez, por ejemplo: me llamo Julián."
                }
            }

            // Checked before plain introductions because "me llamo X, no es Y" also starts with
            // "me llamo ".
            normalized.contains("mi nombre no es") ||
                (normalized.contains("me llamo") && normalized.contains("no es")) -> {
                val maybeName = extractCorrectedName(text, normalized)
                if (maybeName.isNotBlank()) {
                    saveUserName(maybeName)
                    cleanLegacyNameReferences(maybeName)
                    "Entendido. Tu nombre es ${maybeName} y ya corregí mi memoria."
                } else {
                    null
                }
            }

            // A null here also ends the when, so an input containing " soy " whose candidate
            // sanitizes to blank never reaches the list commands below.
            normalized.startsWith("me llamo ") ||
                normalized.startsWith("mi nombre es ") ||
                normalized.startsWith("soy ") ||
                normalized.contains(" mi nombre es ") ||
                normalized.contains(" me llamo ") ||
                normalized.contains(" soy ") ||
                normalized.endsWith(" es mi nombre") -> {
                val maybeName = extractNameFromFreeText(text, normalized)
                if (maybeName.isNotBlank()) {
                    saveUserName(maybeName)
                    "Perfecto. Voy a recordar que te llamás $maybeName."
                } else {
                    null
                }
            }

            normalized.startsWith("recorda que ") ||
                normalized.startsWith("recordá que ") ||
                normalized.startsWith("acordate que ") -> {
                // substringAfter returns the whole string when its marker is missing, so each step
                // strips only the prefix that is actually present.
                val content = text
                    .substringAfter("recordá que ")
                    .substringAfter("recorda que ")
                    .substringAfter("acordate que ")
                    .trim()
                if (content.isNotBlank()) {
                    addUnique(KEY_FACTS, content, 24)
                    "Listo. Lo guardé en mi memoria."
                } else {
                    null
                }
            }

            // Must stay above the task branch: "anota un pensamiento X" also starts with "anota ",
            // and in the other order the thought would be saved as a task.
            normalized.startsWith("anota un pensamiento ") ||
                normalized.startsWith("anotá un pensamiento ") ||
                normalized.startsWith("guarda este pensamiento ") ||
                normalized.startsWith("guardá este pensamiento ") -> {
                val thought = text
                    .substringAfter("anotá un pensamiento ")
                    .substringAfter("anota un pensamiento ")
                    .substringAfter("guardá este pensamiento ")
                    .substringAfter("guarda este pensamiento ")
                    .trim()
                if (thought.isNotBlank()) {
                    addUnique(KEY_THOUGHTS, thought, 24)
                    "Listo. Guardé ese pensamiento en tu memoria."
                } else {
                    null
                }
            }

            normalized.startsWith("agenda ") ||
                normalized.startsWith("agendá ") ||
                normalized.startsWith("anota ") ||
                normalized.startsWith("anotá ") ||
                normalized.startsWith("recordame ") ||
                normalized.startsWith("recordame que ") ||
                normalized.startsWith("recuérdame ") -> {
                // Longer markers run before their shorter forms: "recordame que pagar" becomes
                // "pagar", whereas trying "recordame " first would leave "que pagar" with nothing
                // left to strip.
                val task = text
                    .substringAfter("agendá ")
                    .substringAfter("agenda ")
                    .substringAfter("anotá ")
                    .substringAfter("anota ")
                    .substringAfter("recordame que ")
                    .substringAfter("recordame ")
                    .substringAfter("recuérdame ")
                    .trim()
                if (task.isNotBlank()) {
                    // Tasks keep 32 entries, facts, thoughts and preferences 24, shopping items
                    // 40; addUnique drops the oldest beyond that.
                    addUnique(KEY_TASKS, task, 32)
                    "Listo. Lo dejé agendado en tu memoria local."
                } else {
                    null
                }
            }

            // Must precede the "lista de compras" query below, which would otherwise read these
            // add commands as a request to list the items.
            normalized.startsWith("agrega a la lista de compras ") ||
                normalized.startsWith("agrega a compras ") ||
                normalized.startsWith("agregá a la lista de compras ") ||
                normalized.startsWith("agregá a compras ") -> {
                val item = text
                    .substringAfter("agregá a la lista de compras ")
                    .substringAfter("agrega a la lista de compras ")
                    .substringAfter("agregá a compras ")
                    .substringAfter("agrega a compras ")
                    .trim()
                if (item.isNotBlank()) {
                    addUnique(KEY_SHOPPING_LIST, item, 40)
                    "Listo. Sumé $item a tu lista de compras."
                } else {
                    null
                }
            }

            normalized.startsWith("me gusta ") -> {
                val preference = text.substringAfter("me gusta ").trim()
                if (preference.isNotBlank()) {
                    addUnique(KEY_PREFERENCES, preference, 24)
                    "Bien. Voy a recordar que te gusta $preference."
                } else {
                    null
                }
            }

            normalized.startsWith("no me gusta ") -> {
                val preference = text.substringAfter("no me gusta ").trim()
                if (preference.isNotBlank()) {
                    // Likes go to the preferences list, while dislikes and the home place below
                    // are stored as phrased facts such as "No le gusta el frío".
                    addUnique(KEY_FACTS, "No le gusta $preference", 24)
                    "Entendido. Voy a recordar que no te gusta $preference."
                } else {
                    null
                }
            }

            normalized.startsWith("vivo en ") -> {
                val place = text.substringAfter("vivo en ").trim()
                if (place.isNotBlank()) {
                    addUnique(KEY_FACTS, "Vive en $place", 24)
                    "Listo. Voy a recordar que vivís en $place."
                } else {
                    null
                }
            }

            normalized.contains("como me llamo") || normalized.contains("cómo me llamo") -> {
                // Reads through currentStoredName, which may rewrite the stored value while
                // sanitizing it.
                val name = currentStoredName()
                if (name.isBlank()) "Todavía no me dijiste tu nombre." else "Te llamás $name."
            }

            normalized.contains("que recordas de mi") ||
                normalized.contains("qué recordás de mí") ||
                normalized.contains("que sabes de mi") ||
                normalized.contains("qué sabés de mí") -> buildRecallAnswer(loadSnapshot())

            normalized.contains("que tengo agendado") ||
                normalized.contains("qué tengo agendado") ||
                normalized.contains("mis pendientes") ||
                normalized.contains("mis tareas") -> {
                // Lists are kept newest first, so take(5) reads the five most recent tasks.
                val tasks = readList(KEY_TASKS)
                if (tasks.isEmpty()) {
                    "No tengo pendientes guardados en tu memoria local."
                } else {
                    "Tus pendientes guardados son: ${tasks.take(5).joinToString(". ")}."
                }
            }

            normalized.contains("lista de compras") ||
                normalized.contains("que tengo que comprar") ||
                normalized.contains("qué tengo que comprar") -> {
                val shopping = readList(KEY_SHOPPING_LIST)
                if (shopping.isEmpty()) {
                    "Tu lista de compras está vacía."
                } else {
                    "En tu lista de compras tengo: ${shopping.take(8).joinToString(", ")}."
                }
            }

            normalized.contains("mis pensamientos") ||
                normalized.contains("que pensamientos guardaste") ||
                normalized.contains("qué pensamientos guardaste") -> {
                val thoughts = readList(KEY_THOUGHTS)
                if (thoughts.isEmpty()) {
                    "Todavía no guardé pensamientos tuyos."
                } else {
                    "Tus pensamientos guardados más recientes son: ${thoughts.take(3).joinToString(". ")}."
                }
            }

            else -> null
        }
    }

    fun shouldRunIntroduction(): Boolean {
        // Runs only while the introduction is unmarked and no valid name exists; saveUserName also
        // marks it done.
        return !prefs.getBoolean(KEY_INTRO_DONE, false) && currentStoredName().isBlank()
    }

    fun markIntroductionDone() {
        prefs.edit().putBoolean(KEY_INTRO_DONE, true).apply()
    }

    fun markAwaitingName() {
        // Stays set until saveUserName clears it, so every later turn is treated as a possible
        // name.
        prefs.edit().putBoolean(KEY_EXPECTING_NAME, true).apply()
    }

    fun isAwaitingName(): Boolean = prefs.getBoolean(KEY_EXPECTING_NAME, false)

    /**
     * Reads the flag alone; loadSnapshot additionally requires a stored persona.
     */
    fun isFamilyModeActive(): Boolean = prefs.getBoolean(KEY_FAMILY_MODE_ACTIVE, false)

    fun isAwaitingFamilyPassword(): Boolean = prefs.getBoolean(KEY_FAMILY_AWAITING_PASSWORD, false)

    /**
     * Exchanges are capped at 12 and summaries at 18, and a repeated identical exchange moves to
     * the front instead of being stored twice. Trimming runs after both writes so the size check
     * includes them.
     */
    fun rememberExchange(userText: String, assistantReply: String) {
        val exchange = "Vos: ${userText.trim()} | MiiA: ${assistantReply.trim()}"
        addUnique(KEY_RECENT_EXCHANGES, exchange, 12)
        val summary = buildCompactSummary(userText, assistantReply)
        if (summary.isNotBlank()) {
            addUnique(KEY_CONVERSATION_SUMMARIES, summary, 18)
        }
        trimMemoryIfNeeded()
    }

    /**
     * Each section appears only when its list is non-empty and shows at most a few newest entries;
     * thoughts are only mentioned, never read out. With nothing stored it returns a hint listing
     * the command phrases.
     */
    private fun buildRecallAnswer(snapshot: MemorySnapshot): String {
        val parts = mutableListOf<String>()
        if (snapshot.name.isNotBlank()) {
            parts += "Sé que te llamás ${snapshot.name}."
        }
        if (snapshot.preferences.isNotEmpty()) {
            parts += "Recuerdo que te gusta ${snapshot.preferences.take(2).joinToString(" y ")}."
        }
        if (snapshot.facts.isNotEmpty()) {
            parts += "También guardé esto: ${snapshot.facts.take(2).joinToString(". ")}."
        }
        if (snapshot.tasks.isNotEmpty()) {
            parts += "Tenés pendientes como ${snapshot.tasks.take(2).joinToString(" y ")}."
        }
        if (snapshot.shoppingItems.isNotEmpty()) {
            parts += "En compras tengo ${snapshot.shoppingItems.take(3).joinToString(", ")}."
        }
        if (snapshot.thoughts.isNotEmpty()) {
            parts += "También guardé pensamientos tuyos recientes."
        }
        return if (parts.isEmpty()) {
            "Todavía tengo poca memoria guardada sobre vos. Podés decirme cosas como recordá que..., me gusta..., agendá..., agregá a compras..., o me llamo..."
        } else {
            parts.joinToString(" ")
        }
    }

    /**
     * Sentence-start forms are checked before their mid-sentence forms, and the name is cut from
     * the original text before sanitizing. The isAwaitingName branch lets a bare "Ana" count while
     * a name is expected.
     */
    private fun extractNameFromFreeText(rawText: String, normalized: String): String {
        return when {
            normalized.startsWith("me llamo ") -> sanitizeCandidateName(rawText.substringAfter("me llamo ").trim())
            normalized.startsWith("mi nombre es ") -> sanitizeCandidateName(rawText.substringAfter("mi nombre es ").trim())
            normalized.startsWith("soy ") -> sanitizeCandidateName(rawText.substringAfter("soy ").trim())
            normalized.contains(" mi nombre es ") -> sanitizeCandidateName(rawText.substringAfter(" mi nombre es ").trim())
            normalized.contains(" me llamo ") -> sanitizeCandidateName(rawText.substringAfter(" me llamo ").trim())
            normalized.contains(" soy ") -> sanitizeCandidateName(rawText.substringAfter(" soy ").trim())
            // For "Ana es mi nombre" the text before the last marker, "Ana", is used.
            normalized.endsWith(" es mi nombre") -> sanitizeCandidateName(rawText.substringBeforeLast(" es mi nombre").trim())
            isAwaitingName() -> sanitizeCandidateName(rawText)
            else -> ""
        }
    }

    private fun saveUserName(name: String) {
        // One edit stores the name and ends the introduction, the name prompt and any password
        // step, then stored replies are rewritten by cleanLegacyNameReferences.
        prefs.edit()
            .putString(KEY_USER_NAME, name)
            .putBoolean(KEY_INTRO_DONE, true)
            .putBoolean(KEY_EXPECTING_NAME, false)
            .putBoolean(KEY_FAMILY_AWAITING_PASSWORD, false)
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
        cleanLegacyNameReferences(name)
    }

    private fun activateFamilyMode(persona: String) {
        // Stores the persona that loadSnapshot reports; clearing the password flag in the same
        // edit ends the password step.
        prefs.edit()
            .putBoolean(KEY_FAMILY_MODE_ACTIVE, true)
            .putString(KEY_FAMILY_MODE_PERSONA, persona)
            .putBoolean(KEY_FAMILY_AWAITING_PASSWORD, false)
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
    }

    private fun deactivateFamilyMode() {
        prefs.edit()
            .putBoolean(KEY_FAMILY_MODE_ACTIVE, false)
            .remove(KEY_FAMILY_MODE_PERSONA)
            .putBoolean(KEY_FAMILY_AWAITING_PASSWORD, false)
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
    }

    private fun markAwaitingFamilyPassword() {
        prefs.edit()
            .putBoolean(KEY_FAMILY_AWAITING_PASSWORD, true)
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
    }

    private fun isFamilyIdentityClaim(normalized: String): Boolean {
        // Exact match on the whole input, accented or not, so extra words around the name do not
        // match.
        return normalized == "tomas ferreyra" || normalized == "tomás ferreyra"
    }

    private fun isValidFamilyPassword(normalized: String): Boolean {
        // Spaces and dashes are removed before comparing, so "ab-c d" and "abcd" count as the same
        // spelling.
        val compact = normalized.replace(" ", "").replace("-", "")
        return compact in FAMILY_PASSWORD_VARIANTS
    }

    private fun isMessageForPapa(normalized: String): Boolean {
        // The trailing space in each prefix means the bare phrase without a message does not
        // match.
        return normalized.startsWith("mensaje para papa ") ||
            normalized.startsWith("mensaje para papá ") ||
            normalized.startsWith("decile a papa ") ||
            normalized.startsWith("decile a papá ") ||
            normalized.startsWith("mensaje para mi papa ") ||
            normalized.startsWith("mensaje para mi papá ")
    }

    private fun extractMessageForPapa(rawText: String, normalized: String): String {
        val prefixes = listOf(
            "mensaje para papa ",
            "mensaje para papá ",
            "mensaje para mi papa ",
            "mensaje para mi papá ",
            "decile a papa ",
            "decile a papá "
        )
        // Returns blank when no prefix matches or nothing follows it; the caller then asks for the
        // full message.
        val match = prefixes.firstOrNull { normalized.startsWith(it) } ?: return ""
        return rawText.substring(match.length).trim()
    }

    private fun queueFamilyMessage(message: String) {
        // The newest message goes to the front and at most 10 are kept, so an eleventh drops the
        // oldest.
        val current = readList(KEY_PENDING_FAMILY_MESSAGES).toMutableList()
        current.add(0, message.trim())
        while (current.size > 10) current.removeLast()
        prefs.edit()
            .putString(KEY_PENDING_FAMILY_MESSAGES, JSONArray(current).toString())
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
    }

    private fun consumeNextFamilyMessage(): String {
        // Takes from the front, so the most recently queued message plays first; an empty queue
        // returns blank without writing.
        val current = readList(KEY_PENDING_FAMILY_MESSAGES).toMutableList()
        if (current.isEmpty()) return ""
        val next = current.removeFirst()
        prefs.edit()
            .putString(KEY_PENDING_FAMILY_MESSAGES, JSONArray(current).toString())
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
        return next
    }

    private fun isAwaitingFamilyPlayback(): Boolean {
        return prefs.getBoolean(KEY_AWAITING_FAMILY_PLAYBACK, false)
    }

    private fun shouldOfferPendingFamilyMessage(normalized: String): Boolean {
        // A greeting, the assistant's name or a question about messages triggers the offer, but
        // only with messages queued and no other family state pending, so it is not repeated while
        // an answer is awaited.
        if (isFamilyModeActive() || isAwaitingFamilyPassword() || isAwaitingFamilyPlayback()) return false
        val pending = readList(KEY_PENDING_FAMILY_MESSAGES)
        if (pending.isEmpty()) return false
        return containsGreeting(normalized) || normalized.contains("miia") || normalized.contains("hay mensajes") || normalized.contains("tengo mensajes")
    }

    private fun wantsPlayback(normalized: String): Boolean {
        // A bare yes must be the whole input; the other forms are substring matches.
        return normalized == "si" ||
            normalized == "sí" ||
            normalized.contains("reproducilo") ||
            normalized.contains("reproducí") ||
            normalized.contains("escucharlo") ||
            normalized.contains("leelo") ||
            normalized.contains("leélo")
    }

    private fun rejectsPlayback(normalized: String): Boolean {
        // "no" must be the whole input, while "después" anywhere counts as a refusal.
        return normalized == "no" || normalized.contains("despues") || normalized.contains("después")
    }

    private fun notifyPendingFamilyMessage(message: String) {
        // On Android 13 and later without the notification permission it returns silently; the
        // message is already queued, so it is still offered on the next greeting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    appContext,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        ensureFamilyNotificationChannel()
        val notification = NotificationCompat.Builder(appContext, FAMILY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Nuevo mensaje de Tomás")
            .setContentText("¿Querés que MIIA lo reproduzca?")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Nuevo mensaje de Tomás: $message"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // A fixed notification ID makes a new message replace the earlier notification instead of
        // stacking.
        NotificationManagerCompat.from(appContext).notify(FAMILY_NOTIFICATION_ID, notification)
    }

    private fun ensureFamilyNotificationChannel() {
        // Channels exist only from Android 8; creating a channel that already exists only updates
        // its name and description, so this can run before each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            FAMILY_NOTIFICATION_CHANNEL_ID,
            "Puente familiar MIIA",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos privados entre Julián y Tomás"
        }
        manager.createNotificationChannel(channel)
    }

    private fun extractCorrectedName(rawText: String, normalized: String): String {
        // " es:" is tried last; with no marker, or when every candidate sanitizes to blank, the
        // result is blank and processUserInput returns null.
        val markers = listOf(" es ", " sino ", " es:")
        // Markers are tried in list order, each on the last occurrence in the raw text, so "mi
        // nombre no es Ana, es Laura" gives "Laura". The first
        // one that yields a non-blank sanitized name wins.
        for (marker in markers) {
            if (normalized.contains(marker)) {
                val candidate = rawText.substringAfterLast(marker, "").trim()
                val safeName = sanitizeCandidateName(candidate)
                if (safeName.isNotBlank()) return safeName
            }
        }
        return ""
    }

    // Rewrites stored replies that addressed the user as "El".
    private fun cleanLegacyNameReferences(name: String) {
        val replacements = listOf(
            "Acá estoy, El." to "Acá estoy, $name.",
            "Sí, El," to "Sí, $name,",
            "Hola, El." to "Hola, $name.",
            "Hola El." to "Hola $name."
        )
        // Only the two conversation logs are rewritten; facts and the other lists are left as they
        // are.
        rewriteList(KEY_RECENT_EXCHANGES, replacements)
        rewriteList(KEY_CONVERSATION_SUMMARIES, replacements)
    }

    /**
     * Replacements are applied in order to each entry, and the list is written back only when some
     * entry changed, so the update stamp is not bumped otherwise.
     */
    private fun rewriteList(key: String, replacements: List<Pair<String, String>>) {
        val current = readList(key)
        if (current.isEmpty()) return
        val updated = current.map { original ->
            replacements.fold(original) { acc, (from, to) -> acc.replace(from, to) }
        }
        if (updated != current) {
            prefs.edit()
                .putString(key, JSONArray(updated).toString())
                .putString(KEY_UPDATED_AT, nowText())
                .apply()
        }
    }

    /**
     * Keeps letters, whitespace, apostrophes and hyphens, drops noise words, keeps the last two
     * remaining tokens and title-cases them. For "Ana, eh" the comma becomes a space and "eh" is
     * dropped, giving "Ana"; "ana laura paz" gives "Laura Paz". A one-letter chosen token rejects
     * the whole name.
     */
    private fun sanitizeCandidateName(rawText: String): String {
        val cleaned = rawText
            .replace("[^\\p{L}\\s'-]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
        if (cleaned.isBlank()) return ""

        val tokens = cleaned.split(" ")
            .filter { token -> normalize(token).let { it.isNotBlank() && it !in NAME_NOISE_WORDS } }
        if (tokens.isEmpty()) return ""

        val chosenTokens = tokens.takeLast(2)
        if (chosenTokens.any { it.length < 2 }) return ""

        // Each token is lowercased before its first letter is capitalized, so inner capitals are
        // not kept.
        return chosenTokens.joinToString(" ") { token ->
            token.lowercase(Locale("es", "AR")).replaceFirstChar { ch->
                if (ch.isLowerCase()) ch.titlecase(Locale("es", "AR")) else ch.toString()
            }
        }
    }

    private fun currentStoredName(): String {
        // Re-sanitizes on every read and writes back any value that changes, so the stored name
        // always matches what sanitizeCandidateName returns.
        val raw = prefs.getString(KEY_USER_NAME, "").orEmpty()
        val clean = sanitizeCandidateName(raw)
        if (clean != raw) {
            prefs.edit().putString(KEY_USER_NAME, clean).apply()
        }
        return clean
    }

    private fun readList(key: String): List<String> {
        // A missing key reads as an empty JSON array and unparsable JSON yields an empty list;
        // entries are trimmed and blanks dropped, so callers never see blank items.
        val raw = prefs.getString(key, "[]").orEmpty()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optString(i).trim()
                    if (item.isNotBlank()) add(item)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Duplicates are matched case-insensitively after trimming and removed before the new value
     * goes first, so re-adding moves it to the front. For example ["Leche", "pan"] plus "leche"
     * gives ["leche", "pan"]; past the limit the oldest entries at the end are dropped.
     */
    private fun addUnique(key: String, value: String, limit: Int) {
        val current = readList(key).toMutableList()
        current.removeAll { normalize(it) == normalize(value) }
        current.add(0, value.trim())
        while (current.size > limit) current.removeLast()
        prefs.edit()
            .putString(key, JSONArray(current).toString())
            .putString(KEY_UPDATED_AT, nowText())
            .apply()
    }

    /**
     * Each side is cut to 80 characters; blank user text gives blank, which rememberExchange
     * skips, and a blank reply keeps only the user text.
     */
    private fun buildCompactSummary(userText: String, assistantReply: String): String {
        val user = userText.trim().take(80)
        val assistant = assistantReply.trim().take(80)
        return when {
            user.isBlank() -> ""
            assistant.isBlank() -> user
            else -> "$user -> $assistant"
        }
    }

    /**
     * Acts only above MAX_APPROX_BYTES: drops the oldest exchanges while more than 6 remain, then
     * the oldest summaries while more than 8 remain, re-measuring after each write. Other lists
     * are not trimmed, so the total can stay above the limit.
     */
    private fun trimMemoryIfNeeded() {
        var snapshot = loadSnapshot()
        if (snapshot.storedBytes <= MAX_APPROX_BYTES) return

        val exchanges = readList(KEY_RECENT_EXCHANGES).toMutableList()
        val summaries = readList(KEY_CONVERSATION_SUMMARIES).toMutableList()
        while (snapshot.storedBytes > MAX_APPROX_BYTES && exchanges.size > 6) {
            exchanges.removeLast()
            prefs.edit().putString(KEY_RECENT_EXCHANGES, JSONArray(exchanges).toString()).apply()
            snapshot = loadSnapshot()
        }
        while (snapshot.storedBytes > MAX_APPROX_BYTES && summaries.size > 8) {
            summaries.removeLast()
            prefs.edit().putString(KEY_CONVERSATION_SUMMARIES, JSONArray(summaries).toString()).apply()
            snapshot = loadSnapshot()
        }
    }

    /**
     * Lowercases with the Spanish (Argentina) locale and trims; accents are kept, which is why
     * many phrases are checked in both accented and plain spellings.
     */
    private fun normalize(text: String): String {
        return text.lowercase(Locale("es", "AR")).trim()
    }

    // Triggers count only as whole words, so "chiste" holds no "hi".
    private fun containsGreeting(normalized: String): Boolean {
        val words = normalized.split("[^\\p{L}]+".toRegex()).joinToString(" ", prefix = " ", postfix = " ")
        return GREETING_TRIGGERS.any { words.contains(" $it ") }
    }

    /**
     * Local time to the minute; this 16-character stamp goes into KEY_UPDATED_AT and counts toward
     * the size estimate.
     */
    private fun nowText(): String {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }

    /**
     * The key strings are the stored preference names, so changing one makes existing data under
     * it unreachable.
     */
    private companion object {
        const val KEY_INTRO_DONE = "intro_done"
        const val KEY_USER_NAME = "user_name"
        const val KEY_EXPECTING_NAME = "expecting_name"
        const val KEY_FACTS = "facts"
        const val KEY_PREFERENCES = "preferences"
        const val KEY_TASKS = "tasks"
        const val KEY_SHOPPING_LIST = "shopping_list"
        const val KEY_THOUGHTS = "thoughts"
        const val KEY_RECENT_EXCHANGES = "recent_exchanges"
        const val KEY_CONVERSATION_SUMMARIES = "conversation_summaries"
        const val KEY_UPDATED_AT = "updated_at"
        const val KEY_FAMILY_MODE_ACTIVE = "family_mode_active"
        const val KEY_FAMILY_MODE_PERSONA = "family_mode_persona"
        const val KEY_FAMILY_AWAITING_PASSWORD = "family_awaiting_password"
        const val KEY_PENDING_FAMILY_MESSAGES = "pending_family_messages"
        const val KEY_AWAITING_FAMILY_PLAYBACK = "awaiting_family_playback"
        const val FAMILY_NOTIFICATION_CHANNEL_ID = "miia_family_bridge"
        const val FAMILY_NOTIFICATION_ID = 4107
        /**
         * 48 KiB, that is 49152 bytes, compared with the approximate UTF-8 total from
         * loadSnapshot.
         */
        const val MAX_APPROX_BYTES = 48 * 1024
        /**
         * Multi-word triggers work because containsGreeting rejoins the words with single spaces,
         * so "buenas  tardes!" becomes " buenas tardes " and matches.
         */
        val GREETING_TRIGGERS = listOf(
            "hola", "buen dia", "buen día", "buenas", "buenas tardes", "buenas noches",
            "hey", "hi", "que tal", "qué tal", "como estas", "cómo estás", "miia"
        )
        /**
         * While a name is expected the whole input is sanitized, so "hola amiga ana" loses "hola"
         * and "amiga" and gives "Ana".
         */
        val NAME_NOISE_WORDS = setOf(
            "no", "eh", "emm", "mmm", "este", "hola", "buenas", "buenos", "buen", "amiga",
            "miia", "mi", "nombre", "es", "soy", "me", "llamo", "el"
        )

        // Accepted spellings of the family password, without spaces or dashes.
        val FAMILY_PASSWORD_VARIANTS = setOf(
            "family_password_placeholder_1",
            "family_password_placeholder_2",
            "family_password_placeholder_3",
            "family_password_placeholder_4",
            "family_password_placeholder_5"
        )
    }
}
