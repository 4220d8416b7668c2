/*
 * Checks the shipped quiz data by walking from the quiz list to its table ids, from each table's
 * index to the cards it holds, and from each card to every image name it carries, looking each up
 * through rrawlookup.
 */
package com.weldatro.quiz_flags

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DataTest {

    // Every table a quiz names loads from res/raw/tables with cards whose images all resolve,
    // and every flag image of R.raw is asked in some table.
    @Test
    fun quiz_tables_load_with_resolvable_images() {
        val globals = (RuntimeEnvironment.getApplication() as Globalcontainer).fetchglobals()
        val tables = globals.tables!!
        // Converted with toInt and gathered into a sorted set, so a table shared by several
        // quizzes is checked once.
        val tids = globals.quizes.list.flatMap { it.tidlist }.map { it.toInt() }.toSortedSet()
        val asked = mutableSetOf<String>()
        for (tid in tids) {
            val index = tables.fetchtableindex(tid)
            assertNotNull("table $tid", index)
            assertTrue("table $tid has cards", index!!.highestcid > 0)
            // Card ids run from 1 to highestcid; ids with no card in cardindex are skipped.
            for (cid in 1..index.highestcid) {
                if (!index.cardindex[cid]) continue
                val card = tables.fetchcard(tid, cid)!!
                val names = mutableListOf(card.question_image, card.answer_image)
                names.addAll(card.hints2.map { it.image })
                for (f in card.facts3) {
                    // A fact's image field holds ';'-separated parts; the first and third are
                    // image names, and a missing third part becomes "" and is not looked up.
                    val parts = f.image.split(";")
                    names.add(parts[0])
                    names.add(parts.getOrElse(2) { "" })
                }
                for (n in names) {
                    // An empty name means no image and is not checked.
                    if (n != "") assertNotEquals("$tid/$cid image $n", 0, rrawlookup(n))
                }
                asked.add(card.question_image)
            }
        }
        val flags = R.raw::class.java.fields.map { it.name }.filter { it.endsWith("_flag") }.toSet()
        // Subtracting "" drops cards with no question image before comparing.
        assertEquals(flags, asked - "")
    }
}
