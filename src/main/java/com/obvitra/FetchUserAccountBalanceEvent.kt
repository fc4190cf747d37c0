/*
 * Declares an empty class with no fields or methods.
 */
package com.obvitra

class FetchUserAccountBalanceEvent {
}
