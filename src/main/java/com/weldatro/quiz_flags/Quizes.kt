package com.weldatro.quiz_flags

/**
 * The list of quizzes, and their completion and high score as the "quizprefs" string:
 * "uid completion highscore" for each quiz, all separated by spaces.
 */
class Quizes {
    val list = mutableListOf<Quiz>()

    fun add(q: Quiz) {
        list.add(q)
    }

    fun getStats() : String {
        val sb = StringBuilder()
        for (q in list) {
            if (sb.length != 0) sb.append(" ")
            sb.append(q.uid).append(" ").append(q.completion).append(" ").append(q.highscore)
        }
        return sb.toString()
    }

    /**
     * null or "" loads nothing. Uids that no quiz has are passed over.
     */
    fun loadStats(s: String?) {
        if (s == null || s == "") return
        val tokens = s.split(" ")
        var ii = 0
        while (ii + 2 < tokens.size) {
            val idx = getquizindexbyuid(tokens[ii].toInt())
            if (idx >= 0) {
                list[idx].completion = tokens[ii + 1].toInt()
                list[idx].highscore = tokens[ii + 2].toInt()
            }
            ii += 3
        }
    }

    fun reset() {
        for (q in list) {
            q.completion = 0
            q.highscore = 0
        }
    }

    /**
     * The stored "quizuid" of the indexes -1 (no quiz yet) and -2 (all done) is the index itself,
     * so both come back after a restart. Any other uid that no quiz has gives -1.
     */
    fun getquizindexbyuid(uid: Int) : Int {
        for (ii in 0 until list.size) {
            if (list[ii].uid == uid) return ii
        }
        if (uid == -2) return -2
        return -1
    }

    fun getquizuidbyindex(idx: Int) : Int {
        if (idx < 0) return idx
        if (idx >= list.size) return -1
        return list[idx].uid
    }
}
