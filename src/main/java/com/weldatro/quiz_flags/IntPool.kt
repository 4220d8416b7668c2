package com.weldatro.quiz_flags

/**
 * The numbers 0..n-1, from which numbers are taken out, by value or at random.
 */
class IntPool(n: Int) {
    private val left = MutableList<Int>(n) { it }

    fun pull(i: Int) {
        left.remove(i)
    }

    // takes out one of the numbers left, at random, and returns it
    fun random() : Int {
        return left.removeAt((0 until left.size).random())
    }
}
