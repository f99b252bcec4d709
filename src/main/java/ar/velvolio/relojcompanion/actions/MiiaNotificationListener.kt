package ar.velvolio.relojcompanion.actions

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Android hands the phone's notifications only to a listener the user enabled in Settings. This one
 * keeps the last few posted (newest first) so ActionExecutor can read them out.
 */
class MiiaNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty().trim()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty().trim()
        if (title.isBlank() && text.isBlank()) return
        val appLabel = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        synchronized(recent) {
            recent.add(0, PostedNotification(appLabel, title, text))
            while (recent.size > MAX_KEPT) recent.removeAt(recent.lastIndex)
        }
    }

    data class PostedNotification(val app: String, val title: String, val text: String)

    companion object {
        private const val MAX_KEPT = 5
        private val recent = mutableListOf<PostedNotification>()

        fun latest(): List<PostedNotification> = synchronized(recent) { recent.toList() }
    }
}
