/*
 * Supplies the main screen's three pager pages (lobby, tracks and stables), creating a new
 * fragment for each position requested.
 */
package com.obvitra

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.obvitra.lobby.LobbyFragment
import com.obvitra.stables.MyStablesFragment
import com.obvitra.tracks.TracksFragment

class MainPagingAdapter (fm: FragmentManager): FragmentPagerAdapter(fm) {
    /**
     * Positions 0 to 2 match getCount. Any other position throws IllegalArgumentException, so
     * getCount and this when must change together.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> LobbyFragment.newInstance()
        1 -> TracksFragment.newInstance()
        2 -> MyStablesFragment.newInstance()
        else -> {
            throw IllegalArgumentException("Invalid position: $position")
        }
    }
    override fun getCount() = 3
}
