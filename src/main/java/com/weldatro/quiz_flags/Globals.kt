/*
 * Keeps the flag quiz's shared state in one object: the list of Quiz entries, per-table card flags
 * cached as TableStats, the ordered card sequence with its cursor and furthest-reached index, and
 * the user options, all stored in one SharedPreferences file. setup() has to run first with
 * context set, because it fills the quiz list, opens the preferences, loads Tables from a raw
 * resource and then restores the review list, the sequence and the options. build_quiz,
 * build_sequence and review_sequence turn the flags of the active tables into a card order, and
 * markcard updates a card's flags as it is answered and may queue it again further ahead. Changes
 * to the sequence set save_dirty, and save_sequence writes the sequence, the cursors and the
 * changed table flags only while that flag is set. Most methods decode flags into the shared
 * scratch cf_temp, so its contents last only until the next method loads into it.
 */
package com.weldatro.quiz_flags

import android.content.Context
import android.content.SharedPreferences

/**
 * Property initializers run in declaration order during construction, so fields declared near the
 * end (cardsequence, sequencebackup, cf_temp, isloaded) already exist before any method here can
 * be called.
 */
class Globals {
    /**
     * Must be assigned before setup(): the preferences and the raw tables resource are both
     * reached through it, and while it is null setup stops right after filling the quiz list.
     */
    var context: Context? = null

    /**
     * Name of the private SharedPreferences file that setup opens; every key read or written in
     * this class lives in that one file.
     */
    val defshared = "DEF"
    val DBG = "DEBUG"
    /**
     * Null until setup. While it is null, every set_* option method returns without changing its
     * field, save_sequence leaves save_dirty set, and loadtablestats yields null, so no table
     * stats can be loaded.
     */
    var sharedprefs: SharedPreferences? = null
    /**
     * Card data. While it is null, load_sequence only zeroes the cursors, build_sequence and
     * review_sequence do nothing, and card lookups return null or -1.
     */
    var tables: Tables? = null
    /**
     * Filled by setup in menu order; quizindex_option and the index arguments of is_emptyreview
     * and skipquiz are positions in quizes.list.
     */
    val quizes = Quizes()
    /**
     * Shared encoder reused for every number list: save_sequence resets it before each list, and
     * load_sequence asks it for a token iterator over a stored string.
     */
    val textsquish = Textsquish()

    // current state
    var isfirst = true
    /**
     * Index of the card being shown. right_cursor can push it to cardsequence.size, one past the
     * last card, where fetchcard_sequence(-1) returns null and count_cardsleft returns 0.
     */
    var cursor_cardsequence = 0
    /**
     * Highest index the cursor has reached. insertsequence and _markcard place new entries at or
     * after it, so cards already shown keep their positions, and buildexistingmap only looks below
     * it.
     */
    var furthest_cardsequence = 0

    // hacked
    var tableid_catalog = -1
    /**
     * Only set_catalogcursor writes this pair, and no method in this class reads it.
     */
    var cursor_catalog = 0

    // mark if has to be saved after choose-again, repeat, or, forward
    var save_dirty = false

    // state of each table, keyed by tid
    val tablestats = mutableMapOf<Int, TableStats>()

    /**
     * Replaces the list instead of clearing it, so sequencebackup is untouched; save_dirty makes
     * the next save_sequence store the empty sequence and the zero cursors.
     */
    fun clear_sequence() {
        save_dirty = true
        cardsequence = mutableListOf<OneCardRef>()
        cursor_cardsequence = 0
        furthest_cardsequence = 0
    }

    /**
     * isfirst starts true, is read from the preferences in setup, and turns false at the first
     * save_sequence that writes anything.
     */
    fun isstart() : Boolean {
        return isfirst
    }

    /**
     * Touches only TableStats already cached in tablestats; build_quiz calls it first so that only
     * the tables it then activates stay active.
     */
    fun inactivate_tablestats() {
        for ((k, v) in tablestats) {
            v.isactive = false
        }
    }

    /**
     * Loads the table's stats if they are not cached; an unknown tid is ignored.
     */
    fun activate_tablestats(tid: Int) {
        val stats = fetchtablestats(tid) ?: return
        stats.isactive = true
    }

    /**
     * Missing stats (unknown tid or no preferences) are ignored.
     */
    fun reset_tablestats(tid: Int) {
        val stats = fetchtablestats(tid)
        if (stats == null) return
        stats.resetlevel()
    }

    /**
     * Gives each card that has a shadow the flags of its shadow card, so progress on the paired
     * card carries over. For example, if card 3 of this table has shadow (tid 7, cid 9), card 3
     * takes the flags of card 9 in table 7. Cards without a shadow (either id 0), cards Tables
     * cannot find, and shadows whose table cannot be loaded are skipped. build_quiz calls this
     * before reset_tablestats, so the level reset applies to the copied flags.
     */
    fun copytoshadows_tablestats(tid: Int) {
        val t = tables ?: return
        val stats = fetchtablestats(tid) ?: return
        // Card ids start at 1 and run up to highest inclusive; a table whose highest is 0 yields
        // no iterations.
        for (ii in 1 .. stats.highest) {
            val oc = t.fetchcard(tid, ii) ?: continue
            if (oc.tid_shadow == 0) continue
            if (oc.cid_shadow == 0) continue
            val shadow_ts = fetchtablestats(oc.tid_shadow) ?: continue
            stats.setcardflags(ii, shadow_ts.getcardflags(oc.cid_shadow))
        }
    }

    /**
     * Table ids that allreset_allstacks passes to everreset_stack; a table not listed here keeps
     * its flags through that reset.
     */
    val allstacktids = intArrayOf(
        801, 200, 201, 205, 206, 207, 208, 210, 211, 212, 213,
        215, 216, 217, 218, 220, 221, 225, 226, 230, 231, 235,
        236, 237, 238, 240, 241, 245, 246, 247, 248, 250, 251,
        252, 253, 255, 256, 257, 258, 260, 261, 262, 263, 265,
        266, 270, 271, 275, 276, 280, 281, 285, 286, 290, 291,
        295, 296, 300, 301, 305, 306, 310, 311, 315, 316, 320,
        321, 325, 326, 330, 331, 335, 336, 340, 341)

    /**
     * Marks every card already reached (indices below furthest_cardsequence) so insertsequence can
     * skip it. Matching relies on OneCardRef's equals and hashCode, and cards at or after furthest
     * are not collected. Requires furthest_cardsequence not to exceed cardsequence.size.
     */
    fun buildexistingmap() : MutableMap<OneCardRef, Boolean> {
        val rval = mutableMapOf<OneCardRef, Boolean> ()
        for (ii in 0 until furthest_cardsequence) {
            rval[cardsequence[ii]] = true
        }
        return rval
    }

    /**
     * Adds cards of one table to the unseen part of the sequence, chosen by mode_option: mode 0
     * takes cards not in state 1 or missed at the current level, mode 1 takes cards ever missed,
     * and any other mode takes every card. Each chosen card not found by buildexistingmap goes to
     * a random index between furthest_cardsequence and the current end, both inclusive.
     */
    fun insertsequence(ts: TableStats) {
        val modeflg = mode_option
        val tid = ts.tid
        save_dirty = true
        ts.flattenstatus()
        // ensure insert is unique
        val existing = buildexistingmap()
        val highcid = ts.highest
        for (ii in 1 .. highcid) {
            cf_temp.loadfromint(ts.cardflags[ii])
            // State 0 marks a deleted card, as the checks in build_sequence note, so such a card
            // is never inserted in any mode.
            if (cf_temp.state == 0) continue
            var doadd = false
            if (modeflg == 0) {
                if (cf_temp.state != 1 || cf_temp.ismissed_level) doadd = true
            } else if (modeflg == 1) {
                if (cf_temp.ismissed_ever) doadd = true
            } else {
                doadd = true
            }
            if (doadd) {
                val tempoc = OneCardRef(tid, ii)
                if (!existing.containsKey(tempoc)) {
                    // The range includes cardsequence.size, where add appends; for example, with
                    // furthest 4 and size 10 the card lands at one of indices 4 to 10. The list
                    // grows with each add, so later cards can fall between earlier ones.
                    val insertpos = (furthest_cardsequence .. cardsequence.size).random()
                    cardsequence.add(insertpos, tempoc)
                }
            }
        }
    }

