/*
 * Shows one row per entry in the shared quiz list and lets the user pick a quiz. onCreate builds
 * the parts that do not change: it hides rows whose hardness bits miss the current mode, outlines
 * the stored selection, and loads icons and tap handlers. onResume refreshes the difficulty
 * caption and each row's check mark and score. Each per-row lookup depends on the view-id lists
 * and the seticons blocks following the order of globals.quizes.list, so position qi always means
 * quiz qi. A tap stores the chosen quiz index in Globals and closes the screen.
 */
package com.weldatro.quiz_flags

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

/**
 * The activity keeps no state of its own beyond the Globals reference. Every value it shows or
 * changes is read from or written to that object.
 */
class Levels : Activity() {

/**
 * This is assigned at the start of onCreate, before any helper runs. Every method here
 * dereferences it, so calling one before onCreate throws, because the lateinit property is still
 * unset.
 */
lateinit var globals: Globals

override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  // The application object must implement Globalcontainer, or this cast throws ClassCastException
  // and the screen cannot start. The assignment must come before walkquizes and seticons, which
  // both read globals.
  globals = (getApplicationContext() as Globalcontainer).fetchglobals()

  setTitle("Sample Studio: Country Flags")

  // The layout must be inflated before walkquizes, setviewclick and seticons run, since all of
  // them look views up by id in it.
  setContentView(R.layout.levels)
  // Visibility and the selection outline are set only here, not in onResume. They therefore
  // reflect the hardness mode and selected quiz as they stood when the screen was created.
  walkquizes()

  // Exit only closes this screen. Unlike click_level, it stores no selection and leaves the
  // sequence in Globals untouched.
  setviewclick(this, R.id.levels_exit) { -> click_exitbutton() }
  // This runs after walkquizes, so handlers are attached to rows whether or not walkquizes hid
  // them. A hidden row simply cannot be tapped.
  seticons()
}

override fun onResume() {
  super.onResume()
  // Both refreshes run on every resume, so returning to this screen after a quiz shows the new
  // caption, completion state and score without recreating the activity.
  settitle()
  setchecks()
}

/**
 * Only forwards to the superclass; nothing is saved here.
 */
override fun onPause() {
  super.onPause()
}

fun click_exitbutton() {
  finish()
}

/**
 * Matches each quiz to a row container by position and decides which rows show and which one is
 * outlined.
 */
private fun walkquizes() {
   // Row container ids listed in the same order as globals.quizes.list, so ll[qi] is the row for
   // quiz qi. The list needs at least as many entries as there are quizzes, or ll[qi] throws
   // IndexOutOfBoundsException. The id lists in setchecks use the same order.
   val ll = listOf(R.id.levels_ll10, R.id.levels_ll11, R.id.levels_ll300, R.id.levels_ll20, R.id.levels_ll21, R.id.levels_ll22, R.id.levels_ll30, R.id.levels_ll31, R.id.levels_ll35, R.id.levels_ll36, R.id.levels_ll37, R.id.levels_ll40, R.id.levels_ll41, R.id.levels_ll42, R.id.levels_ll50, R.id.levels_ll51, R.id.levels_ll52, R.id.levels_ll310, R.id.levels_ll60, R.id.levels_ll61, R.id.levels_ll62, R.id.levels_ll70, R.id.levels_ll71, R.id.levels_ll320, R.id.levels_ll80, R.id.levels_ll81, R.id.levels_ll90, R.id.levels_ll91, R.id.levels_ll92, R.id.levels_ll100, R.id.levels_ll101, R.id.levels_ll102, R.id.levels_ll330, R.id.levels_ll110, R.id.levels_ll111, R.id.levels_ll112, R.id.levels_ll340, R.id.levels_ll120, R.id.levels_ll121, R.id.levels_ll350, R.id.levels_ll130, R.id.levels_ll131, R.id.levels_ll140, R.id.levels_ll141, R.id.levels_ll142, R.id.levels_ll150, R.id.levels_ll151, R.id.levels_ll160, R.id.levels_ll161, R.id.levels_ll360, R.id.levels_ll170, R.id.levels_ll171, R.id.levels_ll180, R.id.levels_ll181, R.id.levels_ll190, R.id.levels_ll191, R.id.levels_ll370, R.id.levels_ll200, R.id.levels_ll201, R.id.levels_ll202, R.id.levels_ll380, R.id.levels_ll210, R.id.levels_ll211, R.id.levels_ll220, R.id.levels_ll221, R.id.levels_ll222, R.id.levels_ll230, R.id.levels_ll231, R.id.levels_ll232, R.id.levels_ll240, R.id.levels_ll241, R.id.levels_ll242, R.id.levels_ll250, R.id.levels_ll251, R.id.levels_ll252)
   // Bitmask of the active difficulty. Each quiz's hardness is tested against it with a bitwise
   // and below.
   val hardnessmode = globals.hardnessmode_option
   val quizes = globals.quizes
   val option = globals.quizindex_option
   // An out-of-range stored option falls back to the first quiz. With 10 quizzes, an option of -1
   // or 10 gives 0, while 3 stays 3. Index 0 is still read on the next line, so the quiz list must
   // hold at least one entry.
   val sett_index = if (option < 0 || option >= quizes.list.size) 0 else option
   // The outline is matched by levelid rather than by position. Every visible row sharing the
   // selected quiz's levelid is outlined, not just the one at sett_index.
   val sett_levelid = quizes.list[sett_index].levelid
   // Iterates positions, not level ids, so qi indexes both the quiz list and ll.
   for (qi in 0 until quizes.list.size) {
     val quiz = quizes.list[qi]
     // Example: with hardnessmode 2 (binary 010), a quiz with hardness 6 (110) gives 2 and is
     // shown, while one with hardness 4 (100) gives 0 and is hidden. A quiz with hardness 0 is
     // hidden in every mode.
     if ((quiz.hardness and hardnessmode) == 0) {
       // Visibility is set explicitly in both branches, so the default visibility in the layout
       // has no effect on the result.
       setvisibility(this, ll[qi], false)
     }
     else {
       setvisibility(this, ll[qi], true)
       // Only visible rows can receive the outline. If the selected quiz is hidden by the current
       // mode, no row is outlined. Rows that do not match keep their layout background.
       if (quiz.levelid == sett_levelid) {
         // Here setbackground gets a drawable resource with false, whereas click_level passes a
         // color with true.
         setbackground(this, ll[qi], R.drawable.twoborder, false)
       }
     }
   }

}

