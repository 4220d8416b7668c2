/*
 * Drives the card screen under Robolectric the way a user would. Each test opens Card through
 * Main's Start button, then clicks, taps or injects touches and advances the main looper's clock
 * so delayed work and slides finish before it asserts. The sequence, its cursor and the score live
 * in the application's Globals, so results are read there rather than only from views. The later
 * tests pin down Touchmask's hit rule, the auto-flip countdown and the layout used when the repeat
 * rate is 0.
 */
package com.weldatro.quiz_flags

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowUiAutomation

@RunWith(RobolectricTestRunner::class)
class CardTest {
    /**
     * A getter, so every read fetches whatever Globals the application holds at that moment,
     * including the changes Main and Card made.
     */
    private val g: Globals get() = (RuntimeEnvironment.getApplication() as Globalcontainer).fetchglobals()
    /**
     * The four answer-choice views; choice() searches them by comparing each text with the card's
     * answer.
     */
    private val hints = intArrayOf(R.id.card_hints1, R.id.card_hints2, R.id.card_hints3, R.id.card_hints4)

    /**
     * Moves the main looper's clock forward by ms and runs each posted task that falls due in that
     * span; timers, flips and slides only progress through this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Card as Main starts it: Main launched, Start tapped, the started intent followed, Main covered.
    private fun card(): Card {
        val mc = Robolectric.buildActivity(Main::class.java).setup()
        mc.get().findViewById<View>(R.id.main_resume).performClick()
        // The intent Main itself started, so Card gets exactly the extras Main sets.
        val i = shadowOf(mc.get()).nextStartedActivity
        // Main leaves the foreground before Card is built, in the order a real launch gives.
        mc.pause().stop()
        val a = Robolectric.buildActivity(Card::class.java, i).setup().get()
        // Runs what Card posted while starting, so the first card is in place before any view is
        // read.
        idle(100)
        return a
    }

    private fun v(a: Activity, id: Int) = a.findViewById<View>(id)
    private fun txt(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = v(a, id).visibility == View.VISIBLE
    private fun click(a: Activity, id: Int) {
        // performClick returns true only when a click listener ran, so this also fails on a view
        // that ignores clicks; the two seconds let any flip or slide end.
        assertTrue(v(a, id).performClick())
        idle(2000)
    }
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Sent straight to the view in its own coordinates, bypassing the window, with the up 50
        // ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(2000)
    }
    // A finger on the screen: the touch reaches the window only while it takes touches.
    private fun usertap(a: Activity, id: Int) {
        v(a, id).requestRectangleOnScreen(Rect(0, 0, v(a, id).width, v(a, id).height), true)  // scrolled to
        val xy = IntArray(2)
        // Injected events use screen coordinates, so the target is the view's screen origin plus
        // half its size; a 200×100 view at (40, 300) is hit at (140, 350).
        v(a, id).getLocationOnScreen(xy)
        val x = xy[0] + v(a, id).width / 2.0f
        val y = xy[1] + v(a, id).height / 2.0f
        val t = SystemClock.uptimeMillis()
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // No idle here, unlike tap(): the caller controls the timing so a second tap can land
        // mid-slide.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }
    /**
     * The key the sequence stores, compared by equality to find a card's copies and positions.
     */
    private fun ref(c: OneCard) = OneCardRef(c.tid, c.cid)
    /**
     * A card put back for another try is counted twice.
     */
    private fun copies(c: OneCard) = g.cardsequence.count { it == ref(c) }
    /**
     * right = true picks the first choice whose text equals the answer, right = false the first
     * that differs; first() throws NoSuchElementException if none matches.
     */
    private fun choice(a: Card, right: Boolean) = hints.first { (txt(a, it) == a.onecard!!.answer_text) == right }

