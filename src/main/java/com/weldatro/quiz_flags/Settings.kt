package com.weldatro.quiz_flags

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch

class Settings : Activity() {

    lateinit var globals: Globals

    /**
     * Hardness bits by position in hardnesschoices_array: easy, medium, hard.
     */
    val hardnessbits = intArrayOf(1, 2, 4)

    /**
     * Seconds by position in timechoices_array. Position 0 is "Off".
     */
    val autofliptimes = intArrayOf(0, 5, 10, 15, 20, 30)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        globals = (applicationContext as Globalcontainer).fetchglobals()

        setContentView(R.layout.settings)

        settvtext(this, R.id.settings_mediummode, globals.mediummodestring)
        settvtext(this, R.id.settings_hardmode, globals.hardmodestring)

        setspinner(R.id.settings_difficultylevel, R.array.hardnesschoices_array,
            hardnessbits.indexOf(globals.hardnessmode_option), this::select_hardness)

        setswitch(R.id.settings_noanimations, globals.isnoanimations_option, globals::set_isnoanimations_option)
        setswitch(R.id.settings_choices, globals.ishints_option, globals::set_ishints_option)
        setswitch(R.id.settings_timer, globals.istimer_option, globals::set_istimer_option)
        setswitch(R.id.settings_showtips, globals.istips_option, globals::set_istips_option)
        setswitch(R.id.settings_random, globals.israndom_option, globals::set_israndom_option)

        setspinner(R.id.settings_repeatrate, R.array.repeatchoices_array,
            globals.repeatrate_option, globals::set_repeatrate_option)
        setspinner(R.id.settings_autofliptime, R.array.timechoices_array,
            autofliptimes.indexOf(globals.autofliptime_option), this::select_autofliptime)

        setviewclick(this, R.id.settings_reset, this::click_reset)
        setviewclick(this, R.id.settings_exit, { finish() })
    }

    private fun select_hardness(position: Int) {
        globals.set_hardnessmode_option(hardnessbits[position])
        // The current level switches to its variant for the new hardness.
        globals.hardness_rebuild()
    }

    private fun select_autofliptime(position: Int) {
        if (position == 0)
            globals.enable_autofliptime_option(false)
        else
            globals.set_autofliptime_option(autofliptimes[position])
    }

    /**
     * Index -1 and an empty sequence make Main start again at the first level, and make an open
     * Card close for lack of a card.
     */
    private fun click_reset() {
        globals.allreset_allstacks()
        globals.reset_quizprefs()
        globals.clear_sequence()
        globals.set_quizindex_option(-1)
        finish()
    }

    private fun setswitch(id: Int, ison: Boolean, f: (Boolean) -> Unit) {
        val sw = findViewById<Switch>(id)
        // Checked before the listener is set, so showing the stored value writes nothing.
        sw.setChecked(ison)
        sw.setOnCheckedChangeListener { _, ischecked -> f(ischecked) }
    }

    private fun setspinner(id: Int, arrayid: Int, position: Int, f: (Int) -> Unit) {
        val sp = findViewById<Spinner>(id)
        val adapter = ArrayAdapter.createFromResource(this, arrayid, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp.setAdapter(adapter)
        sp.setSelection(position)
        sp.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // The spinner reports its initial selection too. Only a change of position is passed on.
            var shown = position

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, rowid: Long) {
                if (pos == shown) return
                shown = pos
                f(pos)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        })
    }
}
