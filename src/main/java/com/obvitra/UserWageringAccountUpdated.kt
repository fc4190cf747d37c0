package com.obvitra

/**
 * Declares an empty class with no fields or methods, so instances differ only by type.
 */
class UserWageringAccountUpdated
