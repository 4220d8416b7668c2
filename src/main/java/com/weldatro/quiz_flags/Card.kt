/*
 * Runs one flash-card quiz screen: a front panel with the question, an optional tappable picture,
 * a timer and up to four hint buttons, and a back panel with the answer, facts, article links and
 * scoring buttons. On resume or a new card, checkorientation sets sizes, a card is fetched from
 * globals, and setlayout and sethints pick the side and hint slots before redrawcard fills the
 * views. Each answering path blocks touches with disableinput and plays an animation. It then
 * either flips with dorotation1 or scores through globals.markcard and calls forward, which loads
 * the next card and re-enables input.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView
import android.view.animation.DecelerateInterpolator

/**
 * Holds all per-card state in the fields below. The front panel is card_full and the back panel is
 * backcard_full; setlayout leaves one of them visible when a card is loaded and neither when none
 * is.
 */
class Card: Activity() {

    /**
     * Fetched from the application object in onCreate. It supplies options, the card sequence and
     * its cursor, scoring and saving, so it must not be read before onCreate.
     */
    lateinit var globals: Globals

    /**
     * Bound to the main looper, so pulse ticks and delayed flips run on the UI thread;
     * removeCallbacks(pulse) on it is how the timer is stopped.
     */
    val handler : Handler = Handler(Looper.getMainLooper())

    /**
     * Wall-clock time in milliseconds of the last redrawcard; fronttouch_gotit subtracts it from
     * the current time to choose the praise word.
     */
    var redrawtime:Long = 0

    /**
     * Local copy of repeatrate_option. A value of 0 selects the two-button back layout and any
     * other value the three-button one; run_onresume compares it with the option to notice a
     * change made in settings.
     */
    var repeatrate = 0

    /**
     * Makes disableinput and enableinput idempotent, so repeated calls set or clear the window
     * flag only once.
     */
    var isinputdisabled = false

    /**
     * Seconds on the front before an automatic flip; 0 turns auto flip off.
     */
    var autofliptime = 0

    /**
     * Current card, null when globals has none; most methods return early on null.
     */
    var onecard: OneCard? = null

    /**
     * Seconds counted by onpulse while the front is shown; reset to 0 on a new card and on
     * flipping back to the front.
     */
    var elapsed = 0

    /**
     * Copies of the hint, timer and tips options, refreshed from globals in run_onresume.
     */
    var ishints = true
    var istimer = true
    var istips = true

    /**
     * True while the front panel is the current side; onpulse stops rescheduling once it is false.
     */
    var isfront = true

    /**
     * Reset to false for every new card; click_hintsbox and cards with hintflags bit 0 set it to
     * true.
     */
    var ishintbox = false // are we showing hints?
    var ishintboxactive = false // is this card running with hints?

    /**
     * Remembers which give-up button led to the single Next button, so click_backcardnext scores
     * the card as almost or as missed to match.
     */
    var isalmost_backcardnext = false

    /**
     * Resource id of the picture used as the answer, 0 if none. redrawcard fills it, and a tap
     * inside the front mask swaps the front picture to it.
     */
    var id_image_answer = 0
    /**
     * Optional background for that picture, composited under it by settouchimage2; 0 means no
     * background.
     */
    var id_background_answer = 0

    /**
     * Four parallel slots for the hint buttons, with index i feeding card_hints(i+1); a slot whose
     * text and image are both empty keeps its button hidden.
     */
    val hintboxtexts = Array<String>(4) { "" }
    val hintboximages = Array<String>(4) { "" }

    /**
     * Hit-test mask for the front picture; redrawcard clears isactive and then tries to load a
     * mask for each new card.
     */
    val touchmask = Touchmask()

    /**
     * Icon heights in pixels for spans on front and back buttons; these defaults apply only until
     * checkorientation recomputes them from the window size.
     */
    var front_iconpixels = 60
    var back_iconpixels = 60

    /**
     * Height for a picture inside a button span, set to six icon heights by checkorientation.
     */
    var imagepixels = 60*6
    /**
     * Bounds for hint images: each is first measured at maxhintwidth wide, and the shared height
     * never exceeds maxhintheight.
     */
    var maxhintwidth = 360
    var maxhintheight = 360

    var islandscape = false

    /**
     * Streak of consecutive right answers shown by the progress view; got-it paths add one, while
     * almost and missed reset it to 0.
     */
    var rightinarow = 0

