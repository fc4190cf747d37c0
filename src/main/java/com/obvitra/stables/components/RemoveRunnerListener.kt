/*
 * Callback contract for removing one runner, or a runner along with its coupled entries.
 */
package com.obvitra.stables.components

import com.obvitra.racecards.data.models.Runner

interface RemoveRunnerListener {
    fun onRemoveRunner(runner: Runner)
    fun onRemoveCoupledRunners(runner: Runner)
}
