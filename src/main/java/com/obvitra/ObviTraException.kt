/*
 * Bundles several field errors in a plain holder that cannot be thrown.
 */
package com.obvitra

class ObviTraException(
    val errors: Array<ObviTraError>
)
