/*
 * Tests the hands-free listening loop in two ways. The first test goes through the launched app: a
 * phrase is answered, stored in MiiaMemoryStore, and listening starts again only after a delay.
 * The second test drives HandsFreeSpeechController directly through the shadow recognizer. It
 * checks restarts after errors, how a result is picked, how the sound level is reported, and that
 * pause and destroy stop restarts. Time is moved forward by idling the main looper.
 */
package ar.velvolio.relojcompanion

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import ar.velvolio.relojcompanion.core.MiiaMemoryStore
import ar.velvolio.relojcompanion.voice.HandsFreeSpeechController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VoiceTurnTest : MiiaTestBase() {
    /**
     * Idles the main looper for the given time, so delayed tasks posted within it run as if that
     * time had passed.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun heardPhraseIsAnsweredRememberedAndListeningRestartsAfterTheReply() {
        launch()
        // Recognizer intents are compared by identity, so a new instance means listening was
        // started again.
        val listening = recognizer().lastRecognizerIntent
        assertEquals("Listo. Lo guardé en mi memoria.", say("recordá que el lunes hay reunión"))
        // Paused while speaking and after it; listening starts again 550 ms after the reply ends.
        advance(500)
        assertSame(listening, recognizer().lastRecognizerIntent)
        // 500 + 60 = 560 ms passes the 550 ms delay, so by now the restart has happened.
        advance(60)
        assertNotSame(listening, recognizer().lastRecognizerIntent)
        val exchanges = MiiaMemoryStore(app).loadSnapshot().recentExchanges
        assertEquals("Vos: recordá que el lunes hay reunión | MiiA: Listo. Lo guardé en mi memoria.", exchanges.first())
    }

    @Test
    fun errorsRestartListeningUnlessPausedOrDestroyed() {
        val statuses = mutableListOf<String>()
        val heard = mutableListOf<String>()
        val levels = mutableListOf<Float>()
        // The three callbacks receive, in order, the heard text, the status text and the sound
        // level.
        val controller = HandsFreeSpeechController(app, { heard += it }, { statuses += it }, { levels += it })
        controller.resume()
        val shadow = recognizer()
        val first = shadow.lastRecognizerIntent
        assertTrue(statuses.last().contains("escuch"))
        shadow.triggerOnRmsChanged(4f)
        // An RMS value of 4 is reported as a level of 0.5.
        assertEquals(0.5f, levels.last(), 0.001f)

        // A no-match error leads to a new listening session within one second.
        shadow.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        advance(1000)
        val second = shadow.lastRecognizerIntent
        assertNotSame(first, second)

        // The first non-blank result is handed on.
        shadow.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" ", "prendé la luz"))
        })
        assertEquals(listOf("prendé la luz"), heard)

        // After pause, an error must not restart listening.
        controller.pause()
        shadow.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        advance(1000)
        assertSame(second, shadow.lastRecognizerIntent)

        // A delayed restart queued before destroy must not fire after it, even two seconds later.
        controller.restartDelayed(550L)
        controller.destroy()
        shadow.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        advance(2000)
        assertSame(second, shadow.lastRecognizerIntent)
        assertTrue(shadow.isDestroyed)
    }
}
