package ar.velvolio.relojcompanion

import org.junit.Test

/**
 * The README's start command (run-miia.sh): starts MainActivity with the microphone granted, hands
 * it the phrases in MIIA_PHRASES (one a line) as heard, and prints what MiiA says and the intents it
 * starts. MIIA_BRIDGE_URL sets the voice bridge; MIIA_CLOUD_URL points both cloud planners at a
 * server such as stubs/miia_stub_server.py (else at MiiaTestBase's local server, which fails them).
 */
class MiiaConsole : MiiaTestBase() {
    @Test
    fun talk() {
        System.getenv("MIIA_BRIDGE_URL")?.let(::setBridgeUrl)
        System.getenv("MIIA_CLOUD_URL")?.let { url ->
            System.setProperty("miia.gemini.url", url)
            System.setProperty("miia.groq.url", url)
        }
        launch()
        for (phrase in System.getenv("MIIA_PHRASES").orEmpty().lines().filter { it.isNotBlank() }) {
            println("Vos:  $phrase")
            println("MiiA: ${say(phrase)}")
            startedIntents().forEach { println("      intent: ${it.toUri(0)}") }
        }
    }
}
