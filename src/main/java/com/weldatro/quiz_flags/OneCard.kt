package com.weldatro.quiz_flags

/**
 * One card of a table, as Tables builds it from res/raw/tables. Every string is "" when unset, and
 * a tid_shadow or cid_shadow of 0 means the card shares its progress with no other card.
 */
class OneCard(
    val tid: Int,
    val cid: Int,
    val tid_shadow: Int,
    val cid_shadow: Int,
    val question_text: String,
    val question_image: String,
    val question_background: String,
    val answer_text: String,
    val answer_text2: String,
    val answer_image: String,
    val answer_mask: String,
    val answer_background: String,
    val hints2: List<Hint>,
    val facts3: List<Fact>,
    val nwiki: String,
    val vwiki: String,
    val nameflags: Int,
    val valueflags: Int,
    val hintflags: Int
) {
    /** One choice of the hint box: a text, an image name, or both. */
    class Hint(val text: String, val image: String)

    /** One row of the facts table. image is "name;background;zoomname", its later fields optional. */
    class Fact(val text: String, val audio: String, val image: String)
}
