/*
 * Callback for a follow action on a user, which may be null.
 */
package com.obvitra.user

import com.obvitra.user.data.models.FollowUser

interface FollowClickedListener {

    fun onFollowClicked(user: FollowUser?)

}
