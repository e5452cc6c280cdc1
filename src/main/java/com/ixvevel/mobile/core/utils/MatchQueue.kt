package com.ixvevel.mobile.core.utils

/**
 * Keeps the last [size] values added; once they are all equal, the listener hears that value once.
 */
class MatchQueue(private val size: Int, private val listener: MatchInterface<String>) {
    private val values = ArrayDeque<String>()
    private var matched = false

    fun add(value: String) {
        // After the first match every later value is ignored. Matching again needs a new instance.
        if (matched) return
        values.addLast(value)
        if (values.size > size) values.removeFirst()
        if (values.size == size && values.all { it == value }) {
            matched = true
            listener.onMatch(value)
        }
    }
}
