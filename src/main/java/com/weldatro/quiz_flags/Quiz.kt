package com.weldatro.quiz_flags

/**
 * One quiz of the list that Globals.setup() builds. kind is 0 for a level, 1 for a bonus and 2 for
 * a review; isnonrandom 0 means the sequence may be shuffled. tids is the comma list of table ids.
 * The tile label, the icon name and the tile title are kept by the tiles of Levels itself, so they
 * are not stored here.
 */
class Quiz(
    val uid: Int,
    val levelid: Int,
    val hardness: Int,  // bits: 1 easy, 2 medium, 4 hard
    kind: Int,
    isnonrandom: Int,
    tilelabel: String,
    val levelstr: String,
    iconname: String,
    val imagename: String,
    tids: String,
    val maintitle: String,
    val instructions: String,
    tiletitle: String,
    val upsell: String
) {
    // A bonus is the only kind that is not a level, and a review the only one that is a review.
    val islevel = (kind != 1)
    val isreview = (kind == 2)
    val isnonrandom = (isnonrandom != 0)
    val tidlist: List<String> = tids.split(",")

    // 0 untouched, 1 finished, 2 skipped
    var completion = 0
    var highscore = 0
}
