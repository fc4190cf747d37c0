/*
 * Wraps a Stable, which may be null, so it can be passed as one event object.
 */
package com.obvitra.games.events

import com.obvitra.stables.data.models.Stable

class ShowUserStable(var stable: Stable?)
