/*
 * Checks MainActivity's startup under Robolectric. The first test expects the home screen title
 * and version text, and a recognizer asked to listen with the es-AR language extra. The second
 * test starts without the microphone. It checks that only RECORD_AUDIO is requested and no
 * recognition has begun, then delivers the grant through onRequestPermissionsResult. It expects
 * listening and a spoken answer afterwards.
 */
package ar.velvolio.relojcompanion

import android.Manifest
import android.content.pm.PackageManager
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
        // "android.speech.extra.LANGUAGE" is the value of RecognizerIntent.EXTRA_LANGUAGE.
        assertEquals("es-AR", recognizer().lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // With the microphone granted, the optional permissions are asked next.
        scenario.onActivity { activity ->
            assertTrue(Manifest.permission.READ_CALENDAR in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test
    fun startWithoutMicrophoneAsksForItAndListensAndAnswersOnceGranted() {
        launch(microphone = false)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            // A recognizer may not exist yet; if one does, it must not have been asked to listen.
            if (recognizer != null) assertNull(shadowOf(recognizer).lastRecognizerIntent)
            grant(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Runs the main-looper work posted by the grant before the screen is checked.
        idle()
        compose.onNodeWithText("Asistente MiiA").assertExists()
        // The controller rebuilt for the grant listens, and the shared responder still speaks.
        assertEquals("es-AR", recognizer().lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // With no name stored, a greeting is answered by asking for the name.
        assertEquals("Hola. Me alegra escucharte. Antes de seguir, ¿cómo te llamás?", say("hola"))
    }
}