/**
 * Handles a tap on a row's icon or text. luid is the level id the row was wired with, and llid is
 * the row container to tint.
 */
private fun click_level(luid: Int, llid: Int) {
  // The tint is applied before any check. The row still turns light gray even when the early
  // return below leaves the screen open.
  setbackground(this, llid, Color.LTGRAY, true)
  // This runs ahead of the empty-review check, so the sequence in Globals is cleared on every tap.
  // That includes taps that then return without changing the selection.
  globals.clear_sequence()
  // Converts the level id into a position in globals.quizes.list. That position is what is checked
  // and stored below.
  val quizindex = globals.get_quizindex(luid)
  // Repeats the guard from trysetclicks, so the selection is not changed for a quiz whose review
  // is empty, even if a handler reached this point.
  if (globals.is_emptyreview(quizindex)) {
    return
  }
  // Stores the chosen position. walkquizes reads globals.quizindex_option, clamped, to pick the
  // outlined row when this screen is created.
  globals.set_quizindex_option(quizindex)
  // Closes the screen right after the choice is stored, returning the user to the previous screen.
  finish()
}

/**
 * Attaches the same click_level handler to a row's icon and its text. Both carry the row's level
 * id and container id.
 */
private fun trysetclicks(iconid: Int, textid: Int, luid: Int, llid: Int) {
  // Resolves the level id once while wiring. click_level resolves it again at tap time.
  val quizindex = globals.get_quizindex(luid)
  // Rows whose quiz has an empty review get no handler, so tapping them does nothing. setchecks
  // marks quizzes with an empty review as n/a with struck-through text.
  if (! globals.is_emptyreview(quizindex)) {
    setviewclick(this, iconid) { -> click_level(luid, llid) }
    setviewclick(this, textid) { -> click_level(luid, llid) }
  }
}

/**
 * Loads an image for every row by drawable name and wires its taps. Each block pairs an icon view,
 * a text view, a row container and a level id sharing one numeric suffix, and several rows reuse
 * one image name. The level id passed to trysetclicks is what get_quizindex maps to a quiz
 * position. A block whose number disagrees with its views would open a different quiz than its row
 * shows.
 */
