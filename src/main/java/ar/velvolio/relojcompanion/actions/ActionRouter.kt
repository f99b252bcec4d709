/*
 * Turns a spoken command into an ActionDecision that pairs a CompanionAction with the text to
 * speak and a phase label. route lowercases the command and strips a wake word. It then tries the
 * extractors in a fixed order: SMS, install, missing apps, generic message and open app. After
 * those come keyword checks for media, maps, dialing, notifications and reminders, and the first
 * match wins, so earlier checks shadow later ones. InstalledAppCatalog is the only shared state;
 * it is consulted to resolve app names and aliases and to test whether a package is installed.
 */
package ar.velvolio.relojcompanion.actions

class ActionRouter(
    private val installedAppCatalog: InstalledAppCatalog,
) {
    /**
     * Every path returns a decision, never null; commands that match nothing get the "fallback"
     * phase with a retry prompt.
     */
    fun route(command: String): ActionDecision {
        val normalized = normalizeCommand(command)
        // Empty or whitespace-only input lands here, but a bare wake word such as "miia" does not,
        // because normalizeCommand returns it unchanged.
        if (normalized.isBlank()) {
            return ActionDecision(
                action = CompanionAction.SpeakOnly("No escuché ninguna orden."),
                speechReply = "No escuché ninguna orden.",
                phaseLabel = "empty_command",
            )
        }

        // Actions that carry their own effect get an empty speechReply; only SpeakOnly-style
        // answers fill it with the same text they speak.
        extractSms(normalized)?.let { request ->
            return ActionDecision(
                action = CompanionAction.SendSms(request.first, request.second),
                speechReply = "",
                phaseLabel = "send_sms",
            )
        }

        // "instala lo que falta" starts with "instala ", so it reaches the install extractor
        // first; that extractor only answers when the catalog knows the alias "lo que falta", and
        // otherwise the missing-apps check gets its turn.
        extractInstallIntent(normalized)?.let { return it }
        extractMissingAppsIntent(normalized)?.let { return it }

        // Reached only when the command names a target without choosing a channel, so the reply
        // asks the user to pick SMS or WhatsApp instead of guessing.
        extractGenericMessageIntent(normalized)?.let { target ->
            val detail = "Decime si querés SMS o abrir WhatsApp para escribirle a $target."
            return ActionDecision(
                action = CompanionAction.SpeakOnly(detail),
                speechReply = detail,
                phaseLabel = "clarify_message_channel",
            )
        }

        // Checked after the message extractors so that a command like "abrí ..." is only resolved
        // against installed apps once messaging has been ruled out.
        extractOpenApp(normalized)?.let { app ->
            return ActionDecision(
                action = CompanionAction.OpenApp(app.packageName, app.label),
                speechReply = "",
                phaseLabel = "open_dynamic_app",
            )
        }

        return when {
            // Because && binds tighter than ||, this reads as (spotify and anterior) or "tema
            // anterior"; it is tested before the "next" branch so "tema anterior" never falls into
            // a generic "tema" match.
            normalized.contains("spotify") && normalized.contains("anterior") || normalized.contains("tema anterior") ->
                ActionDecision(
                    action = requireInstalledOrInstall("spotify", CompanionAction.MediaPrevious),
                    speechReply = "",
                    phaseLabel = "media_previous",
                )
            normalized.contains("spotify") && normalized.contains("siguiente") ||
                normalized.contains("cambia") && normalized.contains("tema") ||
                normalized.contains("cambiá") && normalized.contains("tema") ||
                normalized.contains("siguiente tema") ->
                ActionDecision(
                    action = requireInstalledOrInstall("spotify", CompanionAction.MediaNext),
                    speechReply = "",
                    phaseLabel = "media_next",
                )
            // Pause is checked before play, so a command containing both "pausa" and "seguir"
            // pauses.
            normalized.contains("pausa") || normalized.contains("poné pausa") || normalized.contains("pone pausa") ->
                ActionDecision(
                    action = CompanionAction.MediaPause,
                    speechReply = "",
                    phaseLabel = "media_pause",
                )
            normalized.contains("reproduce") || normalized.contains("continua") || normalized.contains("continuá") || normalized.contains("seguí") || normalized.contains("seguir") ->
                ActionDecision(
                    action = CompanionAction.MediaPlay,
                    speechReply = "",
                    phaseLabel = "media_play",
                )
            isMapsIntent(normalized) -> {
                // For example, "buscá farmacia en maps" becomes "farmacia"; if nothing is left,
                // the search falls back to "lugares cerca".
                val query = normalized
                    .removePrefix("busca ")
                    .removePrefix("buscá ")
                    .replace("en maps", "")
                    .replace("google maps", "")
                    .trim()
                ActionDecision(
                    action = CompanionAction.SearchMaps(query.ifBlank { "lugares cerca" }),
                    speechReply = "",
                    phaseLabel = "maps_search",
                )
            }
            normalized.contains("llama a") || normalized.contains("llamá a") || normalized.contains("llamar a") -> {
                // Each default is the next spelling's result. "llamá a 1155" has no "llama a", so
                // the second substringAfter applies and yields "1155". If no spelling yields text,
                // the number is blank.
                val number = normalized
                    .substringAfter("llama a", normalized.substringAfter("llamá a", normalized.substringAfter("llamar a", "")))
                    .trim()
                ActionDecision(
                    action = CompanionAction.Dial(number.ifBlank { "112" }),
                    speechReply = "",
                    phaseLabel = "dial",
                )
            }
            normalized.contains("lee mis notificaciones") || normalized.contains("leer notificaciones") || normalized.contains("leé mis notificaciones") || normalized.contains("qué mensajes tengo") ->
                ActionDecision(
                    action = CompanionAction.ReadNotifications,
                    speechReply = "Te leo las últimas notificaciones.",
                    phaseLabel = "read_notifications",
                )
            normalized.contains("recordatorio") || normalized.contains("recordatorios") ->
                ActionDecision(
                    action = CompanionAction.ReadReminders,
                    speechReply = "Reviso tus próximos recordatorios.",
                    phaseLabel = "read_reminders",
                )
            else ->
                ActionDecision(
                    action = CompanionAction.SpeakOnly("No terminé de entenderte. Probá decírmelo de otra forma y te sigo."),
                    speechReply = "No terminé de entenderte. Decímelo de otra forma.",
                    phaseLabel = "fallback",
                )
        }
    }

    private fun extractOpenApp(normalized: String): InstalledApp? {
        val prefixes = listOf(
            "abrí ",
            "abri ",
            "abre ",
            "abrir ",
            "abrime ",
            "abrime la app ",
            "abrí la app ",
            "abre la app ",
        )
        // Prefixes are tried in list order and the first one the command starts with supplies the
        // remainder as the app name.
        val requestedName = prefixes.firstNotNullOfOrNull { prefix ->
            if (normalized.startsWith(prefix)) normalized.removePrefix(prefix).trim() else null
        } ?: return null

        if (requestedName.isBlank()) {
            return null
        }
        // Maps requests return null here so route handles them in the maps branch instead of
        // opening an app by name.
        if (requestedName.contains("maps") || requestedName.contains("google maps")) {
            return null
        }
        // Returns null when the catalog has no good match, letting route fall through to the
        // keyword checks.
        return installedAppCatalog.findBestMatch(requestedName)
    }

    private fun extractInstallIntent(normalized: String): ActionDecision? {
        val prefixes = listOf(
            "instala ",
            "instalá ",
            "instalame ",
            "instalar ",
            "descarga ",
            "descargá ",
        )
        val requestedName = prefixes.firstNotNullOfOrNull { prefix ->
            if (normalized.startsWith(prefix)) normalized.removePrefix(prefix).trim() else null
        } ?: return null

        // An alias the catalog does not know yields null, so route keeps looking rather than
        // offering an install.
        val packageName = installedAppCatalog.packageForAlias(requestedName) ?: return null
        val label = installedAppCatalog.labelForAlias(requestedName)
        val speech = "Te abro la instalación de $label."
        return ActionDecision(
            action = CompanionAction.InstallApp(packageName, label),
            speechReply = speech,
            phaseLabel = "install_app",
        )
    }

    private fun extractMissingAppsIntent(normalized: String): ActionDecision? {
        val asksMissingApps = listOf(
            "apps faltantes",
            "aplicaciones faltantes",
            "apps que faltan",
            "aplicaciones que faltan",
            "instala lo que falta",
            "instalá lo que falta",
            "prepara el celular",
            "dejá listo el celular",
            "deja listo el celular",
        ).any(normalized::contains)

        if (!asksMissingApps) {
            return null
        }

        // A null result means every recommended app is already present, which is answered by
        // speech alone.
        val nextMissingApp = installedAppCatalog.firstMissingRecommendedApp()
        if (nextMissingApp == null) {
            val reply = "Ya tenés instaladas las apps clave que MiiA necesita en este celular."
            return ActionDecision(
                action = CompanionAction.SpeakOnly(reply),
                speechReply = reply,
                phaseLabel = "missing_apps_none",
            )
        }

        val remainingLabels = installedAppCatalog.missingRecommendedLabels()
        // The first missing label is skipped and at most the next two are previewed: labels [A, B,
        // C, D] give " Después seguimos con B, C.", while [A] gives no suffix.
        val suffix = if (remainingLabels.size > 1) {
            val preview = remainingLabels.drop(1).take(2).joinToString(separator = ", ")
            " Después seguimos con $preview."
        } else {
            ""
        }
        val speech = "Voy a instalar ${nextMissingApp.label} para dejar mejor preparado este celular.$suffix"
        return ActionDecision(
            action = CompanionAction.InstallApp(nextMissingApp.packageName, nextMissingApp.label),
            speechReply = speech,
            phaseLabel = "missing_apps_install",
        )
    }

    /**
     * Splits on the first " que ": "mandá sms a juan que llego tarde" gives target "juan" and body
     * "llego tarde"; without " que " the body is empty and null is returned.
     */
    private fun extractSms(normalized: String): Pair<String, String>? {
        val smsPrefix = listOf(
            "manda sms a ",
            "mandá sms a ",
            "envia sms a ",
            "enviá sms a ",
        ).firstOrNull(normalized::startsWith) ?: return null

        val rest = normalized.removePrefix(smsPrefix)
        val target = rest.substringBefore(" que ").trim()
        val body = rest.substringAfter(" que ", "").trim()
        if (target.isBlank() || body.isBlank()) {
            return null
        }
        return target to body
    }

    private fun extractGenericMessageIntent(normalized: String): String? {
        val messagePrefix = listOf(
            "manda mensaje a ",
            "mandá mensaje a ",
            "envia mensaje a ",
            "enviá mensaje a ",
        ).firstOrNull(normalized::startsWith) ?: return null

        // Everything after the prefix up to " que " is the target, so the message body, if any, is
        // ignored here.
        val target = normalized.removePrefix(messagePrefix).substringBefore(" que ").trim()
        if (target.isBlank()) {
            return null
        }

        // A command that mentions "sms" anywhere returns null, so route continues to the later
        // checks instead of asking which channel to use.
        return if (normalized.contains("sms")) null else target
    }

    private fun isMapsIntent(normalized: String): Boolean {
        // Messaging words veto maps, so "mensaje" with "cerca" is not treated as a place search.
        if (normalized.contains("whatsapp") || normalized.contains("mensaje")) {
            return false
        }

        // Any of these words anywhere in the command counts, except the "busca" forms, which must
        // start it.
        return normalized.contains("maps") ||
            normalized.contains("google maps") ||
            normalized.contains("restaurante") ||
            normalized.contains("farmacia") ||
            normalized.contains("cerca") ||
            normalized.startsWith("busca ") ||
            normalized.startsWith("buscá ")
    }

    /**
     * An alias unknown to the catalog passes the action through unchanged; a known alias whose
     * package is missing swaps the action for an install of that package.
     */
    private fun requireInstalledOrInstall(appAlias: String, installedAction: CompanionAction): CompanionAction {
        val packageName = installedAppCatalog.packageForAlias(appAlias) ?: return installedAction
        if (installedAppCatalog.isInstalled(packageName)) {
            return installedAction
        }
        return CompanionAction.InstallApp(packageName, installedAppCatalog.labelForAlias(appAlias))
    }

    // Strips a leading wake word (followed by ",", ".", ":" or a space) from the command.
    private fun normalizeCommand(command: String): String {
        val lowered = command.lowercase().trim()
        val wakePrefixes = listOf(
            "hola miia",
            "hola miia",
            "hola mia",
            "miia",
            "mia",
        )

        var normalized = lowered
        // Prefixes are tried once each, in list order, and each strip feeds the next check, so
        // more than one listed wake word can be removed in turn; a command equal to a wake word is
        // returned as it stands.
        for (prefix in wakePrefixes) {
            when {
                normalized == prefix -> return normalized
                normalized.startsWith("$prefix,") -> normalized = normalized.removePrefix("$prefix,").trim()
                normalized.startsWith("$prefix.") -> normalized = normalized.removePrefix("$prefix.").trim()
                normalized.startsWith("$prefix:") -> normalized = normalized.removePrefix("$prefix:").trim()
                normalized.startsWith("$prefix ") -> normalized = normalized.removePrefix("$prefix ").trim()
            }
        }
        return normalized
    }
}
