/*
 * Sends a spoken command to Groq's OpenAI-style chat completions and turns the reply into a
 * PlannerResult tagged "groq". firstModelDecision hands the lambda each model name and the system
 * prompt, and the lambda returns the raw content of the first choice. When firstModelDecision
 * yields no decision, plan returns null.
 */
package ar.velvolio.relojcompanion.model

import ar.velvolio.relojcompanion.BuildConfig
import ar.velvolio.relojcompanion.actions.InstalledAppCatalog
import ar.velvolio.relojcompanion.core.MemorySnapshot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plans a command with Groq's OpenAI-style chat completions, trying BuildConfig.GROQ_MODELS in
 * order. The system property miia.groq.url points it at another server, such as the stand-in in
 * stubs/.
 */
class GroqActionPlanner(
    private val installedAppCatalog: InstalledAppCatalog,
    private val baseUrl: String = System.getProperty("miia.groq.url") ?: "https://api.groq.com",
) : CloudPlanner {
    override fun plan(command: String, memorySnapshot: MemorySnapshot): PlannerResult? {
        val decision = firstModelDecision(BuildConfig.GROQ_MODELS, installedAppCatalog, memorySnapshot, "groq") { model, systemPrompt ->
            val messages = JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", command))
            // Here the model goes in the body rather than the path. response_format json_object
            // asks for a JSON object reply.
            val body = JSONObject()
                .put("model", model)
                .put("messages", messages)
                .put("response_format", JSONObject().put("type", "json_object"))
            // The API key is sent as a Bearer Authorization header. The text is read from
            // choices[0].message.content; a missing field makes the org.json getters throw.
            postJson(
                "${baseUrl.trimEnd('/')}/openai/v1/chat/completions",
                mapOf("Authorization" to "Bearer ${BuildConfig.GROQ_API_KEY}"),
                body
            ).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        } ?: return null
        return PlannerResult(decision, "groq")
    }
}
