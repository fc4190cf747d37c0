/*
 * Callback for picking a date tile; the date may be null.
 */
package com.obvitra.tracks.components

import java.util.Date

interface DateItemSelectedCallback {

    fun onDateItemSelected(date: Date?)
}
