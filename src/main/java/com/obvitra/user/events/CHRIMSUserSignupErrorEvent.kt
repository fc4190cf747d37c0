/*
 * Error event that holds only the message passed to UserErrorEvent.
 */
package com.obvitra.user.events

class CHRIMSUserSignupErrorEvent (errorMsg: String) : UserErrorEvent(errorMsg)
