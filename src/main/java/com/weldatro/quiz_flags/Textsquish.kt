package com.weldatro.quiz_flags

/**
 * Packs numbers into one string of space-separated tokens, and reads such a string back token by
 * token.
 */
class Textsquish {
    private val sb = StringBuilder()

    fun reset() {
        sb.setLength(0)
    }

    fun add(i: Int) {
        if (sb.length != 0) sb.append(" ")
        sb.append(i)
    }

    // "" when nothing was added
    fun getstring() : String {
        return sb.toString()
    }

    fun getiterator(s: String) : Iterator<String> {
        return s.split(" ").filter { it.length != 0 }.iterator()
    }
}
