/*
 * Names a dam and its sire; Pedigree nests it as its dam field.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class Dam(
        var name: String? = null,
        var sire: String? = null
):Serializable
