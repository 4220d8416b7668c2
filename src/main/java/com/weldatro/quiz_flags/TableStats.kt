package com.weldatro.quiz_flags

/**
 * The state of each card of one table: cardflags[cid] holds the CardFlags packing of card cid,
 * 1..highest (index 0 is unused). isdirty is set by every change, so that save_sequence writes
 * the table again.
 *
 * The "cfs_<tid>" string is the active flag (1 or 0) and then the flags of cards 1..highest, all
 * separated by spaces. "" is a fresh table.
 */
class TableStats(val tid: Int, val highest: Int) {
    val cardflags = IntArray(highest + 1)
    var isdirty = false

    var isactive = true
        set(value) {
            if (field != value) isdirty = true
            field = value
        }

    private val cf = CardFlags(0)  // scratch flags

    /**
     * Every card that the table defines starts new (state 2); ids that it does not define are
     * state 0 with isnotdefined.
     */
    fun loadcardindex(cardindex: BooleanArray) {
        for (ii in 1 .. highest) {
            if (cardindex[ii]) {
                cardflags[ii] = 2
            } else {
                cf.loadfromint(0)
                cf.isnotdefined = true
                cardflags[ii] = cf.backtoint()
            }
        }
    }

    /**
     * Called after loadcardindex. "" leaves the fresh table. Stored flags replace those of the
     * defined cards; cards past the stored ones stay new, and ids that the table no longer
     * defines stay not defined.
     */
    fun loadcardstring(s: String) {
        if (s == "") return
        val tokens = s.split(" ")
        isactive = (tokens[0] == "1")
        for (ii in 1 .. highest) {
            if (ii >= tokens.size) break
            cf.loadfromint(cardflags[ii])
            if (cf.isnotdefined) continue
            cardflags[ii] = tokens[ii].toInt()
        }
        isdirty = false
    }

    fun fetchcardstring() : String {
        val sb = StringBuilder()
        sb.append(if (isactive) "1" else "0")
        for (ii in 1 .. highest) {
            sb.append(" ").append(cardflags[ii])
        }
        return sb.toString()
    }

    fun getcardflags(cid: Int) : Int {
        return cardflags[cid]
    }

    fun setcardflags(cid: Int, flags: Int) {
        cardflags[cid] = flags
        isdirty = true
    }

    /**
     * A clean hit (hardmode true) marks the card done ever. Any other hit marks it missed ever,
     * this run and this level.
     */
    fun hitcard(cid: Int, hardmode: Boolean) {
        cf.loadfromint(cardflags[cid])
        if (hardmode) {
            cf.isdone_ever = true
        } else {
            cf.ismissed_ever = true
            cf.ismissed_run = true
            cf.ismissed_level = true
        }
        setcardflags(cid, cf.backtoint())
    }

    fun resetlevel() = resetcards { it.resetlevel() }

    fun resetrun() = resetcards { it.resetrun() }

    fun resetever() = resetcards { it.resetever() }

    private fun resetcards(reset: (CardFlags) -> Unit) {
        for (ii in 1 .. highest) {
            cf.loadfromint(cardflags[ii])
            reset(cf)
            cardflags[ii] = cf.backtoint()
        }
        isdirty = true
    }

    /**
     * Flattens the repeat states 3 and 4 of cards still being learned back to state 2, so that
     * every live card is either new (2) or done (1). Deleted cards (0) and the flags stay.
     */
    fun flattenstatus() {
        for (ii in 1 .. highest) {
            cf.loadfromint(cardflags[ii])
            if (cf.state == 3 || cf.state == 4) {
                cf.state = 2
                cardflags[ii] = cf.backtoint()
                isdirty = true
            }
        }
    }
}
