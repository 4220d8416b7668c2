/*
 * Runs the home screen of the flags quiz and switches between three layouts: the main screen, a
 * results screen after a quiz, and an end screen once no quizzes remain. Shared progress lives in
 * a Globals object taken from the application context. The quiz list index, hardness mode, review
 * mode and card sequence all sit there. onResume reads that state to choose a screen. Buttons call
 * methods that pick or rebuild a quiz sequence and then either redraw this activity or start the
 * card activity. The card sequence is saved on every pause and resume, so progress made in other
 * activities is kept.
 */
package com.weldatro.quiz_flags

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.Button
import android.widget.ImageView

/**
 * The single home activity; an instance that is not the task root closes itself in onCreate.
 */
class Main : Activity() {

	/**
	 * Assigned in onCreate before any layout is built, so every later handler can use it.
	 */
	lateinit var globals : Globals;
	/**
	 * The quiz currently selected; it stays null until onResume or nextquiz assigns one from the
	 * list.
	 */
	var quiz : Quiz? = null;

	fun setbuttontext(id: Int, t: String) {
		var bv = findViewById<Button>(id);
		bv.setText(t);
	}


	/**
	 * Being inline with a reified type lets T::class.java name the activity class to launch, such
	 * as startintent<Card>(this).
	 */
	inline fun <reified T: Activity> startintent(a: Activity) {
		var intent = Intent();
		intent.setClass(a, T::class.java);
		startActivity(intent);
	}

	/**
	 * Records the score first; if no cards are left, no activity starts and the current screen
	 * stays.
	 */
	fun trycardactivity() {
		globals.setscore();
		var n = globals.count_cardsleft();
		if (n > 0) {
			startintent<Card>(this);
		}
	}


	/**
	 * Keeps an existing sequence so a quiz in progress resumes, and builds a fresh one only when
	 * there is none.
	 */
	internal fun click_resume() {
		if (!globals.is_hassequence()) {
			globals.build_quiz(quiz);
		}
		trycardactivity();
	}

	/**
	 * Switches to a quiz of the same level whose hardness shares a bit with the next hardest bits,
	 * and resets the mode option to 0 before searching.
	 */
	private fun upsellquiz() {
		if (quiz == null) {
			return;
		}
		val upsellhard = globals.nexthardestbits(quiz!!.hardness);

		var i = 0;
		globals.set_mode_option(0);
		while (true) {
			val testquiz = globals.quizes.list[i];
			if (testquiz.levelid == quiz!!.levelid) {
				if (testquiz.hardness and upsellhard != 0) {
					globals.clear_sequence();
					globals.build_quiz(testquiz);
					// A candidate is accepted only if building it produced cards; otherwise the
					// scan moves on.
					if (globals.is_hassequence()) {
						globals.set_quizindex_option(i);
						quiz = testquiz;
						break;
					}
				}
			}
			i++;
			if (i == globals.quizes.list.size) {
				break;
			}
		}
	}
	/**
	 * Walks forward from the stored quiz index to the next quiz whose hardness bits match the
	 * current mode. Bonus quizzes, those not marked islevel, count only when bonusok is true. The
	 * first match that yields a non-empty sequence becomes current.
	 */
	private fun nextquiz(isstart: Boolean, bonusok: Boolean) {
		var i = globals.quizindex_option;
		if (isstart) {
			// Starting at -1 makes the first increment examine index 0.
			i = -1;
		}
		var hardness = globals.hardnessmode_option;
		while (true) {
			i++;
			if (i == globals.quizes.list.size) {
				globals.clear_sequence();
				// Index -2 marks that the list is used up; onResume and the finish handlers show
				// the end screen when they see it.
				globals.set_quizindex_option(-2);
				return;
			}
			val testquiz = globals.quizes.list[i];
			globals.clear_sequence();
			if (testquiz.islevel || bonusok) {
				if (testquiz.hardness and hardness != 0) {
					globals.set_quizindex_option(i);
					quiz = testquiz;
					globals.build_quiz(testquiz);
					if (globals.is_hassequence()) {
						return;
					}
					// A matching quiz that built no cards is passed over through skipquiz before
					// the search continues.
					globals.skipquiz(i);
				}
			}
		}
	}
	/**
	 * Looks only at the next quiz that matches the hardness mode and returns it if it is a bonus;
	 * a level quiz or the end of the list gives null.
	 */
	private fun isnextquizabonus() : Quiz? {
		var i = globals.quizindex_option;
		var hardness = globals.hardnessmode_option;
		while (true) {
			i++;
			if (i >= globals.quizes.list.size) {
				return null;
			}
			val testquiz = globals.quizes.list[i];
			if (testquiz.hardness and hardness != 0) {
				if (testquiz.islevel) {
					return null;
				}
				return testquiz;
			}
		}
	}



	internal fun theendrestart() {
		// Restarts from the first matching quiz, using whatever hardness mode is set.
		nextquiz(true, false);
		setup_main();
	}

	internal fun theendmediumrestart() {
		// Hardness values act as bit flags (1, 2, 4), tested against each quiz's hardness with a
		// bitwise and.
		globals.set_hardnessmode_option(2);
		theendrestart();
	}

