/*
 * Base fragment shown as a full-screen layer in the activity's dialog container and kept on the
 * back stack. show picks animations by stack depth: it slides up over an empty stack and enters
 * from the right over an existing one. onCreateAnimation lifts the entering view's Z translation
 * as either enter animation starts, so the newer layer draws over the older ones. dismiss pops the
 * top entry, which plays the pop animations set in show.
 */
package com.obvitra.common.fragments

import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.obvitra.R

open class FullscreenFragment : Fragment() {

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        when (nextAnim) {
            // Only these two enter animations get a listener. For any other id this returns null,
            // which leaves the framework to handle that animation itself.
            R.anim.enter_from_right, R.anim.slide_up -> {
                return AnimationUtils.loadAnimation(context, nextAnim).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                            // Raise elevation so animations are in front
                            view?.let {
                                // Z grows with stack depth, so a count of 2 gives Z 3 and places
                                // the view above earlier layers.
                                ViewCompat.setTranslationZ(
                                    it,
                                    activity!!.supportFragmentManager.backStackEntryCount.toFloat() + 1
                                )
                            }
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {}
                    })
                }
            }
        }
        return null
    }

    open fun dismiss() {
        fragmentManager?.popBackStack()
    }

    companion object {
        fun show(activity: AppCompatActivity, fragment: FullscreenFragment, tag: String?) {
            activity.supportFragmentManager?.let { fragManager ->
                val transaction = fragManager.beginTransaction()
                if (fragManager.backStackEntryCount > 0) {
                    // The order is enter, exit, pop-enter and pop-exit, so a pop slides the top
                    // layer out to the right while the one below comes back from the left.
                    transaction.setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left_half,
                        R.anim.enter_from_left_half,
                        R.anim.exit_to_right
                    )
                } else {
                    transaction.setCustomAnimations(
                        R.anim.slide_up, R.anim.fade_out,
                        R.anim.fade_in, R.anim.slide_down
                    )
                }
                // addToBackStack(null) is what lets dismiss's popBackStack reverse this replace.
                transaction.replace(R.id.dialog_fragment_container, fragment, fragment::class.toString()).addToBackStack(null).commit()
            }
        }


    }
}
