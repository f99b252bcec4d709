/*
 * Sends a spoken command to Gemini's generateContent and turns the model's JSON text into a
 * PlannerResult tagged "gemini". firstModelDecision supplies each model name and the system prompt
 * to the lambda, which posts the request and returns the raw text of the reply. When
 * firstModelDecision yields no decision, plan returns null instead of a result.
 */
package ar.velvolio.relojcompanion.model

import ar.velvolio.relojcompanion.BuildConfig
import ar.velvolio.relojcompanion.actions.InstalledAppCatalog
import ar.velvolio.relojcompanion.core.MemorySnapshot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plans a command with Gemini's generateContent, trying BuildConfig.GEMINI_MODELS in order. The
 * system property miia.gemini.url points it at another server, such as the stand-in in stubs/.
 */
class GeminiActionPlanner(
    private val installedAppCatalog: InstalledAppCatalog,
    private val baseUrl: String = System.getProperty("miia.gemini.url") ?: "https://generativelanguage.googleapis.com",
) : CloudPlanner {
    override fun plan(command: String, memorySnapshot: MemorySnapshot): PlannerResult? {
        // The user turn is built once, outside the lambda, and reused for every model tried.
        val userContent = JSONArray().put(
            JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", command)))
        )
        val decision = firstModelDecision(BuildConfig.GEMINI_MODELS, installedAppCatalog, memorySnapshot, "gemini") { model, systemPrompt ->
            val body = JSONObject()
                .put("system_instruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemPrompt))))
                .put("contents", userContent)
                .put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
            // trimEnd keeps a base URL ending in "/" from doubling the slash. The text is read
            // from candidates[0].content.parts[0]; a reply missing any of these makes the org.json
            // getters throw.
            postJson(
                "${baseUrl.trimEnd('/')}/v1beta/models/$model:generateContent",
                mapOf("x-goog-api-key" to BuildConfig.GEMINI_API_KEY),
                body
            ).getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
        } ?: return null
        return PlannerResult(decision, "gemini")
    }
}
