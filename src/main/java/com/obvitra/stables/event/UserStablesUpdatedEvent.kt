/*
 * Payload-free event signalling that the user's stable list changed.
 */
package com.obvitra.stables.event

class UserStablesUpdatedEvent
