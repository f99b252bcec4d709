/*
 * Drives MainActivity with heard phrases to check what MiiA keeps in MiiaMemoryStore and says
 * back. The tests cover asking for, storing and correcting the user's name, and saving and reading
 * back to-dos, shopping items, thoughts and facts. They also cover trimming stored exchanges to a
 * byte budget with a minimum count, and a password-gated private mode that holds a message until
 * the user chooses to hear it.
 */
package ar.velvolio.relojcompanion

import android.Manifest
import android.app.NotificationManager
import ar.velvolio.relojcompanion.core.MiiaMemoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MemoryTurnsTest : MiiaTestBase() {
    private val askName = "Hola. Me alegra escucharte. Antes de seguir, ¿cómo te llamás?"

    @Test
    fun nameIsAskedKeptAnsweredAndCorrected() {
        launch()
        // "chiste" holds "hi" only inside a word: no greeting, so the planners' fallback answers.
        assertEquals("No terminé de entenderte. Probá decírmelo de otra forma y te sigo.", say("contame un chiste"))
        // A greeting with no stored name asks for it; the next phrases are taken as name attempts.
        assertEquals(askName, say("hola MiiA"))
        // Noise words and one-letter names are refused while the name is awaited.
        assertTrue(say("eh este").startsWith("No llegué a reconocer bien tu nombre."))
        assertTrue(say("a").startsWith("No llegué a reconocer bien tu nombre."))
        // A plausible name is stored and confirmed.
        assertEquals("Perfecto, Ana. Ya lo guardé y voy a hablarte por tu nombre.", say("Ana"))
        assertEquals("Te llamás Ana.", say("cómo me llamo"))
        // A "not X, it's Y" correction replaces the stored name.
        assertEquals("Entendido. Tu nombre es Laura y ya corregí mi memoria.", say("mi nombre no es Ana, es Laura"))
        assertEquals("Te llamás Laura.", say("cómo me llamo"))
    }

    @Test
    fun notesAreKeptOnceAndReadBack() {
        launch()
        say("me llamo Ana")
        assertEquals("Listo. Lo guardé en mi memoria.", say("recordá que el lunes hay reunión"))
        say("agendá turno con el dentista")
        say("agendá pagar la luz")
        // The repeated to-do is kept once; the readback below lists it a single time.
        say("agendá turno con el dentista")
        say("agregá a compras pan")
        // Both "agregá a compras" and "agregá a la lista de compras" add to the same shopping
        // list.
        say("agregá a la lista de compras leche")
        assertEquals("Listo. Guardé ese pensamiento en tu memoria.", say("anotá un pensamiento la vida es bella"))
        say("me gusta el mate")
        say("no me gusta el frío")
        say("vivo en Córdoba")

        // To-dos are read oldest first, while the shopping list below reads newest first: leche,
        // then pan.
        assertEquals("Tus pendientes guardados son: turno con el dentista. pagar la luz.", say("mis pendientes"))
        assertEquals("En tu lista de compras tengo: leche, pan.", say("lista de compras"))
        assertEquals("Tus pensamientos guardados más recientes son: la vida es bella.", say("mis pensamientos"))
        // The summary covers name, likes, other facts, to-dos, shopping and a mention of thoughts.
        // The "recordá" note saved earlier is not part of it.
        assertEquals(
            "Sé que te llamás Ana. Recuerdo que te gusta el mate. " +
                "También guardé esto: Vive en Córdoba. No le gusta el frío. " +
                "Tenés pendientes como turno con el dentista y pagar la luz. En compras tengo leche, pan. " +
                "También guardé pensamientos tuyos recientes.",
            say("qué recordás de mí")
        )
    }

    @Test
    fun memoryIsTrimmedPastItsByteBudgetDownToItsFloors() {
        launch()
        say("me llamo Ana")
        val store = MiiaMemoryStore(app)
        // Ten exchanges of about 5 KB pass the 48 KB budget: the oldest goes, nine stay.
        repeat(10) { say("mis pendientes $it " + "x".repeat(5000)) }
        val trimmed = store.loadSnapshot()
        assertEquals(9, trimmed.recentExchanges.size)
        // recentExchanges is newest first: exchange 9 leads after exchange 0 was dropped.
        assertTrue(trimmed.recentExchanges.first().startsWith("Vos: mis pendientes 9 "))
        assertTrue(trimmed.storedBytes <= 48 * 1024)
        // Exchanges of 20 KB keep it over budget: trimming stops at six exchanges.
        repeat(4) { say("mis pendientes grande $it " + "y".repeat(20_000)) }
        // The six newest now include four exchanges of about 20 KB, roughly 80 KB, so the budget
        // cannot be met without going under six.
        val floor = store.loadSnapshot()
        assertEquals(6, floor.recentExchanges.size)
        assertTrue(floor.storedBytes > 48 * 1024)
    }

    @Test
    fun familyModeKeepsPlaysAndKeepsBackTheMessageForPapa() {
        // The notification permission is granted so the saved message can post a countable
        // notification.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        say("me llamo Julián")
        // Saying this family member's full name starts the password prompt for private mode.
        assertEquals(
            "Si sos Tomás Ferreyra, decime la contraseña para entrar al modo privado entre ustedes dos.",
            say("Tomás Ferreyra")
        )
        // A wrong password is refused and private mode stays closed.
        assertTrue(say("no me acuerdo").startsWith("La contraseña no coincidió."))
        // The right password opens private mode and greets the member by full name.
        assertTrue(say("family_password_placeholder_1").startsWith("Hola, Tomás Ferreyra."))
        assertEquals(
            "Listo. Guardé tu mensaje para tu papá. Cuando vuelva a hablar conmigo, se lo aviso.",
            say("mensaje para papá Llego a las 8")
        )
        // Saving the message posts one notification and closes private mode.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertTrue(MiiaMemoryStore(app).isFamilyModeActive().not())

        // In normal mode a greeting announces the held message first.
        assertEquals("Nuevo mensaje de Tomás. ¿Querés que te lo reproduzca?", say("hola"))
        // "después" keeps the message, so the next greeting announces it again.
        assertEquals("Listo. Dejo el mensaje guardado para cuando quieras escucharlo.", say("después"))
        assertEquals("Nuevo mensaje de Tomás. ¿Querés que te lo reproduzca?", say("buenas tardes"))
        // "sí" plays the message text.
        assertEquals("Mensaje de Tomás: Llego a las 8", say("sí"))

        // Private mode is reopened to check the exit command.
        say("Tomás Ferreyra")
        say("family_password_placeholder_1")
        assertEquals("Listo. Cerré el modo privado y vuelvo al modo normal.", say("salir del modo privado"))
        assertTrue(MiiaMemoryStore(app).isFamilyModeActive().not())
    }
}
