/*
 * Holds a reply's display text, its spoken text and a label for its origin.
 */
package ar.velvolio.relojcompanion.model

data class MiiaBrainReply(
    val reply: String,
    val spokenReply: String,
    val source: String
)
