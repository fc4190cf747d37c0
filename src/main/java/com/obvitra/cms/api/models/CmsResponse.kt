/*
 * Parsed CMS reply, where title and the optional body feed CmsUtils's dialog.
 */
package com.obvitra.cms.api.models

data class CmsResponse(
    var title: String = "",
    var body: CmsDataBody? = null,
    var text: String = ""
)
