/*
 * Empty marker event whose arrival makes UserSubscriber show a reset-sent message.
 */
package com.obvitra.user.events

class Auth0UserPasswordResetEmailSent