	internal fun theendhardrestart() {
		globals.set_hardnessmode_option(4);
		theendrestart();
	}

	internal fun finishexit() {
		nextquiz(false, false);
		if (globals.quizindex_option == -2) {
			setup_theend();
			return;
		}
		setup_main();
	}

	internal fun finishbonus() {
		nextquiz(false, true);
		if (globals.quizindex_option == -2) {
			setup_theend();
			return;
		}
		setup_main();
	}

	internal fun finishupsell() {
		upsellquiz();
		setup_main();
	}

	internal fun finishrepeat() {
		// In review mode 1, repeating replays the review set instead of rebuilding the whole quiz.
		if (globals.mode_option == 1) {
			globals.review_sequence(quiz);
		} else {
			globals.build_quiz(quiz);
		}
		trycardactivity();
	}

	internal fun finishreview() {
		globals.review_sequence(quiz);
		trycardactivity();
	}


	internal fun click_catalogquiz() : Unit {
		startintent<Catalogquiz>(this);
	}
	internal fun click_settings() : Unit {
		startintent<Settings>(this);
	}
	internal fun click_levels() : Unit {
		startintent<Levels>(this);
	}
	internal fun click_catalog() : Unit {
		startintent<Catalog>(this);
	}
	internal fun click_feedback() : Unit {
		startintent<Feedback>(this);
	}
	internal fun click_attribution() : Unit {
		startintent<Attribution>(this);
	}



	override fun onResume() {
		super.onResume();

		// Saving on resume as well as on pause stores progress made while another activity was in
		// front.
		globals.save_sequence();

		var quiz_index = globals.quizindex_option;
		// A stored index past the list end, for example after the list shrinks, is treated as a
		// fresh start.
		if (quiz_index >= globals.quizes.list.size) {
			quiz_index = -1;
		}
		if (quiz_index == -2) {
			setup_theend();
			return;
		}
		if (quiz_index < 0) {
			nextquiz(true, false);
		} else {
			quiz = globals.quizes.list[quiz_index];
		}

		// A cursor equal to the sequence size means every card was answered, so results are shown
		// rather than the main screen.
		if (globals.cursor_cardsequence != 0) {
			if (globals.cursor_cardsequence == globals.cardsequence.size) {
				setup_finish();
				return;
			}
		}
		setup_main();
	}

	override fun onPause() {
		super.onPause();
		globals.save_sequence();
	}

	private fun setup_theend() {
		setContentView(R.layout.theend);

		setviewclick(this, R.id.theend_exit, { theendrestart(); });
		// Medium is offered only from easy mode (1); otherwise hard is offered unless already in
		// hard mode (4); with neither, both offers are hidden.
		if (globals.mediummodestring.length != 0 && globals.hardnessmode_option == 1) {
			setvisibility(this, R.id.theend_mediumtext, true);
			setvisibility(this, R.id.theend_mediumbutton, true);
			setvisibility(this, R.id.theend_hardtext, false);
			setvisibility(this, R.id.theend_hardbutton, false);
			setviewclick(this, R.id.theend_mediumbutton, { theendmediumrestart(); });
		} else {
			if (globals.hardmodestring.length != 0 && globals.hardnessmode_option != 4) {
				setvisibility(this, R.id.theend_mediumtext, false);
				setvisibility(this, R.id.theend_mediumbutton, false);
				setvisibility(this, R.id.theend_hardtext, true);
				setvisibility(this, R.id.theend_hardbutton, true);
				setviewclick(this, R.id.theend_hardbutton, { theendhardrestart(); });
			} else {
				setvisibility(this, R.id.theend_mediumtext, false);
				setvisibility(this, R.id.theend_mediumbutton, false);
				setvisibility(this, R.id.theend_hardtext, false);
				setvisibility(this, R.id.theend_hardbutton, false);
			}
		}

		settvtext(this, R.id.theend_banner, "Flags Quiz");
	}

