package com.weldatro.quiz_flags

import android.app.Activity
import android.os.Bundle
import android.widget.TableLayout

/**
 * Every card of the current quiz's tables, in table and card order. No rows when there is no
 * current quiz (index -1 or -2).
 */
class Catalogquiz : Activity() {

    lateinit var globals: Globals

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        globals = (applicationContext as Globalcontainer).fetchglobals()

        setContentView(R.layout.catalogquiz)

        setviewclick(this, R.id.catalogquiz_exit, { finish() })

        val quiz = globals.quizes.list.getOrNull(globals.quizindex_option) ?: return
        val tl = findViewById<TableLayout>(R.id.catalogquiz_tablelayout)
        var index = 0
        for (idstr in quiz.tidlist) {
            val tid = idstr.toInt()
            val highest = globals.get_highestcid(tid)
            for (cid in 1..highest) {
                val card = globals.fetchcard(tid, cid) ?: continue
                index++
                addcatalogrow(this, globals, tl, index, card)
            }
        }
    }
}
