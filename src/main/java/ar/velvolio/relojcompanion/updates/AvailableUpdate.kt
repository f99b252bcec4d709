package ar.velvolio.relojcompanion.updates

/**
 * A newer release of the app, as UpdateCard shows it.
 */
data class AvailableUpdate(
    val title: String,
    val versionName: String,
    val message: String,
    val publishedAt: String
)
