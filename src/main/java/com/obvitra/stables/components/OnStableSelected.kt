/*
 * Single callback that reports the stable picked, which may be null.
 */
package com.obvitra.stables.components

import com.obvitra.stables.data.models.Stable

interface OnStableSelected {
    fun onStableSelected(stable: Stable?)
}
