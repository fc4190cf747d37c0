/*
 * Pedigree details that nest a Dam object; every field is nullable and defaults to null.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable
import java.util.Date

data class Pedigree(
        var dam: Dam? = null,
        var sex: String? = null,
        var sire: String? = null,
        var type: String? = null,
        var color: String? = null,
        var breeder: String? = null,
        var foaling_area: String? = null,
        var foaling_date: Date? = null,
        var Weight: String? =null
):Serializable
