/*
 * Event carrying a possibly null stable whose data has changed.
 */
package com.obvitra.stables.event

import com.obvitra.stables.data.models.Stable

class StableUpdatedEvent(var stable: Stable?)
