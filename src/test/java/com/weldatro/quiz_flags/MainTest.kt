/*
 * Drives Main, Levels and the finish and end screens under Robolectric. Each test sets options,
 * quiz progress and scores straight on the application's Globals instead of playing cards. playall
 * stands in for a finished run by marking every queued card and moving the cursor past the end,
 * and pause then resume makes Main show the new state. A @Before hook sets repeat rate 0 for every
 * test.
 */
package com.weldatro.quiz_flags

import android.app.Activity
import android.graphics.Paint
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainTest {
    private val g: Globals get() = (RuntimeEnvironment.getApplication() as Globalcontainer).fetchglobals()
    /**
     * Read through the getter each time, so changes made on Globals show here.
     */
    private val qs get() = g.quizes.list

    private fun main() = Robolectric.buildActivity(Main::class.java).setup()
    private fun txt(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Fails if the view had no click listener.
     */
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next one started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    private fun cardopened(a: Activity) = assertEquals(Card::class.java.name, started(a).component!!.className)

    // Scores the sequence as Card would (the first `missed` missed, the rest known), cursor at the end.
    private fun playall(missed: Int) {
        // Both flags are false for the first missed entries and true for the rest: missed = 1 over
        // 5 cards marks index 0 false and indices 1–4 true.
        g.cardsequence.forEachIndexed { i, r -> g._markcard(r.tid, r.cid, i >= missed, i >= missed) }
        // A cursor equal to the size leaves no card to play, which Main is expected to show as the
        // finish screen on its next resume.
        g.cursor_cardsequence = g.cardsequence.size
    }

    @Before
    fun norepeats() = g.set_repeatrate_option(0)

    @Test
    fun start_showsthecurrentquiz() {
        val m = main()
        val a = m.get()
        assertTrue(txt(a, R.id.main_banner).startsWith("This app helps you learn country flags. "))
        val ls = a.findViewById<TextView>(R.id.main_levelstr).text as Spanned
        assertEquals("Level 1:", ls.toString())
        // Exactly one underline span, over characters 0 to 7, so "Level 1" is underlined and the
        // colon is not.
        val u = ls.getSpans(0, ls.length, UnderlineSpan::class.java).single()
        assertEquals(0 to 7, ls.getSpanStart(u) to ls.getSpanEnd(u))
        assertEquals("North America, easy mode", txt(a, R.id.main_quiztitle))
        assertNotNull(a.findViewById<ImageView>(R.id.main_image).drawable)
        assertEquals(qs[0].instructions, txt(a, R.id.main_quizinst))
        assertFalse(shown(a, R.id.main_quizinst2))
        assertEquals("Start", txt(a, R.id.main_resume))

        g.right_cursor()  // one card passed in Card
        // Resuming makes Main read the moved cursor, so Start becomes Resume.
        m.pause().resume()
        assertEquals("Resume", txt(m.get(), R.id.main_resume))
    }

    @Test
    fun play_startandimageopencardonthesequence() {
        val a = main().get()
        click(a, R.id.main_resume)
        val i = started(a)
        assertEquals(Card::class.java.name, i.component!!.className)
        // A fresh start queues as many entries as table 290's highest cid, all from that table.
        assertEquals(g.get_highestcid(290), g.cardsequence.size)
        assertTrue(g.cardsequence.all { it.tid == 290 })
        assertFalse(Robolectric.buildActivity(Card::class.java, i).setup().get().isFinishing)

        g.right_cursor()
        val seq = g.cardsequence.toList()
        click(a, R.id.main_image)  // Resume keeps the sequence and its place
        cardopened(a)
        // The same sequence and a cursor of 1 after the image click.
        assertEquals(seq, g.cardsequence)
        assertEquals(1, g.cursor_cardsequence)
    }

    @Test
    fun finish_showsresultandbuttons() {
        val m = main()
        // Taken before playing, to compare with the run Repeat builds.
        val n = g.cardsequence.size
        playall(0)
        m.pause().resume()
        var a = m.get()
        assertEquals("North America, easy mode", txt(a, R.id.finish_banner))
        assertEquals("Perfect! You didn't miss any!", txt(a, R.id.finish_stats))
        assertFalse(shown(a, R.id.finish_review))
        assertTrue(shown(a, R.id.finish_repeat) && shown(a, R.id.finish_exit) && shown(a, R.id.finish_upsell))
        assertEquals(qs[0].upsell, txt(a, R.id.finish_upsell))
        assertEquals("Optional level: US-Similar", txt(a, R.id.finish_bonus))
        // No misses: Review is hidden, and the quiz records completion 1 with a high score of 100.
        assertEquals(1 to 100, qs[0].completion to qs[0].highscore)

        click(a, R.id.finish_repeat)
        cardopened(a)
        // Repeat queues the same n cards again and puts the cursor back at 0.
        assertEquals(n to 0, g.cardsequence.size to g.cursor_cardsequence)

        playall(1)
        m.pause().resume()
        a = m.get()
        // Integer division with one of n missed: n = 10 gives 90% and n = 3 gives 66%.
        assertTrue(txt(a, R.id.finish_stats).contains("${(n - 1) * 100 / n}% correctly"))
        assertTrue(shown(a, R.id.finish_review))
        click(a, R.id.finish_review)
        cardopened(a)
        // Review sets mode_option to 1 with a sequence holding just the one missed card.
        assertEquals(1 to 1, g.mode_option to g.cardsequence.size)
        m.pause().resume()
        assertTrue(shown(m.get(), R.id.main_quizinst2))
        assertEquals("Reviewing missed questions", txt(m.get(), R.id.main_quizinst2))

        playall(0)
        m.pause().resume()
        click(m.get(), R.id.finish_bonus)
        // The bonus button moves the quiz index to 2 and leaves review mode, so the second
        // instruction line hides.
        assertEquals(2, g.quizindex_option)
        assertEquals("US-Similar", txt(m.get(), R.id.main_quiztitle))
        assertFalse(shown(m.get(), R.id.main_quizinst2))
    }

    @Test
    fun theend_offersrestarts() {
        g.set_quizindex_option(72)  // 26. All countries, the last easy level
        // build_quiz queues the cards of quiz 72, so playall finishes the last easy level.
        g.build_quiz(qs[72])
        playall(0)
        val m = main()
        // The last easy level offers no bonus.
        assertFalse(shown(m.get(), R.id.finish_bonus))
        click(m.get(), R.id.finish_exit)
        var a = m.get()
        assertEquals("Flags Quiz", txt(a, R.id.theend_banner))
        assertTrue(shown(a, R.id.theend_mediumtext) && shown(a, R.id.theend_mediumbutton))
        assertEquals(g.mediummodestring, txt(a, R.id.theend_mediumtext))
        assertFalse(shown(a, R.id.theend_hardtext) || shown(a, R.id.theend_hardbutton))

        click(a, R.id.theend_mediumbutton)
        // Medium mode is hardness 2 and starts again from quiz index 1.
        assertEquals(2 to 1, g.hardnessmode_option to g.quizindex_option)
        assertEquals("North America, medium difficulty", txt(m.get(), R.id.main_quiztitle))

        g.set_quizindex_option(-2)  // every medium level done
        m.pause().resume()
        a = m.get()
        assertFalse(shown(a, R.id.theend_mediumtext) || shown(a, R.id.theend_mediumbutton))
        assertTrue(shown(a, R.id.theend_hardtext) && shown(a, R.id.theend_hardbutton))
        assertEquals(g.hardmodestring, txt(a, R.id.theend_hardtext))
        click(a, R.id.theend_hardbutton)
        // Hard mode is hardness 4, again from index 1.
        assertEquals(4 to 1, g.hardnessmode_option to g.quizindex_option)

        g.set_quizindex_option(-2)
        m.pause().resume()
        a = m.get()
        assertFalse(shown(a, R.id.theend_mediumbutton) || shown(a, R.id.theend_hardbutton))
        click(a, R.id.theend_exit)
        // With no harder mode left, Exit changes neither hardness nor index, and Main offers
        // Start.
        assertEquals(4 to 1, g.hardnessmode_option to g.quizindex_option)
        assertEquals("Start", txt(m.get(), R.id.main_resume))
    }

    @Test
    fun levels_showtilesandpickone() {
        // Progress is set straight on the quiz objects before Levels opens.
        qs[0].completion = 1
        qs[0].highscore = 85
        qs[3].completion = 2
        val m = main()
        click(m.get(), R.id.main_levels)
        val lv = Robolectric.buildActivity(Levels::class.java, started(m.get())).setup().get()
        assertFalse(shown(lv, R.id.levels_hardnesstitle))
        // Tiles ll10, ll300 and ll20 show at hardness 1, while ll11 and ll21 stay hidden.
        assertTrue(shown(lv, R.id.levels_ll10) && shown(lv, R.id.levels_ll300) && shown(lv, R.id.levels_ll20))
        assertFalse(shown(lv, R.id.levels_ll11) || shown(lv, R.id.levels_ll21))
        assertEquals("1. North America", txt(lv, R.id.levels_text10))
        assertEquals("Bonus\nlevel 1 US-Similar", txt(lv, R.id.levels_text300))
        val border = lv.findViewById<View>(R.id.levels_ll10).background
        // Tile 10 reflects qs[0]'s completion 1 with the twoborder frame, a check and "85 %"; tile
        // 20 shows "skipped" and no frame, matching qs[3]'s completion 2.
        assertEquals(R.drawable.twoborder, shadowOf(border).createdFromResId)
        assertNull(lv.findViewById<View>(R.id.levels_ll20).background)
        assertNotNull(lv.findViewById<ImageView>(R.id.levels_check10).drawable)
        assertEquals("85 %", txt(lv, R.id.levels_score10))
        assertEquals("skipped", txt(lv, R.id.levels_score20))
        // a review with nothing missed: n/a, struck through, not clickable
        assertEquals("n/a", txt(lv, R.id.levels_score35))
        val t35 = lv.findViewById<TextView>(R.id.levels_text35)
        assertTrue(t35.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // performClick returns false because the struck-through tile has no click listener.
        assertFalse(t35.performClick())

        click(lv, R.id.levels_text20)
        // Picking a tile closes Levels, and Main then shows that quiz.
        assertTrue(lv.isFinishing)
        m.pause().resume()
        assertEquals("Central America, easy mode", txt(m.get(), R.id.main_quiztitle))

        g.set_hardnessmode_option(2)
        // Built without an intent after switching to hardness 2, so the medium tiles show and the
        // easy ones hide.
        val lv2 = Robolectric.buildActivity(Levels::class.java).setup().get()
        assertEquals("(M): Medium difficulty mode", txt(lv2, R.id.levels_hardnesstitle))
        assertTrue(shown(lv2, R.id.levels_ll11) && shown(lv2, R.id.levels_ll21))
        assertFalse(shown(lv2, R.id.levels_ll10) || shown(lv2, R.id.levels_ll22))
    }

    @Test
    fun nextquiz_upsell_review_rules() {
        // A level with no cards left is skipped and marked so; a bonus on the way is not.
        for (cid in 1..g.get_highestcid(290)) g._markcard(290, cid, false, true)
        // With every card of table 290 marked, Main moves from quiz 0 to quiz 3: quiz 0 gets
        // completion 2 and the bonus quiz 2 between them stays at 0.
        val m = main()
        assertEquals(3, g.quizindex_option)
        assertEquals(2 to 0, qs[0].completion to qs[2].completion)

        // The next quiz is a level: no bonus. Upsell goes to the harder variant of the level.
        playall(0)
        m.pause().resume()
        assertFalse(shown(m.get(), R.id.finish_bonus))
        click(m.get(), R.id.finish_upsell)
        // Upsell from easy quiz 3 goes to index 4 with mode 0.
        assertEquals(4 to 0, g.quizindex_option to g.mode_option)
        assertEquals("Central America, medium difficulty", txt(m.get(), R.id.main_quiztitle))

        // Next level skips the quizzes of other hardness.
        playall(0)
        m.pause().resume()
        click(m.get(), R.id.finish_exit)
        assertEquals("South America, easy mode", txt(m.get(), R.id.main_quiztitle))

        // A review quiz (mode 2) never offers a review of its misses.
        g._markcard(250, 1, false, false)
        g.set_quizindex_option(8)
        g.build_quiz(qs[8])
        assertEquals(listOf(OneCardRef(250, 1)), g.cardsequence)
        playall(1)
        m.pause().resume()
        // One card, missed: 0%.
        assertEquals("You answered 0% correctly.", txt(m.get(), R.id.finish_stats))
        // A review quiz hides both Review and Upsell.
        assertFalse(shown(m.get(), R.id.finish_review) || shown(m.get(), R.id.finish_upsell))
    }
}