private fun seticons() {
   if ("namerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon10, false)
   }
   else {
     // setivimage takes the image as a name string rather than a resource id, so the compiler
     // cannot check that the name exists.
     setivimage(this, R.id.levels_icon10, "namerica_icon")
   }
   // The level id 10 here must be the id that get_quizindex maps to the quiz shown in row ll10.
   // These numbers are written by hand, not derived from the list order in walkquizes.
   trysetclicks(R.id.levels_icon10, R.id.levels_text10, 10, R.id.levels_ll10)
   if ("namerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon11, false)
   }
   else {
     setivimage(this, R.id.levels_icon11, "namerica_icon")
   }
   trysetclicks(R.id.levels_icon11, R.id.levels_text11, 11, R.id.levels_ll11)
   if ("usa_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon300, false)
   }
   else {
     setivimage(this, R.id.levels_icon300, "usa_iflag")
   }
   // Level ids are not ascending: this block with id 300 sits between 11 and 20, matching its
   // place in the ll list. Each block works on its own views, however, so the order of these calls
   // does not change the result.
   trysetclicks(R.id.levels_icon300, R.id.levels_text300, 300, R.id.levels_ll300)
   if ("camerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon20, false)
   }
   else {
     setivimage(this, R.id.levels_icon20, "camerica_icon")
   }
   trysetclicks(R.id.levels_icon20, R.id.levels_text20, 20, R.id.levels_ll20)
   if ("camerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon21, false)
   }
   else {
     setivimage(this, R.id.levels_icon21, "camerica_icon")
   }
   trysetclicks(R.id.levels_icon21, R.id.levels_text21, 21, R.id.levels_ll21)
   if ("camerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon22, false)
   }
   else {
     setivimage(this, R.id.levels_icon22, "camerica_icon")
   }
   trysetclicks(R.id.levels_icon22, R.id.levels_text22, 22, R.id.levels_ll22)
   if ("samerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon30, false)
   }
   else {
     setivimage(this, R.id.levels_icon30, "samerica_icon")
   }
   trysetclicks(R.id.levels_icon30, R.id.levels_text30, 30, R.id.levels_ll30)
   if ("samerica_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon31, false)
   }
   else {
     setivimage(this, R.id.levels_icon31, "samerica_icon")
   }
   trysetclicks(R.id.levels_icon31, R.id.levels_text31, 31, R.id.levels_ll31)
   if ("americas_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon35, false)
   }
   else {
     setivimage(this, R.id.levels_icon35, "americas_icon")
   }
   trysetclicks(R.id.levels_icon35, R.id.levels_text35, 35, R.id.levels_ll35)
   if ("americas_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon36, false)
   }
   else {
     setivimage(this, R.id.levels_icon36, "americas_icon")
   }
   trysetclicks(R.id.levels_icon36, R.id.levels_text36, 36, R.id.levels_ll36)
   if ("americas_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon37, false)
   }
   else {
     setivimage(this, R.id.levels_icon37, "americas_icon")
   }
   trysetclicks(R.id.levels_icon37, R.id.levels_text37, 37, R.id.levels_ll37)
   if ("africa1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon40, false)
   }
   else {
     setivimage(this, R.id.levels_icon40, "africa1_icon")
   }
   trysetclicks(R.id.levels_icon40, R.id.levels_text40, 40, R.id.levels_ll40)
   if ("africa1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon41, false)
   }
   else {
     setivimage(this, R.id.levels_icon41, "africa1_icon")
   }
   trysetclicks(R.id.levels_icon41, R.id.levels_text41, 41, R.id.levels_ll41)
   if ("africa1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon42, false)
   }
   else {
     setivimage(this, R.id.levels_icon42, "africa1_icon")
   }
   trysetclicks(R.id.levels_icon42, R.id.levels_text42, 42, R.id.levels_ll42)
   if ("africa2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon50, false)
   }
   else {
     setivimage(this, R.id.levels_icon50, "africa2_icon")
   }
   trysetclicks(R.id.levels_icon50, R.id.levels_text50, 50, R.id.levels_ll50)
   if ("africa2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon51, false)
   }
   else {
     setivimage(this, R.id.levels_icon51, "africa2_icon")
   }
   trysetclicks(R.id.levels_icon51, R.id.levels_text51, 51, R.id.levels_ll51)
   if ("africa2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon52, false)
   }
   else {
     setivimage(this, R.id.levels_icon52, "africa2_icon")
   }
   trysetclicks(R.id.levels_icon52, R.id.levels_text52, 52, R.id.levels_ll52)
   if ("gin_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon310, false)
   }
   else {
     setivimage(this, R.id.levels_icon310, "gin_iflag")
   }
   trysetclicks(R.id.levels_icon310, R.id.levels_text310, 310, R.id.levels_ll310)
   if ("africa3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon60, false)
   }
   else {
     setivimage(this, R.id.levels_icon60, "africa3_icon")
   }
   trysetclicks(R.id.levels_icon60, R.id.levels_text60, 60, R.id.levels_ll60)
   if ("africa3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon61, false)
   }
   else {
     setivimage(this, R.id.levels_icon61, "africa3_icon")
   }
   trysetclicks(R.id.levels_icon61, R.id.levels_text61, 61, R.id.levels_ll61)
   if ("africa3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon62, false)
   }
   else {
     setivimage(this, R.id.levels_icon62, "africa3_icon")
   }
   trysetclicks(R.id.levels_icon62, R.id.levels_text62, 62, R.id.levels_ll62)
   if ("africa4_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon70, false)
   }
   else {
     setivimage(this, R.id.levels_icon70, "africa4_icon")
   }
   trysetclicks(R.id.levels_icon70, R.id.levels_text70, 70, R.id.levels_ll70)
   if ("africa4_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon71, false)
   }
   else {
     setivimage(this, R.id.levels_icon71, "africa4_icon")
   }
   trysetclicks(R.id.levels_icon71, R.id.levels_text71, 71, R.id.levels_ll71)
   if ("arm_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon320, false)
   }
   else {
     setivimage(this, R.id.levels_icon320, "arm_iflag")
   }
   trysetclicks(R.id.levels_icon320, R.id.levels_text320, 320, R.id.levels_ll320)
   if ("africa5_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon80, false)
   }
   else {
     setivimage(this, R.id.levels_icon80, "africa5_icon")
   }
   trysetclicks(R.id.levels_icon80, R.id.levels_text80, 80, R.id.levels_ll80)
   if ("africa5_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon81, false)
   }
   else {
     setivimage(this, R.id.levels_icon81, "africa5_icon")
   }
   trysetclicks(R.id.levels_icon81, R.id.levels_text81, 81, R.id.levels_ll81)
   if ("africa_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon90, false)
   }
   else {
     setivimage(this, R.id.levels_icon90, "africa_icon")
   }
   trysetclicks(R.id.levels_icon90, R.id.levels_text90, 90, R.id.levels_ll90)
   if ("africa_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon91, false)
   }
   else {
     setivimage(this, R.id.levels_icon91, "africa_icon")
   }
   trysetclicks(R.id.levels_icon91, R.id.levels_text91, 91, R.id.levels_ll91)
   if ("africa_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon92, false)
   }
   else {
     setivimage(this, R.id.levels_icon92, "africa_icon")
   }
   trysetclicks(R.id.levels_icon92, R.id.levels_text92, 92, R.id.levels_ll92)
   if ("europe1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon100, false)
   }
   else {
     setivimage(this, R.id.levels_icon100, "europe1_icon")
   }
   trysetclicks(R.id.levels_icon100, R.id.levels_text100, 100, R.id.levels_ll100)
   if ("europe1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon101, false)
   }
   else {
     setivimage(this, R.id.levels_icon101, "europe1_icon")
   }
   trysetclicks(R.id.levels_icon101, R.id.levels_text101, 101, R.id.levels_ll101)
   if ("europe1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon102, false)
   }
   else {
     setivimage(this, R.id.levels_icon102, "europe1_icon")
   }
   trysetclicks(R.id.levels_icon102, R.id.levels_text102, 102, R.id.levels_ll102)
   if ("gbr_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon330, false)
   }
   else {
     setivimage(this, R.id.levels_icon330, "gbr_iflag")
   }
   trysetclicks(R.id.levels_icon330, R.id.levels_text330, 330, R.id.levels_ll330)
   if ("europe2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon110, false)
   }
   else {
     setivimage(this, R.id.levels_icon110, "europe2_icon")
   }
   trysetclicks(R.id.levels_icon110, R.id.levels_text110, 110, R.id.levels_ll110)
   if ("europe2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon111, false)
   }
   else {
     setivimage(this, R.id.levels_icon111, "europe2_icon")
   }
   trysetclicks(R.id.levels_icon111, R.id.levels_text111, 111, R.id.levels_ll111)
   if ("europe2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon112, false)
   }
   else {
     setivimage(this, R.id.levels_icon112, "europe2_icon")
   }
   trysetclicks(R.id.levels_icon112, R.id.levels_text112, 112, R.id.levels_ll112)
   if ("cmr_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon340, false)
   }
   else {
     setivimage(this, R.id.levels_icon340, "cmr_iflag")
   }
   trysetclicks(R.id.levels_icon340, R.id.levels_text340, 340, R.id.levels_ll340)
   if ("europe3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon120, false)
   }
   else {
     setivimage(this, R.id.levels_icon120, "europe3_icon")
   }
   trysetclicks(R.id.levels_icon120, R.id.levels_text120, 120, R.id.levels_ll120)
   if ("europe3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon121, false)
   }
   else {
     setivimage(this, R.id.levels_icon121, "europe3_icon")
   }
   trysetclicks(R.id.levels_icon121, R.id.levels_text121, 121, R.id.levels_ll121)
   if ("nor_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon350, false)
   }
   else {
     setivimage(this, R.id.levels_icon350, "nor_iflag")
   }
   trysetclicks(R.id.levels_icon350, R.id.levels_text350, 350, R.id.levels_ll350)
   if ("europe4_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon130, false)
   }
   else {
     setivimage(this, R.id.levels_icon130, "europe4_icon")
   }
   trysetclicks(R.id.levels_icon130, R.id.levels_text130, 130, R.id.levels_ll130)
   if ("europe4_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon131, false)
   }
   else {
     setivimage(this, R.id.levels_icon131, "europe4_icon")
   }
   trysetclicks(R.id.levels_icon131, R.id.levels_text131, 131, R.id.levels_ll131)
   if ("europe_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon140, false)
   }
   else {
     setivimage(this, R.id.levels_icon140, "europe_icon")
   }
   trysetclicks(R.id.levels_icon140, R.id.levels_text140, 140, R.id.levels_ll140)
   if ("europe_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon141, false)
   }
   else {
     setivimage(this, R.id.levels_icon141, "europe_icon")
   }
   trysetclicks(R.id.levels_icon141, R.id.levels_text141, 141, R.id.levels_ll141)
   if ("europe_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon142, false)
   }
   else {
     setivimage(this, R.id.levels_icon142, "europe_icon")
   }
   trysetclicks(R.id.levels_icon142, R.id.levels_text142, 142, R.id.levels_ll142)
   if ("meast1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon150, false)
   }
   else {
     setivimage(this, R.id.levels_icon150, "meast1_icon")
   }
   trysetclicks(R.id.levels_icon150, R.id.levels_text150, 150, R.id.levels_ll150)
   if ("meast1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon151, false)
   }
   else {
     setivimage(this, R.id.levels_icon151, "meast1_icon")
   }
   trysetclicks(R.id.levels_icon151, R.id.levels_text151, 151, R.id.levels_ll151)
   if ("meast2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon160, false)
   }
   else {
     setivimage(this, R.id.levels_icon160, "meast2_icon")
   }
   trysetclicks(R.id.levels_icon160, R.id.levels_text160, 160, R.id.levels_ll160)
   if ("meast2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon161, false)
   }
   else {
     setivimage(this, R.id.levels_icon161, "meast2_icon")
   }
   trysetclicks(R.id.levels_icon161, R.id.levels_text161, 161, R.id.levels_ll161)
   if ("sdn_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon360, false)
   }
   else {
     setivimage(this, R.id.levels_icon360, "sdn_iflag")
   }
   trysetclicks(R.id.levels_icon360, R.id.levels_text360, 360, R.id.levels_ll360)
   if ("meast3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon170, false)
   }
   else {
     setivimage(this, R.id.levels_icon170, "meast3_icon")
   }
   trysetclicks(R.id.levels_icon170, R.id.levels_text170, 170, R.id.levels_ll170)
   if ("meast3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon171, false)
   }
   else {
     setivimage(this, R.id.levels_icon171, "meast3_icon")
   }
   trysetclicks(R.id.levels_icon171, R.id.levels_text171, 171, R.id.levels_ll171)
   if ("meast_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon180, false)
   }
   else {
     setivimage(this, R.id.levels_icon180, "meast_icon")
   }
   trysetclicks(R.id.levels_icon180, R.id.levels_text180, 180, R.id.levels_ll180)
   if ("meast_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon181, false)
   }
   else {
     setivimage(this, R.id.levels_icon181, "meast_icon")
   }
   trysetclicks(R.id.levels_icon181, R.id.levels_text181, 181, R.id.levels_ll181)
   if ("asia1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon190, false)
   }
   else {
     setivimage(this, R.id.levels_icon190, "asia1_icon")
   }
   trysetclicks(R.id.levels_icon190, R.id.levels_text190, 190, R.id.levels_ll190)
   if ("asia1_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon191, false)
   }
   else {
     setivimage(this, R.id.levels_icon191, "asia1_icon")
   }
   trysetclicks(R.id.levels_icon191, R.id.levels_text191, 191, R.id.levels_ll191)
   if ("bfa_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon370, false)
   }
   else {
     setivimage(this, R.id.levels_icon370, "bfa_iflag")
   }
   trysetclicks(R.id.levels_icon370, R.id.levels_text370, 370, R.id.levels_ll370)
   if ("asia2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon200, false)
   }
   else {
     setivimage(this, R.id.levels_icon200, "asia2_icon")
   }
   trysetclicks(R.id.levels_icon200, R.id.levels_text200, 200, R.id.levels_ll200)
   if ("asia2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon201, false)
   }
   else {
     setivimage(this, R.id.levels_icon201, "asia2_icon")
   }
   trysetclicks(R.id.levels_icon201, R.id.levels_text201, 201, R.id.levels_ll201)
   if ("asia2_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon202, false)
   }
   else {
     setivimage(this, R.id.levels_icon202, "asia2_icon")
   }
   trysetclicks(R.id.levels_icon202, R.id.levels_text202, 202, R.id.levels_ll202)
   if ("bgd_iflag".isEmpty()) {
     setvisibility(this, R.id.levels_icon380, false)
   }
   else {
     setivimage(this, R.id.levels_icon380, "bgd_iflag")
   }
   trysetclicks(R.id.levels_icon380, R.id.levels_text380, 380, R.id.levels_ll380)
   if ("asia3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon210, false)
   }
   else {
     setivimage(this, R.id.levels_icon210, "asia3_icon")
   }
   trysetclicks(R.id.levels_icon210, R.id.levels_text210, 210, R.id.levels_ll210)
   if ("asia3_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon211, false)
   }
   else {
     setivimage(this, R.id.levels_icon211, "asia3_icon")
   }
   trysetclicks(R.id.levels_icon211, R.id.levels_text211, 211, R.id.levels_ll211)
   if ("aust_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon220, false)
   }
   else {
     setivimage(this, R.id.levels_icon220, "aust_icon")
   }
   trysetclicks(R.id.levels_icon220, R.id.levels_text220, 220, R.id.levels_ll220)
   if ("aust_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon221, false)
   }
   else {
     setivimage(this, R.id.levels_icon221, "aust_icon")
   }
   trysetclicks(R.id.levels_icon221, R.id.levels_text221, 221, R.id.levels_ll221)
   if ("aust_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon222, false)
   }
   else {
     setivimage(this, R.id.levels_icon222, "aust_icon")
   }
   trysetclicks(R.id.levels_icon222, R.id.levels_text222, 222, R.id.levels_ll222)
   if ("asiaplus_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon230, false)
   }
   else {
     setivimage(this, R.id.levels_icon230, "asiaplus_icon")
   }
   trysetclicks(R.id.levels_icon230, R.id.levels_text230, 230, R.id.levels_ll230)
   if ("asiaplus_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon231, false)
   }
   else {
     setivimage(this, R.id.levels_icon231, "asiaplus_icon")
   }
   trysetclicks(R.id.levels_icon231, R.id.levels_text231, 231, R.id.levels_ll231)
   if ("asiaplus_icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon232, false)
   }
   else {
     setivimage(this, R.id.levels_icon232, "asiaplus_icon")
   }
   trysetclicks(R.id.levels_icon232, R.id.levels_text232, 232, R.id.levels_ll232)
   // From here on, the remaining blocks all use the image named "icon".
   if ("icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon240, false)
   }
   else {
     setivimage(this, R.id.levels_icon240, "icon")
   }
   trysetclicks(R.id.levels_icon240, R.id.levels_text240, 240, R.id.levels_ll240)
   if ("icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon241, false)
   }
   else {
     setivimage(this, R.id.levels_icon241, "icon")
   }
   trysetclicks(R.id.levels_icon241, R.id.levels_text241, 241, R.id.levels_ll241)
   if ("icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon242, false)
   }
   else {
     setivimage(this, R.id.levels_icon242, "icon")
   }
   trysetclicks(R.id.levels_icon242, R.id.levels_text242, 242, R.id.levels_ll242)
   if ("icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon250, false)
   }
   else {
     setivimage(this, R.id.levels_icon250, "icon")
   }
   trysetclicks(R.id.levels_icon250, R.id.levels_text250, 250, R.id.levels_ll250)
   if ("icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon251, false)
   }
   else {
     setivimage(this, R.id.levels_icon251, "icon")
   }
   trysetclicks(R.id.levels_icon251, R.id.levels_text251, 251, R.id.levels_ll251)
   if ("icon".isEmpty()) {
     setvisibility(this, R.id.levels_icon252, false)
   }
   else {
     setivimage(this, R.id.levels_icon252, "icon")
   }
   // This is the last row. As with every row, trysetclicks runs regardless of whether walkquizes
   // hid it.
   trysetclicks(R.id.levels_icon252, R.id.levels_text252, 252, R.id.levels_ll252)
}


