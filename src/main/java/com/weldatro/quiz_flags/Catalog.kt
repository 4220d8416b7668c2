package com.weldatro.quiz_flags

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

/**
 * Adds the card's row to the table, from the catalogrow layout that fits what the card holds:
 * a text and a text, a text and an image, an image and a text, or an image and an image. A tap on
 * the row opens the card in Catalogitem. Catalog and Catalogquiz share this.
 */
fun addcatalogrow(a: Activity, globals: Globals, tl: TableLayout, index: Int, card: OneCard) {
    val vi = LayoutInflater.from(a)
    val isquestionimage = card.question_image.isNotEmpty()
    val isanswerimage = card.answer_image.isNotEmpty()
    val view: View

    if (!isquestionimage && !isanswerimage) {
        view = vi.inflate(R.layout.catalogrowa, tl, false)
        view.findViewById<TextView>(R.id.catalogrowa_index).setText(index.toString())
        view.findViewById<TextView>(R.id.catalogrowa_text1).setText(card.question_text)
        view.findViewById<TextView>(R.id.catalogrowa_text2).setText(card.answer_text)
    } else if (!isquestionimage) {
        view = vi.inflate(R.layout.catalogrowb, tl, false)
        view.findViewById<TextView>(R.id.catalogrowb_index).setText(index.toString())
        view.findViewById<TextView>(R.id.catalogrowb_text).setText(card.question_text)
        setrowimage(view.findViewById(R.id.catalogrowb_image), card.answer_image)
    } else if (!isanswerimage) {
        view = vi.inflate(R.layout.catalogrowc, tl, false)
        view.findViewById<TextView>(R.id.catalogrowc_index).setText(index.toString())
        setrowimage(view.findViewById(R.id.catalogrowc_image), card.question_image)
        view.findViewById<TextView>(R.id.catalogrowc_text).setText(card.answer_text)
    } else {
        view = vi.inflate(R.layout.catalogrowd, tl, false)
        view.findViewById<TextView>(R.id.catalogrowd_index).setText(index.toString())
        setrowimage(view.findViewById(R.id.catalogrowd_image1), card.question_image)
        setrowimage(view.findViewById(R.id.catalogrowd_image2), card.answer_image)
    }

    view.setOnClickListener {
        globals.set_catalogcursor(card.tid, card.cid)
        val i = Intent()
        i.setClass(a, Catalogitem::class.java)
        a.startActivity(i)
    }

    tl.addView(view)
}

private fun setrowimage(iv: ImageView, name: String) {
    val resid = rrawlookup(name)
    if (resid != 0) iv.setImageResource(resid)
}

/**
 * Every country of the app once: the first card of each country (by its nwiki title) in the
 * tables of allstacktids, leaving out cards that shadow another card.
 */
class Catalog : Activity() {

    lateinit var globals: Globals

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        globals = (applicationContext as Globalcontainer).fetchglobals()

        setContentView(R.layout.catalog)

        setviewclick(this, R.id.catalog_exit, { finish() })

        val tl = findViewById<TableLayout>(R.id.catalog_tablelayout)
        val listed = mutableSetOf<String>()
        var index = 0
        for (tid in globals.allstacktids) {
            // An unknown table gives -1, and the loop is empty.
            val highest = globals.get_highestcid(tid)
            for (cid in 1..highest) {
                val card = globals.fetchcard(tid, cid) ?: continue
                if (card.tid_shadow != 0) continue
                if (!listed.add(card.nwiki)) continue
                index++
                addcatalogrow(this, globals, tl, index, card)
            }
        }
    }
}
