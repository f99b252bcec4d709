/*
 * Pairs an ActionDecision with a label naming which planner produced it.
 */
package ar.velvolio.relojcompanion.model

import ar.velvolio.relojcompanion.actions.ActionDecision

data class PlannerResult(
    val decision: ActionDecision,
    val source: String
)
