package com.obvitra.user.events

/**
 * Base of the error events; msg is the text shown to the user.
 */
open class UserErrorEvent(var msg: String)
