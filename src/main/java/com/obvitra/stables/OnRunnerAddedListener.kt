package com.obvitra.stables

// To be called when a runner has been added to a stable
interface OnRunnerAddedListener {
  /**
   * Takes no arguments, so the listener has to read the stable's new state itself.
   */
  fun onRunnerAdded()
}
