/*
 * Robolectric tests that speak Spanish phrases to the assistant through say() and check both the
 * spoken reply and what each command causes: activities started, media key events recorded by the
 * AudioManager shadow, notifications read back through MiiaNotificationListener, and reminders
 * read from a fake calendar provider. Each test calls launch() before speaking. mediaKeys() and
 * onlyIntent() inspect what the last phrases produced. FakeCalendar answers queries from a
 * companion list that the test can swap between requests.
 */
package ar.velvolio.relojcompanion

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import ar.velvolio.relojcompanion.actions.MiiaNotificationListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PhoneCommandsTest : MiiaTestBase() {
    /**
     * single() fails the test unless exactly one intent was reported, so each check also shows the
     * phrase started no extra activity.
     */
    private fun onlyIntent(): Intent = startedIntents().single()

    @Test
    fun appsAreOpenedAndInstalledByName() {
        installApp("Música Fácil", "com.example.musica")
        launch()
        // Accents and case differ from the installed label "Música Fácil", yet the phrase still
        // resolves to that app's launch component.
        assertEquals("Hecho.", say("abrí musica facil"))
        assertEquals(ComponentName("com.example.musica", "com.example.musica.Main"), onlyIntent().component)
        // Filler words around the app name ("la app", "ya") must not stop the match.
        say("abrí la app música fácil ya")
        assertEquals("com.example.musica", onlyIntent().component?.packageName)

        assertEquals("Te abro la instalación de WhatsApp.", say("instalá whatsapp"))
        assertEquals("market://details?id=com.whatsapp", onlyIntent().dataString)
        // With none of Spotify, WhatsApp or Google Maps installed, the reply names Spotify and
        // lists the others as later steps, and the only page opened is Spotify's store page.
        assertEquals(
            "Voy a instalar Spotify para dejar mejor preparado este celular. Después seguimos con WhatsApp, Google Maps.",
            say("instalá lo que falta")
        )
        assertEquals("market://details?id=com.spotify.music", onlyIntent().dataString)
        // Spotify missing: the next track installs it first.
        say("siguiente tema")
        assertEquals("market://details?id=com.spotify.music", onlyIntent().dataString)

        installApp("Spotify", "com.spotify.music")
        installApp("WhatsApp", "com.whatsapp")
        installApp("Google Maps", "com.google.android.apps.maps")
        // Once all three apps are installed, the same phrase gives the "already installed" reply
        // instead of opening the store.
        assertEquals("Ya tenés instaladas las apps clave que MiiA necesita en este celular.", say("instalá lo que falta"))
        say("siguiente tema")
        // One "siguiente tema" shows up as two NEXT codes because its down event and its up event
        // each carry the key code.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys())
        assertEquals(emptyList<Intent>(), startedIntents())
    }

    @Test
    fun callsMessagesMapsAndMusicStartTheirActions() {
        installApp("Spotify", "com.spotify.music")
        launch()
        say("me llamo Ana")
        say("llamá a 1234")
        // Comparing action and data as a pair checks both in one assertion: ACTION_DIAL with
        // "tel:1234" opens the dialer with the number rather than placing the call.
        onlyIntent().let { assertEquals(Intent.ACTION_DIAL to "tel:1234", it.action to it.dataString) }
        say("mandá sms a juan que llego tarde")
        onlyIntent().let {
            // The text after "que" becomes the sms_body extra, and the name before it becomes the
            // smsto recipient.
            assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:juan", "llego tarde"), listOf(it.action, it.dataString, it.getStringExtra("sms_body")))
        }
        say("buscá farmacia en maps")
        assertEquals("geo:0,0?q=farmacia", onlyIntent().dataString)
        // With "mensaje" instead of "sms" the channel is ambiguous, so the reply asks the user to
        // choose between SMS and WhatsApp.
        assertEquals("Decime si querés SMS o abrir WhatsApp para escribirle a juan.", say("mandá mensaje a juan que llego tarde"))
        // The wake word followed only by a comma leaves no command to act on.
        assertEquals("No escuché ninguna orden.", say("miia, "))

        say("tema anterior")
        say("poné pausa")
        say("seguí")
        // Each of the three commands adds a down event and an up event, so each key code appears
        // twice, in the order spoken.
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY),
            mediaKeys()
        )
    }

    /**
     * Checks the raw event stream, then returns only the key codes and clears the shadow's record
     * so the next call sees only newer events.
     */
    private fun mediaKeys(): List<Int> {
        val events = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        // Events must alternate down and up starting at index 0. For four events the expected
        // actions are DOWN, UP, DOWN, UP.
        assertEquals(events.indices.map { if (it % 2 == 0) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP }, events.map { it.action })
        return events.map { it.keyCode }.also { shadowOf(app.getSystemService(AudioManager::class.java)).clearDispatchedMediaKeyEvents() }
    }

    @Test
    fun notificationsAreReadWhenAccessIsOn() {
        installApp("WhatsApp", "com.whatsapp")
        launch()
        assertEquals(
            "No tengo acceso a tus notificaciones. Activalo en Ajustes para que pueda leerlas.",
            say("leé mis notificaciones")
        )
        // Listing the listener's flattened component in this secure setting turns on notification
        // access for the next request.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MiiaNotificationListener::class.java).flattenToString()
        )
        // With access on and nothing posted, the reply is the empty one rather than the access
        // prompt.
        assertEquals("No tenés notificaciones nuevas.", say("leé mis notificaciones"))

        val notification = Notification.Builder(app, "chat").setContentTitle("Juan").setContentText("¿Venís hoy?").build()
        @Suppress("DEPRECATION")
        val posted = StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0L)
        // The notification is posted through a listener instance set up by Robolectric, and the
        // next request reads it back. The reply joins the app label, the title and the text.
        Robolectric.setupService(MiiaNotificationListener::class.java).onNotificationPosted(posted)
        assertEquals("Tus últimas notificaciones. De WhatsApp: Juan, ¿Venís hoy?", say("qué mensajes tengo"))
    }

    @Test
    fun remindersAreReadFromTheCalendarOnlyWithPermission() {
        launch()
        // Without READ_CALENDAR the reply asks for permission instead of reading events.
        assertEquals("Necesito permiso para leer tu calendario y decirte tus recordatorios.", say("mis recordatorios"))

        grant(Manifest.permission.READ_CALENDAR)
        val now = System.currentTimeMillis()
        // Offsets are in milliseconds: one day back, two hours ahead and one hour ahead. Cena is
        // listed after Dentista, so the reply order shows the events were sorted by start.
        FakeCalendar.events = listOf("Ayer" to now - 86_400_000, "Dentista" to now + 7_200_000, "Cena" to now + 3_600_000)
        Robolectric.setupContentProvider(FakeCalendar::class.java, "com.android.calendar")
        // The expected dates are formatted with the same pattern and the es-AR locale, so the
        // expected text follows the current clock instead of fixed strings.
        val format = SimpleDateFormat("d/M 'a las' HH:mm", Locale("es", "AR"))
        assertEquals(
            "Tus próximos recordatorios: Cena, el ${format.format(Date(now + 3_600_000))}. " +
                "Dentista, el ${format.format(Date(now + 7_200_000))}.",
            say("mis recordatorios")
        )
        // The provider reads events on every query, so replacing the list after setup takes effect
        // on the next request.
        FakeCalendar.events = emptyList()
        assertEquals("No tenés recordatorios próximos en tu calendario.", say("mis recordatorios"))
    }

    /** A calendar that answers "dtstart >= ?" ordered by start, as the real provider's SQL does. */
    class FakeCalendar : ContentProvider() {
        companion object {
            /**
             * The list lives in the companion, so every provider instance shares it, and the test
             * assigns it before querying.
             */
            var events = listOf<Pair<String, Long>>()
        }

        /**
         * Only the first selection argument is used, parsed as epoch millis. Projection, selection
         * text and sort order are ignored, and the cursor always has title and dtstart columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf("title", "dtstart")).apply {
                // Example: with the argument equal to now, "Ayer" is dropped and the rows come out
                // as Cena, then Dentista.
                events.filter { it.second >= args!![0].toLong() }.sortedBy { it.second }.forEach { addRow(arrayOf(it.first, it.second)) }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
