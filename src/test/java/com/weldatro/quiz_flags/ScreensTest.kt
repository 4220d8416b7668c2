/*
 * Tests four screens reached from Main's buttons: the country catalog with its detail screen, the
 * quiz catalog, feedback and attribution. Each test builds Main, clicks a button, and follow takes
 * the intent Robolectric recorded for that click, checks its target class, builds that activity
 * with the same intent and runs the main looper so delayed work is done before views are read. The
 * catalog tests walk one level deeper the same way, from a table row to Catalogitem. Exits are
 * checked by clicking the exit view and asserting the activity is finishing.
 */
package com.weldatro.quiz_flags

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The catalog, the quiz catalog, feedback and attribution screens, each opened from Main's button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScreensTest {

    // Clicks v and opens the activity that the click started, which must be cls.
    private fun <T : Activity> follow(from: Activity, v: View, cls: Class<T>): T {
        v.performClick()
        // Under Robolectric a click only records the intent; popping it here lets the test build
        // the target activity itself.
        val intent = shadowOf(from).nextStartedActivity
        // The intent must be explicit; an implicit intent has a null component and fails here.
        assertEquals(cls.name, intent.component!!.className)
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        // Runs tasks posted to the main looper with delays up to two seconds, so rows and images
        // exist before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return a
    }

    private fun <T : Activity> fromMain(id: Int, cls: Class<T>): T {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        return follow(main, main.findViewById(id), cls)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun assertExits(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun catalogListsEachCountryOnce_rowOpensDetailWithLinks() {
        val catalog = fromMain(R.id.main_catalog, Catalog::class.java)
        val tl = catalog.findViewById<TableLayout>(R.id.catalog_tablelayout)
        // 222 countries; each first comes in a flag-to-name table: flag image and name.
        val names = (0 until tl.childCount).map { text(tl.getChildAt(it), R.id.catalogrowc_text) }
        // Equal sizes of the set and the list mean no country name appears twice.
        assertEquals(222, names.toSet().size)
        assertEquals(222, names.size)
        val row = tl.getChildAt(0)
        assertEquals("1", text(row, R.id.catalogrowc_index))
        assertEquals("Morocco", names[0])
        assertNotNull(row.findViewById<ImageView>(R.id.catalogrowc_image).drawable)

        // Clicking a row starts Catalogitem for that row's country.
        val item = follow(catalog, row, Catalogitem::class.java)
        assertEquals("Which country", text(item.window.decorView, R.id.catalogitem_title))
        assertEquals("Morocco", text(item.window.decorView, R.id.catalogitem_answer))
        val facts = item.findViewById<TableLayout>(R.id.catalogitem_factstable)
        // Morocco's facts table holds two rows, the first being the capital.
        assertEquals(2, facts.childCount)
        assertEquals("Capital: Rabat", text(facts.getChildAt(0), R.id.factrowa_text))
        assertEquals("Wikipedia: Morocco", text(item.window.decorView, R.id.catalogitem_link1))
        assertEquals("Wikipedia: Flag_of_Morocco", text(item.window.decorView, R.id.catalogitem_link2))
        // The first link starts a view intent for the country's mobile Wikipedia page.
        item.findViewById<View>(R.id.catalogitem_link1).performClick()
        val browse = shadowOf(item).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://en.m.wikipedia.org/wiki/Morocco", browse.dataString)
        assertExits(item, R.id.catalogitem_exit)
        // Exits the detail first, then the catalog beneath it.
        assertExits(catalog, R.id.catalog_exit)
    }

    @Test
    fun quizCatalogListsTheCardsOfTheCurrentQuiz() {
        // The first start makes level 1 current: North America, table 290, 11 countries.
        val catalog = fromMain(R.id.main_catalogquiz, Catalogquiz::class.java)
        val tl = catalog.findViewById<TableLayout>(R.id.catalogquiz_tablelayout)
        // Eleven rows, one per card of the current quiz.
        assertEquals(11, tl.childCount)
        assertEquals("Canada", text(tl.getChildAt(0), R.id.catalogrowc_text))
        assertEquals("11", text(tl.getChildAt(10), R.id.catalogrowc_index))
        // The second row, index 1, opens the detail of United States.
        val item = follow(catalog, tl.getChildAt(1), Catalogitem::class.java)
        assertEquals("United States", text(item.window.decorView, R.id.catalogitem_answer))
        assertExits(catalog, R.id.catalogquiz_exit)
    }

    @Test
    fun feedbackLinkOpensTheAppsStorePage() {
        val feedback = fromMain(R.id.main_feedback, Feedback::class.java)
        feedback.findViewById<View>(R.id.feedback_link).performClick()
        val intent = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The market scheme opens the store page of this package's id.
        assertEquals("market://details?id=com.weldatro.quiz_flags", intent.dataString)
        assertExits(feedback, R.id.feedback_exit)
    }

    @Test
    fun attributionShowsTheCredits() {
        val attribution = fromMain(R.id.main_attribution, Attribution::class.java)
        // Read relative to the working directory, so the test must run from the module root to
        // find the raw resource.
        val credits = File("src/main/res/raw/attribution").readText()
        assertEquals(credits, text(attribution.window.decorView, R.id.attribution_text))
        assertExits(attribution, R.id.attribution_exit)
    }
}
