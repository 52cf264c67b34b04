/*
 * Runs a hold-the-button game inside a custom View, with touch input, a frame loop and drawing
 * joined through fields shared across threads. onTouchEvent records each pointer's position and
 * distance from the button centre in mActivePoints under a lock. DrawThread polls those points
 * about 22 times a second through isClicked, fills or drains the top line, moves through
 * GameStates and posts invalidate. onDraw then paints the rings, top line, score text and button.
 * restartView runs on attach and starts both threads, which stop when detach clears their running
 * flags; ActivityInterface hears gameStart, gameOver and achievement progress.
 */
package com.talleno.holdthebutton

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.locks.ReentrantLock

class ButtonView : View {

    private var activityInterface: ActivityInterface? = null

    /**
     * Guards mActivePoints between the UI thread in the down/move branch of onTouchEvent and
     * DrawThread in isClicked.
     */
    private val lock = ReentrantLock()

    private var circleCenterPointX: Float = 0f
    private var circleCenterPointY: Float = 0f
    private var roadRadius: Float = 0f
    private var roadStrokeWidth: Float = 0f

    /**
     * Written by DrawThread through changeGameState and read by onDraw and GooglePlayGamesThread.
     */
    private var mGameState = GameStates.GAME_STATE_BEFORE_START
    /**
     * Epoch milliseconds of the first press of an attempt; the shown elapsed time is now minus
     * this value.
     */
    internal var mTimerFirstClickDown: Long = 0
    /**
     * Starts at 0, so timeDiff(0) is far above 2000 and DrawThread reacts from the first tick
     * after start.
     */
    internal var mGameOverTime: Long = 0

    internal var mWidth: Int = 0
    internal var mHeight: Int = 0

    /**
     * Hold raw pixel counts until restartView replaces them with dpToPx results.
     */
    private var m2dp = 2
    private var m10dp = 10
    private var mTextSize: Int = 0
    private var mTopLine: TopLine? = null
    private var mScoreText: ScoreText? = null
    private var mMainButton: MainButton? = null
    private var mBottomCircles: BottomCircles? = null
    /**
     * Stays false until recalculateDimensions builds the drawing helpers, so onDraw's non-null
     * assertions are only reached once those helpers exist.
     */
    private var mCalculated = false

    /**
     * Indexed by pointer id rather than pointer index, so pointer ids must stay below
     * MAX_POINTERS; slots stay null until restartView fills them, and null-safe accesses skip
     * them.
     */
    private var mActivePoints = arrayOfNulls<XY>(MAX_POINTERS)
    private var mNumberOfPoints: Int = 0

    private var roadColor: Int = 0
    private var paint = Paint()

    private var mPaintBlur: Paint = Paint()
    private var mPaintSimple: Paint = Paint()

    private var mPaintText: Paint = Paint()

    private var mContext: Context? = null
    private var mDrawThread: DrawThread? = null
    private var mGooglePlayGamesThread: GooglePlayGamesThread? = null

    /**
     * When true, ScoreText leaves out the best-time block.
     */
    var isInstantGame = false

    constructor(context: Context) : super(context) {
        mContext = context
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
    }

    fun setActivityInterface(newInterface: ActivityInterface) {
        this.activityInterface = newInterface
    }

    /**
     * Called once per DrawThread tick. Any active pointer within the button radius counts as a
     * press, and the pressed state is returned. For example, with radius 270 a pointer 250 px from
     * the centre presses the button, while one 280 px away does not.
     */
    private fun isClicked(): Boolean {
        var hasClick = false
        lock.lock()
        try {
            val mainButtonRadius = mMainButton?.radius ?: 0
            for (point in mActivePoints) {
                //if the pointer is down
                if (point?.active ?: false) {
                    //if the pointer is near the center of the main button
                    if (point?.distance_to_center ?: 0 <= mainButtonRadius) {
                        hasClick = true
                        break
                    }
                }
            }
        } finally {
            lock.unlock()
        }
        // Acts only on a change of state, so the button bitmap switches once per press or release,
        // not on every tick.
        if (mWasClickedBefore != hasClick) {
            if (hasClick)
            {
                mMainButton?.clickDown()

                // The timer starts only on the first press of an attempt. Releasing and pressing
                // again during the countdown keeps the first start time, because only
                // changeGameState resets firstTimeClicked, at game over or back to before-start.
                if (!firstTimeClicked) {
                    firstTimeClicked = true
                    mTimerFirstClickDown = System.currentTimeMillis()
                }
            }
            else
                mMainButton?.clickUp()
        }
        // Remembers this tick's result so the next call can detect press and release edges.
        mWasClickedBefore = hasClick
        return hasClick
    }