    /**
     * Builds the views once: sizes the praise label to the screen, wires every button to its
     * handler, and sets up the two touch views and the progress stars. Card content is loaded
     * later, in onResume.
     */
    override fun onCreate(b: Bundle?) {

        super.onCreate(b)

        // The application object must be a Globalcontainer, or the cast throws.
        globals = (this.applicationContext as Globalcontainer).fetchglobals()

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ishints = globals.ishints_option
        // The rate read here is the baseline that run_onresume compares against.
        repeatrate = globals.repeatrate_option

        val displaymetrics = getResources().getDisplayMetrics()

        setContentView(R.layout.card)

        // figure out a reasonable font size for the "Excellent!" feedback text
        val mypaint: Paint = Paint()
        // Tries sizes 20, 30, 40 and so on until the measured width of the test string reaches the
        // screen width, or until the counter runs out after 100 measurements, which caps the last
        // measured size at 1010.
        val boundsRect: Rect = Rect()
        var testString = "Excellent!X"
        var fontSize = 20.0f
        val screenWidth = displaymetrics.widthPixels
        var loop = 100
        do {
            mypaint.setTextSize(fontSize);
            mypaint.getTextBounds(testString, 0, testString.length, boundsRect);
            loop--
            if ((boundsRect.width() < screenWidth) && (loop != 0)) {
                fontSize += 10.0f;
            }
        } while ((boundsRect.width() < screenWidth) && (loop != 0))

        // Backs off one step to the last size that measured narrower than the screen. For example,
        // if size 110 measures 1000 pixels and 120 measures 1090 on a 1080-pixel screen, the loop
        // stops at 120 and the label gets 110. If even 20 is too wide, the label gets 10.
        findViewById<TextView>(R.id.card_good).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize-10.0f)
        findViewById<TextView>(R.id.card_good).setShadowLayer(1.6f, 1.5f, 1.3f, Color.WHITE)
        findViewById<TextView>(R.id.card_answer).setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK)

        // Handlers are function references wrapped by setviewclick. gotit and gotit2 share a
        // handler, as do missed and missed2, because setbackbuttons shows only one of each pair.
        setviewclick(R.id.card_settings, this::click_settings)

        setviewclick(R.id.card_hintsbg, this::click_hintsbox)

        setviewclick(R.id.card_hints1, this::click_hints1)
        setviewclick(R.id.card_hints2, this::click_hints2)
        setviewclick(R.id.card_hints3, this::click_hints3)
        setviewclick(R.id.card_hints4, this::click_hints4)

        setviewclick(R.id.card_hintsdk, this::click_hintsdk)
        setviewclick(R.id.card_hintsalmost, this::click_hintsalmost)

        setviewclick(R.id.card_showanswer, this::click_showanswer)

        // The two touch views get different tap behaviour, and only the front one scores the card.
        setfrontimagetouch(R.id.card_maintouch)
        setbackimagetouch(R.id.backcard_maintouch)

        setfrontprogressview(R.id.card_progress)

        setviewclick(R.id.backcard_left, this::click_flipcard)
        setviewclick(R.id.backcard_gotit, this::click_gotit)
        setviewclick(R.id.backcard_gotit2, this::click_gotit)
        setviewclick(R.id.backcard_missed, this::click_missed)
        setviewclick(R.id.backcard_missed2, this::click_missed)
        setviewclick(R.id.backcard_almost, this::click_almost)
        setviewclick(R.id.backcard_next, this::click_backcardnext)

        setviewclick(R.id.backcard_link1, this::click_link1)
        setviewclick(R.id.backcard_link2, this::click_link2)

        underline_settvtext(this, R.id.backcard_link1, true)
        underline_settvtext(this, R.id.backcard_link2, true)
        underline_settvtext(this, R.id.backcard_facts0, true)

        setbackground(R.id.backcard_main, 0xFFFcFcFc.toInt(), true)
        setbackground(R.id.card_main, 0xFFFcFcFc.toInt(), true)

    }

    /**
     * Called once per second through pulse while the front is shown; each call counts one second,
     * posts the next tick and refreshes the title.
     */
    private fun onpulse()
    {

        // Once the card is turned, the chain ends here without posting another tick.
        if (!isfront)
            return

        elapsed++

        if ((autofliptime != 0) && (elapsed >= autofliptime))
        {
            // With autofliptime 10, the tenth tick reaches elapsed 10, shows the final count and
            // gives up on the card through front_notgotit without posting another tick.
            partial_redrawcard(true)
            // The flip delay is 50 ms when the timer is shown and 500 ms otherwise. It only
            // matters for cards without answer text, because front_notgotit plays the answer
            // animation instead when there is text.
            front_notgotit(if (istimer) 50L else 500L)
            return
        }
        else if (elapsed >= 60)
            // Ticking also stops at 60 seconds, so the counter never passes 60 and an autofliptime
            // above 60 is never reached.
            return

        // The next tick is posted before the redraw; removeCallbacks(pulse) elsewhere cancels it.
        handler.postDelayed(pulse, 1000L)

        // The title shows the count when the timer option is on, or in the last seconds before an
        // auto flip. With autofliptime 10 the count appears at elapsed 8 and 9, since 8+3 is more
        // than 10.
        if (istimer || ((elapsed+3) > autofliptime))
            partial_redrawcard(true)

    }

    /**
     * One shared Runnable instance, so every postDelayed and removeCallbacks refers to the same
     * tick.
     */
    val pulse: Runnable = Runnable {
        onpulse()
    }

    /**
     * Reloads options and the current card each time the activity returns to the foreground,
     * including on return from the settings screen.
     */
    private fun run_onresume()
    {
        // Runs first, so icon and hint sizes are set before setlayout and redrawcard build spans
        // with them.
        checkorientation()

        ishints = globals.ishints_option
        istimer = globals.istimer_option
        istips = globals.istips_option
        autofliptime = globals.autofliptime_option

        // The card comes from globals' sequence; null means there is nothing to show.
        this.onecard = globals.fetchcard_sequence(-1)

        if (onecard == null)
            // finish() does not return, so the calls below still run; setlayout hides both panels
            // and redrawcard calls finish again when onecard is null.
            finish()

        setlayout()
        redrawcard()
        clock_redraw()

        // setlayout above already ran setbackbuttons with the old value; this block reapplies the
        // button set only when the setting has changed.
        if (repeatrate != globals.repeatrate_option)
        {
            repeatrate = globals.repeatrate_option
            setbackbuttons()
        }

        // Starts the tick chain only when the timer is shown or auto flip is on.
        if (istimer || autofliptime > 0)
            handler.postDelayed(pulse, 1000L)
    }

    override fun onResume() {
        super.onResume()

        run_onresume()

    }

    override fun onPause() {
        super.onPause()

        // No ticks run while paused; run_onresume posts a new one.
        handler.removeCallbacks(pulse)

        // Asks globals to save the card sequence each time the screen leaves the foreground.
        globals.save_sequence()
    }

    /**
     * Reacts to a configuration change without reloading the card: sizes are recomputed, then the
     * hint buttons and the title are rebuilt at the new sizes.
     */
    override fun onConfigurationChanged(i: Configuration) {

        super.onConfigurationChanged(i)

        checkorientation()
        hints_redraw()
        partial_redrawcard((istimer))

    }

    /**
     * Scales a bitmap resource to newheight pixels while keeping its aspect ratio; for example, a
     * 200x100 bitmap at height 50 becomes 100x50. The resource must be a BitmapDrawable, or the
     * cast throws.
     */
    private fun getscaledimagespan(imgid: Int, newheight: Int): ImageSpan {

        val drawable: Drawable = getResources().getDrawable(imgid)
        val bitmap = (drawable as BitmapDrawable).getBitmap()
        val newwidth = bitmap!!.width * newheight / bitmap.height

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newwidth, newheight, false)

        val newdrawable: Drawable = BitmapDrawable(getResources(), scaledBitmap)

        newdrawable.setBounds(0, 0, newwidth, newheight)

        return ImageSpan(newdrawable)
    }

    /**
     * Sets the four hint button labels, placing each slot's image above its text at one shared
     * height so the row of pictures lines up.
     */
    private fun sethintbuttons()
    {

        val hintlist = intArrayOf(R.id.card_hints1, R.id.card_hints2, R.id.card_hints3, R.id.card_hints4)

        val imgs = intArrayOf(rrawlookup(hintboximages[0]), rrawlookup(hintboximages[1]), rrawlookup(hintboximages[2]), rrawlookup(hintboximages[3]))
        val bitmaps = arrayOfNulls<Bitmap>(4)

        // First pass to get bitmaps and find the smallest scaled height
        var defaultheight = maxhintheight
        for (x in 0..3)
        {
            if (imgs[x] != 0)
            {
                val drawable: Drawable = getResources().getDrawable(imgs[x])
                val bitmap = (drawable as BitmapDrawable).getBitmap()
                bitmaps[x] = bitmap

                // This is the height the image would have at maxhintwidth wide, and the smallest
                // such height, capped at maxhintheight, becomes the shared height. Example: with
                // maxhintwidth 700 and maxhintheight 400, images of 400x200 and 400x300 give 350
                // and 525, so both are drawn 350 high.
                val scaledheight = maxhintwidth * bitmap.height / bitmap.width

                if (scaledheight < defaultheight)
                    defaultheight = scaledheight
            }
        }

        // Apply the scaled bitmaps into spans
        for (x in 0..3) {

            val bitmap = bitmaps[x]

            if (bitmap != null)
            {

                // The first character is a placeholder that the image span covers, and the newline
                // moves any text below the picture.
                val preprefix: String = if (hintboxtexts[x].isEmpty()) " " else  " \n"
                val prefix: String = preprefix + hintboxtexts[x]

                val s = SpannableString(prefix)

                val ih: Int = defaultheight
                // Width follows the shared height; in the example above, the second image becomes
                // 350*400/300 = 466 wide after integer division.
                val iw: Int = defaultheight * bitmap.width / bitmap.height

                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, iw, ih, false)

                val newdrawable: Drawable = BitmapDrawable(getResources(), scaledBitmap)

                newdrawable.setBounds(0, 0, iw, ih)

                val span: ImageSpan = ImageSpan(newdrawable)

                s.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                ss_setbtext(hintlist[x], s)
            }
            else
                setbtext(hintlist[x], hintboxtexts[x])

        }

    }

    private fun setbuttonimage3(vid: Int, prefix: String, imgname: String, iconid: Int, isfront: Boolean)
    {

        val imgid = rrawlookup(imgname)

        var newprefix = prefix

        if (0 != imgid)
            newprefix = " " + newprefix

        if (0 != iconid)
            newprefix = " " + newprefix

        val s = SpannableString(newprefix)

        if (0 != iconid)
        {
            val spanicon: ImageSpan = getscaledimagespan(iconid, if (isfront) front_iconpixels else back_iconpixels)

            s.setSpan(spanicon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        if (0 != imgid) {
            val span: ImageSpan = getscaledimagespan(imgid, imagepixels)
            s.setSpan(span, if (0 == iconid) 0 else 1, if (0 == iconid) 1 else 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        ss_setbtext(vid, s)
    }

    /**
     * Prefixes one space that the scaled icon span replaces, so the icon sits before the prefix
     * text; front and back buttons use different icon heights.
     */
    private fun setbuttonimage2(vid: Int, icon: Int, prefix: String, isfront: Boolean)
    {
        val s = SpannableString(" " + prefix)
        val span: ImageSpan = getscaledimagespan(icon, if (isfront) front_iconpixels else back_iconpixels)
        s.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ss_setbtext(vid, s)
    }

    /**
     * Puts the icon on its own line above the button's text, in place of an icon that an earlier
     * call put there.
     */
    private fun setbuttonimagev(vid: Int, icon: Int, isfront: Boolean)
    {
        var prefix = ""
        // Only the part after the last newline is kept, so a label built as icon, newline and text
        // is reduced to its text. A label with no newline is kept whole, and an empty one leaves
        // the icon alone.
        val text = findViewById<Button>(vid).getText().toString().substringAfterLast("\n")
        if (!text.isEmpty())
            prefix = "\n" + text
        setbuttonimage2(vid, icon, prefix, isfront)
    }

    /**
     * repeatrate 0 shows only gotit2 and missed2, while any other value shows gotit, almost and
     * missed. Next is always hidden here and is only shown by backcardnext.
     */
    private fun setbackbuttons()
    {

        if (repeatrate == 0)
        {
            setvisibility(this, R.id.backcard_almost, false)
            setvisibility(this, R.id.backcard_gotit, false)
            setvisibility(this, R.id.backcard_missed, false)
            setvisibility(this, R.id.backcard_gotit2, true)
            setvisibility(this, R.id.backcard_missed2, true)
        } else {
            setvisibility(this, R.id.backcard_almost, true)
            setvisibility(this, R.id.backcard_gotit, true)
            setvisibility(this, R.id.backcard_missed, true)
            setvisibility(this, R.id.backcard_gotit2, false)
            setvisibility(this, R.id.backcard_missed2, false)
        }

        setvisibility(this, R.id.backcard_next, false)

    }

    /**
     * Puts the screen in its start state for the current card: scrolled to the top, the side given
     * by isfront visible, hint slots chosen and back buttons reset. It must run before redrawcard,
     * which reads the hint slots.
     */
    private fun setlayout()
    {
        resetscroll(R.id.card_mainscroll)

        setvisibility(this, R.id.backcard_full, false)
        setvisibility(this, R.id.card_full, false)

        if (onecard != null)
        {
            if (isfront)
                setvisibility(this, R.id.card_full, true)
            else
                setvisibility(this, R.id.backcard_full, true)

        }

        sethints()
        setbackbuttons()

    }

    /**
     * Fills the four hint slots from card.hints2. Up to four hints are taken in order; with more
     * than four, a hint matching the answer is kept if one exists and the rest are drawn at
     * random.
     */
    private fun sethints()
    {

        for (i in 0..3)
            hintboxtexts[i] = ""
        for (i in 0..3)
            hintboximages[i] = ""

        // Slots stay empty when there is no card, which hides every hint button.
        val card = onecard ?: return

        var wantcnt = card.hints2.size

        if (wantcnt > 4)
            wantcnt = 4

        var wantindexes = Array<Int>(wantcnt) { i -> 0 }

        var isalwaysforce = true

        if (card.hints2.size > 4)
        {

            var force_index = -1
            // A hint is correct when its text equals either answer text and its image equals the
            // answer image; only the first such hint is forced.
            for (i in 0..card.hints2.size-1)
            {
                if ( ((card.hints2[i].text == card.answer_text) ||
                        (card.hints2[i].text == card.answer_text2)) &&
                       (card.hints2[i].image == card.answer_image) )
                {
                    force_index = i
                    break;
                }
            }

            // The pool covers every hint index, and the forced index is pulled from it before the
            // three random draws.
            val mypool = IntPool(card.hints2.size)

            if (force_index >= 0)
            {
                wantindexes[0] = force_index
                mypool.pull(force_index)
                for (i in 1..3)
                    wantindexes[i] = mypool.random()
            }
            else
                for (i in 0..3)
                    wantindexes[i] = mypool.random()

        }
        else
        {
            // With four or fewer hints, all of them are used in stored order before the sort or
            // shuffle below.
            for (i in 0..card.hints2.size-1)
                wantindexes[i] = i;
            wantcnt = card.hints2.size
        }

        var hastext = false

        for (i in 0..wantcnt-1)
        {
            if (!card.hints2[wantindexes[i]].text.isEmpty())
            {
                hastext = true
                break
            }
        }

        if (!hastext)
            isalwaysforce = false

        // Text hints are put in ascending index order, so picks 7, 2, 5, 0 become 0, 2, 5, 7; when
        // every chosen hint is image-only, the order is shuffled instead.
        if (isalwaysforce)
            wantindexes.sort()
        else
            wantindexes.shuffle()

        for (i in 0..wantcnt-1)
        {
            val hint = card.hints2[wantindexes[i]]

            hintboxtexts[i] = hint.text.toString()
            hintboximages[i] = hint.image.toString()
        }

    }

    /**
     * Derives every pixel size from the current window size, using the long side for icons. It
     * then redraws the back button icons at that size and tells both touch views about the
     * orientation.
     */
    private fun checkorientation()
    {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)

        islandscape = size.x > size.y

        if (islandscape)
        {
            // In landscape the long side is x, so icons are x/36 and hint images may be up to a
            // fifth of the height.
            front_iconpixels = size.x / 36
            back_iconpixels = size.x / 36
            imagepixels = front_iconpixels * 6
            maxhintwidth = size.x * 70 / 100
            maxhintheight = size.y / 5
        }
        else
        {
            // Portrait example at 1080x2340: icons are 2340/36 = 65, images 65*6 = 390, hint width
            // 1080*70/100 = 756, and the hint height cap 2340/8 = 292.
            front_iconpixels = size.y / 36
            back_iconpixels = size.y / 36
            imagepixels = front_iconpixels * 6
            maxhintwidth = size.x * 70 / 100
            maxhintheight = size.y / 8
        }

        // The back buttons are decorated here rather than in onCreate because their icon size
        // depends on the window size.
        setbuttonimagev(R.id.backcard_missed, R.drawable.emoticon_sad_outline, false)
        setbuttonimagev(R.id.backcard_missed2, R.drawable.emoticon_sad_outline, false)

        setbuttonimagev(R.id.backcard_almost, R.drawable.emoticon_almost, false)

        setbuttonimagev(R.id.backcard_gotit, R.drawable.emoticon_outline, false)
        setbuttonimagev(R.id.backcard_gotit2, R.drawable.emoticon_outline, false)

        setbuttonimagev(R.id.backcard_left, R.drawable.rotate_3d_variant, false)

        if (null != findViewById<TouchView>(R.id.card_maintouch))
            findViewById<TouchView>(R.id.card_maintouch).checkOrientation()

        if (null != findViewById<TouchView>(R.id.backcard_maintouch))
            findViewById<TouchView>(R.id.backcard_maintouch).checkOrientation()
    }

    /**
     * Sends progress, score and streak to the progress view. Example: cardcount 20, right 5,
     * almost 3 and missed 2 give progress 100*8/20 = 40 and score 100*5/7 = 71. Almost answers
     * count toward progress but not toward the score.
     */
    private fun setprogress()
    {
        val x = findViewById<ProgressView>(R.id.card_progress)

        val (cardcount, right, almost, missed) = globals.getscore()
        val progress = almost + right

        val denom = cardcount

        // An empty deck reports 0 instead of dividing by zero.
        var totalpercent = if (denom != 0) 100 * progress / denom else 0

        x.setprogress(totalpercent)

        val tmp = missed + right
        // A score of -1 is sent while no card has been marked right or missed.
        if (tmp == 0)
            x.setscore(-1)
        else
        {
            x.setscore(100 * right / tmp)
        }

        x.setinarow(rightinarow)
    }

    private fun statustext(): String
    {
        var wcstr = ""
        if (globals.cardsequence.size != 0)
            wcstr += (globals.cursor_cardsequence * 100 / globals.cardsequence.size).toString() + "% (" + globals.cursor_cardsequence.toString()+"/"+globals.cardsequence.size.toString()+")"

        return wcstr
    }

    /**
     * The title is the question followed by " ?", plus the seconds count when withTimer is set and
     * at least one second has passed.
     */
    private fun partial_redrawcard(withTimer: Boolean)
    {
        val card = onecard ?: return

        if (withTimer && elapsed > 0)
            settvtext(R.id.card_title, card.question_text+" ? "+elapsed)
        else
            settvtext(R.id.card_title, card.question_text+" ?")
    }

    /**
     * Fills both sides for onecard and records when it was shown. The answer picture is chosen in
     * order from card.answer_image, then a leading image-only fact returned by facts_redraw, then
     * the question image; each source may bring its own background.
     */
    private fun redrawcard()
    {
        val card = onecard ?: return finish()

        redrawtime = System.currentTimeMillis()

        partial_redrawcard((istimer))

        setprogress()

        hints_redraw()

        settvtext(R.id.backcard_title, card.question_text)

        this.id_image_answer = 0
        this.id_background_answer = 0
        touchmask.isactive = false

        if (!card.answer_image.isEmpty())
        {

            this.id_image_answer = rrawlookup(card.answer_image)

            // The mask resource is answer_mask if it resolves, otherwise the answer image name
            // with "_mask" appended.
            var maskid = rrawlookup(card.answer_mask)

            if (maskid == 0)
                maskid = rrawlookup(card.answer_image + "_mask")

            if (maskid != 0)
                touchmask.tryload(getResources()?.openRawResource(maskid))

            if (!card.answer_background.isEmpty())
                this.id_background_answer = rrawlookup(card.answer_background)

        }

        if (card.answer_text.isEmpty())
            setvisibility(this, R.id.backcard_answer, false)
        else {
            settvtext(R.id.backcard_answer, card.answer_text)
            setvisibility(this, R.id.backcard_answer, true)
        }

        // Facts may supply the answer picture only if none was found above.
        val factimage = facts_redraw(id_image_answer == 0)

        links_redraw()

        if (id_image_answer == 0)
        {
            if (factimage != null)
            {

                // The fact's image field is semicolon-separated: the first part is the picture and
                // an optional second part is its background.
                val sl: List<String> = factimage.split(";")

                id_image_answer = rrawlookup(sl[0])

                if (sl.size > 1)
                    this.id_background_answer = rrawlookup(sl[1])
            }
        }

        if (id_image_answer == 0)
        {
            if (!card.question_image.isEmpty())
            {
                id_image_answer = rrawlookup(card.question_image)

                if (!card.question_background.isEmpty())
                    this.id_background_answer = rrawlookup(card.question_background)

            }
        }

        if (id_image_answer != 0)
        {
            // The pinch-zoom prompt is shown only on cards without hints.
            if (card.hints2.isEmpty())
            {
                settvtext(this, R.id.card_prompt, "Tap on the image, you can pinch-zoom")
                setvisibility(this, R.id.card_prompt, true)
            }
            else
            {
                setvisibility(this, R.id.card_prompt, false)
            }
            setvisibility(this, R.id.backcard_maintouch, true)
            if (id_background_answer != 0)
                settouchimage2(R.id.backcard_maintouch, this.id_image_answer, this.id_background_answer, true)
            else
                settouchimage(R.id.backcard_maintouch, this.id_image_answer, true)
        }
        else
        {
            setvisibility(this, R.id.card_prompt, false)
            setvisibility(this, R.id.backcard_maintouch, false)
        }

        if (card.question_image.isEmpty())
            setvisibility(this, R.id.card_maintouch, false)
        else
        {
            setvisibility(this, R.id.card_maintouch, true)

            val tmp = rrawlookup(card.question_image)

            if (tmp != 0)
            {
                var tmp2 = 0

                if (!card.question_background.isEmpty())
                    tmp2 = rrawlookup(card.question_background)

                if (tmp2 != 0)
                    settouchimage2(R.id.card_maintouch, tmp, tmp2, true)
                else
                    settouchimage(R.id.card_maintouch, tmp, true)
            }
        }

        // Bit 0 of nameflags draws a border around the front picture, and bit 0 of valueflags
        // around the back one.
        settouchborder(R.id.card_maintouch, (card.nameflags and 1) != 0)
        settouchborder(R.id.backcard_maintouch, (card.valueflags and 1) != 0)

    }

    /**
     * Flattens a picture onto a background as one ARGB bitmap at the picture's intrinsic size,
     * drawing the background first and stretching it to the same bounds. createBitmap rejects
     * sizes of zero or less, so the picture needs a positive intrinsic size.
     */
    private fun settouchimage2(id: Int, drawid: Int, bgdrawid: Int, isreset: Boolean) {

        val tv = findViewById<TouchView>(id)
        val drawable: Drawable = getResources().getDrawable(drawid)
        val background: Drawable = getResources().getDrawable(bgdrawid)

        val width = drawable.getIntrinsicWidth();
        val height = drawable.getIntrinsicHeight();

        drawable.setBounds( 0, 0, width, height );
        background.setBounds( 0, 0, width, height );

        val mbitmap: Bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
        val canvas: Canvas = Canvas(mbitmap);
        background.draw( canvas )
        drawable.draw( canvas )

        tv.setImageBitmap(mbitmap, isreset)

    }

    private fun settouchborder(id: Int, isborder: Boolean) {

        val tv = findViewById<TouchView>(id)
        tv.setborder(isborder)

    }

    private fun settouchimage(id: Int, drawid: Int, isreset: Boolean) {

        val tv = findViewById<TouchView>(id)
        val drawable = getResources().getDrawable(drawid)
        tv.setImageDrawable(drawable, isreset)

    }

    private fun settvtext(id: Int, s: String) {

        val tv = findViewById<TextView>(id)

        tv.setText(s)

    }

    /**
     * BufferType.SPANNABLE keeps the ImageSpans when the button text is set.
     */
    private fun ss_setbtext(id: Int, s: SpannableString) {

        val tv = findViewById<Button>(id)

        tv.setText(s, TextView.BufferType.SPANNABLE)

    }

    private fun setbtext(id: Int, s: String) {

        val tv = findViewById<Button>(id)

        tv.setText(s)

    }

    private fun setalpha(vid: Int, alpha: Float) {
        findViewById<View>(vid).setAlpha(alpha)
    }

    /**
     * Used together with alpha 0, so hidden hint buttons still take up space but ignore taps.
     */
    private fun setclickfocus(vid: Int, enable: Boolean) {

        val v = findViewById<View>(vid)

        v.setClickable(enable)
        v.setFocusable(enable)

    }

    private fun resetscroll(vid: Int) {
        val sv = findViewById<ScrollView>(vid)

        sv.scrollTo(0, 0)
    }

    private fun setbtextcolor(vid: Int, color: Int) {

        val tv = findViewById<Button>(vid)

        tv.setTextColor(color)

    }

    private fun setbackground(vid: Int, color: Int, iscolor: Boolean) {

        val v = findViewById<View>(vid)

        if (iscolor)
            v.setBackgroundColor(color)
        else
            v.setBackgroundResource(color)

    }

    private fun setenabled(vid: Int, enable: Boolean) {
        findViewById<View>(vid).setEnabled(enable)
    }

    /**
     * Shows up to two article links, from card.nwiki and card.vwiki; an empty value hides its row
     * and clears its text. The label shows the percent-decoded title, while click_link1 and
     * click_link2 use the raw value.
     */
    private fun links_redraw() {

        // With no card, both rows are hidden and cleared.
        val card = onecard ?: run {
            setvisibility(this, R.id.backcard_link1, false)
            setvisibility(this, R.id.backcard_link2, false)
            settvtext(R.id.backcard_link1, "")
            settvtext(R.id.backcard_link2, "")
            return
        }

        val pairs = arrayOf<Pair<Int,Int>>(
            Pair(1, R.id.backcard_link1),
            Pair(2, R.id.backcard_link2),
            )
        for (pair in pairs) {

            var myurl = ""
            val linknum = pair.first

            val mylink = pair.second

            if (linknum == 1)
                myurl = card.nwiki

            if (linknum == 2)
                myurl = card.vwiki

            if (myurl.isEmpty()) {
                setvisibility(this, mylink, false)
                settvtext(mylink, "")
            } else {
                settvtext(mylink, "Wikipedia: " + percentdecode(myurl))
                setvisibility(this, mylink, true)
            }
        }
    }

    /**
     * Adds one text-only fact row; inflating with attachToRoot false lets the table's layout
     * params apply before addView.
     */
    private fun addfacta(tl: TableLayout, text: String)
    {

        val vi: LayoutInflater = LayoutInflater.from(this)

        val view = vi.inflate(R.layout.factrowa, tl, false)

        val vid1 = view.findViewById<TextView>(R.id.factrowa_text)
        vid1.setText(text)

        tl.addView(view)

    }

    /**
     * Opens Zoomimage with the image name passed as the "image" extra.
     */
    private fun showzoomimage(image: String)
    {
        val i = Intent()
        i.setClass(this, Zoomimage::class.java)
        i.putExtra("image", image)
        startActivity(i)
    }

    /**
     * Adds an image-only fact row. An unresolved name leaves the layout's default image, and a tap
     * opens the zoom screen only when a zoom name was given.
     */
    private fun addfactb(tl: TableLayout, image: String, zoomimage: String?)
    {

        val vi: LayoutInflater = LayoutInflater.from(this)
        val view = vi.inflate(R.layout.factrowb, tl, false)
        val vid1 = view.findViewById<ImageView>(R.id.factrowb_image)

        val img = rrawlookup(image)
        if (img != 0)
            vid1.setImageResource(img)

        if (zoomimage != null)
            vid1?.setOnClickListener { showzoomimage(zoomimage) }

        tl.addView(view)

    }

    /**
     * Adds a text plus image row, with the same image and zoom rules as addfactb.
     */
    private fun addfactc(tl: TableLayout, prefix: String, image: String, zoomimage: String?)
    {

        val vi: LayoutInflater = LayoutInflater.from(this)
        val view = vi.inflate(R.layout.factrowc, tl, false)
        val vid1 = view.findViewById<ImageView>(R.id.factrowc_image)

        val img = rrawlookup(image)
        if (img != 0)
            vid1.setImageResource(img)

        if (zoomimage != null)
            vid1?.setOnClickListener { showzoomimage(zoomimage) }

        val vid2 = view.findViewById<TextView>(R.id.factrowc_text)
        vid2.setText(prefix)

        tl.addView(view)

    }

    /**
     * Plays a raw sound once; each call creates a new MediaPlayer that releases itself on
     * completion, and an unresolved name plays nothing.
     */
    private fun playsound(fn: String)
    {
        val snd = rrawlookup(fn)
        if (snd == 0)
            return

        val mp = MediaPlayer.create(this, snd)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    /**
     * Adds a text row with a play button; each tap starts a fresh player for the audio name.
     */
    private fun addfactd(tl: TableLayout, prefix: String, audio: String)
    {

        val vi: LayoutInflater = LayoutInflater.from(this)
        val view = vi.inflate(R.layout.factrowd, tl, false)
        val vid1 = view.findViewById<ImageButton>(R.id.factrowd_imagebutton)

        vid1?.setOnClickListener { playsound(audio) }

        val vid2 = view.findViewById<TextView>(R.id.factrowd_text)
        vid2.setText(prefix)

        tl.addView(view)

    }

    /**
     * Builds one table row per fact. Text with audio gives row d, text only gives row a, image
     * only gives row b, and text with image gives row c. Audio wins over image when both are set.
     */
    private fun facts_redraw(isfactimageok: Boolean): String?
    {

        var isfirstimage = false

        val card = onecard ?: run {
            setvisibility(this, R.id.backcard_facts0, false)
            setvisibility(this, R.id.backcard_factstable, false)
            return null
        }

        if (card.facts3.isEmpty())
        {
            setvisibility(this, R.id.backcard_facts0, false)
            setvisibility(this, R.id.backcard_factstable, false)
            return null
        }

        // A fact becomes the answer picture only when the caller still lacks one and the first
        // fact has an image but no text.
        if (isfactimageok)
            if (card.facts3[0].text.isEmpty())
                if (!card.facts3[0].image.isEmpty())
                    isfirstimage = true

        val firstimage = if (isfirstimage) card.facts3[0].image else null

        val tl = findViewById<TableLayout>(R.id.backcard_factstable)
        // Rows from the previous card are removed before rebuilding.
        tl.removeAllViews()

        var i = 0

        val cnt = card.facts3.size
        // a leading image-only fact is returned to the caller instead of being listed
        var y = if (isfirstimage) 1 else 0
        while (y < cnt)
        {
            val fa = card.facts3[y]

            if (fa.text.isNotEmpty() && fa.audio.isNotEmpty())
                addfactd(tl, fa.text, fa.audio)
            else if (fa.text.isNotEmpty() && fa.image.isEmpty())
                addfacta(tl, fa.text)
            else if (fa.text.isEmpty() && fa.image.isNotEmpty())
            {
                // The image field has up to three semicolon-separated parts. Here part 0 is shown
                // and part 2, when present, is what a tap zooms to; "a;b;c" shows a and zooms to
                // c.
                val x: List<String> = fa.image.split(";")
                if (x.size < 3)
                    addfactb(tl, x[0], null)
                else
                    addfactb(tl, x[0], x[2])
            }
            else if (fa.text.isNotEmpty() && fa.image.isNotEmpty())
            {
                val x: List<String> = fa.image.split(";")
                if (x.size < 3)
                    addfactc(tl, fa.text, x[0], null)
                else
                    addfactc(tl, fa.text, x[0], x[2])
            }

            y++
            i++
        }

        // i counts loop passes, so it stays 0 only when the sole fact was taken as the answer
        // picture; in that case the Facts header and table are hidden.
        if (i == 0)
        {
            setvisibility(this, R.id.backcard_facts0, false)
            setvisibility(this, R.id.backcard_factstable, false)
        }
        else
        {
            settvtext(R.id.backcard_facts0, "Facts")
            setvisibility(this, R.id.backcard_facts0, true)
            // Rows were added after layout, so the table is invalidated and laid out again before
            // showing.
            tl.invalidate()
            tl.requestLayout()
            tl.setVisibility(View.VISIBLE)
        }

        // Returns the leading image field, or null.
        return firstimage
    }

    /**
     * A slot is empty only if both its text and its image name are empty.
     */
    private fun isempty_hintbox(y: Int): Boolean
    {

        return hintboxtexts[y].isEmpty() && hintboximages[y].isEmpty()

    }

    /**
     * Shows or hides the hint box and puts it in one of two states. Closed, the buttons are laid
     * out at alpha 0 and not clickable, so the box already has its final size and card_hintsbg
     * carries a colour and a tap prompt. Open, the buttons are opaque and clickable, the give-up
     * buttons get labels and the background is transparent.
     */
    fun hints_redraw()
    {
        // apply runs on the Unit returned by setvisibility, so ishintboxactive is cleared after
        // the box is hidden and before returning.
        val card = onecard ?: return setvisibility(this, R.id.card_hintsbox, false).apply { ishintboxactive = false }

        // Cards without hints hide the box.
        if (card.hints2.isEmpty())
            return setvisibility(this, R.id.card_hintsbox, false).apply { ishintboxactive = false }

        if (!ishints)
        {
            ishintboxactive = false
            setvisibility(this, R.id.card_hintsbox, false)
        }
        else
            ishintboxactive = true

        if (ishintboxactive)
        {

            setvisibility(this, R.id.card_hintsbox, true)

            setbtextcolor(R.id.card_hints1, Color.BLACK)
            setbtextcolor(R.id.card_hints2, Color.BLACK)
            setbtextcolor(R.id.card_hints3, Color.BLACK)
            setbtextcolor(R.id.card_hints4, Color.BLACK)

            if (istips)
                setvisibility(this, R.id.card_hints0, true)
            else
                setvisibility(this, R.id.card_hints0, false)

            setvisibility(this, R.id.card_hints1, !isempty_hintbox(0))
            setvisibility(this, R.id.card_hints2, !isempty_hintbox(1))
            setvisibility(this, R.id.card_hints3, !isempty_hintbox(2))
            setvisibility(this, R.id.card_hints4, !isempty_hintbox(3))

            // Bit 0 of hintflags opens the box at once, without the tap.
            val isreviewer = (card.hintflags and 1) != 0

            if (isreviewer) {
                ishintbox = true
            }

            if (ishintbox) {

                settvtext(R.id.card_hints0, "")

                // sethintbuttons runs in both states, so the buttons' content and size are the
                // same before and after opening.
                sethintbuttons()

                // With repeatrate 0 there is no almost button, and the don't-know wording depends
                // on the hintflags bit.
                if (repeatrate == 0) {

                    if (isreviewer)
                        setbuttonimage2(R.id.card_hintsdk, R.drawable.emoticon_sad_outline, " I don't know", true)
                    else
                        setbuttonimage2(R.id.card_hintsdk, R.drawable.emoticon_sad_outline, " I didn't know", true)

                    setvisibility(this, R.id.card_hintsalmost, false)

                } else {
                    if (isreviewer) {
                        setbuttonimage2(R.id.card_hintsdk, R.drawable.emoticon_sad_outline, " I have no idea", true)
                        setbuttonimage2(R.id.card_hintsalmost, R.drawable.emoticon_almost, " I almost know it", true)
                    } else {
                        setbuttonimage2(R.id.card_hintsdk, R.drawable.emoticon_sad_outline, " I had no idea", true)
                        setbuttonimage2(R.id.card_hintsalmost, R.drawable.emoticon_almost, " I nearly had it", true)
                    }
                    setvisibility(this, R.id.card_hintsalmost, true)
                }

                setalpha(R.id.card_hints1, 1.0f)
                setalpha(R.id.card_hints2, 1.0f)
                setalpha(R.id.card_hints3, 1.0f)
                setalpha(R.id.card_hints4, 1.0f)

                setalpha(R.id.card_hintsdk, 1.0f)
                setalpha(R.id.card_hintsalmost, 1.0f)

                setclickfocus(R.id.card_hints1, true)
                setclickfocus(R.id.card_hints2, true)
                setclickfocus(R.id.card_hints3, true)
                setclickfocus(R.id.card_hints4, true)

                setclickfocus(R.id.card_hintsdk, true)
                setclickfocus(R.id.card_hintsalmost, true)

                setbackground(R.id.card_hintsbg, Color.TRANSPARENT, true)

            } else {

                if (istips)
                    settvtext(R.id.card_hints0, "Tap here when you know the answer")
                else
                    settvtext(R.id.card_hints0, "Tap here when you know the answer")

                sethintbuttons()

                // These labels stay empty while the box is closed and get their icons only when it
                // opens.
                setbtext(R.id.card_hintsdk, "")

                setbtext(R.id.card_hintsalmost, "")

                setalpha(R.id.card_hints1, 0.0f)
                setalpha(R.id.card_hints2, 0.0f)
                setalpha(R.id.card_hints3, 0.0f)
                setalpha(R.id.card_hints4, 0.0f)

                setalpha(R.id.card_hintsdk, 0.0f)
                setalpha(R.id.card_hintsalmost, 0.0f)

                setclickfocus(R.id.card_hints1, false)
                setclickfocus(R.id.card_hints2, false)
                setclickfocus(R.id.card_hints3, false)
                setclickfocus(R.id.card_hints4, false)

                setclickfocus(R.id.card_hintsdk, false)
                setclickfocus(R.id.card_hintsalmost, false)

                setbackground(R.id.card_hintsbg, 0x66999999, true)

            }

            return

        }
        else
        {
            ishintboxactive = false
            setvisibility(this, R.id.card_hintsbox, false)
            return
        }
    }

    /**
     * Adapts a function reference to a click listener.
     */
    private fun setviewclick(id: Int, f: () -> Unit) {
        findViewById<View>(id)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {

                    f()

                }

            })
    }

    /**
     * Blocks touches, shows the answer text as a fading overlay when there is one, and then flips;
     * dorotation1 re-enables input when the flip ends.
     */
    fun click_showanswer()
    {

        val card = onecard ?: return

        disableinput()

        if (card.answer_text.isEmpty())
            click_flipcard()
        else
            answer_animation({ click_flipcard() }, card.answer_text)

    }

    /**
     * Gives up on the front. With answer text this becomes click_showanswer and length_millis is
     * ignored; otherwise the flip waits length_millis.
     */
    private fun front_notgotit(length_millis: Long)
    {

        val card = onecard ?: return

        if (card.answer_text.toString().isNotEmpty())
            return click_showanswer()

        disableinput()

        // Input stays off during the wait, so nothing else can start; the end of the flip
        // re-enables it.
        handler.postDelayed(Runnable {
            click_flipcard()
        }, length_millis)
    }

    /**
     * Blocks input and then counts the card as known. With animations off, the 500 ms pause keeps
     * the answer picture or highlighted hint on screen before scoring; with animations on,
     * good_animation provides that pause.
     */
    private fun front_gotit()
    {

        disableinput()

        handler.postDelayed(Runnable {
            fronttouch_gotit()
        }, if (globals.isnoanimations_option) 500L else 0L)

    }

    /**
     * The back picture forwards drags and flings to the back scroll view and ignores taps.
     */
    private fun setbackimagetouch(id: Int) {
        val tv = findViewById<TouchView>(id)

        val sv = findViewById<ScrollView>(R.id.backcard_mainscroll)

        val rl = findViewById<LinearLayout>(R.id.backcard_full)
        val helperview = findViewById<TextView>(R.id.backcard_title)
        val icon: TextView? = findViewById<TextView>(R.id.backcard_answer)

        tv.setListener(sv, rl, helperview, icon, null, object: TouchView.Listener {

                override fun onScroll(distanceX: Float, distanceY: Float) {
                    sv.smoothScrollBy(distanceX.toInt(), distanceY.toInt())
                }

                override fun onFling(velocityY: Float) {
                    sv.fling(-velocityY.toInt())
                }

                override fun onOutsideTapUp() { }

                override fun onTapUp(x: Float, y: Float) {

                    return
                }

        })

    }

    /**
     * Gives the progress view its filled and outline star drawables.
     */
    private fun setfrontprogressview(id: Int) {
        val pv = findViewById<ProgressView>(id)

        val d1 = getResources().getDrawable(R.drawable.star)
        val d2 = getResources().getDrawable(R.drawable.starline)
        pv.setstars(d1, d2)
    }

    /**
     * On the front picture, a tap inside the mask counts as knowing the answer, and a tap outside
     * either flips the card or opens the hints.
     */
    private fun setfrontimagetouch(id: Int) {
        val tv = findViewById<TouchView>(id)

        val sv = findViewById<ScrollView>(R.id.card_mainscroll)

        val rl = findViewById<LinearLayout>(R.id.card_full)
        val helperview = findViewById<TextView>(R.id.card_title)
        val icon: TextView? = findViewById<TextView>(R.id.card_prompt)
        val other = findViewById<TextView>(R.id.card_settings)

        tv.setListener(
            sv, rl, helperview, icon, other,
        object : TouchView.Listener {

            override fun onTapUp(x: Float, y: Float) {

                // When isin rejects the point, an active mask flips the card to the back,
                // otherwise active hints open the hint box, and otherwise the tap is ignored.
                if (!touchmask.isin(x, y))
                {
                    if (touchmask.isactive)
                        click_flipcard()
                    else if (ishintboxactive)
                        click_hintsbox()
                    return
                }
                else
                    handler.removeCallbacks(pulse)

                // A hit has stopped the timer. Cards without an answer picture are scored at once;
                // others first show the answer picture in place of the question.
                if (id_image_answer == 0)
                {
                    fronttouch_gotit()
                }
                else
                {
                    if (id_background_answer != 0)
                        // isreset is false here, whereas redrawcard passes true.
                        settouchimage2(id, id_image_answer, id_background_answer, false)
                    else
                        settouchimage(id, id_image_answer, false)
                    front_gotit()
                }

            }

            override fun onOutsideTapUp() {
            }

            override fun onScroll(distanceX: Float, distanceY: Float) {
                sv.smoothScrollBy(distanceX.toInt(), distanceY.toInt())
            }

            override fun onFling(velocityY: Float) {
                sv.fling(-velocityY.toInt())
            }

            })

    }

    private fun click_clockbutton()
    {

        globals.enable_autofliptime_option((autofliptime == 0))
        autofliptime = globals.autofliptime_option

        if (autofliptime == 0)
            handler.removeCallbacks(pulse)
        else
            handler.postDelayed(pulse, 1000L)

        clock_redraw()

    }

    private fun click_hintsbutton()
    {

        globals.set_ishints_option(!globals.ishints_option)
        ishints = !ishints

        hints_redraw()

    }

    /**
     * Opens the hint box once per card, stopping the timer and scrolling to the bottom so the
     * opened buttons come into view. Later calls do nothing until a new card resets ishintbox.
     */
    fun click_hintsbox()
    {
        handler.removeCallbacks(pulse)

        if (!ishintbox) {
            ishintbox = true
            hints_redraw()
            findViewById<ScrollView>(R.id.card_mainscroll).fullScroll(View.FOCUS_DOWN)
        }

    }

    /**
     * Shows a wrong choice: every non-correct slot is dimmed to 0.1 and the tapped slot to 0.2,
     * while the correct slot keeps its alpha. The give-up buttons vanish before the card turns 750
     * ms later or the answer animation runs, and index -1 dims all wrong slots alike.
     */
    private fun front_wronghint(index: Int)
    {
        val card = onecard ?: return

        val ids = intArrayOf(R.id.card_hints1, R.id.card_hints2, R.id.card_hints3, R.id.card_hints4)

        for (i in 0..3) {
            // This is the same test as in sethints: a slot is correct only if its text matches
            // either answer text and its image matches the answer image.
            if (((card.answer_text != hintboxtexts[i]) && (card.answer_text2 != hintboxtexts[i])) ||
                (card.answer_image != hintboximages[i])
            ) {
                if (i != index)
                    setalpha(ids[i], 0.1f)
                else
                    if (i == index)
                        setalpha(ids[i], 0.2f)
            }
        }

        setalpha(R.id.card_hintsdk, 0.0f)
        setalpha(R.id.card_hintsalmost, 0.0f)

        front_notgotit(750L)

    }

    /**
     * num runs from 1 to 4 and indexes slot num-1; with the box closed, any hint tap just opens
     * it.
     */
    private fun click_hintsx(num : Int, id : Int)
    {
        val card = onecard ?: return

        if (ishintbox)
        {
            handler.removeCallbacks(pulse)

            val buttonname = hintboxtexts[num-1]
            val buttonimage = hintboximages[num-1]

            // Image names must match too, so when answer_image is empty, only hints with an empty
            // image can be correct.
            if (((buttonname == card.answer_text) || (buttonname == card.answer_text2)) && (buttonimage == card.answer_image))
            {
                // The correct choice gets a highlight text colour before front_gotit scores the
                // card.
                setbtextcolor(id, 0xFF44CC44.toInt())
                front_gotit()
            }
            else
            {
                front_wronghint(num-1)
            }

            return

        }
        else
            click_hintsbox()
    }

    fun click_hints1()
    {
        click_hintsx(1, R.id.card_hints1)
    }

    fun click_hints2()
    {
        click_hintsx(2, R.id.card_hints2)
    }

    fun click_hints3()
    {
        click_hintsx(3, R.id.card_hints3)
    }

    fun click_hints4()
    {
        click_hintsx(4, R.id.card_hints4)
    }

    /**
     * Handles don't-know or almost on the front by replacing the back's scoring buttons with one
     * Next button carrying the matching icon. front_wronghint(-1) then shows the correct hint and
     * turns the card, and Next scores through click_backcardnext.
     */
    private fun backcardnext(isalmost:Boolean)
    {

        isalmost_backcardnext = isalmost

        setvisibility(this, R.id.backcard_gotit, false)
        setvisibility(this, R.id.backcard_gotit2, false)
        setvisibility(this, R.id.backcard_almost, false)
        setvisibility(this, R.id.backcard_missed, false)
        setvisibility(this, R.id.backcard_missed2, false)

        setbuttonimage2(R.id.backcard_next, if (isalmost) R.drawable.emoticon_almost else R.drawable.emoticon_sad_outline, "\n\nNext", false)
        setvisibility(this, R.id.backcard_next, true)

        front_wronghint(-1)
    }

    fun click_backcardnext()
    {

        if (isalmost_backcardnext)
            click_almost()
        else
            click_missed()

    }

    /**
     * With the box closed, the first tap only opens it.
     */
    fun click_hintsdk()
    {

        if (!ishintbox)
        {
            click_hintsbox()
            return
        }

        backcardnext(false)

    }

    fun click_hintsalmost()
    {
        if (!ishintbox)
        {
            click_hintsbox()
            return
        }

        backcardnext(true)

    }

    private fun click_leftbutton()
    {

        globals.left_cursor()
        onecard = globals.fetchcard_sequence(-1)

        ishintbox = false

        setlayout()
        redrawcard()

    }

    private fun click_rightbutton()
    {

        globals.right_cursor()
        onecard = globals.fetchcard_sequence(-1)

        ishintbox = false

        setlayout()
        redrawcard()

    }

    /**
     * Shows the answer text over the front and calls cb once it has faded. fadeout starts from
     * fadein's start callback, so both begin together, and the 900 ms fade-out decides when the
     * view is hidden and cb runs.
     */
    private fun answer_animation(cb:()->Unit, answerstring: String)
    {

        val notetext = findViewById<TextView>(R.id.card_answer)

        val fadein = ObjectAnimator.ofFloat(notetext, "alpha", 0.0f, 1.0f)
        val fadeout = ObjectAnimator.ofFloat(notetext, "alpha", 1.0f, 0.0f)

        fadein.setInterpolator(AccelerateInterpolator())
        fadeout.setInterpolator(DecelerateInterpolator())

        fadein.setDuration(100)
        fadeout.setDuration(900)

        fadein.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    fadeout.start()
                }
            })

        fadeout.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    notetext.setVisibility(View.GONE)
                    cb()
                }
            })

        notetext.setText(answerstring)
        notetext.setVisibility(View.VISIBLE)

        fadein.start()

    }

    /**
     * Runs the same sequence for the praise word, with a 400 ms fade-out before cb.
     */
    private fun good_animation(cb:()->Unit, goodstring: String)
    {

        val notetext = findViewById<TextView>(R.id.card_good)

        val fadein = ObjectAnimator.ofFloat(notetext, "alpha", 0.0f, 1.0f)
        val fadeout = ObjectAnimator.ofFloat(notetext, "alpha", 1.0f, 0.0f)

        fadein.setInterpolator(AccelerateInterpolator())
        fadeout.setInterpolator(DecelerateInterpolator())

        fadein.setDuration(100)
        fadeout.setDuration(400)

        fadein.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    fadeout.start()
                }
            })

        fadeout.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    notetext.setVisibility(View.GONE)
                    cb()
                }
            })

        notetext.setText(goodstring)
        notetext.setVisibility(View.VISIBLE)

        fadein.start()

    }

    private fun leftright_doslide(cb:()->Unit, direction: Int)
    {

        val frontcard: LinearLayout? = findViewById(R.id.card_full)
        val backcard: LinearLayout? = findViewById(R.id.backcard_full)

        val objectAnimator_backcard = ObjectAnimator.ofFloat(backcard, "translationX", 0.0f, (-backcard!!.width*direction).toFloat()) // the front fades in while the back slides out
        val objectAnimator_frontcard = ObjectAnimator.ofFloat(frontcard, "alpha", 0.0f, 1.0f) // the front fades in while the back slides out

        objectAnimator_backcard.setInterpolator(AccelerateInterpolator())
        objectAnimator_frontcard.setInterpolator(DecelerateInterpolator())

        objectAnimator_backcard.setDuration(150)
        objectAnimator_frontcard.setDuration(150)

        objectAnimator_backcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    backcard?.setVisibility(View.GONE)
                    backcard?.setTranslationX(0.0f)

                    frontcard?.setVisibility(View.VISIBLE)
                    frontcard?.setAlpha(0.0f)

                    objectAnimator_frontcard.start()

                    cb()
                }
            })

        objectAnimator_backcard.start()

    }

    /**
     * Both local names point at card_full, so the front panel slides by its own height, with
     * direction 1 going up and -1 going down. It is then put back in place at alpha 0 and faded in
     * while cb loads the next card.
     */
    private fun updn_front_doslide(cb:()->Unit, direction: Int)
    {

        val frontcard = findViewById<LinearLayout>(R.id.card_full)
        val backcard = findViewById<LinearLayout>(R.id.card_full)

        val objectAnimator_backcard = ObjectAnimator.ofFloat(backcard, "translationY", 0.0f, (-backcard.height*direction).toFloat()) // the front fades in while the back slides out
        val objectAnimator_frontcard = ObjectAnimator.ofFloat(frontcard, "alpha", 0.0f, 1.0f) // the front fades in while the back slides out

        objectAnimator_backcard.setInterpolator(AccelerateInterpolator())
        objectAnimator_frontcard.setInterpolator(DecelerateInterpolator())

        objectAnimator_backcard.setDuration(150)
        objectAnimator_frontcard.setDuration(150)

        objectAnimator_backcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    backcard.setVisibility(View.GONE)
                    backcard.setTranslationY(0.0f)

                    frontcard.setVisibility(View.VISIBLE)
                    frontcard.setAlpha(0.0f)

                    objectAnimator_frontcard.start()

                    cb()
                }
            })

        objectAnimator_backcard.start()

    }

    /**
     * Slides the back panel off vertically, with direction 1 going up and -1 going down. It then
     * hides the panel, resets its offset and fades the front panel in from alpha 0 while cb runs.
     */
    private fun updn_doslide(cb:()->Unit, direction: Int)
    {
        val frontcard: LinearLayout? = findViewById(R.id.card_full)
        val backcard: LinearLayout? = findViewById(R.id.backcard_full)

        val objectAnimator_backcard = ObjectAnimator.ofFloat(backcard, "translationY", 0.0f, (-backcard!!.height*direction).toFloat()) // the front fades in while the back slides out
        val objectAnimator_frontcard = ObjectAnimator.ofFloat(frontcard, "alpha", 0.0f, 1.0f) // the front fades in while the back slides out

        objectAnimator_backcard.setInterpolator(AccelerateInterpolator())
        objectAnimator_frontcard.setInterpolator(DecelerateInterpolator())

        objectAnimator_backcard.setDuration(150)
        objectAnimator_frontcard.setDuration(150)

        objectAnimator_backcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    backcard?.setVisibility(View.GONE)
                    backcard?.setTranslationY(0.0f)

                    frontcard?.setVisibility(View.VISIBLE)
                    frontcard?.setAlpha(0.0f)

                    objectAnimator_frontcard.start()

                    cb()
                }
            })

        objectAnimator_backcard.start()

    }

    private fun up_front_doslide(cb:()->Unit)
    {

        updn_front_doslide(cb, 1)

    }

    private fun down_front_doslide(cb:()->Unit)
    {

        updn_front_doslide(cb, -1)

    }

    private fun up_doslide(cb:()->Unit)
    {

        // Direction 1 gives a negative translationY, which moves the panel up.
        updn_doslide(cb, 1)

    }

    private fun down_doslide(cb:()->Unit)
    {

        updn_doslide(cb, -1)

    }

    private fun left_doslide(cb:()->Unit)
    {

        leftright_doslide(cb, 1)

    }

    private fun right_doslide(cb:()->Unit)
    {

        leftright_doslide(cb, -1)

    }

    /**
     * Flips front to back in two 100 ms halves: the front is squashed horizontally to zero and
     * swapped for the back at zero width, and the back is expanded. Input is re-enabled only when
     * the second half ends.
     */
    private fun dorotation1()
    {

        val frontcard: LinearLayout? = findViewById(R.id.card_full)
        val backcard: LinearLayout? = findViewById(R.id.backcard_full)

        val objectAnimator_frontcard = ObjectAnimator.ofFloat(frontcard, "scaleX", 1.0f, 0.0f)
        val objectAnimator_backcard = ObjectAnimator.ofFloat(backcard, "scaleX", 0.0f, 1.0f)

        objectAnimator_frontcard.setInterpolator(DecelerateInterpolator())
        objectAnimator_backcard.setInterpolator(AccelerateInterpolator())

        objectAnimator_frontcard.setDuration(100)

        objectAnimator_backcard.setDuration(100)

        objectAnimator_frontcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    frontcard?.setVisibility(View.GONE)
                    // The hidden front gets scale 1 back so it is whole the next time it is shown.
                    frontcard?.setScaleX(1.0f)

                    backcard?.setVisibility(View.VISIBLE)
                    backcard?.setScaleX(0.0f)

                    objectAnimator_backcard.start()

                }
            })

        objectAnimator_backcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    enableinput()

                }
            })

        objectAnimator_frontcard.start()

    }

    /**
     * Runs the reverse flip, back to front, with the same input rule.
     */
    private fun dorotation2()
    {
        val frontcard: LinearLayout? = findViewById(R.id.card_full)
        val backcard: LinearLayout? = findViewById(R.id.backcard_full)

        val objectAnimator_backcard = ObjectAnimator.ofFloat(backcard, "scaleX", 1.0f, 0.0f)
        val objectAnimator_frontcard = ObjectAnimator.ofFloat(frontcard, "scaleX", 0.0f, 1.0f)

        objectAnimator_backcard.setInterpolator(DecelerateInterpolator())
        objectAnimator_frontcard.setInterpolator(AccelerateInterpolator())

        objectAnimator_backcard.setDuration(100)

        objectAnimator_frontcard.setDuration(100)

        objectAnimator_backcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    backcard?.setVisibility(View.GONE)
                    backcard?.setScaleX(1.0f)

                    frontcard?.setVisibility(View.VISIBLE)
                    frontcard?.setScaleX(0.0f)

                    objectAnimator_frontcard.start()

                }
            })

        objectAnimator_frontcard.addListener(
            object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    enableinput()

                }
            })

        objectAnimator_backcard.start()

    }

    private fun setdebugstring(s: String?)
    {

        findViewById<ProgressView>(R.id.card_progress)?.setdebugstring(s)

    }

    /**
     * Turns the card either way. Going to the back cancels the pending tick, and going to the
     * front restarts the seconds count; callers block input first and the end of the rotation
     * re-enables it.
     */
    fun click_flipcard()
    {

        if (isfront)
        {
            handler.removeCallbacks(pulse)
            isfront = false
            dorotation1()
        }
        else
        {
            elapsed = 0
            isfront = true
            dorotation2()
        }

    }

    /**
     * Loads the card at the cursor with a clean front: hints closed, count at 0, front side shown
     * and a tick posted when needed. setlayout must come before redrawcard.
     */
    private fun setupnewcard()
    {
        onecard = globals.fetchcard_sequence(-1)

        ishintbox = false

        elapsed = 0;
        isfront = true

        if (istimer || autofliptime > 0)
            handler.postDelayed(pulse, 1000L)

        setlayout()
        redrawcard()

    }

    /**
     * Moves the cursor before fetching, so setupnewcard picks up the next card; input comes back
     * on afterwards.
     */
    private fun forward()
    {
        globals.right_cursor()
        setupnewcard()
        enableinput()
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches until enableinput clears it.
     */
    private fun disableinput()
    {

        if (isinputdisabled)
            return

        isinputdisabled = true

        var w = getWindow()
        if (null != w)
            w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    }
    private fun enableinput()
    {

        if (!isinputdisabled)
            return

        isinputdisabled = false

        var w = getWindow()
        if (null != w)
            w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    }

    /**
     * Scores from the back, where the result of markcard picks the exit. True slides the back
     * down; false slides it up, unless the cursor is on the last card, where forward runs at once.
     * forward re-enables input in each case.
     */
    private fun back_markcard(isfirst: Boolean, isright: Boolean)
    {

        // No second tap may score the card again while it slides away.
        disableinput()

        // With no card the input block is undone here, because forward will not run.
        val card = onecard ?: run {
            enableinput()
            return
        }

        if (globals.markcard(card, isfirst, isright))
            down_doslide{ forward() }
        else if (globals.islastcard_cursor())
            forward()
        else
            up_doslide{ forward() }

    }

    /**
     * Scores from the front with the same choice of exit, moving the front panel instead. It does
     * not block input itself, and enableinput in forward does nothing if input was never blocked.
     */
    private fun front_markcard(isfirst: Boolean, isright: Boolean)
    {

        val card = onecard ?: run {
            enableinput()
            return
        }

        if (globals.markcard(card, isfirst, isright))
            down_front_doslide{ forward() }
        else if (globals.islastcard_cursor())
            forward()
        else
            up_front_doslide{ forward() }

    }

    /**
     * Picks praise by the time since redrawcard: under 2000 ms gives "Excellent!", under 4000
     * "Great!", under 8000 "Good!" and anything longer "Got it!", so 3500 ms gives "Great!". The
     * time includes any time spent opening hints.
     */
    private fun fronttouch_gotit()
    {
        val response_delay_ms = System.currentTimeMillis() - redrawtime

        val s = if (response_delay_ms >= 8000) "Got it!" else if (response_delay_ms >= 4000) "Good!" else if (response_delay_ms >= 2000) "Great!" else "Excellent!"

        rightinarow++

        if (globals.isnoanimations_option)
            front_markcard(true, true)
        else
            good_animation({ front_markcard(true, true) }, s)
    }

    /**
     * Back-side scoring passes (true, true) to markcard for got it, (true, false) for almost and
     * (false, false) for missed; only got it extends the streak.
     */
    fun click_gotit()
    {
        rightinarow++
        back_markcard(true, true)
    }

    fun click_almost()
    {
        rightinarow = 0
        back_markcard(true, false)
    }

    fun click_missed()
    {
        rightinarow = 0
        back_markcard(false, false)
    }

    private fun click_trash()
    {
        rightinarow = 0
        back_markcard(false, true)
    }

    private fun clock_redraw()
    {
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW, in a new task.
     */
    private fun followurl(url: String)
    {
       val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
       i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
       startActivity(i)
    }

    /**
     * Builds a mobile English Wikipedia article address from the raw nwiki value and does nothing
     * when that value is empty.
     */
    fun click_link1()
    {

        val card = onecard ?: return

        if (card.nwiki.isEmpty())
            return

        followurl("https://en.m.wikipedia.org/wiki/"+card.nwiki)

    }

    fun click_link2()
    {

        val card = onecard ?: return

        if (card.vwiki.isEmpty())
            return

        followurl("https://en.m.wikipedia.org/wiki/"+card.vwiki)

    }

    /**
     * reified T lets the inline function name the activity class at the call site; a is only the
     * context for setClass, and startActivity runs on this activity.
     */
    public inline fun <reified T> startintent(a: Activity)
    {
        val i = Intent()
        i.setClass(a, T::class.java)
        startActivity(i)
    }
    /**
     * Opens Settings; run_onresume reads back any changes when this screen resumes.
     */
    fun click_settings() {
        startintent<Settings>(this)
    }

}
