/*
 * Turns an ActionDecision into an effect on the phone and returns the sentence to speak for it.
 * execute dispatches on the action's type. Dial, SMS, maps, install and open-app build an intent
 * and hand it to start, which turns a failed launch into a sentence. Media commands press a key
 * through AudioManager. Notifications and reminders are read from the listener's buffer and the
 * calendar provider, then phrased as speech.
 */
package ar.velvolio.relojcompanion.actions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.provider.CalendarContract
import android.view.KeyEvent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Starts a decided action on the phone. execute returns what MiiA should say: blank when the
 * decision's own reply fits, or a sentence when the action yields text or could not be started.
 * Calls and SMS are only prepared; the user sends them.
 */
class ActionExecutor(context: Context) {
    private val appContext = context.applicationContext

    fun execute(decision: ActionDecision): String {
        // The data-carrying actions are matched with `is` and the object actions by equality.
        // SpeakOnly launches nothing; its message is returned as is, so it is what gets spoken.
        return when (val action = decision.action) {
            is CompanionAction.Dial ->
                start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${action.target}")), "la llamada")
            is CompanionAction.SendSms -> start(
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${action.target}"))
                    .putExtra("sms_body", action.message),
                "el mensaje"
            )
            is CompanionAction.SearchMaps ->
                start(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(action.query)}")), "Maps")
            is CompanionAction.OpenApp -> {
                // getLaunchIntentForPackage gives null when the package is missing or has no
                // launcher activity. That case is reported by the action's label and never reaches
                // start.
                val launch = appContext.packageManager.getLaunchIntentForPackage(action.packageName)
                if (launch == null) "No encontré ${action.label} en este celular." else start(launch, action.label)
            }
            is CompanionAction.InstallApp -> start(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${action.packageName}")),
                "la instalación de ${action.label}"
            )
            // Each media command becomes one key press dispatched to the audio system. It returns
            // blank unless AudioManager is unavailable.
            CompanionAction.MediaPrevious -> pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            CompanionAction.MediaPlay -> pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
            CompanionAction.MediaPause -> pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
            CompanionAction.MediaNext -> pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
            CompanionAction.ReadNotifications -> readNotifications()
            CompanionAction.ReadReminders -> readReminders()
            is CompanionAction.SpeakOnly -> action.message
        }
    }

    // Started from the application context, so the activity needs a task of its own.
    private fun start(intent: Intent, what: String): String = runCatching {
        // Any exception from startActivity, such as no activity handling the intent, is caught by
        // runCatching and becomes the "no app" sentence. Success yields blank.
        appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        ""
    }.getOrElse { "No encontré una app para abrir $what." }

    private fun pressMediaKey(keyCode: Int): String {
        val audioManager = appContext.getSystemService(AudioManager::class.java)
            ?: return "No pude controlar la música."
        // Both ACTION_DOWN and ACTION_UP are dispatched for the same key code, so receivers see a
        // complete press.
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        return ""
    }

    private fun readNotifications(): String {
        // Without this check an unenabled listener would simply leave the buffer empty. The user
        // would then hear "no notifications" rather than why.
        if (appContext.packageName !in NotificationManagerCompat.getEnabledListenerPackages(appContext)) {
            return "No tengo acceso a tus notificaciones. Activalo en Ajustes para que pueda leerlas."
        }
        // latest is a copy, newest first. Each item reads "De app: title, text" with blank parts
        // dropped; for example title "Ana" and blank text gives "De WhatsApp: Ana". Items are
        // joined with ". ".
        val latest = MiiaNotificationListener.latest()
        if (latest.isEmpty()) return "No tenés notificaciones nuevas."
        return "Tus últimas notificaciones. " + latest.joinToString(". ") { notification ->
            "De ${notification.app}: " + listOf(notification.title, notification.text).filter { it.isNotBlank() }.joinToString(", ")
        }
    }

    private fun readReminders(): String {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return "Necesito permiso para leer tu calendario y decirte tus recordatorios."
        }
        val reminders = mutableListOf<String>()
        // Day/month and 24-hour time: an event on 7 March at 14:05 reads "7/3 a las 14:05".
        val format = SimpleDateFormat("d/M 'a las' HH:mm", Locale("es", "AR"))
        // Only events starting at or after now are selected, earliest first. The loop stops once
        // MAX_REMINDERS entries are collected. A null cursor skips the block and leads to the "no
        // reminders" reply.
        appContext.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART),
            "${CalendarContract.Events.DTSTART} >= ?",
            arrayOf(System.currentTimeMillis().toString()),
            "${CalendarContract.Events.DTSTART} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext() && reminders.size < MAX_REMINDERS) {
                // Column 0 is TITLE and column 1 is DTSTART in epoch milliseconds, following the
                // projection's order.
                reminders += "${cursor.getString(0)}, el ${format.format(Date(cursor.getLong(1)))}"
            }
        }
        if (reminders.isEmpty()) return "No tenés recordatorios próximos en tu calendario."
        return "Tus próximos recordatorios: ${reminders.joinToString(". ")}."
    }

    private companion object {
        const val MAX_REMINDERS = 3
    }
}
