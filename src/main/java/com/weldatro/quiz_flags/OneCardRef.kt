package com.weldatro.quiz_flags

/** A card of the sequence by table id and card id; equal when both are equal, so a map key. */
data class OneCardRef(val tid: Int, val cid: Int)
