/*
 * Callback that passes the id of a clicked follow item, which may be null.
 */
package com.obvitra.user

interface FollowItemClickListener {

    fun onItemClicked(followItemId: String?)

}
