package com.weldatro.quiz_flags

import java.io.InputStream

/** The card ids of one table: cardindex has highestcid+1 entries, true at each defined cid. */
class TableIndex(val highestcid: Int, val cardindex: BooleanArray)

/**
 * The cards of every table, read from res/raw/tables by loadfromfile(). opener gives the stream
 * of that file. One record a line, fields separated by "|"; blank lines and "#" lines are skipped:
 *   C|code|name|capital|nwiki|vwiki      a country
 *   T|tid|kind|primary|code,code,...     a table; kind f (flag to country) or n (country to flag),
 *                                        primary 1 for a base or medium table, 0 otherwise
 * Card ids are 1.. in the order of the table's codes. A card of a table with primary 0 shadows
 * the card of the same country in the first primary table of the same kind.
 */
class Tables(val opener: () -> InputStream?) {

    private class Country(val name: String, val capital: String, val nwiki: String, val vwiki: String)

    private class Table(val tid: Int, val kind: String, val isprimary: Boolean, val codes: List<String>)

    // cards by tid, card cid at index cid-1
    private val cards = mutableMapOf<Int, List<OneCard>>()

    fun loadfromfile() {
        val ins = opener() ?: return
        val countries = mutableMapOf<String, Country>()
        val tables = mutableListOf<Table>()
        ins.bufferedReader(Charsets.UTF_8).use { reader ->
            for (line in reader.lineSequence()) {
                if (line.isBlank() || line.startsWith("#")) continue
                val f = line.split("|")
                if (f[0] == "C") {
                    countries[f[1]] = Country(f[2], f[3], f[4], f[5])
                } else if (f[0] == "T") {
                    tables.add(Table(f[1].toInt(), f[2], f[3] == "1", f[4].split(",")))
                }
            }
        }

        // The first primary table of each kind that holds a country gives its shadow.
        val shadows = mutableMapOf<String, OneCardRef>()
        for (t in tables) {
            if (!t.isprimary) continue
            for (ii in 0 until t.codes.size) {
                val key = t.kind + "|" + t.codes[ii]
                if (!shadows.containsKey(key)) shadows[key] = OneCardRef(t.tid, ii + 1)
            }
        }

        for (t in tables) {
            val hints = mutableListOf<OneCard.Hint>()
            for (code in t.codes) {
                if (t.kind == "f") {
                    hints.add(OneCard.Hint(countries.getValue(code).name, ""))
                } else {
                    hints.add(OneCard.Hint("", code + "_iflag"))
                }
            }
            val list = mutableListOf<OneCard>()
            for (ii in 0 until t.codes.size) {
                val code = t.codes[ii]
                val c = countries.getValue(code)
                var shadow: OneCardRef? = null
                if (!t.isprimary) shadow = shadows[t.kind + "|" + code]
                val facts = listOf(
                    OneCard.Fact("Capital: " + c.capital, "", ""),
                    OneCard.Fact("", "", code + "_flag;;" + code + "_flag"))
                val isflag = (t.kind == "f")
                list.add(OneCard(t.tid, ii + 1, shadow?.tid ?: 0, shadow?.cid ?: 0,
                    if (isflag) "Which country" else c.name,
                    if (isflag) code + "_flag" else "",
                    "",
                    if (isflag) c.name else "",
                    "",
                    if (isflag) "" else code + "_iflag",
                    "",
                    "",
                    hints, facts, c.nwiki, c.vwiki, 0, 0, 0))
            }
            cards[t.tid] = list
        }
    }

    // null when the table or card is absent
    fun fetchcard(tid: Int, cid: Int) : OneCard? {
        val list = cards[tid] ?: return null
        if (cid < 1 || cid > list.size) return null
        return list[cid - 1]
    }

    // null for an unknown tid
    fun fetchtableindex(tid: Int) : TableIndex? {
        val list = cards[tid] ?: return null
        val cardindex = BooleanArray(list.size + 1) { it != 0 }
        return TableIndex(list.size, cardindex)
    }

    /**
     * The highest card id of the card's table, or 0 when the card is absent.
     */
    fun fetchcardlength(tid: Int, cid: Int) : Int {
        if (fetchcard(tid, cid) == null) return 0
        return cards.getValue(tid).size
    }
}
