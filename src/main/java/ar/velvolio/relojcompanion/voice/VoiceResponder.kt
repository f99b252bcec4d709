/*
 * Speaks replies aloud in Argentine Spanish through the platform text-to-speech engine, with
 * optional callbacks for when speech starts and ends. If speech is asked for before the engine
 * reports a successful init, one request is held and replayed from onInit. Each speak call stores
 * fresh callbacks and arms a delayed fallback. The engine's done or error report, or that
 * fallback, takes and clears the completion callback, so the callback runs once. shutdown cancels
 * the fallback, drops the held request and releases the engine.
 */
package ar.velvolio.relojcompanion.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID

class VoiceResponder(context: Context) : TextToSpeech.OnInitListener {
    private var ready = false
    /**
     * Holds only the latest request made before init; a newer one overwrites it. If init fails,
     * the request stays here and is never spoken.
     */
    private var pendingSpeech: PendingSpeech? = null
    private var onStart: (() -> Unit)? = null
    private var onDone: (() -> Unit)? = null
    /**
     * The fallback currently posted on the main handler. It is removed when the engine reports
     * done or error, so completion is not triggered twice.
     */
    private var completionFallback: Runnable? = null
    private val tts = TextToSpeech(context.applicationContext, this)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tag = "MiiaTts"

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        Log.i(tag, "onInit:$status ready=$ready")
        if (ready) {
            tts.language = Locale("es", "AR")
            tts.setSpeechRate(0.96f)
            tts.setPitch(1.02f)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    Log.i(tag, "onStart:$utteranceId")
                    // The engine calls from its own thread, so each callback is taken and cleared
                    // on the main looper, like speak() and the fallback timer: it runs at most once.
                    mainHandler.post {
                        val callback = onStart
                        onStart = null
                        callback?.invoke()
                    }
                }

                override fun onDone(utteranceId: String?) {
                    Log.i(tag, "onDone:$utteranceId")
                    mainHandler.post {
                        completionFallback?.let(mainHandler::removeCallbacks)
                        completionFallback = null
                        val callback = onDone
                        onDone = null
                        callback?.invoke()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    Log.w(tag, "onError:$utteranceId")
                    mainHandler.post {
                        // An error is handled like completion: the fallback is cancelled and the
                        // completion callback still runs, so callers waiting on speech are not
                        // left hanging.
                        completionFallback?.let(mainHandler::removeCallbacks)
                        completionFallback = null
                        val callback = onDone
                        onDone = null
                        callback?.invoke()
                    }
                }
            })
            pendingSpeech?.let {
                Log.i(tag, "drain_pending")
                // Cleared before the replay so the same request cannot be spoken a second time.
                pendingSpeech = null
                speak(it.text, it.onSpeechStart, it.onComplete)
            }
        }
    }

    fun speak(text: String, onSpeechStart: (() -> Unit)? = null, onComplete: (() -> Unit)? = null) {
        if (text.isBlank()) {
            Log.i(tag, "speak_blank")
            // Blank text never reaches the engine: completion runs at once and the start callback
            // is skipped.
            onComplete?.invoke()
            return
        }
        if (!ready) {
            Log.i(tag, "queue_pending:${text.take(48)}")
            pendingSpeech = PendingSpeech(text, onSpeechStart, onComplete)
            return
        }
        // The earlier utterance's fallback is cancelled because QUEUE_FLUSH drops that utterance
        // and its callbacks are replaced just below.
        completionFallback?.let(mainHandler::removeCallbacks)
        this.onStart = onSpeechStart
        this.onDone = onComplete
        val fallbackDelayMs = estimateSpeechDurationMs(text)
        Log.i(tag, "speak:${text.take(72)}")
        // Completes the utterance anyway if the engine never reports it as done.
        val fallback = Runnable {
            Log.w(tag, "completion_fallback")
            val callback = this.onDone
            this.onDone = null
            this.onStart = null
            callback?.invoke()
        }
        completionFallback = fallback
        mainHandler.postDelayed(fallback, fallbackDelayMs)
        // A unique utterance ID is passed so that the progress listener gets callbacks for this
        // utterance.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
    }

    fun shutdown() {
        Log.i(tag, "shutdown")
        completionFallback?.let(mainHandler::removeCallbacks)
        completionFallback = null
        pendingSpeech = null
        // stop ends any current speech before shutdown releases the engine.
        tts.stop()
        tts.shutdown()
    }

    // Rough speaking time: 115 ms per character, at least 3.2 s, with no cap so that a long reply is
    // not completed while it is still being spoken.
    private fun estimateSpeechDurationMs(text: String): Long {
        // 20 chars gives 2300 ms, raised to 3200; 60 gives 6900; 200 gives 23000.
        val chars = text.trim().length.coerceAtLeast(1)
        return (chars * 115L).coerceAtLeast(3200L)
    }

    private data class PendingSpeech(
        val text: String,
        val onSpeechStart: (() -> Unit)?,
        val onComplete: (() -> Unit)?,
    )
}