/**
 * Shows or hides the difficulty caption for the current hardness mode. It is called on each
 * resume.
 */
private fun settitle() {
  val hardnessmode = globals.hardnessmode_option
  // Only modes 2 and 4 have a caption. Any other value, for example 1 or 6, yields an empty string
  // and hides the view.
  val titletext = when(hardnessmode) {
      2    -> "(M): Medium difficulty mode"
      4    -> "(H): Hard mode, (M): Medium mode"
      else -> ""
    }
  if (titletext.isEmpty()) {
    setvisibility(this, R.id.levels_hardnesstitle, false)
  }
  else {
    // The levels layout must contain this TextView, since setText is called on the lookup result
    // directly.
    val tv = findViewById<TextView>(R.id.levels_hardnesstitle)
    tv.setText(titletext)
    setvisibility(this, R.id.levels_hardnesstitle, true)
  }
}


/**
 * Refreshes each row's check image, score text and strikethrough from the quiz list.
 */
private fun setchecks() {
  // These three lists follow the same order as ll in walkquizes, so checkids[qi], scoreids[qi] and
  // textids[qi] all belong to quiz qi. Each list must be at least as long as the quiz list.
  val checkids = listOf(R.id.levels_check10, R.id.levels_check11, R.id.levels_check300, R.id.levels_check20, R.id.levels_check21, R.id.levels_check22, R.id.levels_check30, R.id.levels_check31, R.id.levels_check35, R.id.levels_check36, R.id.levels_check37, R.id.levels_check40, R.id.levels_check41, R.id.levels_check42, R.id.levels_check50, R.id.levels_check51, R.id.levels_check52, R.id.levels_check310, R.id.levels_check60, R.id.levels_check61, R.id.levels_check62, R.id.levels_check70, R.id.levels_check71, R.id.levels_check320, R.id.levels_check80, R.id.levels_check81, R.id.levels_check90, R.id.levels_check91, R.id.levels_check92, R.id.levels_check100, R.id.levels_check101, R.id.levels_check102, R.id.levels_check330, R.id.levels_check110, R.id.levels_check111, R.id.levels_check112, R.id.levels_check340, R.id.levels_check120, R.id.levels_check121, R.id.levels_check350, R.id.levels_check130, R.id.levels_check131, R.id.levels_check140, R.id.levels_check141, R.id.levels_check142, R.id.levels_check150, R.id.levels_check151, R.id.levels_check160, R.id.levels_check161, R.id.levels_check360, R.id.levels_check170, R.id.levels_check171, R.id.levels_check180, R.id.levels_check181, R.id.levels_check190, R.id.levels_check191, R.id.levels_check370, R.id.levels_check200, R.id.levels_check201, R.id.levels_check202, R.id.levels_check380, R.id.levels_check210, R.id.levels_check211, R.id.levels_check220, R.id.levels_check221, R.id.levels_check222, R.id.levels_check230, R.id.levels_check231, R.id.levels_check232, R.id.levels_check240, R.id.levels_check241, R.id.levels_check242, R.id.levels_check250, R.id.levels_check251, R.id.levels_check252)
    val scoreids = listOf(R.id.levels_score10, R.id.levels_score11, R.id.levels_score300, R.id.levels_score20, R.id.levels_score21, R.id.levels_score22, R.id.levels_score30, R.id.levels_score31, R.id.levels_score35, R.id.levels_score36, R.id.levels_score37, R.id.levels_score40, R.id.levels_score41, R.id.levels_score42, R.id.levels_score50, R.id.levels_score51, R.id.levels_score52, R.id.levels_score310, R.id.levels_score60, R.id.levels_score61, R.id.levels_score62, R.id.levels_score70, R.id.levels_score71, R.id.levels_score320, R.id.levels_score80, R.id.levels_score81, R.id.levels_score90, R.id.levels_score91, R.id.levels_score92, R.id.levels_score100, R.id.levels_score101, R.id.levels_score102, R.id.levels_score330, R.id.levels_score110, R.id.levels_score111, R.id.levels_score112, R.id.levels_score340, R.id.levels_score120, R.id.levels_score121, R.id.levels_score350, R.id.levels_score130, R.id.levels_score131, R.id.levels_score140, R.id.levels_score141, R.id.levels_score142, R.id.levels_score150, R.id.levels_score151, R.id.levels_score160, R.id.levels_score161, R.id.levels_score360, R.id.levels_score170, R.id.levels_score171, R.id.levels_score180, R.id.levels_score181, R.id.levels_score190, R.id.levels_score191, R.id.levels_score370, R.id.levels_score200, R.id.levels_score201, R.id.levels_score202, R.id.levels_score380, R.id.levels_score210, R.id.levels_score211, R.id.levels_score220, R.id.levels_score221, R.id.levels_score222, R.id.levels_score230, R.id.levels_score231, R.id.levels_score232, R.id.levels_score240, R.id.levels_score241, R.id.levels_score242, R.id.levels_score250, R.id.levels_score251, R.id.levels_score252)
    val textids = listOf(R.id.levels_text10, R.id.levels_text11, R.id.levels_text300, R.id.levels_text20, R.id.levels_text21, R.id.levels_text22, R.id.levels_text30, R.id.levels_text31, R.id.levels_text35, R.id.levels_text36, R.id.levels_text37, R.id.levels_text40, R.id.levels_text41, R.id.levels_text42, R.id.levels_text50, R.id.levels_text51, R.id.levels_text52, R.id.levels_text310, R.id.levels_text60, R.id.levels_text61, R.id.levels_text62, R.id.levels_text70, R.id.levels_text71, R.id.levels_text320, R.id.levels_text80, R.id.levels_text81, R.id.levels_text90, R.id.levels_text91, R.id.levels_text92, R.id.levels_text100, R.id.levels_text101, R.id.levels_text102, R.id.levels_text330, R.id.levels_text110, R.id.levels_text111, R.id.levels_text112, R.id.levels_text340, R.id.levels_text120, R.id.levels_text121, R.id.levels_text350, R.id.levels_text130, R.id.levels_text131, R.id.levels_text140, R.id.levels_text141, R.id.levels_text142, R.id.levels_text150, R.id.levels_text151, R.id.levels_text160, R.id.levels_text161, R.id.levels_text360, R.id.levels_text170, R.id.levels_text171, R.id.levels_text180, R.id.levels_text181, R.id.levels_text190, R.id.levels_text191, R.id.levels_text370, R.id.levels_text200, R.id.levels_text201, R.id.levels_text202, R.id.levels_text380, R.id.levels_text210, R.id.levels_text211, R.id.levels_text220, R.id.levels_text221, R.id.levels_text222, R.id.levels_text230, R.id.levels_text231, R.id.levels_text232, R.id.levels_text240, R.id.levels_text241, R.id.levels_text242, R.id.levels_text250, R.id.levels_text251, R.id.levels_text252)

  // This is the same list walkquizes reads. Re-reading it on each resume picks up completion and
  // highscore values changed while the screen was away.
  val quizes = globals.quizes
  // Runs for every quiz, including rows that walkquizes has hidden.
  for (qi in 0 until quizes.list.size) {
    val quiz = quizes.list[qi]
    // Completion 1 shows a green check with the high score and a percent sign; for example,
    // highscore 85 gives "85 %".
    if (quiz.completion == 1) {
      setivimage2(this, checkids[qi], R.drawable.greencheck)
      settvtext(this, scoreids[qi], quiz.highscore.toString() + " %")
    }
    else if (quiz.completion == 2) {
      // This uses 0 in place of a drawable id, the same value as the final branch, so a skipped
      // quiz gets no green check.
      setivimage2(this, checkids[qi], 0)
      settvtext(this, scoreids[qi], "skipped")
    }
    else {
      setivimage2(this, checkids[qi], 0)
      settvtext(this, scoreids[qi], "")
    }
    // Checked after the completion branches so it overrides them: a quiz with an empty review
    // shows n/a even if its completion is 1. Here qi is passed directly as the quiz index, whereas
    // click_level and trysetclicks first pass a level id through get_quizindex.
    if (globals.is_emptyreview(qi)) {
      settvtext(this, scoreids[qi], "n/a")
      // Strikes through the row's label. This pairs with trysetclicks, which leaves such rows
      // without tap handlers.
      strikethrough_settvtext(this, textids[qi], true)
    }
  }
}

}
