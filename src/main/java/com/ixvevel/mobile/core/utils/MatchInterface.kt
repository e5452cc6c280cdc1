/*
 * Receives the value that a MatchQueue has seen its full number of times in a row.
 */
package com.ixvevel.mobile.core.utils

interface MatchInterface<T> {
    fun onMatch(match: T)
}
