package ar.velvolio.relojcompanion

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class MainActivityTest : MiiaTestBase() {
    @Test
    fun startShowsHomeScreenAndListensWithMicrophone() {
        launch()
        compose.onNodeWithText("Asistente MiiA").assertExists()
        compose.onNodeWithText("v1.4.4").assertExists()
        assertEquals("es-AR", recognizer().lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // With the microphone granted, the optional permissions are asked next.
        scenario.onActivity { activity ->
            assertTrue(Manifest.permission.READ_CALENDAR in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test
    fun startWithoutMicrophoneAsksForItAndDoesNotListen() {
        launch(microphone = false)
        scenario.onActivity { activity ->
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        if (recognizer != null) assertNull(shadowOf(recognizer).lastRecognizerIntent)
        compose.onNodeWithText("Asistente MiiA").assertExists()
    }
}
