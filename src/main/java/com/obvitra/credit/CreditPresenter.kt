package com.obvitra.credit

import unnamed.CreditFragment

/**
 * Adds only a reference to the fragment; all requests come from the base presenter.
 */
class CreditPresenter(
  val creditFragment: CreditFragment,
) : CreditBasePresenter()
