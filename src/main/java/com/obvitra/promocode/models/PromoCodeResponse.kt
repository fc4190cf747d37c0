/*
 * Carries an optional promo code string in a Serializable holder whose field starts out null.
 */
package com.obvitra.promocode.models

import java.io.Serializable

data class PromoCodeResponse (

  var promoCode: String? = null

) : Serializable
