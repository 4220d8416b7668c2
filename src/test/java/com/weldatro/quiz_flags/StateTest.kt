package com.weldatro.quiz_flags

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Progress kept across a restart, then the card rules that the quizzes rest on, driven through
 * Globals the way Main and Card call it, on the real tables.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StateTest {

    private val app get() = RuntimeEnvironment.getApplication() as Globalcontainer

    // A new start of the app: a new Globals over the same preferences.
    private fun restart() : Globals {
        val g = Globals()
        g.context = app
        g.setup()
        return g
    }

    private fun flags(g: Globals, tid: Int, cid: Int) = CardFlags(g.tablestats.getValue(tid).getcardflags(cid))

    // Makes quiz qi current and builds it in order, as Main's nextquiz does.
    private fun startquiz(g: Globals, qi: Int) {
        g.set_israndom_option(false)
        g.clear_sequence()
        g.set_quizindex_option(qi)
        g.build_quiz(g.quizes.list[qi])
    }

    // Scores the card at the cursor and moves on, as Card does.
    private fun mark(g: Globals, isdone: Boolean, isstrong: Boolean) : Boolean {
        val r = g.markcard(g.fetchcard_sequence(-1)!!, isdone, isstrong)
        g.right_cursor()
        return r
    }

    private fun moveto(g: Globals, tid: Int, cid: Int) {
        while (g.cardsequence[g.cursor_cardsequence] != OneCardRef(tid, cid)) g.right_cursor()
    }

    @Test
    fun progress_comes_back_after_restart() {
        val g = app.fetchglobals()
        assertSame(g, app.fetchglobals())
        g.set_ishints_option(false)
        g.set_repeatrate_option(1)
        g.set_hardnessmode_option(2)
        g.set_autofliptime_option(15)
        startquiz(g, 3)  // Level 2: table 250, finished with a miss
        mark(g, false, false)
        g.save_sequence()  // Card.onPause
        g.finishquiz(80)
        g.skipquiz(2)
        startquiz(g, 1)  // North America (M): tables 290, 291
        mark(g, true, true)
        mark(g, false, false)
        mark(g, true, false)  // the miss and the almost queue repeats
        g.save_sequence()  // Main.onPause

        // An older sequence named cards that the tables no longer hold: one before the cursor,
        // one between the cursor and the furthest card reached.
        val sp = app.getSharedPreferences("DEF", Context.MODE_PRIVATE)
        val seq = sp.getString("sequence", "")!!.split(" ")
        sp.edit().putString("sequence", (listOf("290", "9999") + seq.take(8) + listOf("290", "9998") + seq.drop(8)).joinToString(" "))
            .putInt("cursor", 4).putInt("furthest", 6).commit()

        val g2 = restart()
        assertEquals(g.cardsequence, g2.cardsequence)
        assertEquals(3, g2.cursor_cardsequence)
        assertEquals(4, g2.furthest_cardsequence)
        assertEquals(1, g2.quizindex_option)
        assertFalse(g2.isstart())
        for (tid in listOf(290, 291)) {
            g2.ismissed_run(tid, 1)  // loads the table
            assertArrayEquals(g.tablestats.getValue(tid).cardflags, g2.tablestats.getValue(tid).cardflags)
        }
        val q = g2.quizes.list
        assertEquals(listOf(0, 0, 2, 1), q.take(4).map { it.completion })
        assertEquals(80, q[3].highscore)
        assertEquals(false, g2.ishints_option)
        assertEquals(false, g2.israndom_option)
        assertEquals(1, g2.repeatrate_option)
        assertEquals(2, g2.hardnessmode_option)
        assertEquals(15, g2.autofliptime_option)

        // Back from Levels (which loads the tables of the reviews), the finish screen's review
        // takes this quiz's misses alone: table 250 of the earlier level comes back inactive.
        assertFalse(g2.is_emptyreview(g2.get_quizindex(240)))  // review of all levels
        g2.review_sequence(q[1])
        assertEquals(listOf(OneCardRef(290, 2), OneCardRef(290, 3)), g2.cardsequence)

        // All quizzes done (-2, the end screen) comes back as well.
        g2.clear_sequence()
        g2.set_quizindex_option(-2)
        g2.save_sequence()
        val g3 = restart()
        assertEquals(-2, g3.quizindex_option)
        assertEquals(0, g3.cardsequence.size)
    }

    @Test
    fun marking_moves_cards_and_queues_repeats() {
        val g = app.fetchglobals()
        g.set_repeatrate_option(2)  // repeats 5 or more cards later
        startquiz(g, 0)  // North America: table 290
        val n = g.cardsequence.size

        assertFalse(mark(g, true, true))  // got it
        var f = flags(g, 290, 1)
        assertEquals(1, f.state)
        assertTrue(f.isdone_ever)
        assertFalse(f.ismissed_ever)
        assertTrue(mark(g, true, false))  // almost
        f = flags(g, 290, 2)
        assertEquals(3, f.state)
        assertTrue(f.ismissed_level && f.ismissed_run && f.ismissed_ever)
        assertTrue(mark(g, false, false))  // missed
        assertEquals(4, flags(g, 290, 3).state)
        assertFalse(mark(g, false, true))  // delete
        f = flags(g, 290, 4)
        assertEquals(0, f.state)
        assertTrue(f.isdeleted)
        assertEquals(n + 2, g.cardsequence.size)
        for (cid in 2..3) {
            val ref = OneCardRef(290, cid)
            assertEquals(2, g.cardsequence.count { it == ref })
            assertTrue(g.cardsequence.lastIndexOf(ref) > g.cursor_cardsequence)
        }

        // Got it on every card to the end: the almost card is done on its repeat, the missed one
        // goes to 3 and comes back once more.
        while (g.count_cardsleft() > 0) mark(g, true, true)
        assertEquals(3, g.cardsequence.count { it == OneCardRef(290, 3) })
        for (cid in listOf(1, 2, 3, 5)) assertEquals(1, flags(g, 290, cid).state)
        assertEquals(Globals.SuccessStats(n - 1, n - 3, 2, 2), g.countsuccess())

        // A rebuild leaves the deleted card out. With repeats off an almost is done at once and
        // queues nothing.
        g.set_repeatrate_option(0)
        startquiz(g, 0)
        assertEquals(n - 1, g.cardsequence.size)
        assertFalse(mark(g, true, false))
        f = flags(g, 290, 1)
        assertEquals(1, f.state)
        assertTrue(f.ismissed_level)
        assertEquals(n - 1, g.cardsequence.size)
    }

    @Test
    fun shadows_are_copied_both_ways() {
        val g = app.fetchglobals()
        // A card of the hard table 252 (Central America (H)) that shadows a card of the medium quiz.
        val medium = g.quizes.list[4].tidlist  // Central America (M): tables 250, 251
        val hard = (1..g.get_highestcid(252)).map { g.fetchcard(252, it)!! }
            .first { it.tid_shadow != 0 && medium.contains(it.tid_shadow.toString()) }
        val st = hard.tid_shadow
        val sc = hard.cid_shadow

        // Missed in the medium quiz: the hard quiz pulls it into its card.
        startquiz(g, 4)
        moveto(g, st, sc)
        mark(g, false, false)
        startquiz(g, 5)  // tables 252, 253
        var f = flags(g, 252, hard.cid)
        assertTrue(f.ismissed_run && f.ismissed_ever)
        assertFalse(f.ismissed_level)  // the new level starts clean
        assertEquals(2, f.state)

        // Got it on the hard card is written back to the card it shadows.
        moveto(g, 252, hard.cid)
        mark(g, true, true)
        f = flags(g, 252, hard.cid)
        assertEquals(1, f.state)
        assertTrue(f.isdone_ever)
        assertEquals(f.backtoint(), flags(g, st, sc).backtoint())
    }

    @Test
    fun review_and_mode2_take_the_missed_cards() {
        val g = app.fetchglobals()
        g.set_repeatrate_option(0)
        startquiz(g, 0)  // table 290
        mark(g, true, true)
        mark(g, false, false)  // 290/2 missed in the first run of the level
        startquiz(g, 0)  // the level again: 290/2 stays missed this run only
        mark(g, true, true)
        mark(g, true, true)
        mark(g, true, false)  // 290/3 almost
        while (g.count_cardsleft() > 0) mark(g, true, true)
        assertFalse(g.is_emptyreview(g.get_quizindex(35)))  // review of levels 1 to 3
        assertTrue(g.is_emptyreview(g.get_quizindex(90)))  // review of levels 5 to 8

        // The finish screen's review: mode 1 on the cards missed this level, which start anew.
        val level = listOf(OneCardRef(290, 3))
        g.review_sequence(g.quizes.list[0])
        assertEquals(1, g.mode_option)
        assertEquals(level, g.cardsequence)
        assertEquals(0, g.cursor_cardsequence)
        val f = flags(g, 290, 3)
        assertFalse(f.ismissed_level)
        assertEquals(2, f.state)
        mark(g, true, true)
        // Repeat in mode 1 replays the same review, after a restart too.
        g.review_sequence(g.quizes.list[0])
        assertEquals(level, g.cardsequence)
        g.save_sequence()
        val g2 = restart()
        g2.review_sequence(g2.quizes.list[0])
        assertEquals(level, g2.cardsequence)

        // A review quiz is mode 2 and takes the cards missed this run from all its tables.
        val ri = g.get_quizindex(35)
        g.clear_sequence()
        g.set_quizindex_option(ri)
        assertEquals(2, g.mode_option)
        g.build_quiz(g.quizes.list[ri])
        assertEquals(listOf(OneCardRef(290, 2), OneCardRef(290, 3)), g.cardsequence)
    }
}
