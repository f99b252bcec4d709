/*
 * Plans a command with the local router first, then asks each cloud planner in list order, and
 * falls back to the local decision.
 */
package ar.velvolio.relojcompanion.model

import ar.velvolio.relojcompanion.actions.ActionRouter
import ar.velvolio.relojcompanion.core.MemorySnapshot

class PhiCommandPlanner(
    private val router: ActionRouter,
    private val cloudPlanners: List<CloudPlanner> = emptyList()
) {
    fun plan(command: String, memorySnapshot: MemorySnapshot): PlannerResult {
        val localDecision = router.route(command)
        // A phaseLabel of "fallback" means the router found no match; any other decision is
        // returned at once.
        if (localDecision.phaseLabel != "fallback") {
            return PlannerResult(localDecision, "local")
        }

        for (planner in cloudPlanners) {
            val result = planner.plan(command, memorySnapshot)
            // The first non-null cloud result wins and keeps its own source label.
            if (result != null) {
                return result
            }
        }
        return PlannerResult(localDecision, "local")
    }
}
