/*
 * Pairs an app's display label with its package name, compared by value.
 */
package ar.velvolio.relojcompanion.actions

data class InstalledApp(
    val label: String,
    val packageName: String
)
