/*
 * Receives a selected runner together with a runner list and a listener for further selection
 * events.
 */
package com.obvitra.stables.components

import com.obvitra.racecards.data.models.Runner

interface RunnerSelectListener {
    fun onRunnerSelected(runner: Runner?, runnersList: List<Runner>?, onRunnerSelectedListener: OnRunnerSelected?)
}
