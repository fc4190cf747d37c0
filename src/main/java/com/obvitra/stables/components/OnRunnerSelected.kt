/*
 * Callbacks for choosing a runner from a list, adding a single runner, or adding a runner together
 * with its paired runners.
 */
package com.obvitra.stables.components

import com.obvitra.racecards.data.models.Runner

interface OnRunnerSelected {
    fun onRunnerSelected(
        runner: Runner?,
        runnersList: List<Runner>?,
        onRunnerSelectedListener: OnRunnerSelected?
    )

    fun onRunnerAdded(runner: Runner?)

    fun onCoupledRunnerAdded(runner: Runner, pairedRunners: List<Runner>)
}
