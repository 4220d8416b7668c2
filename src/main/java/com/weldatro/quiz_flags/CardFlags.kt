/*
 * Packs a card's status into one Int and unpacks it into separate properties that can be edited
 * and packed back. The low three bits hold state, and bits 8 through 256 each hold one boolean.
 * The reset methods change only the properties. The flags property keeps the value passed to the
 * constructor, so changes show up only through backtoint.
 */
package com.weldatro.quiz_flags

class CardFlags(val flags: Int) {
    var state: Int
    var isdeleted: Boolean
    var isdone_ever: Boolean
    var ismissed_ever: Boolean
    var ismissed_run: Boolean
    var ismissed_level: Boolean
    var isnotdefined: Boolean

    // low 3 bits hold the state, the higher bits one boolean flag each
    init {
        // For example, 74 (64+8+2) gives state 2, with isdeleted and ismissed_run set and every
        // other flag false.
        this.state = this.flags and 7;
        this.isdeleted = this.flags and 8 != 0;
        this.isdone_ever = this.flags and 16 != 0;
        this.ismissed_ever = this.flags and 32 != 0;
        this.ismissed_run = this.flags and 64 != 0;
        this.ismissed_level = this.flags and 128 != 0;
        this.isnotdefined = this.flags and 256 != 0;
    }

    fun loadfromint(newflags: Int) {
        this.state = newflags and 7;
        this.isdeleted = newflags and 8 != 0;
        this.isdone_ever = newflags and 16 != 0;
        this.ismissed_ever = newflags and 32 != 0;
        this.ismissed_run = newflags and 64 != 0;
        this.ismissed_level = newflags and 128 != 0;
        this.isnotdefined = newflags and 256 != 0;
    }

    fun backtoint(): Int {
        // State is ORed in as it is, so it must stay within 0..7, or it would set flag bits too.
        var flags = this.state;

        if (this.isdeleted)
            flags = flags or 8;

        if (this.isdone_ever)
            flags = flags or 16;

        if (this.ismissed_ever)
            flags = flags or 32;

        if (this.ismissed_run)
            flags = flags or 64;

        if (this.ismissed_level)
            flags = flags or 128;

        if (this.isnotdefined)
            flags = flags or 256;

        return flags;
    }

    fun resetlevel() {
        // Cards in state 0 are left unchanged. Any other card goes to state 2 and loses its level
        // miss.
        if (this.state == 0) return;
        this.state = 2;
        this.ismissed_level = false;
    }

    fun resetrun() {
        if (this.state == 0) return;
        this.state = 2;
        this.ismissed_level = false;
        this.ismissed_run = false;
    }

    fun resetever() {
        // Unless isnotdefined is set, this clears every flag and sets state 2. It does so even for
        // cards in state 0.
        if (this.isnotdefined) return;
        this.loadfromint(2);
    }

    override fun toString(): String {
        return "{" + "state:" + this.state + "," + "isdeleted:" + this.isdeleted + "," + "isdone_ever:" + this.isdone_ever + "," + "ismissed_ever:" + this.ismissed_ever + "," + "ismissed_run:" + this.ismissed_run + "," + "ismissed_level:" + this.ismissed_level + "}"
    }
}
