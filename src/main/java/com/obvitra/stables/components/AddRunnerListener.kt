/*
 * Single-method callback the edit-stable list fires when an empty runner slot is tapped.
 */
package com.obvitra.stables.components

interface AddRunnerListener {
    fun onAddRunner()
}