	private fun setup_finish() {
		setContentView(R.layout.finish);
		setviewclick(this, R.id.finish_exit, { finishexit(); });
		setviewclick(this, R.id.finish_image, { finishexit(); });
		setviewclick(this, R.id.finish_review, { finishreview(); });
		setviewclick(this, R.id.finish_repeat, { finishrepeat(); });
		setviewclick(this, R.id.finish_upsell, { finishupsell(); });
		setviewclick(this, R.id.finish_bonus, { finishbonus(); });



		val rv = findViewById<ImageView>(R.id.finish_image);
		if (quiz != null) {
			val resnum = rrawlookup(quiz!!.imagename);
			if (resnum != 0) {
				rv.setImageResource(resnum);
			}
		}

		val (total, successes) = globals.countsuccess();
		// Integer percentage that truncates: 19 of 20 gives 95, which is not above 95, so "Well
		// done" is shown rather than "Congratulations".
		var pc = 0;
		if (total != 0) {
			pc = (successes * 100) / total;
		}
		var rtext : String;
		var havereview = true;
		// Also true when total is 0, so an empty quiz reads as perfect, with no review button.
		if (successes == total) {
			rtext = "Perfect! You didn't miss any!";
			havereview = false;
		} else {
			if (pc > 95) {
				rtext = "Congratulations! You answered " + pc.toString() + "% correctly!";
			} else if (pc > 90) {
				rtext = "Well done! You answered " + pc.toString() + "% correctly.";
			} else if (pc > 80) {
				rtext = "Good job, you answered " + pc.toString() + "% correctly.";
			} else {
				rtext = "You answered " + pc.toString() + "% correctly.";
			}
		}
		settvtext(this, R.id.finish_stats, rtext);

		// Mode 2 hides the review button even when answers were missed.
		if (globals.mode_option == 2) {
			havereview = false;
		}
		if (quiz != null) {
			settvtext(this, R.id.finish_banner, quiz!!.maintitle);
			// The upsell button appears only for a non-review quiz that has upsell text.
			if (quiz!!.upsell.length != 0 && !quiz!!.isreview) {
				settvtext(this, R.id.finish_upsell, quiz!!.upsell);
				setvisibility(this, R.id.finish_upsell, true);
			} else {
				setvisibility(this, R.id.finish_upsell, false);
			}
		}
		setvisibility(this, R.id.finish_review, havereview);
		// A following bonus quiz is offered as an optional level, and finishbonus lets nextquiz
		// accept it.
		val nextlevel = isnextquizabonus();
		if (nextlevel == null) {
			setvisibility(this, R.id.finish_bonus, false);
		} else {
			val s = "Optional level: " + nextlevel.maintitle;
			settvtext(this, R.id.finish_bonus, s);
			setvisibility(this, R.id.finish_bonus, true);
		}
		// A review round reports 0 to finishquiz instead of its percentage.
		if (globals.mode_option == 1) {
			globals.finishquiz(0);
		} else {
			globals.finishquiz(pc);
		}
	}


	private fun setup_main() {
		val messages = arrayOf<String>(
			"The more you quiz yourself, the more you'll learn.",
			"Don't feel bad about missing questions.",
			"You can skip levels if you want to.",
			"There are harder modes in Settings if you find it too easy.");

		setContentView(R.layout.main);

		setviewclick(this, R.id.main_resume, { click_resume(); });
		setviewclick(this, R.id.main_catalogquiz, { click_catalogquiz(); });
		setviewclick(this, R.id.main_image, { click_resume(); });
		setviewclick(this, R.id.main_settings, { click_settings(); });
		setviewclick(this, R.id.main_levels, this::click_levels);
		setviewclick(this, R.id.main_catalog, { click_catalog(); });
		setviewclick(this, R.id.main_feedback, { click_feedback(); });
		setviewclick(this, R.id.main_attribution, { click_attribution(); });

		var rtext = "This app helps you learn country flags.";
		if (rtext.length != 0) {
			// Adds one tip chosen at random from the four messages, with every index from 0 to
			// size - 1 equally likely.
			rtext += " " + messages[(0..messages.size - 1).random()];
			settvtext(this, R.id.main_banner, rtext);
		} else {
			if (globals.isstart()) {
				rtext = "Welcome!\n\nThis app helps you learn country flags. You will be re-tested on any that you don't know, so don't feel bad about missing any!\n\nPress \"Start\" to begin.";
				settvtext(this, R.id.main_banner, rtext);
			} else {
				rtext = "This app helps you learn country flags. You will be re-tested on any that you don't know, so don't feel bad about missing any!";
				settvtext(this, R.id.main_banner, rtext);
			}
		}
		val rv = findViewById<ImageView>(R.id.main_image);

		if (quiz != null) {
			val resid = rrawlookup(quiz!!.imagename);
			if (resid != 0) {
				rv.setImageResource(resid);
			}
			settvtext(this, R.id.main_quiztitle, quiz!!.maintitle);
			val ss1 = SpannableString(quiz!!.levelstr + ":");
			// The underline covers only levelstr, so the added colon stays plain; "Level 3:"
			// underlines "Level 3".
			ss1.setSpan(UnderlineSpan(), 0, quiz!!.levelstr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			settvss(this, R.id.main_levelstr, ss1);
			settvtext(this, R.id.main_quizinst, quiz!!.instructions);
			if (globals.mode_option == 1) {
				settvtext(this, R.id.main_quizinst2, "Reviewing missed questions");
				setvisibility(this,R.id.main_quizinst2,true);
			} else {
				setvisibility(this,R.id.main_quizinst2,false);
			}
		}
		// A furthest position of 0 means no card of the sequence has been reached yet, so the
		// button reads Start instead of Resume.
		if (globals.furthest_cardsequence == 0) {
			setbuttontext(R.id.main_resume, "Start");
		} else {
			setbuttontext(R.id.main_resume, "Resume");
		}

		setvisibility(this, R.id.main_catalog, true);
	}

    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState);

		// The application object must implement Globalcontainer; the cast throws otherwise.
		globals = (applicationContext as Globalcontainer).fetchglobals();

		// Only the task root instance stays open.
		if (!isTaskRoot) {
			finish();
			return;
		}

		title = "Quizmaker Apps: Country Flags";
	}

}