    @Test
    fun answerbychoice_rightscores_wrongdimsandturns() {
        val a = card()
        val c1 = a.onecard!!
        // Choices start fully transparent.
        assertEquals(0.0f, v(a, R.id.card_hints1).alpha)
        // A tap on the flag opens the choices (no mask is loaded).
        val tv = v(a, R.id.card_maintouch)
        // With no mask loaded, a tap anywhere on the flag is expected to reveal the choices rather
        // than score.
        tap(tv, tv.width / 2.0f, tv.height / 2.0f)
        assertEquals(1.0f, v(a, R.id.card_hints1).alpha)
        click(a, choice(a, true))
        assertEquals("Excellent!", txt(a, R.id.card_good))
        // One right answer: done goes to 1 and the cursor from 0 to 1, so a different card is
        // shown.
        assertEquals(1, g.getscore().done1)
        assertEquals(1, g.cursor_cardsequence)
        assertFalse(ref(c1) == ref(a.onecard!!))

        // Reveals the choices of the second card through their background view.
        click(a, R.id.card_hintsbg)
        val right = choice(a, true)
        val wrong = choice(a, false)
        click(a, wrong)
        // A wrong choice dims only itself to 0.2, keeps the right one at full opacity and turns
        // the card to its back, which shows the answer.
        assertEquals(0.2f, v(a, wrong).alpha)
        assertEquals(1.0f, v(a, right).alpha)
        assertTrue(shown(a, R.id.backcard_full))
        assertFalse(shown(a, R.id.card_full))
        assertEquals(a.onecard!!.answer_text, txt(a, R.id.backcard_answer))
    }

    @Test
    fun ownup_nextscoresmissedoralmost_andthecardcomesback() {
        val a = card()
        // Taken before the loop to show that each own-up answer appends exactly one copy.
        val size = g.cardsequence.size
        for ((button, word) in listOf(R.id.card_hintsdk to "I had no idea", R.id.card_hintsalmost to "I nearly had it")) {
            val c = a.onecard!!
            click(a, R.id.card_hintsbg)
            // Checked with endsWith, so only the end of each label is pinned.
            assertTrue(txt(a, button).endsWith(word))
            click(a, button)
            assertTrue(shown(a, R.id.backcard_full))
            assertTrue(shown(a, R.id.backcard_next))
            // After owning up, only Next is offered; none of the scoring buttons show.
            assertFalse(shown(a, R.id.backcard_gotit) || shown(a, R.id.backcard_almost) || shown(a, R.id.backcard_missed))
            click(a, R.id.backcard_next)
            assertEquals(2, copies(c))
            // Two copies now, the later one past the cursor, so the card comes back later in the
            // run.
            assertTrue(g.cardsequence.lastIndexOf(ref(c)) > g.cursor_cardsequence)
        }
        // Two own-ups: the sequence grew by 2, both count as missed and none as done.
        assertEquals(size + 2, g.cardsequence.size)
        assertEquals(2, g.getscore().missed1)
        assertEquals(0, g.getscore().done1)
    }

    @Test
    fun flipandscore_showanswer_rotate_gotitalmostmissed() {
        val a = card()
        val c1 = a.onecard!!
        // Calls the configuration callback directly with the unchanged configuration; the back's
        // labels must still be set afterwards.
        a.onConfigurationChanged(a.resources.configuration)  // the device turns
        // The leading space and newline are part of the expected label.
        assertEquals(" \nGot it", txt(a, R.id.backcard_gotit))
        click(a, R.id.card_showanswer)
        assertEquals(c1.answer_text, txt(a, R.id.card_answer))
        assertTrue(shown(a, R.id.backcard_full))
        assertFalse(shown(a, R.id.card_full))
        // With the default repeat rate the three-way buttons show, while the two-way ones and Next
        // stay hidden.
        for (id in intArrayOf(R.id.backcard_gotit, R.id.backcard_almost, R.id.backcard_missed)) assertTrue(shown(a, id))
        for (id in intArrayOf(R.id.backcard_gotit2, R.id.backcard_missed2, R.id.backcard_next)) assertFalse(shown(a, id))

        // Turning back to the front neither scores nor moves on: the same card is shown.
        click(a, R.id.backcard_left)
        assertTrue(shown(a, R.id.card_full))
        assertFalse(shown(a, R.id.backcard_full))
        assertEquals(ref(c1), ref(a.onecard!!))

        val size = g.cardsequence.size
        // Got it, almost, missed in turn: the cursor goes from 0 to 3, done is 1, missed is 2
        // (almost counts as missed), and the two not known each add a copy, hence size + 2.
        for (id in intArrayOf(R.id.backcard_gotit, R.id.backcard_almost, R.id.backcard_missed)) {
            click(a, R.id.card_showanswer)
            click(a, id)
        }
        assertEquals(3, g.cursor_cardsequence)
        assertEquals(1, g.getscore().done1)
        assertEquals(2, g.getscore().missed1)
        assertEquals(size + 2, g.cardsequence.size)

        // A second tap while the card slides away scores nothing.
        click(a, R.id.card_showanswer)
        ShadowChoreographer.setPaused(true)  // frames come with the clock, so the slide takes its time
        // Two taps 50 ms apart, the second landing while the slide is still running.
        usertap(a, R.id.backcard_gotit)
        idle(50)
        usertap(a, R.id.backcard_gotit)
        ShadowChoreographer.setPaused(false)
        idle(2000)
        // Only one more card passed and only one more done: the second tap had no effect.
        assertEquals(4, g.cursor_cardsequence)
        assertEquals(2, g.getscore().done1)
    }

