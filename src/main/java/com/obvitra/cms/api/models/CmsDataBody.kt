/*
 * Holds one CMS body field, and CmsUtils displays its value as HTML.
 */
package com.obvitra.cms.api.models

data class CmsDataBody(
    var value: String? = "",
    var format: String? = "",
    var process: String? = "",
    var summary: String? = ""
)
