/*
 * Carries name, promo code and demographics, which start as an empty UserAccount rather than null.
 */
package com.obvitra.wagering.data.models

import java.io.Serializable

data class UserAccountRequest(
        var name: String? = null,
        var demographics: UserAccount? = UserAccount(),
        var PromoCode: String? = null,
) : Serializable
