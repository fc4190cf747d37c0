/*
 * Empty marker event on which UserSubscriber shows an unable-to-reset-password error.
 */
package com.obvitra.user.events

class Auth0UserPasswordResetError