    private var mWasClickedBefore: Boolean = false

    /**
     * Runs on each attach. It resets the state and paints, converts dp values, gives every pointer
     * slot a fresh XY, and starts a new pair of threads.
     */
    private fun restartView() {
        mGameState = GameStates.GAME_STATE_BEFORE_START

        roadColor = Color.BLUE
        paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        paint.setDither(true)
        paint.setColor(roadColor)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = roadStrokeWidth

        roadColor = Color.RED

        // dpToPx scales by xdpi/160, so on a 480 xdpi screen 10 dp becomes 30 px.
        m10dp = dpToPx(10)
        m2dp = dpToPx(2)

        mPaintSimple = Paint()
        mPaintSimple.setAntiAlias(true)
        mPaintSimple.setDither(true)
        mPaintSimple.setColor(Color.argb(248, 255, 255, 255))
        mPaintSimple.strokeWidth = 20f
        mPaintSimple.style = Paint.Style.FILL_AND_STROKE
        mPaintSimple.strokeJoin = Paint.Join.ROUND    // set the join to round you want
        mPaintSimple.strokeCap = Paint.Cap.ROUND      // set the paint cap to round too
        mPaintBlur = Paint()
        // Copies every setting of the simple paint, then overrides colour and width and adds a
        // blur.
        mPaintBlur.set(mPaintSimple)
        mPaintBlur.setColor(Color.argb(235, 74, 138, 255))
        mPaintBlur.strokeWidth = 30f
        mPaintBlur.maskFilter = BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)

        mPaintText = Paint()
        mPaintText.isAntiAlias = true
        mPaintText.color = Color.BLACK

        // The slots are filled before the threads start, so isClicked finds non-null points from
        // its first call.
        for (i in 0 until MAX_POINTERS) {
            mActivePoints[i] = XY()
        }
        mDrawThread = DrawThread()
        mDrawThread?.start()