    @Test
    fun readtheback_linksopenthebrowser_factimagezooms() {
        val a = card()
        val c = a.onecard!!
        click(a, R.id.card_showanswer)
        // The label shows the decoded title, so a title holding %C3%B4 reads ô here, while the URL
        // below keeps the raw title.
        assertEquals("Wikipedia: " + percentdecode(c.nwiki), txt(a, R.id.backcard_link1))
        assertEquals("Facts", txt(a, R.id.backcard_facts0))
        val tl = a.findViewById<TableLayout>(R.id.backcard_factstable)
        assertEquals(c.facts3[0].text, tl.findViewById<TextView>(R.id.factrowa_text).text.toString())
        for ((id, title) in listOf(R.id.backcard_link1 to c.nwiki, R.id.backcard_link2 to c.vwiki)) {
            click(a, id)
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            // The raw, still-encoded title goes into the URL.
            assertEquals("https://en.m.wikipedia.org/wiki/" + title, i.dataString)
        }

        val image = tl.findViewById<ImageView>(R.id.factrowb_image)
        assertTrue(image.drawable != null)
        assertTrue(image.performClick())
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Zoomimage::class.java.name, i.component!!.className)
        // The fact's image field is split on ';' and its third part is the name passed to the zoom
        // screen.
        assertEquals(c.facts3[1].image.split(";")[2], i.getStringExtra("image"))

