/*
 * Callbacks a runner row uses to report its runner being selected or added.
 */
package com.obvitra.stables.components

import com.obvitra.racecards.data.models.Runner

interface OnRunnerItemSelectedListener {
    fun onRunnerItemSelected(runner: Runner?)
    fun onRunnerItemAdded(runner: Runner?)
}