        mGooglePlayGamesThread = GooglePlayGamesThread()
        mGooglePlayGamesThread?.start()
    }

    /**
     * Paints back to front: rings only while pressed, then the top line, the text, and the button
     * last so it sits on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!mCalculated)
            return

        if (mMainButton!!.mClicked)
            mBottomCircles!!.drawCircles(canvas)

        mTopLine!!.drawLine(canvas)

        // Passes the milliseconds elapsed since the first press; ScoreText shows this number only
        // in the timed state.
        mScoreText!!.drawText(canvas, timeDiff(mTimerFirstClickDown), mGameState)

        mMainButton!!.drawButton(canvas)
    }

    /**
     * Takes the spec sizes whatever the mode. recalculateDimensions rebuilds TopLine and the other
     * helpers, so any remeasure mid-game also empties the top line.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(mWidth, mHeight)
        recalculateDimensions()
    }

    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        mWidth = w
        mHeight = h
        recalculateDimensions()
    }

    /**
     * Keeps the pointer slots up to date. Down and move events rewrite every slot, while up events
     * clear just the lifted pointer.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        val action = event.action
        // Extracts the pointer index packed into the action and maps it to its id; only the up
        // branches use it.
        val pointerId = event.getPointerId(action.and(MotionEvent.ACTION_POINTER_ID_MASK).shr(MotionEvent.ACTION_POINTER_ID_SHIFT))

        // Until the button exists, events are not consumed (false is returned).
        if (mMainButton != null) {
            val mainButtonPos = mMainButton!!.mPosition


            when (action.and(MotionEvent.ACTION_MASK)) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN
                -> {

                    mNumberOfPoints = event.pointerCount
                    var distance_x: Long
                    var distance_y: Long

                    lock.lock()
                    try {


                        // Clearing all slots first, then marking only the pointers in this event,
                        // drops any finger that is no longer reported.
                        for (i in 0 until MAX_POINTERS) {  // reset states of touches
                            mActivePoints[i]?.active = false
                        }
                        for (i in 0 until mNumberOfPoints) {
                            // A pointer keeps its id across events while its index can change, so
                            // the slot is chosen by id.
                            val id = event.getPointerId(i)
                            val activePoint = mActivePoints[id]

                            if (activePoint != null) {
                                val x = event.getX(i).toInt()
                                val y = event.getY(i).toInt()
                                activePoint.x = x
                                activePoint.y = y

                                distance_x = (x - mainButtonPos.x).toLong()
                                distance_y = (y - mainButtonPos.y).toLong()


                                // Euclidean distance from the button centre, squared in Long so
                                // large offsets do not overflow Int. For example, an offset of
                                // (300, 400) gives 500.
                                activePoint.distance_to_center = Math.sqrt((distance_x * distance_x + distance_y * distance_y).toDouble()).toInt()
                                activePoint.active = true
                            }
                        }
                    } finally {
                        lock.unlock()
                    }

                }
                // A cancelled stream ends every pointer at once.
                MotionEvent.ACTION_CANCEL ->
                    for (i in 0 until MAX_POINTERS) {
                        mActivePoints[i]?.active = false
                    }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                {
                    // For ACTION_UP the packed index is 0, which maps to the last remaining
                    // pointer's id.
                    val activePoint = mActivePoints[pointerId]

                    if (activePoint != null) {
                        activePoint.active = false
                    }
                }
            }
            return true
        }

        return false
    }

    /**
     * Derives every layout value from mWidth and mHeight and rebuilds the helper objects.
     */
    private fun recalculateDimensions() {
        mCalculated = true
        circleCenterPointX = (mWidth / 2).toFloat()
        circleCenterPointY = (mHeight / 2).toFloat()
        roadRadius = (Math.min(mWidth, mHeight) / 4).toFloat()
        roadStrokeWidth = m10dp.toFloat()
        mTopLine = TopLine(m10dp)


        var textSize = 1
        val paint = Paint()
        val bounds = Rect()
        // Score text is sized so that this sample string just spans the view width.
        val text = ">>> 22 h 59 min 43.88 sec <<<"

        // Grows the size one step at a time until the sample's width reaches mWidth, so the result
        // is the smallest size at least as wide as the view; with a width of 0 it stops at 2.
        do {
            textSize++
            paint.textSize = textSize.toFloat()
            paint.getTextBounds(text, 0, text.length, bounds)
        } while (bounds.width() < mWidth)


        mScoreText = ScoreText(textSize)
        mTextSize = textSize

        mPaintText.textSize = mTextSize.toFloat()

        // MainButton must be built before BottomCircles, whose constructor reads mMainButton's
        // radius.
        mMainButton = MainButton(mWidth, mHeight)

        mBottomCircles = BottomCircles()
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    private fun dpToPx(dp: Int): Int =
            Math.round(dp * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))

    /**
     * Layout-editor previews skip restartView, so no threads run there.
     */
    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // If we're previewing in layout editor, return
        if (isInEditMode)
            return

        restartView()
    }

    /**
     * Only clears the flags, so each thread exits after its current sleep, which can take up to 5
     * s for GooglePlayGamesThread.
     */
    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        mDrawThread?.running = false
        mGooglePlayGamesThread?.running = false
    }

    /**
     * Set by isClicked on an attempt's first press and cleared by changeGameState; it stops later
     * presses from moving mTimerFirstClickDown.
     */
    private var firstTimeClicked = false

    /**
     * Milliseconds from the given epoch time until now.
     */
    fun timeDiff(time: Long): Long {
        return System.currentTimeMillis() - time
    }

    /**
     * Game loop that reads input, advances the line and state, and asks for a redraw.
     */
    inner class DrawThread : Thread() {

        var running = true

        /**
         * 1000 / 22 with integer division gives a 45 ms tick. The same 45 is the amount the top
         * line grows per pressed tick.
         */
        val FPS = 22


        override fun run() {
            val sleep = (1000 / FPS).toLong()

            var timeNow: Long
            var sleepTime: Long
            while (running) {
                timeNow = System.currentTimeMillis()

                // For 2000 ms after game over, input is ignored. The loop also waits for
                // recalculateDimensions to create mTopLine.
                if (mTopLine != null && timeDiff(mGameOverTime) > 2000) {

                    if (isClicked()) {
                        // The line grows 45 per pressed tick: 22 ticks reach 990 and the 23rd
                        // reaches the cap of 1000, about one second.
                        mTopLine?.addTopLineWidth(sleep)
                        //Start the game
                        if (mGameState == GameStates.GAME_STATE_BEFORE_START || mGameState == GameStates.GAME_STATE_OVER)
                            // From game over, after the 2 s pause, a new press starts the
                            // countdown again.
                            changeGameState(GameStates.GAME_STATE_STARTED)
                        //The top line has been filled once, the timed game begins
                        else if (mGameState == GameStates.GAME_STATE_STARTED && mTopLine?.wasGreen ?: false)
                            changeGameState(GameStates.GAME_STATE_STARTED_AFTER_TIMEOUT)
                    } else {
                        // Released, the line drains 90 per tick, so a full line empties in 12
                        // ticks.
                        mTopLine?.removeTopLineWidth(sleep * 2)
                        if (mTopLine?.mTopLineWidth ?: 0L <= 0L) {
                            if (mGameState == GameStates.GAME_STATE_STARTED_AFTER_TIMEOUT)
                                changeGameState(GameStates.GAME_STATE_OVER)
                            else if (mGameState == GameStates.GAME_STATE_STARTED)
                                // Letting go before the countdown completes returns to the start
                                // screen rather than ending a game.
                                changeGameState(GameStates.GAME_STATE_BEFORE_START)
                        }
                    }

                    if (roadRadius > Math.min(mWidth, mHeight) / 2) {
                        roadRadius = (Math.min(mWidth, mHeight) / 4).toFloat()
                    }


                    // invalidate is posted so that it runs on the UI thread rather than this
                    // worker.
                    post { this@ButtonView.invalidate() }

                }
                // Sleeps the remainder of the 45 ms budget but never less than 10 ms; 5 ms of work
                // gives a 40 ms sleep.
                sleepTime = Math.max(10L, sleep - (System.currentTimeMillis() - timeNow))

                try {
                    Thread.sleep(sleepTime)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Stores the new state and then runs that state's side effects.
     */
    private fun changeGameState(gameState: GameStates) {
        mGameState = gameState

        if (gameState == GameStates.GAME_STATE_OVER) {
            // mGameOverTime is the moment the game ended, which DrawThread waits 2 s after.
            // gameOver receives the elapsed duration since the first press, countdown included.
            mGameOverTime = System.currentTimeMillis()
            // gameOver is called before the resets below, while mTimerFirstClickDown still holds
            // this attempt's start.
            activityInterface?.gameOver(mGameOverTime - mTimerFirstClickDown)
            circle_count = 1
            // A fresh TopLine starts empty with wasGreen false, so the next attempt must fill the
            // line again.
            mTopLine = TopLine(m10dp)
            firstTimeClicked = false
        }

        if (gameState == GameStates.GAME_STATE_BEFORE_START) {
            firstTimeClicked = false
        }

        if (gameState == GameStates.GAME_STATE_STARTED) {
            // Refreshes the cached best-time text, which may have changed after the last gameOver.
            mScoreText?.updateBestScore()
        }

        if (gameState == GameStates.GAME_STATE_STARTED_AFTER_TIMEOUT) {
            activityInterface?.gameStart()
        }
    }

    /**
     * Every 5 s during the timed state, reports elapsed time once it passes 59000 ms, measured
     * from the first press.
     */
    private inner class GooglePlayGamesThread : Thread() {
        var running = true

        override fun run() {
            var timeDiff: Long
            while (running) {

                timeDiff = timeDiff(mTimerFirstClickDown)

                if (mGameState == GameStates.GAME_STATE_STARTED_AFTER_TIMEOUT && timeDiff > 59000) {
                    activityInterface?.tryToUpdateAchievements(timeDiff)
                }

                try {
                    Thread.sleep(5000L)
                } catch (e: InterruptedException) {
                }

            }
        }
    }

    /**
     * Number of rings drawn, from 1 to 3; BottomCircles raises it and game over resets it.
     */
    internal var circle_count = 1

    /**
     * The button sits at half the width and five eighths of the height, with a radius of a quarter
     * of the width. A 1080x1920 view gives centre (540, 1200) and radius 270.
     */
    private inner class MainButton(internal var mCanvasWidth: Int, internal var mCanvasHeight: Int) {

        internal var mClicked = false

        internal var mPaint: Paint
        internal var mAnimationPaint: Paint
        internal var mPosition: XY
        internal var radius = 0
        internal var mButtonUp : Bitmap
        internal var mButtonDown : Bitmap

        init {
            mPaint = Paint()
            mPaint.setAntiAlias(true)
            mPaint.setDither(true)
            mPaint.setFilterBitmap(true)

            mAnimationPaint = Paint()
            mAnimationPaint.setStyle(Paint.Style.STROKE)

            mPosition = XY()
            mPosition.y = (mCanvasHeight * 5 / 8)
            mPosition.x = mCanvasWidth / 2
            radius = mCanvasWidth / 4

            val imageOptions = BitmapFactory.Options()
            // Decodes at the image's own pixel size; drawBitmap then scales it into the square of
            // side 2 * radius.
            imageOptions.inScaled = false
            mButtonUp = BitmapFactory.decodeResource(resources, R.drawable.button_up_v3, imageOptions)
            mButtonDown = BitmapFactory.decodeResource(resources, R.drawable.button_down, imageOptions)
        }

        fun drawButton(canvas: Canvas) {
            if (mClicked)
                canvas.drawBitmap(mButtonDown,
                        null,
                        Rect((mPosition.x - radius), (mPosition.y - radius),
                                (mPosition.x + radius), (mPosition.y + radius)),
                        mPaint)
            else
                canvas.drawBitmap(mButtonUp,
                        null,
                        Rect((mPosition.x - radius), (mPosition.y - radius),
                                (mPosition.x + radius), (mPosition.y + radius)),
                        mPaint)
        }

        fun clickDown() {
            mClicked = true
        }

        fun clickUp() {
            mClicked = false
        }


    }

    /**
     * Progress bar along the top edge, held on a 0..1000 scale.
     */
    private inner class TopLine(
            private val mStrokeWidth: Int) {

        var mTopLineWidth: Long = 0

        var wasGreen = false

        var fellDown = false

        private var mColor: Int = 0
        private val mPaint: Paint

        init {
            mColor = Color.GREEN
            mPaint = Paint()
            mPaint.setColor(mColor)
            mPaint.setStrokeWidth(mStrokeWidth.toFloat())

        }

        /**
         * Caps at 1000 and does nothing once full; reaching 1000 latches wasGreen until a new
         * TopLine replaces this one.
         */
        fun addTopLineWidth(width: Long) {
            if (mTopLineWidth < 1000) {
                mTopLineWidth = Math.min(1000L, mTopLineWidth + width)

                resetColor()
                if (mTopLineWidth >= 1000) wasGreen = true
            }
        }

        /**
         * Clamps at 0 and does nothing once empty.
         */
        fun removeTopLineWidth(width: Long) {
            if (mTopLineWidth > 0) {
                mTopLineWidth = Math.max(0L, mTopLineWidth - width)

                resetColor()

                // fellDown is set only when a line that has been full drains back to zero.
                if (mTopLineWidth <= 0 && wasGreen) fellDown = true
            }

        }

        /**
         * Fades from red to green with fill. Width 500 gives round(127.5) = 128 green and 127 red.
         */
        private fun resetColor() {
            mColor = Color.rgb(255 - Math.round(255 * mTopLineWidth / 1000f),
                    Math.round(255 * mTopLineWidth / 1000f),
                    0)

            mPaint.setColor(mColor)
        }

        fun drawLine(canvas: Canvas) {

            if (mTopLineWidth > 0) {
                // Maps the 0..1000 scale onto the canvas: 500 on a 1080 px canvas draws 540 px.
                // The line lies at y = 0, so only the lower half of its stroke is visible.
                val w = (mTopLineWidth.toInt() * canvas.getWidth() / 1000).toFloat()
                canvas.drawLine(0.0f, 0.0f, w, 0.0f, mPaint)
            }
        }

    }

    /**
     * Picks a message by state. The countdown digits show at double size at line thresholds 333
     * and 666. The timed state has no message, so elapsed time and best time are drawn instead.
     */
    private inner class ScoreText(private val mTextSize: Int) {
        private val thisPaint: Paint

        private val mTextColor = Color.WHITE
        private val mShadowColor = Color.rgb(128, 128, 128)

        /**
         * Cached formatted best time, refreshed only at construction and on entering STARTED.
         */
        private var mBestScore: String = ""


        init {
            thisPaint = Paint()
            thisPaint.isAntiAlias = true
            thisPaint.textSize = this.mTextSize.toFloat()
            mBestScore = TimeFormatHelper.formatGameTime(activityInterface?.bestTime)
        }

        fun updateBestScore() {
            mBestScore = TimeFormatHelper.formatGameTime(activityInterface?.bestTime)
        }

        fun drawText(canvas: Canvas, lastScore: Long, gameState: GameStates) {
            thisPaint.textSize = mTextSize.toFloat()
            var text = ""
            var timeText = ""

            val topLineWidth = mTopLine?.mTopLineWidth ?: 0L

            if (gameState == GameStates.GAME_STATE_BEFORE_START) {
                text = "Hold the Button"
            } else if (gameState == GameStates.GAME_STATE_STARTED)
                // At 45 per tick the digit changes after 8 ticks (360) and again after 15 ticks
                // (675).
                if (topLineWidth < 333) {
                    thisPaint.textSize = (mTextSize * 2).toFloat()
                    text = "3"
                } else if (topLineWidth < 666) {
                    thisPaint.textSize = (mTextSize * 2).toFloat()
                    text = "2"
                } else {
                    thisPaint.textSize = (mTextSize * 2).toFloat()
                    text = "1"
                }
            else if (gameState == GameStates.GAME_STATE_OVER) {
                text = "Game Over"
            }

            val bounds = Rect()

            // Each string is drawn twice: a grey shadow offset m2dp right and down, then white on
            // top.
            if (text.length > 0) {
                thisPaint.color = mShadowColor
                thisPaint.getTextBounds(text, 0, text.length, bounds)
                canvas.drawText(text, (canvas.width / 2 - bounds.width() / 2 + m2dp).toFloat(), (canvas.height / 6 + m2dp).toFloat(), thisPaint)

                thisPaint.color = mTextColor
                canvas.drawText(text, (canvas.width / 2 - bounds.width() / 2).toFloat(), (canvas.height / 6).toFloat(), thisPaint)
            } else {

                // Stacks the labels downward, each below the previous by its bounds height plus a
                // quarter of the text size.
                var textY = canvas.height / 8


                thisPaint.setTextSize((mTextSize * 2 / 3).toFloat())
                thisPaint.getTextBounds("Time", 0, "Time".length, bounds)

                thisPaint.color = mShadowColor
                canvas.drawText("Time",
                        (canvas.width / 2 - bounds.width() / 2 + m2dp).toFloat(),
                        textY + m2dp.toFloat(), thisPaint)

                thisPaint.color = mTextColor
                canvas.drawText("Time", (canvas.width / 2 - bounds.width() / 2).toFloat(), textY.toFloat(), thisPaint)

                thisPaint.textSize = mTextSize.toFloat()

                timeText = TimeFormatHelper.formatGameTime(lastScore)
                thisPaint.getTextBounds(timeText, 0, timeText.length, bounds)

                textY+= (bounds.height() + mTextSize / 4)

                thisPaint.color = mShadowColor
                canvas.drawText(timeText,
                        (canvas.width / 2 - bounds.width() / 2 + m2dp).toFloat(),
                        textY + m2dp.toFloat(), thisPaint)

                thisPaint.color = mTextColor
                canvas.drawText(timeText, (canvas.width / 2 - bounds.width() / 2).toFloat(), textY.toFloat(), thisPaint)


                if (!isInstantGame) {
                    //Best Time
                    thisPaint.setTextSize((mTextSize * 2 / 3).toFloat())
                    thisPaint.getTextBounds("Best Time", 0, "Best Time".length, bounds)

                    textY += (bounds.height() + mTextSize / 4)

                    thisPaint.color = mShadowColor
                    canvas.drawText("Best Time",
                            (canvas.width / 2 - bounds.width() / 2 + m2dp).toFloat(),
                            textY + m2dp.toFloat(), thisPaint)

                    thisPaint.color = mTextColor
                    canvas.drawText("Best Time", (canvas.width / 2 - bounds.width() / 2).toFloat(), textY.toFloat(), thisPaint)

                    thisPaint.textSize = mTextSize.toFloat()

                    timeText = mBestScore
                    thisPaint.getTextBounds(timeText, 0, timeText.length, bounds)

                    textY+= (bounds.height() + mTextSize / 4)

                    thisPaint.color = mShadowColor
                    canvas.drawText(timeText,
                            (canvas.width / 2 - bounds.width() / 2 + m2dp).toFloat(),
                            textY + m2dp.toFloat(), thisPaint)

                    thisPaint.color = mTextColor
                    canvas.drawText(timeText, (canvas.width / 2 - bounds.width() / 2).toFloat(), textY.toFloat(), thisPaint)

                }
            }
        }

    }

    /**
     * Concentric rings around the pressed button that expand outward and add one more ring per
     * cycle, up to three.
     */
    private inner class BottomCircles {
        internal var circle_i = 0
        internal var mPaint: Paint
        internal var circle_iMax = 0
        internal var mCircleBitmap : Bitmap

        init {

            mPaint = Paint()
            mPaint.setAntiAlias(true)

            // With a radius of 270, each ring band is 90 px wide.
            circle_iMax = mMainButton!!.radius / 3

            val imageOptions = BitmapFactory.Options()
            imageOptions.inScaled = false
            mCircleBitmap = BitmapFactory.decodeResource(resources, R.drawable.circle, imageOptions)
        }

        /**
         * Advances on every draw call, so the animation speed follows the redraw rate rather than
         * wall time.
         */
        fun drawCircles(canvas: Canvas) {

            for (i in 0..2) {
                // Draws only the first circle_count rings.
                if (i > circle_count - 1)
                    continue

                // Only the outermost ring fades, becoming more transparent as circle_i nears
                // circle_iMax.
                if (i == 2) {
                    mPaint.setAlpha(255 - Math.round((circle_i.toFloat() / circle_iMax) * 255))
                } else
                    mPaint.setAlpha(255)

                // Ring i extends radius + i * circle_iMax + circle_i from the button centre, so
                // every ring moves outward together.
                val oval = Rect(
                        (mMainButton!!.mPosition.x - mMainButton!!.radius - circle_iMax * i - circle_i),
                        (mMainButton!!.mPosition.y - mMainButton!!.radius - circle_iMax * i - circle_i),
                        (mMainButton!!.mPosition.x + mMainButton!!.radius + circle_iMax * i + circle_i),
                        (mMainButton!!.mPosition.y + mMainButton!!.radius + circle_iMax * i + circle_i))

                    canvas.drawBitmap(
                            mCircleBitmap,
                            null,
                            oval,
                            mPaint)
            }


            circle_i += m2dp

            // With circle_iMax of 90 and m2dp of 6, the offset passes 90 on the 16th draw, wraps
            // to 0, and adds a ring if fewer than three are shown.
            if (circle_i > circle_iMax) {
                circle_i = 0

                if (circle_count < 3) circle_count++
            }
        }

    }

    /**
     * One touch slot holding position, pressed flag and whole-pixel distance to the button centre;
     * MainButton also uses it for its centre.
     */
    private class XY {
        var x = 0
        var y = 0
        var active = false
        var distance_to_center = 0
    }

    /**
     * Flow: BEFORE_START → STARTED (countdown) → STARTED_AFTER_TIMEOUT (timed) → OVER, with
     * STARTED falling back to BEFORE_START on release.
     */
    enum class GameStates {
        GAME_STATE_BEFORE_START, GAME_STATE_STARTED, GAME_STATE_STARTED_AFTER_TIMEOUT, GAME_STATE_OVER
    }

    companion object {
        private const val TAG = "ButtonView"
        /**
         * Size of mActivePoints, so pointer ids from 0 to 254 fit.
         */
        private const val MAX_POINTERS = 255
    }

}