        val z = Robolectric.buildActivity(Zoomimage::class.java, i).setup().get()
        idle(100)
        val tv = z.findViewById<TouchView>(R.id.zoomimage_maintouch)
        val d = z.resources.getDrawable(rrawlookup(i.getStringExtra("image")!!))
        // The zoom view keeps the image's aspect ratio in integer arithmetic: a 100×60 drawable
        // shown 300 wide gives a height of 300 * 60 / 100 = 180.
        assertEquals(tv.width * d.intrinsicHeight / d.intrinsicWidth, tv.height)
        assertTrue(tv.height > 0)
        click(z, R.id.zoomimage_exit)
        assertTrue(z.isFinishing)
    }

    private fun drawn(pv: View): String {
        val canvas = Canvas()
        pv.draw(canvas)
        // Collects every text drawn, in order, so percentages and titles can be found after the
        // shadow's description of the drawing calls.
        val texts = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        return ShadowCanvas.visualize(canvas) + texts
    }

    @Test
    fun progress_showsscoreandstreak_timershowsseconds() {
        // Set before card() so the timer is already on when Card starts.
        g.set_istimer_option(true)
        val a = card()
        idle(2000)
        // After two seconds the title ends with the elapsed seconds.
        assertEquals(a.onecard!!.question_text + " ? 2", txt(a, R.id.card_title))
        val pv = v(a, R.id.card_progress)
        // Five empty stars before any answer, and no percentage yet.
        assertEquals(5, Regex("drawable/starline").findAll(drawn(pv)).count())
        assertFalse(drawn(pv).contains("%"))

        click(a, R.id.card_showanswer)
        click(a, R.id.backcard_gotit)
        val s = drawn(pv)
        // One right answer gives one full star and four empty ones, and 100% since every answered
        // card was right.
        assertEquals(1, Regex("drawable/star\n").findAll(s).count())
        assertEquals(4, Regex("drawable/starline").findAll(s).count())
        assertTrue(s.endsWith("[100%]"))
        val canvas = Canvas()
        pv.draw(canvas)
        // The bar's fill (the second rect) is 100/cards of the bar's width.
        val bar = shadowOf(canvas).getDrawnRect(0)
        val fill = shadowOf(canvas).getDrawnRect(1)
        // The fill's width is 100 / total percent of the bar's: with 20 cards, 5 percent; the 0.01
        // tolerance absorbs float error.
        assertEquals((bar.right - bar.left) * (100 / g.getscore().total) / 100, fill.right - fill.left, 0.01f)
    }

    // Rules the card screen rests on.

    private fun png(w: Int, h: Int, opaquebelowx: Int): ByteArrayInputStream {
        // A w×h ARGB image starts fully transparent; columns 0 until opaquebelowx become opaque
        // black, so png(4, 2, 2) has x 0–1 opaque and x 2–3 clear.
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until opaquebelowx) for (y in 0 until h) img.setRGB(x, y, 0xFF000000.toInt())
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return ByteArrayInputStream(out.toByteArray())
    }

    @Test
    fun touchmask_decidesafrontimagetap() {
        val m = Touchmask()
        // A fresh Touchmask holds no bitmap, so every point misses.
        assertFalse(m.isin(0.0f, 0.0f))
        m.tryload(png(4, 2, 2))
        assertTrue(m.isactive)
        // (1, 1) falls in the opaque half, (3, 1) in the clear half, and (5, 1) lies beyond the
        // 4-pixel width.
        assertTrue(m.isin(1.0f, 1.0f))
        assertFalse(m.isin(3.0f, 1.0f))
        assertFalse(m.isin(5.0f, 1.0f))
        // Clearing isactive turns hits off without dropping the bitmap.
        m.isactive = false
        assertFalse(m.isin(1.0f, 1.0f))

        // On the card: a mask over the flag's left half. Inside scores the card, outside turns it.
        val a = card()
        val tv = v(a, R.id.card_maintouch)
        for (inside in listOf(true, false)) {
            val d = a.resources.getDrawable(rrawlookup(a.onecard!!.question_image))
            // The mask matches the flag drawable's size, with its left half opaque.
            a.touchmask.tryload(png(d.intrinsicWidth, d.intrinsicHeight, d.intrinsicWidth / 2))
            // A quarter of the view width lands in the opaque half, three quarters in the clear
            // half.
            tap(tv, tv.width * (if (inside) 0.25f else 0.75f), tv.height / 2.0f)
            // Still 1 after both taps: only the inside tap scored, and the outside one turned the
            // card instead.
            assertEquals(1, g.getscore().done1)
            assertEquals(!inside, shown(a, R.id.backcard_full))
        }
    }

    @Test
    fun timer_autoflipcountsdownthenturns() {
        // Auto-flip after 5 seconds, set before the card opens.
        g.set_autofliptime_option(5)
        val a = card()
        val q = a.onecard!!.question_text
        idle(2000)
        // No countdown shows at 2 seconds; it shows 3 at 3 seconds, and by 7 seconds the card has
        // turned.
        assertEquals("$q ?", txt(a, R.id.card_title))
        idle(1000)
        assertEquals("$q ? 3", txt(a, R.id.card_title))
        idle(4000)
        assertTrue(shown(a, R.id.backcard_full))
    }

    @Test
    fun repeatrate0_twobuttons_andmissedcardsdonotcomeback() {
        // Repeat rate 0 selects the two-button layout on both sides of the card.
        g.set_repeatrate_option(0)
        val a = card()
        click(a, R.id.card_hintsbg)
        assertTrue(txt(a, R.id.card_hintsdk).endsWith("I didn't know"))
        assertFalse(shown(a, R.id.card_hintsalmost))
        click(a, R.id.card_showanswer)
        for (id in intArrayOf(R.id.backcard_gotit2, R.id.backcard_missed2)) assertTrue(shown(a, id))
        for (id in intArrayOf(R.id.backcard_gotit, R.id.backcard_almost, R.id.backcard_missed)) assertFalse(shown(a, id))
        val c = a.onecard!!
        click(a, R.id.backcard_missed2)
        // A missed card is not queued again: it appears once and the cursor simply moves to 1.
        assertEquals(1, copies(c))
        assertEquals(1, g.cursor_cardsequence)
    }
}
