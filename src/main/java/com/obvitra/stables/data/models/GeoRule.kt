/*
 * Pairs a rule-type string with a list of country strings.
 */
package com.obvitra.stables.data.models

data class GeoRule(
    val RuleType: String,
    val Countries: List<String>
)