    /**
     * A negative index means the card under the cursor. An index at or past the end, or missing
     * tables, gives null. The ref is resolved through Tables, which may itself return null.
     */
    fun fetchcard_sequence(idx_in: Int) : OneCard? {
        var idx = idx_in
        if (idx < 0) idx = cursor_cardsequence
        if (idx >= cardsequence.size) return null
        val oc = cardsequence[idx]
        val tables_ = tables ?: return null
        return tables_.fetchcard(oc.tid, oc.cid)
    }

    /**
     * Returns -1 when tables are not loaded or the tid has no index entry.
     */
    fun get_highestcid(tid: Int) : Int {
        val tables_ = tables ?: return -1
        val ti = tables_.fetchtableindex(tid) ?: return -1
        return ti.highestcid
    }

    fun fetchcard(tid: Int, cid: Int) : OneCard? {
        val tables_ = tables ?: return null
        return tables_.fetchcard(tid, cid)
    }

    /**
     * Writes everything through one editor: isfirst (forced false), the sequence as alternating
     * tid and cid values, both cursors, the review list, and the flag string of each changed table
     * under "cfs_" plus its tid. apply() updates the in-memory preferences at once and writes to
     * disk in the background. With save_dirty false or no preferences, nothing happens.
     */
    fun save_sequence() {
        if (!save_dirty) return

        val sp = sharedprefs ?: return

        // save cardsequence as single string: tn1 cn1 tn2 cn2 ...
        textsquish.reset()
        for (oc in cardsequence) {
            textsquish.add(oc.tid)
            textsquish.add(oc.cid)
        }
        val se = sp.edit()
        // From here on isfirst stays false in memory and in storage, so isstart returns false
        // afterwards.
        isfirst = false
        se.putBoolean("isfirst", isfirst)
        se.putString("sequence", textsquish.getstring())
        se.putInt("cursor", cursor_cardsequence)
        se.putInt("furthest", furthest_cardsequence)
        // the review list that Repeat replays in mode 1
        textsquish.reset()
        for (oc in sequencebackup) {
            textsquish.add(oc.tid)
            textsquish.add(oc.cid)
        }
        se.putString("sequencebackup", textsquish.getstring())

        for ((k, v) in tablestats) {
            // Only tables whose flags changed are written; isdirty is cleared as each one is
            // queued, so unchanged tables keep their earlier stored strings.
            if (!v.isdirty) continue
            v.isdirty = false
            val cfss = v.fetchcardstring()
            se.putString("cfs_" + v.tid.toString(), cfss)
        }

        // save everything
        se.apply()
        // Reached only after a write was queued; the early return above for missing preferences
        // leaves the flag set.
        save_dirty = false
    }

    /**
     * Parses alternating tid and cid tokens and appends one ref for each card that Tables still
     * knows, so the caller must empty cardsequence first when replacing it, as setup does. The
     * cursors are adjusted for cards dropped before them, so they must be set before the call. An
     * empty string clears the list and the cursors; missing tables zero the cursors and leave the
     * list as it is.
     */
    fun load_sequence(s: String) {
        val tables_ = tables
        if (tables_ == null) {
            cursor_cardsequence = 0
            furthest_cardsequence = 0
            return
        }

        // don't tokenize these: clear entire sequence
        if (s == "") {
            cursor_cardsequence = 0
            furthest_cardsequence = 0
            cardsequence = mutableListOf<OneCardRef>()
            return
        }
        val sit = textsquish.getiterator(s)

        // glue = (tid << 16) | cid
        val occhash = mutableMapOf<Int, OneCardRef>()
        var ii = 0
        while (sit.hasNext()) {
            // A token that is not a decimal integer makes toInt throw NumberFormatException.
            val tid = sit.next().toInt()
            // A trailing tid without its cid is dropped.
            if (!sit.hasNext()) break
            val cid = sit.next().toInt()
            // skip over missing card
            val maxcid = tables_.fetchcardlength(tid, cid)
            // ii counts only the cards kept so far, so the comparisons use positions in the
            // rebuilt list against cursors that may already have been lowered. Example: with
            // cursor 3, furthest 5 and the second stored card missing (ii 1), the cursor becomes 2
            // and furthest 4, so the cursor still points at the same card, now one place earlier.
            if (maxcid == 0) {
                // adjust cursor back left if deleted card was behind it, or furthest alone if the
                // card lay between the cursor and furthest
                if (ii < cursor_cardsequence) {
                    cursor_cardsequence--
                    furthest_cardsequence--
                } else if (ii < furthest_cardsequence) {
                    furthest_cardsequence--
                }
                continue
            }
            // nominal
            val glue = (tid shl 16) or cid
            // Within one call, repeated pairs (a card queued again by _markcard) reuse one
            // OneCardRef instance.
            var oc = occhash.get(glue)
            if (oc == null) {
                oc = OneCardRef(tid, cid)
                occhash[glue] = oc
            }
            cardsequence.add(oc)
            ii++
        }
    }

    /**
     * Rebuilds the sequence from missed cards and leaves mode_option at 1. Already in mode 1, it
     * resets the level flags of the active tables and replays a copy of sequencebackup. Otherwise
     * it collects every non-deleted card of the active tables whose ismissed_level is set, clears
     * each card's level flags, and saves the collected list as sequencebackup. Both paths zero the
     * cursors, shuffle when random is on and the quiz is not marked nonrandom, and set save_dirty.
     */
    fun review_sequence(quiz: Quiz?) {
        if (tables == null) return

        // assume already checked Review isempty()
        if (quiz == null) return

        cursor_cardsequence = 0
        furthest_cardsequence = 0
        if (mode_option == 1) {
            // reset Level
            for ((k, v) in tablestats) {
                if (!v.isactive) continue
                v.resetlevel()
            }
            // A copy, so repeats later inserted into cardsequence do not grow the stored review
            // list.
            cardsequence = mutableListOf<OneCardRef>()
            cardsequence.addAll(sequencebackup)
        } else {
            // If the preferences are missing, set_mode_option leaves mode_option unchanged, so the
            // next call takes this branch again.
            set_mode_option(1)
            if (cardsequence.size != 0) {
                cardsequence = mutableListOf<OneCardRef>()
            }
            for ((k, ts) in tablestats) {
                if (!ts.isactive) continue
                val highcid = ts.highest
                for (ii in 1 .. highcid) {
                    cf_temp.loadfromint(ts.cardflags[ii])
                    if (cf_temp.state == 0)  // deleted
                        continue
                    // reset Level
                    if (cf_temp.ismissed_level) {
                        // The card is checked before its level flags are cleared below, so the
                        // reset does not hide it from this list.
                        val oc = OneCardRef(k, ii)
                        cardsequence.add(oc)
                    }
                    cf_temp.resetlevel()
                    // Writes the cleared flags straight back into the table's flag array.
                    ts.cardflags[ii] = cf_temp.backtoint()
                }
            }
            // The backup is copied before the shuffle that follows, so it keeps table and card-id
            // order, and each replay in mode 1 is shuffled again on its own.
            sequencebackup = mutableListOf<OneCardRef>()
            sequencebackup.addAll(cardsequence)
        }

        // apply random selection if any
        if (israndom_option and !quiz.isnonrandom) cardsequence.shuffle()

        // and keep
        save_dirty = true
    }

