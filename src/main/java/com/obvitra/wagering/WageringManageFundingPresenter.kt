/*
 * Presenter bound to the manage-funding fragment; its body adds nothing beyond
 * WageringBasePresenter.
 */
package com.obvitra.wagering

class WageringManageFundingPresenter(val manageFundingFragment: WageringManageFundingFragment): WageringBasePresenter() {

}
