/*
 * Carries one read-only message string, which is empty when the caller omits it.
 */
package com.obvitra.api.events

class ApiActivityFinishedEvent(val msg: String ="")