    /**
     * Returns the first quiz in list order with this levelid whose hardness bits overlap the given
     * ones. Example: for levelid 10, quiz 10 has hardness 1 and quiz 11 has 6, so hardness 2 gives
     * quiz 11 (6 and 2 is 2) and hardness 1 gives quiz 10. levelid 0 always gives null.
     */
    fun findmatchingquiz(levelid: Int, hardness: Int) : Quiz? {
        if (levelid == 0) return null
        val qlist = quizes.list
        for (q in qlist) {
            if (q.levelid != levelid) continue
            if ((q.hardness and hardness) != 0) return q
        }
        return null
    }

    /**
     * Switches the current level to the quiz that matches hardnessmode_option and rebuilds it. It
     * does nothing without a current quiz, in mode 1, or when no quiz of that level matches.
     */
    fun hardness_rebuild() {
        if (quizindex_option < 0) return
        // assume no reviews from Main Menu
        if (mode_option == 1) return
        val tmpquiz = findmatchingquiz(quizes.list[quizindex_option].levelid, hardnessmode_option) ?: return
        // set_quizindex_option also sets mode_option from the new quiz, and build_sequence then
        // reads that mode.
        set_quizindex_option(get_quizindex(tmpquiz.uid))
        build_quiz(tmpquiz)
    }

    /**
     * The order matters: all cached tables are made inactive, then each listed table is activated,
     * given its shadows' flags and level-reset, and only then is the sequence built from the
     * active tables. Each tidlist entry is parsed with toInt, which throws on a non-integer
     * string.
     */
    fun build_quiz(q: Quiz?) {
        if (q == null) return
        inactivate_tablestats()
        val tidlist = q.tidlist
        for (idstr in tidlist) {
            val tid = idstr.toInt()
            activate_tablestats(tid)
            copytoshadows_tablestats(tid)
            reset_tablestats(tid)
        }
        build_sequence(q)
    }

    /**
     * Only makes sure each listed table's stats are loaded, stopping at the first that cannot be;
     * the sequence and the active flags are not touched.
     */
    fun build_catalog(q: Quiz?) {
        if (q == null) return
        val tidlist = q.tidlist
        for (idstr in tidlist) {
            fetchtablestats(idstr.toInt()) ?: return
        }
    }

    /**
     * Starts a fresh sequence from the active tables with both cursors at 0: mode 0 takes every
     * non-deleted card, mode 2 only those with ismissed_run set, and any other mode leaves the
     * sequence empty. Unless shuffled, cards follow tablestats order and then card id.
     */
    fun build_sequence(quiz: Quiz) {
        val modeflg = mode_option
        if (tables == null) return
        cursor_cardsequence = 0
        furthest_cardsequence = 0
        // A new list is assigned instead of clearing the old one, so any other reference to the
        // old list keeps its contents.
        if (cardsequence.size != 0) cardsequence = mutableListOf<OneCardRef>()
        if (modeflg == 0) {
            // full rebuild
            // tablestats keeps insertion order, so unshuffled cards follow table load order and
            // then card id.
            for ((k, ts) in tablestats) {
                if (!ts.isactive) continue
                val highcid = ts.highest
                for (ii in 1..highcid) {
                    cf_temp.loadfromint(ts.cardflags[ii])
                    if (cf_temp.state == 0)  // deleted
                        continue
                    val oc = OneCardRef(k, ii)
                    cardsequence.add(oc)
                }
            }
        } else if (modeflg == 2) {
            // full rebuild: run missed
            for ((k, ts) in tablestats) {
                if (!ts.isactive) continue
                val highcid = ts.highest
                for (ii in 1 .. highcid) {
                    cf_temp.loadfromint(ts.cardflags[ii])
                    if (cf_temp.state == 0)  // deleted
                        continue
                    // In mode 2, only cards missed in the current run are taken.
                    if (cf_temp.ismissed_run) {
                        val oc = OneCardRef(k, ii)
                        cardsequence.add(oc)
                    }
                }
            }
        }
        // apply random selection if any
        if (israndom_option and !quiz.isnonrandom) cardsequence.shuffle()

        // and keep
        save_dirty = true
    }

    fun is_hassequence() : Boolean {
        return (cardsequence.size != 0)
    }

    /**
     * True only for a review quiz none of whose non-deleted cards has ismissed_run set; a
     * non-review quiz always gives false. Tables that cannot be loaded are skipped, so a review
     * whose tables all fail to load counts as empty. qidx must be a valid index in quizes.list.
     */
    fun is_emptyreview(qidx: Int) : Boolean {
        // return true only if Review with No missed cards
        val quiz = quizes.list[qidx]
        if (!quiz.isreview) return false
        val tidlist = quiz.tidlist
        for (idstr in tidlist) {
            val ts = fetchtablestats(idstr.toInt()) ?: continue
            val highcid = ts.highest
            for (ii in 1 .. highcid) {
                cf_temp.loadfromint(ts.cardflags[ii])
                if (cf_temp.state == 0)
                    continue
                if (cf_temp.ismissed_run) return false
            }
        }
        return true
    }

    /**
     * Includes the card under the cursor; the result is 0 once the cursor sits at
     * cardsequence.size.
     */
    fun count_cardsleft(): Int {
        // assume flips left only, rights will be negative & ignored
        return cardsequence.size - cursor_cardsequence
    }

    /**
     * Stops at index 0 and never lowers furthest_cardsequence.
     */
    fun left_cursor() {
        if (cursor_cardsequence == 0) return
        save_dirty = true
        cursor_cardsequence--
    }

    /**
     * From the last card, or with an empty list, the cursor moves to cardsequence.size without
     * setting save_dirty or raising furthest. Example: with size 5, cursor 3 moves to 4 and
     * furthest becomes at least 4; a further call sets the cursor to 5 and furthest stays 4.
     */
    fun right_cursor() {
        if ((cursor_cardsequence + 1) >= cardsequence.size) {
            cursor_cardsequence = cardsequence.size
            return
        }
        save_dirty = true
        cursor_cardsequence++
        if (cursor_cardsequence > furthest_cardsequence)
            furthest_cardsequence = cursor_cardsequence
    }

    /**
     * False both before the last card and once the cursor has moved past it, and false for an
     * empty list with the cursor at 0.
     */
    fun islastcard_cursor() : Boolean {
        if ((cursor_cardsequence + 1) == cardsequence.size) return true
        return false
    }

    // current order of cards to show
    var cardsequence = mutableListOf<OneCardRef>()
    /**
     * Missed-card list built by review_sequence, saved under "sequencebackup" and restored in
     * setup.
     */
    var sequencebackup = mutableListOf<OneCardRef>()

    // options
    val hardmodestring = "Hard mode: add small countries"
    val mediummodestring = "Medium mode: choosing flags and countries"
    /**
     * Persisted under "hardnessmode"; findmatchingquiz ANDs it with each quiz's hardness.
     */
    var hardnessmode_option = 1; // bit flags: 1 easy, 2 medium, 4 hard
    var ishints_option = true;
    var istips_option = true;

    /**
     * When true, build_sequence and review_sequence shuffle the new sequence unless the quiz is
     * marked nonrandom.
     */
    var israndom_option = true;
    // 1, 2, 3 pick the repeat offset, anything else never repeats
    var repeatrate_option = 2
    // 0 is off
    // backup is for switching on/off for Run mode
    var autofliptime_option = 0
    /**
     * enable_autofliptime_option stores the last nonzero autofliptime_option here when turning it
     * off and restores it when turning it on; it is persisted under "autofliptime2".
     */
    var backup_autofliptime_option = 10
    // -1 is off and re-choose levels menus
    var quizindex_option = -1

