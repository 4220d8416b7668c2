package com.weldatro.quiz_flags

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Settings, opened from Main, keeps a setting that the card screen then uses and that a
 * restart brings back; opening it changes nothing, and its reset starts the quizzes over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication() as Globalcontainer

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): T {
        from.findViewById<View>(id).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return a
    }

    private fun resumebutton(mc: ActivityController<Main>): String {
        mc.pause().resume()
        return mc.get().findViewById<Button>(R.id.main_resume).text.toString()
    }

    private fun doneever(g: Globals) =
        g.tablestats.values.sumOf { ts -> (1..ts.highest).count { CardFlags(ts.getcardflags(it)).isdone_ever } }

    @Test
    fun repeatrateReachesCardAndSurvivesRestart_resetStartsOver() {
        val mc = Robolectric.buildActivity(Main::class.java).setup()
        val main = mc.get()
        val globals = app.fetchglobals()

        // The stored repeat rate (2) is shown; "never" is chosen.
        val settings = open(main, R.id.main_settings, Settings::class.java)
        val repeat = settings.findViewById<Spinner>(R.id.settings_repeatrate)
        assertEquals(2, repeat.selectedItemPosition)
        repeat.setSelection(0)
        idle()
        settings.findViewById<View>(R.id.settings_exit).performClick()
        assertTrue(settings.isFinishing)

        // A restart reads it back.
        val g = Globals()
        g.context = app
        g.setup()
        assertEquals(0, g.repeatrate_option)

        // The card screen shows the two scoring buttons of repeat rate 0; scoring one card is
        // progress.
        val card = open(main, R.id.main_resume, Card::class.java)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.backcard_gotit2).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.backcard_almost).visibility)
        card.findViewById<View>(R.id.card_showanswer).performClick()
        idle()
        card.findViewById<View>(R.id.backcard_gotit2).performClick()
        idle()
        assertEquals(1, globals.furthest_cardsequence)
        assertEquals("Resume", resumebutton(mc))

        // Opening Settings again shows "never" and, with nothing changed, keeps the progress.
        val again = open(mc.get(), R.id.main_settings, Settings::class.java)
        assertEquals(0, again.findViewById<Spinner>(R.id.settings_repeatrate).selectedItemPosition)
        assertEquals(1, globals.furthest_cardsequence)

        // The reset clears the cards' progress and the levels' scores, and starts at level 1.
        globals.finishquiz(100)  // as the finish screen of level 1 does
        assertEquals(1, doneever(globals))
        again.findViewById<View>(R.id.settings_reset).performClick()
        assertTrue(again.isFinishing)
        assertEquals("Start", resumebutton(mc))
        assertEquals(0, globals.quizindex_option)
        assertEquals(0, globals.quizes.list[0].completion)
        assertEquals(0, doneever(globals))
    }
}
