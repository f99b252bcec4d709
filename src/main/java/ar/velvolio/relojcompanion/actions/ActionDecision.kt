package ar.velvolio.relojcompanion.actions

/**
 * What a router or planner decided: the action to run, what MiiA says about it (blank when the
 * action speaks for itself) and a label naming the rule that chose it, such as "fallback".
 */
data class ActionDecision(
    val action: CompanionAction,
    val speechReply: String,
    val phaseLabel: String,
)
