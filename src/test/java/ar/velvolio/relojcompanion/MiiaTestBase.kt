package ar.velvolio.relojcompanion

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.velvolio.relojcompanion.core.AppSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts MainActivity under Robolectric as Android does and hands it phrases as the speech
 * recognizer would. A local server stands in for the brain bridge and the cloud planners; it
 * answers HTTP 500 unless a test sets [answers], so nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MiiaTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Path prefix → (request body → status and body). */
    val answers = mutableMapOf<String, (String) -> Pair<Int, String>>()
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            requests += path to body
            val (status, reply) = answers.entries.firstOrNull { path.startsWith(it.key) }?.value?.invoke(body)
                ?: (500 to "{}")
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val serverUrl = "http://127.0.0.1:${server.address.port}"

    @Before
    fun pointCloudPlannersHere() {
        System.setProperty("miia.gemini.url", serverUrl)
        System.setProperty("miia.groq.url", serverUrl)
    }

    @After
    fun stopServer() = server.stop(0)

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun setBridgeUrl(url: String) {
        app.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit()
            .putString(AppSettings.KEY_VOICE_BRIDGE_BASE_URL, url).commit()
    }

    /** Installs an app whose launcher activity shows [label]. */
    fun installApp(label: String, packageName: String) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val component = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label
        packageManager.addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /**
     * Starts MainActivity, with the microphone granted unless [microphone] is false, and drops the
     * permission requests it starts.
     */
    fun launch(microphone: Boolean = true): ActivityScenario<MainActivity> {
        if (microphone) grant(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
        startedIntents()
        return scenario
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Hands [phrase] to the recognizer as a final result and returns what MiiA says back. */
    fun say(phrase: String): String {
        val tts = tts()
        if (tts.utteranceProgressListener == null) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val spokenBefore = tts.spokenTextList.size
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (tts.spokenTextList.size == spokenBefore) {
            check(System.currentTimeMillis() < deadline) { "MiiA did not answer \"$phrase\"" }
            Thread.sleep(5)
            idle()
        }
        idle()
        return tts.lastSpokenText
    }

    /** The activities started since the last call. */
    fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