    var isnoanimations_option = false;
    var istimer_option = false;
    // 0 => normal, 1 => using sequencebackup, 2 => review
    var mode_option = 0

    /**
     * Builds a TableStats from the table's index entry (sized by highestcid), fills its flags from
     * the stored string under "cfs_" plus tid, and caches it. Returns null without caching when
     * the tables, the index entry or the preferences are missing, so a later fetch tries again.
     */
    private fun loadtablestats(tid: Int) : TableStats? {
        val t = tables
        if (t == null) {
            return null
        }

        val ti = t.fetchtableindex(tid) ?: return null

        val stats = TableStats(tid, ti.highestcid)
        stats.loadcardindex(ti.cardindex)

        // load card flags
        // assume only loaded once
        val sp = sharedprefs
        if (sp == null) {
            return null
        }

        // getString returns the given default "" when the key is absent, so a table never saved
        // starts from an empty flag string.
        val s = sp.getString("cfs_" + tid.toString(), "") ?: return null
        stats.loadcardstring(s)
        // An empty string marks the table inactive only if its tid is in inactive_map.
        if (s.isEmpty()) {
            // can be Empty if inactive
            if (inactive_map.containsKey(tid)) {
                stats.isactive = false
            }
        }

        // Reached once per tid while it stays cached, since fetchtablestats checks the map first.
        tablestats.put(tid, stats)
        return stats
    }

    /**
     * Checks the cache first, then loads, and a successful load stores into tablestats.
     */
    private fun fetchtablestats(tid: Int) : TableStats? {
        return tablestats[tid] ?: loadtablestats(tid)
    }

    val inactive_map = mapOf<Int, Boolean>()

