package ar.velvolio.relojcompanion.core

private const val FAMILY_NOTIFICATION_CHANNEL = "miia_family_bridge"
/**
 * The key strings are private to this file. Changing a value, rather than a constant's name,
 * changes the key itself.
 */
private const val KEY_AWAITING_FAMILY_PLAYBACK = "awaiting_family_playback"
private const val KEY_EXPECTING_NAME = "expecting_name"
private const val KEY_FACTS = "facts"
private const val KEY_FAMILY_AWAITING_PASSWORD = "family_awaiting_password"
private const val KEY_FAMILY_MODE_ACTIVE = "family_mode_active"
private const val KEY_FAMILY_MODE_PERSONA = "family_mode_persona"
private const val KEY_INTRO_DONE = "intro_done"
private const val KEY_NAME = "user_name"
private const val KEY_PENDING_FAMILY_MESSAGES = "pending_family_messages"
private const val KEY_PREFERENCES = "preferences"
private const val KEY_RECENT = "recent_exchanges"
private const val KEY_SHOPPING = "shopping_list"
private const val KEY_SUMMARIES = "conversation_summaries"
private const val KEY_TASKS = "tasks"
private const val KEY_THOUGHTS = "thoughts"
private const val KEY_UPDATED_AT = "updated_at"
/**
 * Limit in bytes: 49152 = 48 × 1024.
 */
private const val MAX_MEMORY_BYTES = 49152
private const val MEMORY_PREFS = "miia_memory_store"
