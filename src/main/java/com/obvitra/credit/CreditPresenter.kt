/*
 * Binds the shared credit fetches to one CreditFragment and adds nothing else.
 */
package com.obvitra.credit

class CreditPresenter(
  val creditFragment: CreditFragment,
) : CreditBasePresenter()
