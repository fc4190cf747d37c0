/*
 * SSNWatcher calls this when its text reaches or leaves eleven characters.
 */
package com.obvitra.wagering.utils

interface ValidSSNListener {
    fun onChangedValidity(valid: Boolean)
}
