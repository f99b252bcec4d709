/*
 * Checks how a heard phrase reaches the voice bridge and the two cloud planners through the local
 * test server, and which reply MiiA speaks. The first test points the bridge at that server. It
 * expects echoed replies, then the local fallback for an error status, a non-JSON body and a blank
 * reply. The second test leaves the bridge unset and scripts Gemini and Groq answers. It checks
 * the order of request paths, the model sent to Groq, the intent started for a dial decision and
 * the fallback when both planners fail.
 */
package ar.velvolio.relojcompanion

import android.content.Intent
import ar.velvolio.relojcompanion.core.MiiaMemoryStore
import ar.velvolio.relojcompanion.model.MiiaBrainClient
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BrainAndPlannersTest : MiiaTestBase() {
    private val localFallback = "No terminé de entenderte. Probá decírmelo de otra forma y te sigo."
    private val brainPath = "/api/conversation/process"

    /**
     * Builds a canned answer that ignores the request body.
     */
    private fun json(status: Int, body: JSONObject): (String) -> Pair<Int, String> = { status to body.toString() }

    /**
     * Wraps a decision in Gemini's reply shape, candidates[0].content.parts[0].text.
     */
    private fun gemini(decision: String) = json(200, JSONObject(mapOf("candidates" to listOf(
        mapOf("content" to mapOf("parts" to listOf(mapOf("text" to decision))))))))

    /**
     * Wraps a decision in Groq's reply shape, choices[0].message.content.
     */
    private fun groq(decision: String) = json(200, JSONObject(mapOf("choices" to listOf(
        mapOf("message" to mapOf("content" to decision))))))

    @Test
    fun brainRepliesAreSpokenAndItsFailuresFallThroughToThePlanner() {
        setBridgeUrl(serverUrl)
        // Echoes the request's text field, so the spoken reply shows the phrase reached the
        // bridge.
        answers[brainPath] = { body ->
            200 to JSONObject().put("response", "Respuesta a: " + JSONObject(body).getString("text")).toString()
        }
        launch()
        // A stored name gives the memory_hint sent to the bridge a known start to check.
        say("me llamo Ana")
        assertEquals("Respuesta a: contame algo lindo", say("contame algo lindo"))
        val request = JSONObject(requests.last { it.first == brainPath }.second)
        assertEquals("contame algo lindo", request.getString("text"))
        assertTrue(request.getString("memory_hint").startsWith("Nombre: Ana."))

        // With the bridge failing, the planners still get the default 500, so the local fallback
        // is what is spoken.
        answers[brainPath] = json(503, JSONObject().put("response", "no"))
        assertEquals(localFallback, say("contame algo lindo"))
        answers[brainPath] = { 200 to "no es json" }
        assertEquals(localFallback, say("contame algo lindo"))
        answers[brainPath] = json(200, JSONObject().put("response", " ").put("spoken_response", ""))
        assertEquals(localFallback, say("contame algo lindo"))

        // Binding port 0 and closing the socket leaves a port with nothing listening. A refused
        // connection must make ask return null.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(MiiaBrainClient("http://127.0.0.1:$closedPort").ask("hola", MiiaMemoryStore(app).loadSnapshot()))
    }

    @Test
    fun cloudPlannersAnswerInOrderWhenTheRouterFallsBack() {
        launch()
        say("me llamo Ana")
        // The key is a path prefix, so this answer serves every Gemini model path.
        answers["/v1beta/models/"] = gemini("""{"action":"reply_only","reply":"Te cuento uno de Gemini."}""")
        assertEquals("Te cuento uno de Gemini.", say("contame un chiste"))
        // Gemini answered this request, so the path names the model tried first.
        assertEquals("/v1beta/models/gemini-2.5-flash-lite:generateContent", requests.last().first)
        assertTrue(requests.last().second.contains("Nombre: Ana."))

        // Gemini fails on every model, in BuildConfig's order; then Groq answers.
        answers["/v1beta/models/"] = json(500, JSONObject())
        answers["/openai/v1/chat/completions"] = groq("""{"action":"dial","target":"555"}""")
        requests.clear()
        // The Groq decision has no reply, and MiiA says "Hecho." for the dial it started.
        assertEquals("Hecho.", say("contame un chiste"))
        // Expected: one request per comma-separated Gemini model, in list order, then exactly one
        // to Groq.
        assertEquals(
            BuildConfig.GEMINI_MODELS.split(",").map { "/v1beta/models/$it:generateContent" } + "/openai/v1/chat/completions",
            requests.map { it.first }
        )
        assertEquals("llama-3.1-8b-instant", JSONObject(requests.last().second).getString("model"))
        // Exactly one activity started, a prepared dial to 555.
        startedIntents().single().let { assertEquals(Intent.ACTION_DIAL to "tel:555", it.action to it.dataString) }

        // An open_app naming an app that isn't installed is rejected; so is a body that isn't JSON.
        answers["/v1beta/models/"] = gemini("""{"action":"open_app","app_name":"Netflix"}""")
        // A reply that is not a JSON object must not be executed.
        answers["/openai/v1/chat/completions"] = groq("Claro, acá va: {")
        assertEquals(localFallback, say("contame un chiste"))
        assertEquals(emptyList<Intent>(), startedIntents())

        // With no answers set every request gets 500, so both planners fail.
        answers.clear()
        assertEquals(localFallback, say("contame un chiste"))
    }
}
