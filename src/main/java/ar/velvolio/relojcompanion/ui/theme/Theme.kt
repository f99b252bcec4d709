/*
 * Wraps app content in MaterialTheme with its default colors, typography and shapes.
 */
package ar.velvolio.relojcompanion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RelojCompanionPhiTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
