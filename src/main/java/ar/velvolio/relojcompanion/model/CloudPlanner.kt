package ar.velvolio.relojcompanion.model

import ar.velvolio.relojcompanion.core.MemorySnapshot

/**
 * Turns a spoken command, plus the current memory, into a PlannerResult.
 */
interface CloudPlanner {
    fun plan(command: String, memorySnapshot: MemorySnapshot): PlannerResult?
}
