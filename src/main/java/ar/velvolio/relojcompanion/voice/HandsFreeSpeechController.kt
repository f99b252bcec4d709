/*
 * Runs a listen-and-recognize loop on the platform SpeechRecognizer and reports a final command,
 * status sentences and a 0–1 audio level through three callbacks. resume, pause, restartDelayed
 * and destroy set the paused and destroyed flags and manage the single listenAgain runnable on the
 * main handler. startListening checks those flags before every round. The recognizer is created on
 * the first round and kept until destroy.
 */
package ar.velvolio.relojcompanion.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Hands-free listening over the platform SpeechRecognizer, used on the main thread only. After a
 * final result it waits until the caller asks it to listen again; after an error it listens again
 * by itself unless it was paused or destroyed.
 */
class HandsFreeSpeechController(
    private val context: Context,
    private val onFinalCommand: (String) -> Unit,
    private val onStatusChanged: (String) -> Unit,
    private val onAudioLevelChanged: (Float) -> Unit,
) : RecognitionListener {
    /**
     * Every delayed restart is posted here, so removeCallbacks(listenAgain) cancels whichever one
     * is pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val listenAgain = Runnable { startListening() }
    private var recognizer: SpeechRecognizer? = null
    /**
     * Starts paused, so nothing listens until resume or restartDelayed is called.
     */
    private var paused = true
    private var destroyed = false

    fun resume() {
        paused = false
        // Dropping a pending retry first keeps a round from being started twice.
        handler.removeCallbacks(listenAgain)
        startListening()
    }

    fun pause() {
        paused = true
        handler.removeCallbacks(listenAgain)
        // cancel stops the current round but keeps the recognizer, so resume reuses it.
        recognizer?.cancel()
    }

    /**
     * Unpauses and schedules the next round after delayMs. A later call replaces a restart still
     * pending.
     */
    fun restartDelayed(delayMs: Long) {
        paused = false
        handler.removeCallbacks(listenAgain)
        handler.postDelayed(listenAgain, delayMs)
    }

    fun destroy() {
        // Once set, destroyed is never cleared. startListening and onError both check it, so even
        // a later resume cannot start listening again.
        destroyed = true
        paused = true
        handler.removeCallbacks(listenAgain)
        recognizer?.destroy()
        recognizer = null
    }

    private fun startListening() {
        if (paused || destroyed) return
        // Creates the recognizer on first use only and registers this controller as its listener.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(this)
            recognizer = it
        }
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-AR")
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        )
        onStatusChanged("Te escucho. Decime qué necesitás.")
    }

    override fun onResults(results: Bundle?) {
        val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull { it.isNotBlank() }
        // A bundle with no non-blank candidate takes the same status-and-retry path as a no-match
        // error.
        if (heard == null) {
            onError(SpeechRecognizer.ERROR_NO_MATCH)
            return
        }
        onFinalCommand(heard.trim())
    }

    // The recognizer reports roughly -2 dB (silence) to 10 dB (loud speech).
    override fun onRmsChanged(rmsdB: Float) {
        // Maps rmsdB linearly onto 0..1: -2 dB gives 0, 4 dB gives 0.5, and 10 dB or more gives 1.
        onAudioLevelChanged(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
    }

    override fun onError(error: Int) {
        onStatusChanged(
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "No te entendí. Vuelvo a escuchar."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    "Necesito permiso de micrófono para poder escucharte."
                else -> "El reconocimiento de voz falló (código $error). Reintento enseguida."
            }
        )
        // The status sentence is still reported while paused or destroyed, but no retry is
        // scheduled.
        if (paused || destroyed) return
        handler.removeCallbacks(listenAgain)
        // Replacing any pending retry means errors in quick succession queue only one restart,
        // ERROR_RETRY_DELAY_MS later.
        handler.postDelayed(listenAgain, ERROR_RETRY_DELAY_MS)
    }

    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onPartialResults(partialResults: Bundle?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    private companion object {
        const val ERROR_RETRY_DELAY_MS = 700L
    }
}