    /**
     * Runs once, since isloaded is set only at the very end. The quiz list is filled before
     * anything is read, because the stored quiz uid is resolved against it. The review list is
     * loaded before the cursors are read, and the cursors are read before the sequence, because
     * load_sequence lowers them for dropped cards. save_dirty ends false because memory then
     * matches storage.
     */
    fun setup() {
        if (isloaded) return

        // Quizzes are added in menu order, and findmatchingquiz and get_quizindex scan in this
        // order, so for one level the first listed quiz whose hardness matches wins.
        quizes.add ( Quiz(10,10, 1,0,0, "1.","Level 1",
            "namerica_icon","namerica_med","290","North America, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "North America","'Repeat level, harder'"))

        quizes.add ( Quiz(11,10, 6,0,0, "1.","Level 1",
            "namerica_icon","namerica_med","290,291","North America, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "North America (M)",""))

        quizes.add ( Quiz(300,300, 7,1,0, "Bonus\nlevel 1","Bonus Level, US-Similar",
            "usa_iflag","usa_flag","335,336",
            "US-Similar","'Identify flags and countries, including smaller countries'",
            "US-Similar",""))

        quizes.add ( Quiz(20,20, 1,0,0, "2.","Level 2",
            "camerica_icon","camerica_med","250","Central America, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Central America","'Repeat level, harder'"))

        quizes.add ( Quiz(21,20, 2,0,0, "2.","Level 2",
            "camerica_icon","camerica_med","250,251","Central America, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Central America (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(22,20, 4,0,0, "2.","Level 2",
            "camerica_icon","camerica_med","252,253","Central America, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Central America (H)",""))

        quizes.add ( Quiz(30,30, 1,0,0, "3.","Level 3",
            "samerica_icon","samerica_med","295","South America, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "South America","'Repeat level, harder'"))

        quizes.add ( Quiz(31,30, 6,0,0, "3.","Level 3",
            "samerica_icon","samerica_med","295,296","South America, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "South America (M)",""))

        quizes.add ( Quiz(35,35, 1,2,0, "4.","Level 4",
            "americas_icon","americas_med","290,250,295","Review missed flags in levels 1 to 3",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Review missed flags in levels 1 to 3",""))

        quizes.add ( Quiz(36,35, 2,2,0, "4.","Level 4",
            "americas_icon","americas_med","290,291,250,251,295,296","Review missed flags in levels 1 to 3",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Review missed flags in levels 1 to 3 (M)",""))

        quizes.add ( Quiz(37,35, 4,2,0, "4.","Level 4",
            "americas_icon","americas_med","290,291,252,253,295,296","Review missed flags in levels 1 to 3",
            "'Identify flags and countries, including smaller countries'",
            "Review missed flags in levels 1 to 3 (H)",""))

        quizes.add ( Quiz(40,40, 1,0,0, "5.","Level 5",
            "africa1_icon","africa1_med","205","Africa, part 1, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Africa, part 1","'Repeat level, harder'"))

        quizes.add ( Quiz(41,40, 2,0,0, "5.","Level 5",
            "africa1_icon","africa1_med","205,206","Africa, part 1, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Africa, part 1 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(42,40, 4,0,0, "5.","Level 5",
            "africa1_icon","africa1_med","207,208","Africa, part 1, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Africa, part 1 (H)",""))

        quizes.add ( Quiz(50,50, 1,0,0, "6.","Level 6",
            "africa2_icon","africa2_med","210","Africa, part 2, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Africa, part 2","'Repeat level, harder'"))

        quizes.add ( Quiz(51,50, 2,0,0, "6.","Level 6",
            "africa2_icon","africa2_med","210,211","Africa, part 2, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Africa, part 2 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(52,50, 4,0,0, "6.","Level 6",
            "africa2_icon","africa2_med","212,213","Africa, part 2, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Africa, part 2 (H)",""))

        quizes.add ( Quiz(310,310, 7,1,0, "Bonus\nlevel 2","Bonus Level, GRY",
            "gin_iflag","gin_flag","310,311",
            "Green, Red, Yellow","'Identify flags and countries, including smaller countries'",
            "Green, Red, Yellow",""))

        quizes.add ( Quiz(60,60, 1,0,0, "7.","Level 7",
            "africa3_icon","africa3_med","215","Africa, part 3, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Africa, part 3","'Repeat level, harder'"))

        quizes.add ( Quiz(61,60, 2,0,0, "7.","Level 7",
            "africa3_icon","africa3_med","215,216","Africa, part 3, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Africa, part 3 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(62,60, 4,0,0, "7.","Level 7",
            "africa3_icon","africa3_med","217,218","Africa, part 3, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Africa, part 3 (H)",""))

        quizes.add ( Quiz(70,70, 1,0,0, "8.","Level 8",
            "africa4_icon","africa4_med","220","Africa, part 4, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Africa, part 4","'Repeat level, harder'"))

        quizes.add ( Quiz(71,70, 6,0,0, "8.","Level 8",
            "africa4_icon","africa4_med","220,221","Africa, part 4, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Africa, part 4 (M)",""))

        quizes.add ( Quiz(320,320, 7,1,0, "Bonus\nlevel 3","Bonus Level, 3 Horizontals",
            "arm_iflag","arm_flag","325,326",
            "Three Horizontals","'Identify flags and countries, including smaller countries'",
            "Three Horizontals",""))

        quizes.add ( Quiz(80,80, 1,0,0, "9.","Level 9",
            "africa5_icon","africa5_med","225","Africa, part 5, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Africa, part 5","'Repeat level, harder'"))

        quizes.add ( Quiz(81,80, 6,0,0, "9.","Level 9",
            "africa5_icon","africa5_med","225,226","Africa, part 5, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Africa, part 5 (M)",""))

        quizes.add ( Quiz(90,90, 1,2,0, "10.","Level 10",
            "africa_icon","africa_med","205,210,215,220,225","Review missed flags in levels 5 to 8",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Review missed flags in levels 5 to 8",""))

        quizes.add ( Quiz(91,90, 2,2,0, "10.","Level 10",
            "africa_icon","africa_med","205,206,210,211,215,216,220,221,225,226","Review missed flags in levels 5 to 8",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Review missed flags in levels 5 to 8 (M)",""))

        quizes.add ( Quiz(92,90, 4,2,0, "10.","Level 10",
            "africa_icon","africa_med","207,208,212,213,217,218,220,221,225,226","Review missed flags in levels 5 to 8",
            "'Identify flags and countries, including smaller countries'",
            "Review missed flags in levels 5 to 8 (H)",""))

        quizes.add ( Quiz(100,100, 1,0,0, "11.","Level 11",
            "europe1_icon","europe1_med","255","Europe, part 1, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Europe, part 1","'Repeat level, harder'"))

        quizes.add ( Quiz(101,100, 2,0,0, "11.","Level 11",
            "europe1_icon","europe1_med","255,256","Europe, part 1, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Europe, part 1 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(102,100, 4,0,0, "11.","Level 11",
            "europe1_icon","europe1_med","257,258","Europe, part 1, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Europe, part 1 (H)",""))

        quizes.add ( Quiz(330,330, 7,1,0, "Bonus\nlevel 4","Bonus Level, Union Jacks",
            "gbr_iflag","gbr_flag","315,316",
            "Union Jacks","'Identify flags and countries, including smaller countries'",
            "Union Jacks",""))

        quizes.add ( Quiz(110,110, 1,0,0, "12.","Level 12",
            "europe2_icon","europe2_med","260","Europe, part 2, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Europe, part 2","'Repeat level, harder'"))

        quizes.add ( Quiz(111,110, 2,0,0, "12.","Level 12",
            "europe2_icon","europe2_med","260,261","Europe, part 2, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Europe, part 2 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(112,110, 4,0,0, "12.","Level 12",
            "europe2_icon","europe2_med","262,263","Europe, part 2, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Europe, part 2 (H)",""))

        quizes.add ( Quiz(340,340, 7,1,0, "Bonus\nlevel 5","Bonus Level, 3 Verticals",
            "cmr_iflag","cmr_flag","340,341",
            "Three Verticals","'Identify flags and countries, including smaller countries'",
            "Three Verticals",""))

        quizes.add ( Quiz(120,120, 1,0,0, "13.","Level 13",
            "europe3_icon","europe3_med","265","Europe, part 3, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Europe, part 3","'Repeat level, harder'"))

        quizes.add ( Quiz(121,120, 6,0,0, "13.","Level 13",
            "europe3_icon","europe3_med","265,266","Europe, part 3, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Europe, part 3 (M)",""))

        quizes.add ( Quiz(350,350, 7,1,0, "Bonus\nlevel 6","Bonus Level, Scandinavian Crosses",
            "nor_iflag","nor_flag","320,321",
            "Scandinavian crosses","'Identify flags and countries, including smaller countries'",
            "Scandinavian Crosses",""))

        quizes.add ( Quiz(130,130, 1,0,0, "14.","Level 14",
            "europe4_icon","europe4_med","270","Europe, part 4, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Europe, part 4","'Repeat level, harder'"))

        quizes.add ( Quiz(131,130, 6,0,0, "14.","Level 14",
            "europe4_icon","europe4_med","270,271","Europe, part 4, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Europe, part 4 (M)",""))

        quizes.add ( Quiz(140,140, 1,2,0, "15.","Level 15",
            "europe_icon","europe_med","255,260,265,270","Review missed flags in levels 11 to 14",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Review missed flags in levels 11 to 14",""))

        quizes.add ( Quiz(141,140, 2,2,0, "15.","Level 15",
            "europe_icon","europe_med","255,256,260,261,265,266,270,271","Review missed flags in levels 11 to 14",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Review missed flags in levels 11 to 14 (M)",""))

        quizes.add ( Quiz(142,140, 4,2,0, "15.","Level 15",
            "europe_icon","europe_med","257,258,262,263,265,266,270,271","Review missed flags in levels 11 to 14",
            "'Identify flags and countries, including smaller countries'",
            "Review missed flags in levels 11 to 14 (H)",""))

        quizes.add ( Quiz(150,150, 1,0,0, "16.","Level 16",
            "meast1_icon","meast1_med","275","Middle East Area, part 1, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Middle East Area, part 1","'Repeat level, harder'"))

        quizes.add ( Quiz(151,150, 6,0,0, "16.","Level 16",
            "meast1_icon","meast1_med","275,276","Middle East Area, part 1, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Middle East Area, part 1 (M)",""))

        quizes.add ( Quiz(160,160, 1,0,0, "17.","Level 17",
            "meast2_icon","meast2_med","280","Middle East Area, part 2, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Middle East Area, part 2","'Repeat level, harder'"))

        quizes.add ( Quiz(161,160, 6,0,0, "17.","Level 17",
            "meast2_icon","meast2_med","280,281","Middle East Area, part 2, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Middle East Area, part 2 (M)",""))

        quizes.add ( Quiz(360,360, 7,1,0, "Bonus\nlevel 7","Bonus Level, Arab Colors",
            "sdn_iflag","sdn_flag","300,301",
            "Arab Colors","'Identify flags and countries, including smaller countries'",
            "Arab Colors",""))

        quizes.add ( Quiz(170,170, 1,0,0, "18.","Level 18",
            "meast3_icon","meast3_med","285","Middle East and Central Asia, part 3, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Middle East and Central Asia, part 3","'Repeat level, harder'"))

        quizes.add ( Quiz(171,170, 6,0,0, "18.","Level 18",
            "meast3_icon","meast3_med","285,286","Middle East and Central Asia, part 3, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Middle East and Central Asia, part 3 (M)",""))

        quizes.add ( Quiz(180,180, 1,2,0, "19.","Level 19",
            "meast_icon","meast_med","275,280,285","Review missed flags in levels 16 to 18",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Review missed flags in levels 16 to 18",""))

        quizes.add ( Quiz(181,180, 6,2,0, "19.","Level 19",
            "meast_icon","meast_med","275,276,280,281,285,286","Review missed flags in levels 16 to 18",
            "'Select the countries of flags, forward and reverse'",
            "Review missed flags in levels 16 to 18 (M)",""))

        quizes.add ( Quiz(190,190, 1,0,0, "20.","Level 20",
            "asia1_icon","asia1_med","230","Asia, part 1, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Asia, part 1","'Repeat level, harder'"))

        quizes.add ( Quiz(191,190, 6,0,0, "20.","Level 20",
            "asia1_icon","asia1_med","230,231","Asia, part 1, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Asia, part 1 (M)",""))

        quizes.add ( Quiz(370,370, 7,1,0, "Bonus\nlevel 8","Bonus Level, 2 Colors",
            "bfa_iflag","bfa_flag","330,331",
            "Two Colors","'Identify flags and countries, including smaller countries'",
            "Two Colors",""))

        quizes.add ( Quiz(200,200, 1,0,0, "21.","Level 21",
            "asia2_icon","asia2_med","235","Asia, part 2, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Asia, part 2","'Repeat level, harder'"))

        quizes.add ( Quiz(201,200, 2,0,0, "21.","Level 21",
            "asia2_icon","asia2_med","235,236","Asia, part 2, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Asia, part 2 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(202,200, 4,0,0, "21.","Level 21",
            "asia2_icon","asia2_med","237,238","Asia, part 2, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Asia, part 2 (H)",""))

        quizes.add ( Quiz(380,380, 7,1,0, "Bonus\nlevel 9","Bonus Level, Circles",
            "bgd_iflag","bgd_flag","305,306",
            "Circles","'Identify flags and countries, including smaller countries'",
            "Circles",""))

        quizes.add ( Quiz(210,210, 1,0,0, "22.","Level 22",
            "asia3_icon","asia3_med","240","Asia, part 3, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Asia, part 3","'Repeat level, harder'"))

        quizes.add ( Quiz(211,210, 6,0,0, "22.","Level 22",
            "asia3_icon","asia3_med","240,241","Asia, part 3, medium difficulty",
            "'Select the countries of flags, forward and reverse'",
            "Asia, part 3 (M)",""))

        quizes.add ( Quiz(220,220, 1,0,0, "23.","Level 23", "aust_icon","aust_med","245",
            "Asia and Australia, part 4, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Asia and Australia, part 4","'Repeat level, harder'"))

        quizes.add ( Quiz(221,220, 2,0,0, "23.","Level 23", "aust_icon","aust_med","245,246",
            "Asia and Australia, part 4, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Asia and Australia, part 4 (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(222,220, 4,0,0, "23.","Level 23", "aust_icon","aust_med","247,248",
            "Asia and Australia, part 4, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "Asia and Australia, part 4 (H)",""))

        quizes.add ( Quiz(230,230, 1,2,0, "24.","Level 24", "asiaplus_icon","asiaplus_med","230,235,240,245",
            "Review missed flags in levels 20 to 23",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Review missed flags in levels 20 to 23",""))

        quizes.add ( Quiz(231,230, 2,2,0, "24.","Level 24", "asiaplus_icon","asiaplus_med","230,231,235,236,240,241,245,246",
            "Review missed flags in levels 20 to 23",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Review missed flags in levels 20 to 23 (M)",""))

        quizes.add ( Quiz(232,230, 4,2,0, "24.","Level 24", "asiaplus_icon","asiaplus_med","230,231,237,238,240,241,247,248",
            "Review missed flags in levels 20 to 23",
            "'Identify flags and countries, including smaller countries'",
            "Review missed flags in levels 20 to 23",""))

        quizes.add ( Quiz(240,240, 1,2,0, "25.","Level 25", "icon","icon","205,210,215,220,225,230,235,240,245,250,255,260,265,270,275,280,285,290,295",
            "Review missed flags in all levels",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "Review missed flags in all levels",""))

        quizes.add ( Quiz(241,240, 2,2,0, "25.","Level 25", "icon","icon","205,206,210,211,215,216,220,221,225,226,230,231,235,236,240,241,245,246,250,251,255,256,260,261,265,266,270,271,275,276,280,281,285,286,290,291,295,296",
            "Review missed flags in all levels",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "Review missed flags in all levels (M)",""))

        quizes.add ( Quiz(242,240, 4,2,0, "25.","Level 25", "icon","icon","207,208,212,213,217,218,220,221,225,226,230,231,237,238,240,241,247,248,252,253,257,258,262,263,265,266,270,271,275,276,280,281,285,286,290,291,295,296",
            "Review missed flags in all levels",
            "'Identify flags and countries, including smaller countries'",
            "Review missed flags in all levels (H)",""))

        quizes.add ( Quiz(250,250, 1,0,0, "26.","Level 26", "icon","icon","205,210,215,220,225,230,235,240,245,250,255,260,265,270,275,280,285,290,295",
            "All countries, easy mode",
            "'Select the countries of flags. There are more questions in harder modes.'",
            "All countries","'Repeat level, harder'"))

        quizes.add ( Quiz(251,250, 2,0,0, "26.","Level 26", "icon","icon","205,206,210,211,215,216,220,221,225,226,230,231,235,236,240,241,245,246,250,251,255,256,260,261,265,266,270,271,275,276,280,281,285,286,290,291,295,296",
            "All countries, medium difficulty",
            "'Select the countries of flags, forward and reverse, not including smaller countries'",
            "All countries (M)","'Repeat level, harder'"))

        quizes.add ( Quiz(252,250, 4,0,0, "26.","Level 26", "icon","icon","207,208,212,213,217,218,220,221,225,226,230,231,237,238,240,241,247,248,252,253,257,258,262,263,265,266,270,271,275,276,280,281,285,286,290,291,295,296",
            "All countries, hard mode",
            "'Identify flags and countries, including smaller countries'",
            "All countries (H)",""))

        // assume sharedPref is not changed afterwards
        sharedprefs = context?.getSharedPreferences(defshared, Context.MODE_PRIVATE)

        // Without preferences (no context), setup stops here with isloaded still false, so a later
        // call runs it again.
        val sp = sharedprefs ?: return

        // Tables receives a lambda that opens the raw resource, so the stream is opened only when
        // Tables invokes it.
        tables = Tables({context?.getResources()?.openRawResource(R.raw.tables)})
        tables?.loadfromfile()

        // Quiz stats come from "quizprefs", written by save_quizprefs; an absent key gives "".
        quizes.loadStats(sp.getString("quizprefs",""))

        isfirst = sp.getBoolean("isfirst",true)

        // persistent quizuid
        val quizuid = sp.getInt("quizuid", -1)
        // The quiz is stored by uid, not by index, so it is found again by uid even if the list
        // order changes.
        quizindex_option = quizes.getquizindexbyuid(quizuid)

        // The review list goes through the same loader while the cursors are still 0, so its
        // dropped cards move no cursor.
        load_sequence(sp.getString("sequencebackup","") ?: "")
        // The review list just loaded becomes sequencebackup, and cardsequence gets a fresh list
        // because load_sequence appends.
        sequencebackup = cardsequence
        cardsequence = mutableListOf<OneCardRef>()

        // load sequence
        cursor_cardsequence = sp.getInt("cursor",0)
        // Both cursors must be in place before load_sequence, so that dropped cards can lower
        // them.
        furthest_cardsequence = sp.getInt("furthest",0)
        // getString with a "" default does not normally return null; if it did, setup would stop
        // before reading the options and before setting isloaded.
        val tstr = sp.getString("sequence","") ?: return
        load_sequence(tstr)

        // Each option falls back to its current in-memory value when its key is absent.
        hardnessmode_option = sp.getInt("hardnessmode",hardnessmode_option)
        isnoanimations_option = sp.getBoolean("isnoanimations",isnoanimations_option)
        ishints_option = sp.getBoolean("ishints",ishints_option)
        istimer_option = sp.getBoolean("istimer",istimer_option)
        istips_option = sp.getBoolean("istips",istips_option)
        israndom_option = sp.getBoolean("israndom",israndom_option)
        repeatrate_option = sp.getInt("repeatrate",repeatrate_option)
        autofliptime_option = sp.getInt("autofliptime",autofliptime_option)
        backup_autofliptime_option = sp.getInt("autofliptime2",backup_autofliptime_option)
        mode_option = sp.getInt("mode", mode_option)

        // assume current sequence same as saved
        save_dirty = false
        // Marks setup as done, so later calls return at the top.
        isloaded = true
    }

    fun set_catalogcursor(tid: Int, cid: Int) {
        tableid_catalog = tid
        cursor_catalog = cid
    }

    /**
     * Every setter here follows the same pattern. It does nothing when the value is unchanged or
     * the preferences are missing. Otherwise the field and its key change together and apply()
     * queues the write. So an option set before setup leaves the field untouched.
     */
    fun set_hardnessmode_option(h: Int) {
        if (hardnessmode_option == h) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        hardnessmode_option = h
        se.putInt("hardnessmode", hardnessmode_option)
        se.apply()
    }

    fun set_isnoanimations_option(b: Boolean) {
        if (isnoanimations_option == b) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        isnoanimations_option = b
        se.putBoolean("isnoanimations", isnoanimations_option)
        se.apply()
    }

    fun set_ishints_option(b: Boolean) {
        if (ishints_option == b) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        ishints_option = b
        se.putBoolean("ishints", ishints_option)
        se.apply()
    }

    fun set_istimer_option(b: Boolean) {
        if (istimer_option == b) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        istimer_option = b
        se.putBoolean("istimer", istimer_option)
        se.apply()
    }

    fun set_istips_option(b: Boolean) {
        if (istips_option == b) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        istips_option = b
        se.putBoolean("istips", istips_option)
        se.apply()
    }

    fun set_israndom_option(b: Boolean) {
        if (israndom_option == b) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        israndom_option = b
        se.putBoolean("israndom", israndom_option)
        se.apply()
    }

    fun set_repeatrate_option(i: Int) {
        if (repeatrate_option == i) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        repeatrate_option = i
        se.putInt("repeatrate", repeatrate_option)
        se.apply()
    }

    /**
     * Also writes backup_autofliptime_option under "autofliptime2", so the value saved by
     * enable_autofliptime_option is persisted along with the new time.
     */
    fun set_autofliptime_option(i: Int) {
        if (autofliptime_option == i) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        autofliptime_option = i
        // backup last Normal option
        se.putInt("autofliptime", autofliptime_option)
        se.putInt("autofliptime2", backup_autofliptime_option)
        se.apply()
    }

    /**
     * Turning it on while it is off restores the saved time, or 10 if that is 0; turning it off
     * while it is on saves the current time and sets 0. Example: with time 7, disabling gives
     * backup 7 and time 0, and enabling then gives 7 again. Any other combination does nothing.
     */
    fun enable_autofliptime_option(b: Boolean) {
        if (b == true && autofliptime_option == 0) {
            if (backup_autofliptime_option == 0) backup_autofliptime_option = 10
            set_autofliptime_option(backup_autofliptime_option)
            return
        }
        // If set_autofliptime_option returns early for missing preferences, the backup has still
        // been changed in memory.
        if (b == false && autofliptime_option != 0) {
            backup_autofliptime_option = autofliptime_option
            set_autofliptime_option(0)
            return
        }
    }

    /**
     * Written by set_quizindex_option and review_sequence; build_sequence, insertsequence and
     * hardness_rebuild branch on it.
     */
    fun set_mode_option(i: Int) {
        if (mode_option == i) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        mode_option = i
        se.putInt("mode", mode_option)
        se.apply()
    }

    /**
     * Stores the quiz's uid under "quizuid", then derives the mode: -1 or a normal quiz gives mode
     * 0, and a review quiz gives mode 2. idx must be -1 or a valid index into quizes.list.
     */
    fun set_quizindex_option(idx: Int) {
        if (quizindex_option == idx) return
        val sp = sharedprefs ?: return
        val se = sp.edit()
        // assume synchronous with store
        se.putInt("quizuid", quizes.getquizuidbyindex(idx))
        se.apply()
        // Assigned after the write is queued; the mode below is chosen from this new value.
        quizindex_option = idx
        // set mode accordingly
        if (quizindex_option < 0) {
            // default from Main Menu
            set_mode_option(0)
        } else if (quizes.list[quizindex_option].isreview) {
            set_mode_option(2)
        } else {
            set_mode_option(0)
        }
    }

    /**
     * Serializes all quiz stats to "quizprefs"; skipquiz, finishquiz and reset_quizprefs all
     * persist through here.
     */
    private fun save_quizprefs() {
        val sp = sharedprefs ?: return
        val se = sp.edit()
        val qstat = quizes.getStats()
        se.putString("quizprefs", qstat)
        se.apply()
    }

    /**
     * Marks an untried quiz (completion 0) as 2 and leaves any other completion value; a negative
     * index does nothing. The stats are saved either way.
     */
    fun skipquiz(index: Int) {
        if (index < 0) return
        val quiz = quizes.list[index]
        if (quiz.completion == 0) quiz.completion = 2
        save_quizprefs()
    }

    /**
     * Keeps the best score seen, and sets completion to 1 even if skipquiz had marked the quiz 2.
     */
    fun finishquiz(pct: Int) {
        if (quizindex_option < 0) return
        val quiz = quizes.list[quizindex_option]
        if (pct > quiz.highscore) quiz.highscore = pct
        quiz.completion = 1
        save_quizprefs()
    }

    // count each distinct card of the sequence once
    fun countsuccess() : SuccessStats {
        var total = 0
        var done1 = 0
        var done2 = 0
        var missed1 = 0
        val size_cs = cardsequence.size

        // Each distinct ref counts once, even if it is queued several times. A card in state 1
        // counts as done1 when it was not missed at this level, and as done2 plus missed1 when it
        // was; any other nonzero state adds only to total, plus missed1 if missed. Example:
        // sequence A, B, A with A in state 1 not missed and B in state 3 missed gives total 2,
        // done1 1, done2 0 and missed1 1.
        val counted_map = mutableMapOf<OneCardRef, Boolean> ()
        for (ii in 0 until size_cs) {
            val ref = cardsequence[ii]
            if (counted_map.containsKey(ref)) continue
            counted_map[ref] = true
            val ts = fetchtablestats(ref.tid) ?: continue
            cf_temp.loadfromint(ts.getcardflags(ref.cid))
            if (cf_temp.state == 0) continue
            if (cf_temp.state == 1) {
                total++
                if (cf_temp.ismissed_level) {
                    missed1++
                    done2++
                } else {
                    done1++
                }
            } else {
                total++
                if (cf_temp.ismissed_level) {
                    missed1++
                }
            }
        }
        return SuccessStats(total, done1, done2, missed1)
    }

    /**
     * Counts returned by countsuccess and getscore.
     */
    data class SuccessStats(
        val total: Int,
        val done1: Int,
        val done2: Int,
        val missed1: Int
    )

    // cached counts, see setscore()
    var total_score = 0
    /**
     * The cached counters are refreshed by setscore and also increased directly by _markcard, so
     * getscore reflects marks made since the last setscore.
     */
    var done1_score = 0
    var done2_score = 0
    var missed1_score = 0

    fun setscore() {
        val t = countsuccess()
        total_score = t.total
        done1_score = t.done1
        done2_score = t.done2
        missed1_score = t.missed1
    }

    /**
     * Returns the cached counters without recounting.
     */
    fun getscore() : SuccessStats {
        return SuccessStats(total_score, done1_score, done2_score, missed1_score)
    }

    /**
     * Picks the hardness bits for the next harder mode: any value with the medium bit (2) set
     * gives 4, easy alone (1) gives 6, and anything else gives 4. Example: 1 gives 6, 6 gives 4,
     * and 4 gives 4.
     */
    fun nexthardestbits(h: Int) : Int {
        if ((h and 2) != 0) return 4
        if ((h and 1) != 0) return 6
        return 4
    }

    /**
     * Maps repeatrate_option to the base gap for re-queued cards: 1 gives 3, 2 gives 5, 3 gives
     * 10, and any other value gives -1, which _markcard treats as never repeat.
     */
    fun getrepoff(): Int {

        if (repeatrate_option == 1) return 3
        else if (repeatrate_option == 2) return 5
        else if (repeatrate_option == 3) return (10)
        // never repeat
        else return (-1)
    }

    /**
     * Copies one card's flags onto its shadow card. The source table must already be cached, since
     * it is read from tablestats directly; the destination is loaded if needed. If either is
     * missing, nothing is copied.
     */
    fun copytoshadow(tid_dest: Int, cid_dest: Int, tid: Int, cid: Int) {
        // assume caller dont set directly
        val ts_s = tablestats.get(tid)
        if (ts_s == null) {
            return
        }
        val ts_d = fetchtablestats(tid_dest)
        if (ts_d == null) return
        ts_d.setcardflags(cid_dest, ts_s.getcardflags(cid))
    }

    /**
     * The card is marked first and its new flags are then copied to its shadow, so both end with
     * equal flags; the result is _markcard's.
     */
    fun markcard(oc: OneCard, isdone: Boolean, isstrong: Boolean) : Boolean {
        val rval = _markcard(oc.tid, oc.cid, isdone, isstrong)
        copytoshadow(oc.tid_shadow, oc.cid_shadow, oc.tid, oc.cid)
        return rval
    }

    /**
     * Moves a card through flag states after an answer and may queue it again. isdone picks the
     * right or wrong branch, and isstrong picks the variant: a done, strong mark moves states 0, 2
     * and 3 to 1 and state 4 to 3, while a not-done, strong mark deletes the card. The cached
     * score counters change for the results handled below. Returns true when a repeat was inserted
     * or the table cannot be loaded, and false otherwise. The cursor must sit on a card whenever a
     * repeat is inserted.
     */
    fun _markcard(tid: Int, cid: Int, isdone: Boolean, isstrong: Boolean) : Boolean {
        val stats = fetchtablestats(tid)
        if (stats == null) return true
        // repoff is -1 when repeats are off; the repcnt formulas below still run, but the final
        // repoff > 0 test blocks insertion.
        val repoff = getrepoff()
        var repcnt = 0
        if (isdone == true) {
            if (isstrong == false) {
                stats.hitcard(cid, false /*hardmode*/)
                cf_temp.loadfromint(stats.getcardflags(cid))
                // Done, weak from state 1 goes to 3, and the card repeats after twice the base gap
                // plus 0 to 10; with repoff 5 that is a repcnt of 10 to 20.
                if (cf_temp.state == 1) {
                    cf_temp.state = 3
                    repcnt = (repoff * 2) + (0 .. 10).random()
                } else if (cf_temp.state == 0 || cf_temp.state == 2) {
                    // don't keep
                    if (repoff < 0) {
                        // With repeats off, this result settles the card in state 1 and counts it
                        // as done2; missed1 counts it either way below.
                        cf_temp.state = 1
                        done2_score++
                    } else {
                        cf_temp.state = 3
                        repcnt = (repoff * 2) + (0 .. 10).random()
                    }
                    missed1_score++
                } else if (cf_temp.state == 3) {
                    // State 3 moves to 4, and the card comes back sooner, after repoff plus 0 to
                    // 10.
                    cf_temp.state = 4
                    repcnt = repoff + (0 .. 10).random()
                } else if (cf_temp.state == 4) {
                    // State 4 stays and is repeated again.
                    repcnt = repoff + (0 .. 10).random()
                }
            } else {
                stats.hitcard(cid, true /*hardmode*/)
                cf_temp.loadfromint(stats.getcardflags(cid))
                // Already in state 1: the state stays as decoded after hitcard, and nothing is
                // queued.
                if (cf_temp.state == 1) {
                    // further done
                } else if (cf_temp.state == 0 || cf_temp.state == 2) {
                    // A card in state 0 or 2 goes straight to state 1 and earns a done1 point.
                    cf_temp.state = 1
                    done1_score++
                } else if (cf_temp.state == 3) {
                    // A card that was in state 3 reaches 1 and earns a done2 point.
                    cf_temp.state = 1
                    done2_score++
                } else if (cf_temp.state == 4) {
                    // State 4 steps back to 3, and the card repeats after twice the gap plus 0 to
                    // 5.
                    cf_temp.state = 3
                    repcnt = (repoff * 2) + (0 .. 5).random()
                }
            }
        } else {
            if (isstrong == false) {
                stats.hitcard(cid, false /*hardmode*/)
                cf_temp.loadfromint(stats.getcardflags(cid))
                // Not done, weak: state 1 drops to 4, and the card returns after repoff plus 0 to
                // 5.
                if (cf_temp.state == 1) {
                    cf_temp.state = 4
                    repcnt = repoff + (0 .. 5).random()
                } else if (cf_temp.state == 0 || cf_temp.state == 2) {
                    // don't keep
                    if (repoff < 0) {
                        // The same repeats-off rule as in the done branch: the card settles in
                        // state 1 with a done2 point.
                        cf_temp.state = 1
                        done2_score++
                    } else {
                        cf_temp.state = 4
                        repcnt = repoff + (0 .. 5).random()
                    }
                    missed1_score++
                } else if (cf_temp.state == 3) {
                    // States 3 and 4 both end in 4 with a short repeat.
                    cf_temp.state = 4
                    repcnt = repoff + (0 .. 5).random()
                } else if (cf_temp.state == 4) {
                    repcnt = repoff + (0 .. 5).random()
                }
            } else {
                // Not done, strong: the card is deleted (state 0 with isdeleted set) without
                // hitcard or a repeat, so the sequence builders skip it from now on.
                cf_temp.loadfromint(stats.getcardflags(cid))
                cf_temp.state = 0
                cf_temp.isdeleted = true
            }
        }
        // The decoded and changed flags are written back once, here, for every branch.
        stats.setcardflags(cid, cf_temp.backtoint())
        // Example with repeatrate 2 (repoff 5), furthest 8 and 12 cards: a step from state 3 to 4
        // gives a repcnt of 5 to 15 and an index of 13 to 23, which is clamped to 12, so the card
        // is appended.
        if (repoff > 0 && repcnt > 0) {
            // assume nonrandom
            val oc = cardsequence[cursor_cardsequence]
            // Counted from furthest_cardsequence rather than the cursor, so the repeat lands after
            // the cards already reached.
            val insertpos = furthest_cardsequence + repcnt
            // .. this math can generate positions out of range when branch: repeat & random
            val insertpos2 = if (insertpos > cardsequence.size) cardsequence.size else insertpos
            // The repeat is the same OneCardRef object as the current entry. Since furthest never
            // falls below the cursor, the insertion index is past the cursor, so the cursor still
            // points at the same card.
            cardsequence.add(insertpos2, oc)
            save_dirty = true
            return true
        }
        return false
    }

    /**
     * This and the next two resets load the table's stats first if they are not cached; an unknown
     * tid is ignored.
     */
    fun levelreset_stack(tid: Int) {
        val stats = fetchtablestats(tid)
        if (stats == null) {
            return
        }
        stats.resetlevel()
    }

    fun runreset_stack(tid: Int) {
        val stats = fetchtablestats(tid)
        if (stats == null) {
            return
        }
        stats.resetrun()
    }

    fun everreset_stack(tid: Int) {
        val stats = fetchtablestats(tid)
        if (stats == null) {
            return
        }
        stats.resetever()
    }

    /**
     * Runs the ever-reset on each id in allstacktids, loading any table that is not cached.
     */
    fun allreset_allstacks() {
        for (tid in allstacktids) {
            everreset_stack(tid)
        }
    }

    /**
     * Resets all quiz stats and writes them out at once.
     */
    fun reset_quizprefs() {
        quizes.reset()
        save_quizprefs()
    }

    /**
     * Linear scan by uid; returns -1 when no quiz matches.
     */
    fun get_quizindex(uid: Int) : Int {
        val qsize = quizes.list.size
        for (ii in 0 until qsize) {
            val quiz = quizes.list[ii]
            if (quiz.uid == uid) return ii
        }
        return -1
    }

    /**
     * False when the table cannot be loaded or cid is above highest.
     */
    fun ismissed_run(tid: Int, cid: Int) : Boolean {
        val ts = fetchtablestats(tid) ?: return false
        if (cid > ts.highest) return false
        cf_temp.loadfromint(ts.cardflags[cid])
        if (cf_temp.ismissed_run) return true
        return false
    }

    /**
     * Each use decodes one card with loadfromint and, where the flags change, encodes them back
     * with backtoint before moving to the next card.
     */
    val cf_temp = CardFlags(0)  // reused scratch flags

    /**
     * Set at the end of setup and checked at its start.
     */
    var isloaded = false
}
