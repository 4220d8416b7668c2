package com.weldatro.quiz_flags

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

/**
 * The card at tableid_catalog / cursor_catalog, shown like the back of a card: its question as
 * the title, its answer, its image, its facts and its Wikipedia links.
 */
class Catalogitem : Activity() {

    lateinit var globals: Globals

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        globals = (applicationContext as Globalcontainer).fetchglobals()

        setContentView(R.layout.catalogitem)

        setviewclick(this, R.id.catalogitem_exit, { finish() })

        underline_settvtext(this, R.id.catalogitem_link1, true)
        underline_settvtext(this, R.id.catalogitem_link2, true)
        underline_settvtext(this, R.id.catalogitem_facts0, true)

        val card = globals.fetchcard(globals.tableid_catalog, globals.cursor_catalog) ?: return finish()

        settvtext(this, R.id.catalogitem_title, card.question_text)

        if (card.answer_text.isEmpty())
            setvisibility(this, R.id.catalogitem_answer, false)
        else
            settvtext(this, R.id.catalogitem_answer, card.answer_text)

        // As on the back of a card: the answer image, or else the question image.
        var imageid = rrawlookup(card.answer_image)
        if (imageid == 0)
            imageid = rrawlookup(card.question_image)
        if (imageid == 0)
            setvisibility(this, R.id.catalogitem_maintouch, false)
        else
            findViewById<TouchView>(R.id.catalogitem_maintouch).setImageDrawable(getDrawable(imageid), true)

        facts_redraw(card)

        setlink(R.id.catalogitem_link1, card.nwiki)
        setlink(R.id.catalogitem_link2, card.vwiki)
    }

    /**
     * One row per fact: text only gives row a, image only gives row b, text with image gives
     * row c. The image is the first field of the fact's "name;background;zoomname".
     */
    private fun facts_redraw(card: OneCard) {
        val tl = findViewById<TableLayout>(R.id.catalogitem_factstable)
        val vi = LayoutInflater.from(this)

        for (fa in card.facts3) {
            val image = fa.image.split(";")[0]
            if (fa.text.isNotEmpty() && image.isEmpty()) {
                val view = vi.inflate(R.layout.factrowa, tl, false)
                view.findViewById<TextView>(R.id.factrowa_text).setText(fa.text)
                tl.addView(view)
            } else if (fa.text.isEmpty() && image.isNotEmpty()) {
                val view = vi.inflate(R.layout.factrowb, tl, false)
                setfactimage(view.findViewById(R.id.factrowb_image), image)
                tl.addView(view)
            } else if (fa.text.isNotEmpty() && image.isNotEmpty()) {
                val view = vi.inflate(R.layout.factrowc, tl, false)
                setfactimage(view.findViewById(R.id.factrowc_image), image)
                view.findViewById<TextView>(R.id.factrowc_text).setText(fa.text)
                tl.addView(view)
            }
        }

        if (tl.getChildCount() == 0) {
            setvisibility(this, R.id.catalogitem_facts0, false)
            setvisibility(this, R.id.catalogitem_factstable, false)
        } else {
            settvtext(this, R.id.catalogitem_facts0, "Facts")
        }
    }

    private fun setfactimage(iv: ImageView, name: String) {
        val resid = rrawlookup(name)
        if (resid != 0) iv.setImageResource(resid)
    }

    /**
     * An empty title hides the link. The label shows the title percent-decoded, and the page is
     * opened with the title as stored.
     */
    private fun setlink(id: Int, title: String) {
        if (title.isEmpty()) {
            setvisibility(this, id, false)
            return
        }
        settvtext(this, id, "Wikipedia: " + percentdecode(title))
        setviewclick(this, id, { followurl("https://en.m.wikipedia.org/wiki/" + title) })
    }

    private fun followurl(url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }
}
