/*
 * Immutable copy of the memory that MiiaMemoryStore.loadSnapshot reads: name, private-mode state,
 * stored lists, approximate UTF-8 size and last-update stamp.
 */
package ar.velvolio.relojcompanion.core

data class MemorySnapshot(
    val name: String,
    val activePersona: String,
    val familyModeActive: Boolean,
    val facts: List<String>,
    val preferences: List<String>,
    val tasks: List<String>,
    val shoppingItems: List<String>,
    val thoughts: List<String>,
    val recentExchanges: List<String>,
    val summaries: List<String>,
    val storedBytes: Int,
    val lastUpdatedAt: String,
)
