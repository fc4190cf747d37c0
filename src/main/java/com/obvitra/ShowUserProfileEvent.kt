/*
 * EventBus event for showing the user profile. MainSubscriber passes hideOthers, which defaults to
 * true, to MainActivity.showUserProfile.
 */
package com.obvitra

class ShowUserProfileEvent(var hideOthers: Boolean = true)
