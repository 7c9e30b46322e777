/*
 * A SurfaceView for video playback that works in one of two roles, chosen by the stream index
 * given to SetParent. Stream 0 is the main view: it draws a transport button bar, a logo overlay,
 * a connection message box and debug text, and it handles taps, swipes to seek, pinch zoom and
 * drag panning. Any other index makes a thumbnail that draws a title and an icon, and a touch on
 * it selects its stream or opens a document. Button x positions are computed in onDraw and read
 * again by the hit tests in onTouchEvent. The bar and seek bar fade in and out through
 * ValueAnimator runnables run on the UI thread, and a Timer countdown fades them out after a
 * release. Player commands go to the Actionner callback, so SetParent and setActionner must be
 * called before the view is drawn or touched.
 */
package com.braderel.playerlib;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GStreamerSurfaceView extends SurfaceView {
    MainPlayer parent;
    /**
     * Default media size. onMeasure replaces it with the parent's video size once a parent is set,
     * and the pair is used only as an aspect ratio and as the natural size.
     */
    public int media_width = 854;    /* media_width in pixels */
    public int media_height = 480;    /* media_height in pixels */
    /**
     * Stream index from SetParent. A value of 0 makes this the main view, and a thumbnail passes
     * it to setCurrentStream when touched.
     */
    private int m_iStream;
    private static final int INVALID_POINTER_ID = -1;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Id of the pointer whose movement drives panning. INVALID_POINTER_ID (-1) means no pointer is
     * tracked, after an up or a cancel.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Unzoomed size of the main view, recorded in onMeasure. boundOffset uses it to limit how far
     * a zoomed picture may pan.
     */
    private float normalWidth = 0;
    private float normalHeight = 0;
    /**
     * Ratio of view pixels to media pixels, set in onMeasure. computePan divides offsets by it to
     * get media units.
     */
    private float originalScale = 1;
    /**
     * Pan offset after clamping by boundOffset. This is the value computePan sends to the player.
     */
    private float xOffSet = 0;
    private float yOffSet = 0;
    /**
     * Raw pan step taken from the latest move, before boundOffset clamps it.
     */
    private float lastxOffSet = 0;
    private float lastyOffSet = 0;
    /**
     * -1 is a sentinel meaning "no focus captured yet". onScaleBegin and resetZoom restore it, so
     * onScale records the pinch focus only on the first scale event of each gesture.
     */
    private float lastFocusX = -1;
    private float lastFocusY = -1;
    private float focusX;
    private float focusY;
    private Drawable mBackgroundDrawable;

    /**
     * True while the button bar is drawn and can be hit. The alpha animations set it true when
     * they start and to their end flag when they finish.
     */
    public boolean m_bDisplayTransport = false;
    /**
     * Set on a main-view press that lands on no button. Only such presses arm the long-press
     * runnable.
     */
    private boolean m_bMouseDownInRien = false;
    private boolean m_bIsMainView = false;
    private Paint paint = new Paint();
    private Timer uiTimer = null;

    /**
     * Measured size from onMeasure. onDraw lays out the button bar and thumbnail icon from it, and
     * isInVideoButtonBar hit-tests against it.
     */
    public int iWndWidth; // iWndSize of Window
    public int iWndHeight;
    private String m_buttonTitle = null;
    private String m_szDebugString = null;
    Bitmap bmpMoins15Sec = null;
    Bitmap bmpRec = null;
    Bitmap bmpPlus15Sec = null;
    Bitmap bmpPause = null;
    Bitmap bmpPlayNormal = null;
    Bitmap bmpPlaySlow = null;
    Bitmap bmpGlissiere = null;
    Bitmap pictoRec = null;
    Bitmap pictoRecstop = null;
    Bitmap pictoMoins15 = null;
    Bitmap pictoPlus15 = null;
    Bitmap pictoPlay = null;
    Bitmap pictoPause = null;
    Bitmap pictoSlow = null;
    /**
     * Left x of each bar button as laid out by the latest onDraw. Touch handling reads these
     * values, so hit tests always match the last drawn frame.
     */
    int iPosBmp1 = 0;
    int iPosBmpRec=0;
    int iPosBmp2 = 0;
    int iPosBmp3 = 0;
    int iPosBmp4 = 0;
    /**
     * Set once onScale runs and cleared on each ACTION_DOWN. While it is set, onScroll does not
     * seek.
     */
    boolean scaling = false;
    /**
     * Press flags: ACTION_DOWN sets them, ACTION_UP checks them, and getImageRect draws a pressed
     * button shifted by 3 px. bPressBmp5 belongs to the record button.
     */
    boolean bPressBmp1 = false;
    boolean bPressBmp2 = false;
    boolean bPressBmp3 = false;
    boolean bPressBmp4 = false;
    boolean bPressBmp5 = false;

    private Bitmap bmpLogoOverlay = null;
    private Bitmap bmpLogoVignetteOn = null;
    private Bitmap bmpLogoVignetteOff = null;

    private Paint ThePaint = new Paint();
    private TextPaint txtPaint = new TextPaint();
    /**
     * Button bar alpha, from 0 to 255. The update listeners of the fade animations write it, and
     * onDraw applies it to both paints.
     */
    private int mDisplayTransportAlpha = 255;
    /**
     * The one fade animation allowed to run at a time. Starting a new fade cancels the old one
     * first.
     */
    private ValueAnimator currentAlphaAnimation = null;

    /**
     * Bit flags for the fade runnables. UPDATE_ALL (255) has both the seek bar bit and the button
     * bar bit set.
     */
    protected final int UPDATE_SEEK_BAR = 1;
    protected final int UPDATE_BUTTON_BAR = 2;
    protected final int UPDATE_ALL = 255;

    /**
     * Objects reused across frames so that onDraw does not allocate filters, layouts or rects on
     * every draw.
     */
    private OnDrawVariables mOnDraw = new OnDrawVariables();
    private Handler mHandler = new Handler();
    /**
     * True between a qualifying ACTION_DOWN and the next ACTION_UP. The long-press runnable fires
     * only if it is still set.
     */
    private boolean mIsPointerDown = false;
    /**
     * Vertical shift added to the button bar position in getImageRect.
     */
    private int iButtonBarDeltaY = 0;
    private int iButtonBarHeight = 0;

    public void setButtonTitle(String szTitle) {
        m_buttonTitle = szTitle;
    }

    /**
     * Commands this view sends to playback. Swipes call seek with a millisecond delta and relative
     * true, and the ±15 s buttons call it with relative false. The speed values used here are 0,
     * 40 and 100.
     */
    interface Actionner {
        void seek(int seek_time, boolean relative);
        void setCurrentStream(int idStream);
        void setSpeed(int speed);
    }

    private Actionner mActionner;

    public GStreamerSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // A SurfaceView does not call onDraw by default, and the overlays and thumbnail content
        // are all drawn there. Long press is turned off in the detector because onTouchEvent runs
        // its own timed long press through mHandler.
        setWillNotDraw(false);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new SwipeGestureDetector(this));
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void setActionner(Actionner actionner) {
        mActionner = actionner;
    }

    @Override
    public void setSelected(boolean bIsSelected) {
        super.setSelected(bIsSelected);
        setBackgroundColor(bIsSelected ? getPlayer().getPrimaryColor() : getPlayer().getSecondaryColor());
        invalidate();
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        GStreamerSurfaceView mSurfaceView;

        /**
         * Down time of the gesture whose first scroll has already been handled. A different down
         * time on e1 marks the first onScroll of a new finger-down.
         */
        long mDownEventTime = 0;

        public SwipeGestureDetector(GStreamerSurfaceView s) {
            mSurfaceView = s;
        }

        private int convertX2Time_ms(float dx)
        {
            return Math.round(6000 * dx / mSurfaceView.parent.getDisplayDPI());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(getPlayer() == null) {
                return false;
            }

            if (!parent.getPlayer().hasStreams()) {
                return false;
            }

            // The first scroll event of a gesture only starts scrolling, which fades in the seek
            // bar, and it is consumed without seeking. Its distance is dropped.
            final boolean isFirstEventOfThisScroll = (e1.getDownTime() != mDownEventTime);
            if (isFirstEventOfThisScroll) {
                mDownEventTime = e1.getDownTime();
                // swipe start (finger down)
                if (!getPlayer().isScrolling()) {
                    mSurfaceView.startScrolling();
                }

                return true;
            }

            // Ignore scroll while pinch zooming
            if (mScaleDetector.isInProgress() || scaling || getPlayer().getScaleFactor() != 1f || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }

            // Perform the swipe
            if (parent.getPlayer().canReplay() && parent.getPlayer().canReplayCurrent()) {
                // GestureDetector reports distanceX as previous x minus current x, so a drag to
                // the right is negative. Negating it turns a right drag into a forward seek.
                int newOffset_ms = convertX2Time_ms(-distanceX);
                mActionner.seek(newOffset_ms, true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if(getPlayer() == null)
                return false;

            if (getPlayer().isScrolling())
                return false;

            boolean bIsInButtonBar;

            if (event.getPointerCount() == 1) {
                float x = event.getX();
                float y = event.getY();

                if ((!m_bDisplayTransport && parent.m_bFullScreen)
                        || (!m_bDisplayTransport && !(parent.getPlayer().isFullScreenAllowed())))
                {
                    if (parent.getPlayer().canReplayCurrent()) {
                        if (parent.getPlayer().canReplay()) {
                            parent.runOnUiThread(buildAlphaAnimationRunnable(500, 0, 255, true, true, UPDATE_ALL));
                        }
                    }
                    parent.autoFullScreen();
                    startCountDown(5);
                } else {
                    bIsInButtonBar = isInVideoButtonBar((int) x, (int) y);

                    if (!bIsInButtonBar)
                    {
                        parent.runOnUiThread(buildAlphaAnimationRunnable(500, 255, 0,
                                true, false, UPDATE_ALL));
                        parent.autoFullScreen();
                    }
                }
                invalidate();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if(getPlayer() == null) {
                return false;
            }

            boolean bIsInButtonBar;
            bIsInButtonBar = isInVideoButtonBar((int) event.getX(), (int) event.getY());
            if(!bIsInButtonBar) {
                resetZoom();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

    public void setBackgroundImageVisibility(boolean visible)
    {
        if (visible) {
            if (mBackgroundDrawable != null) {
                setBackground(mBackgroundDrawable);
            }
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setBackgroundImageDrawable(Drawable aDrawable)
    {
        mBackgroundDrawable = aDrawable;
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public ScaleListener() {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = -1;
            lastFocusY = -1;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(getPlayer() == null) {
                return false;
            }

            scaling = true;

            if (lastFocusX == -1)
                focusX = detector.getFocusX();
            if (lastFocusY == -1)
                focusY = detector.getFocusY();
            lastFocusX = focusX;
            lastFocusY = focusY;
            float factor = getPlayer().getScaleFactor();
            factor *= mScaleDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            factor = Math.max(1f, Math.min(factor, 3.0f));
            Log.v("VOGOLive", "Factor:" + factor);
            getPlayer().setScaleFactor(factor);
            invalidate();

            return true;
        }
    }

    public void SetDebugString(String szText) {
        m_szDebugString = szText;
    }

    public int getStreamID() {
        return m_iStream;
    }

    public void SetParent(MainPlayer p, int iStream) {
        // The main view loads its button frames and pictograms only when they are still null, so
        // repeated calls decode nothing new. The bar height comes from the play bitmap. A
        // thumbnail decodes its icons on every call. A view id below 100 gets the camera icon, 100
        // or above gets the file icon, and the same split drives touch handling.
        parent = p;
        m_bIsMainView = (iStream == 0);
        m_iStream = iStream;

        if (m_bIsMainView == true) {
            if (bmpRec == null)
                bmpRec = BitmapFactory.decodeResource(getResources(), R.drawable.control_pause);
            if (bmpMoins15Sec == null)
                bmpMoins15Sec = BitmapFactory.decodeResource(getResources(), R.drawable.control_moins_15sec);
            if (bmpPlus15Sec == null)
                bmpPlus15Sec = BitmapFactory.decodeResource(getResources(), R.drawable.control_plus_15sec);
            if (bmpPause == null)
                bmpPause = BitmapFactory.decodeResource(getResources(), R.drawable.control_pause);
            if (bmpPlayNormal == null)
                bmpPlayNormal = BitmapFactory.decodeResource(getResources(), R.drawable.control_play);
            if (bmpPlaySlow == null)
                bmpPlaySlow = BitmapFactory.decodeResource(getResources(), R.drawable.control_ralenti);
            if (bmpGlissiere == null)
                bmpGlissiere = BitmapFactory.decodeResource(getResources(), R.drawable.menu_glissiere);

            if (pictoRec == null)
                pictoRec = BitmapFactory.decodeResource(getResources(), R.drawable.rec);
            if (pictoRecstop == null)
                pictoRecstop = BitmapFactory.decodeResource(getResources(), R.drawable.recstop);
            if (pictoMoins15 == null)
                pictoMoins15 = BitmapFactory.decodeResource(getResources(), R.drawable.moins15);
            if (pictoPlus15 == null)
                pictoPlus15 = BitmapFactory.decodeResource(getResources(), R.drawable.plus15);
            if (pictoPause == null)
                pictoPause = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
            if (pictoPlay == null)
                pictoPlay = BitmapFactory.decodeResource(getResources(), R.drawable.play);
            if (pictoSlow == null)
                pictoSlow = BitmapFactory.decodeResource(getResources(), R.drawable.slow);

            iButtonBarHeight = bmpPlayNormal.getHeight();
        } else {
            bmpLogoVignetteOn = BitmapFactory.decodeResource(getResources(), R.drawable.bouton_live1_on);

            if (getId() < 100)
                bmpLogoVignetteOff = BitmapFactory
                        .decodeResource(getResources(), R.drawable.camera);
            else if (getId() >= 100)
                bmpLogoVignetteOff = BitmapFactory
                        .decodeResource(getResources(), R.drawable.file);
        }

    }

    /**
     * Picks which of two alpha values wins when a fade value is combined with the alpha already
     * shown.
     */
    protected interface Comparator {
        int compare(int a, int b);
    }

    /**
     * Builds a runnable, meant for the UI thread, that fades from startValue to endValue over
     * time_ms. iUpdateOptions chooses the seek bar, the button bar or both. endBool gives the
     * visibility and display flag left when the animation finishes or is cancelled.
     */
    protected Runnable buildAlphaAnimationRunnable(int time_ms, final int startValue, final int endValue,
                                                 final boolean startBoolUnused, final boolean endBool,
                                                 final int iUpdateOptions) {
        return new Runnable() {
            private boolean bUpdateSeekBar = (iUpdateOptions & UPDATE_SEEK_BAR) != 0;
            private boolean bUpdateButtonBar = (iUpdateOptions & UPDATE_BUTTON_BAR) != 0;
            // A fade-in takes the maximum, so an element already brighter than the animated value
            // stays put until the animation passes it. A fade-out takes the minimum. Example: with
            // the bar at 200 and a fade-in starting from 0, each update yields max(v, 200) = 200
            // until v exceeds 200.
            private Comparator alphaComparator =
                    startValue < endValue ?
                            new Comparator() {
                                @Override
                                public int compare(int a, int b) {
                                    return Math.max(a, b);
                                }
                            } :
                            new Comparator() {
                                @Override
                                public int compare(int a, int b) {
                                    return Math.min(a, b);
                                }
                            };

            /**
             * update seek bar and button bar alpha, combining the new value with the current one
             * through alphaComparator
             * @param alpha new intended alpha value
             */
            private void updateAlpha(int alpha) {
                if (bUpdateSeekBar) {
                    // The seek bar stores alpha as a float from 0 to 1, so it is scaled to 0–255
                    // for comparison and back. An alpha of 0.5f compares as 127 and, if kept, is
                    // set as 127/255f.
                    parent.m_seekbar.setAlpha(alphaComparator.compare(alpha, (int) (parent.m_seekbar.getAlpha() * 255)) / 255f);
                }

                if (bUpdateButtonBar) {
                    mDisplayTransportAlpha = alphaComparator.compare(alpha, mDisplayTransportAlpha);
                    invalidate();
                }
            }

            @Override
            public void run() {
                // Cancelling runs the old animation's listener, which nulls this field and applies
                // the old end state. It must therefore run before the new animator is assigned, or
                // that listener would clear the reference to the new one.
                if (currentAlphaAnimation != null) {
                    currentAlphaAnimation.cancel();
                }

                currentAlphaAnimation = ValueAnimator.ofInt(startValue, endValue);
                currentAlphaAnimation.setDuration(time_ms);
                currentAlphaAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The element is made visible and the bar is flagged as displayed even for
                        // a fade-out, so it stays drawn while its alpha falls.
                        if (bUpdateSeekBar) {
                            parent.m_seekbar.setVisibility(View.VISIBLE);
                        }

                        if (bUpdateButtonBar) {
                            m_bDisplayTransport = true;
                        }

                        updateAlpha(startValue);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE hides the seek bar but keeps its layout space. A finished or
                        // cancelled fade always leaves the end alpha and visibility applied.
                        currentAlphaAnimation = null;

                        if (bUpdateSeekBar) {
                            parent.m_seekbar.setVisibility(endBool ? View.VISIBLE : View.INVISIBLE);
                        }

                        if (bUpdateButtonBar) {
                            m_bDisplayTransport = endBool;
                        }

                        updateAlpha(endValue);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        currentAlphaAnimation = null;

                        if (bUpdateSeekBar) {
                            parent.m_seekbar.setVisibility(endBool ? View.VISIBLE : View.INVISIBLE);
                        }

                        if (bUpdateButtonBar) {
                            m_bDisplayTransport = endBool;
                        }

                        updateAlpha(endValue);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                currentAlphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The value is boxed as Integer because the animator was built with ofInt.
                        int alpha = (Integer) animation.getAnimatedValue();
                        updateAlpha(alpha);
                    }
                });
                currentAlphaAnimation.start();
            }
        };
    }


    public void stopCountDown() {
        // Does nothing when no countdown is running.
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
    }

    /**
     * Ticks once per second starting immediately, and countDown is incremented before the test.
     * With time_s = 5, the ticks at 0, 1, 2, 3 and 4 seconds give 1 to 5, so the fade fires about
     * four seconds after the call. The task runs on the Timer's own thread: autoFullScreen is
     * called there directly, while the fade is posted to the UI thread.
     */
    public void startCountDown(final int time_s) {
        stopCountDown();

        final Timer timer = uiTimer = new Timer();
        timer.schedule(new TimerTask() {
                             private int countDown = 0;

                             @Override
                             public void run() {
                                 countDown++;

                                 if (countDown == time_s) {
                                     if (parent.m_bFullScreen == false) {
                                         parent.autoFullScreen();
                                     }

                                    // The seek bar always fades. The button bar is added only if
                                    // it is currently displayed, because a fade's start listener
                                    // would otherwise set it displayed.
                                    int updateOption = UPDATE_SEEK_BAR;
                                     if (m_bDisplayTransport) {
                                         updateOption |= UPDATE_BUTTON_BAR;
                                     }

                                     parent.runOnUiThread(buildAlphaAnimationRunnable(500, 255, 0,
                                             true, false, updateOption));
                                     // Ends this timer's own thread, which would tick on
                                     // otherwise. A countdown started meanwhile keeps running.
                                     timer.cancel();
                                 }

                             }
                         }
                , 0, 1000);
    }


    /**
     * Per-frame caches for onDraw. Their accessors rebuild an object only when its inputs change.
     */
    private class OnDrawVariables {
        public class ColorFilterCache {
            PorterDuffColorFilter mFilter;

            int mFilterColor;

            /**
             * SRC_IN keeps each bitmap pixel's alpha and replaces its color, which tints the icon
             * shape in a single color. The null check covers the first call, where the stored
             * color 0 could equal the requested one.
             */
            public  PorterDuffColorFilter get(int color) {
                if (color != mFilterColor || mFilter == null) {
                    mFilterColor = color;
                    mFilter = new PorterDuffColorFilter(mFilterColor, PorterDuff.Mode.SRC_IN);
                }
                return mFilter;
            }
        }

        String mStaticLayoutText;

        int mStaticLayoutWidth;

        StaticLayout mStaticLayout;

        ColorFilterCache mSecondaryColorFilter = new ColorFilterCache();

        ColorFilterCache mPrimaryColorFilter = new ColorFilterCache();

        RectF mRect = new RectF();

        List<String> mLines = new ArrayList<>();

        public OnDrawVariables() {}

        /**
         * Rebuilds the layout only when the text or width changes. text must not be null, because
         * equals is called on it.
         */
        public StaticLayout getStaticLayout(String text, int width)
        {
            if (!text.equals(mStaticLayoutText) || width != mStaticLayoutWidth) {
                mStaticLayout = new StaticLayout(text , txtPaint,
                        width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
                mStaticLayoutText = text;
                mStaticLayoutWidth = width;
            }

            return mStaticLayout;
        }

        /**
         * Places a bar bitmap with its bottom 15 px above the window bottom, shifted by
         * iButtonBarDeltaY. Example: iWndHeight 480, a 64×64 bitmap, x 100 gives (100, 401, 164,
         * 465), and when pressed (103, 404, 167, 468). The shared currentImageRect is returned, so
         * each call overwrites the last result.
         */
        protected  RectF getImageRect(int x, Bitmap b, boolean isPressed) {
            currentImageRect.set(
                    x, iButtonBarDeltaY + iWndHeight - b.getHeight() - 15, b.getWidth() + x, iButtonBarDeltaY + iWndHeight - 15);

            if (isPressed)
                currentImageRect.offset(3, 3);
            return currentImageRect;
        }
    }

    protected Rect onDrawBounds = new Rect();
    protected RectF currentImageRect = new RectF();
    @Override
    protected void 	 onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(getPlayer() == null) {
            return;
        }

        int speed = getPlayer().getFrontEndSpeed();
        // Thumbnail: the title is centered horizontally, and its baseline is set so the text is
        // vertically centered (ascent is negative, so subtracting the mean of descent and ascent
        // lowers the baseline), then moved by the dimension offset.
        if (m_bIsMainView == false) {
            int titleFontSize = getResources().getDimensionPixelSize(R.dimen.live_button_font);
            paint.setTextSize(titleFontSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            int iXPos = (canvas.getWidth() / 2);
            int titleYOffset =
                    getResources().getDimensionPixelSize(R.dimen.live_button_title_offset);
            int iYPos = (int) ((canvas.getHeight() / 2) -
                    ((paint.descent() + paint.ascent()) / 2)) + titleYOffset;


            int textColor =
                    isSelected() ? getPlayer().getSecondaryColor() : getPlayer().getPrimaryColor();
            paint.setColor(textColor);
            canvas.drawText(m_buttonTitle, iXPos,
                    iYPos, paint);

            // The icon is tinted opposite to the background: secondary color when selected,
            // primary otherwise.
            ThePaint.setColorFilter(isSelected() ?
                    mOnDraw.mSecondaryColorFilter.get(getPlayer().getSecondaryColor()) :
                    mOnDraw.mPrimaryColorFilter.get(getPlayer().getPrimaryColor()));

            if (bmpLogoVignetteOff != null) {
                // The icon is centered horizontally, with its bottom one third of its height above
                // the vertical center. For a 300×187 view and a 60-pixel-high icon, the top is 93
                // − 60 − 20 = 13, so the bottom lands at 73.
                canvas.drawBitmap(bmpLogoVignetteOff,
                        iWndWidth / 2 - bmpLogoVignetteOff.getScaledWidth(canvas) / 2,
                        iWndHeight / 2 - bmpLogoVignetteOff.getScaledHeight(canvas) -
                                bmpLogoVignetteOff.getScaledHeight(canvas) / 3, ThePaint);
            }

        } else {
            // calcul de la position des bitmap
            int iSumWidth = (bmpMoins15Sec.getWidth() + bmpPlus15Sec.getWidth() + bmpPause.getWidth() + bmpPlayNormal.getWidth()) + 24;
            if (parent.getPlayer().canRecord() ){
                iSumWidth += bmpPause.getWidth() + 8;
            }

            // The total width adds three 8-pixel gaps (24), plus one more button and gap when
            // recording is possible, and the row is centered. With 64-pixel buttons and recording,
            // the total is 4·64 + 24 + 72 = 352. In an 854-pixel window the buttons start at 251,
            // 323 (record), 395, 467 and 539, ending at 603.
            iPosBmp1 = (iWndWidth - iSumWidth) / 2;
            if (parent.getPlayer().canRecord() ){
                iPosBmpRec = iPosBmp1 + 8 + bmpMoins15Sec.getWidth() ;
                iPosBmp2 = iPosBmpRec + 8 + bmpPause.getWidth() ;
            } else {
                iPosBmp2 = iPosBmp1 + 8 + bmpMoins15Sec.getWidth();
            }
            iPosBmp3 = iPosBmp2 + 8 + bmpPause.getWidth() ;
            iPosBmp4 = iPosBmp3 + 8 + bmpPlayNormal.getWidth();

            ThePaint.setColor(0x0);
            // Pictograms are drawn in the primary color through paint, and the frames through
            // ThePaint. Both take the fade alpha below.
            paint.setColorFilter(mOnDraw.mPrimaryColorFilter.get(getPlayer().getPrimaryColor()));

            if (m_bDisplayTransport == true) {

                ThePaint.setAlpha(mDisplayTransportAlpha);
                paint.setAlpha(mDisplayTransportAlpha);

                // première bmp
                RectF rect = mOnDraw.getImageRect(iPosBmp1, bmpMoins15Sec, bPressBmp1);
                // The frame and its pictogram share one rect, so the pictogram lies on top of the
                // frame and moves with it when pressed.
                canvas.drawBitmap(bmpMoins15Sec, null,rect, ThePaint);

                canvas.drawBitmap(pictoMoins15, null,rect, paint);

                // seconde bmp
                if ((parent.getPlayer().canRecord()))
                {
                    rect = mOnDraw.getImageRect(iPosBmpRec, bmpPause, bPressBmp5);
                    canvas.drawBitmap(bmpPause, null, rect, ThePaint);
                    canvas.drawBitmap((parent.getPlayer().isRecording())?pictoRecstop:pictoRec, null,rect, paint);
                 }

                rect = mOnDraw.getImageRect(iPosBmp2, bmpPause, bPressBmp2);
                // Speed 0 shows the play frame and pictogram, and any other speed shows pause.
                canvas.drawBitmap(speed == 0 ? bmpPlayNormal : bmpPause, null, rect, ThePaint);

                canvas.drawBitmap(speed == 0 ? pictoPlay : pictoPause, null, rect, paint);

                // troisieme bmp
                rect = mOnDraw.getImageRect(iPosBmp3, bmpPlaySlow, bPressBmp3);
                // Speeds other than 0 and 100 show play on the third button, so it returns to
                // normal speed. At 0 or 100 it shows slow.
                canvas.drawBitmap((speed != 0) && (speed != 100) ? bmpPlayNormal: bmpPlaySlow, null,rect, ThePaint);

                canvas.drawBitmap((speed != 0) && (speed != 100) ? pictoPlay : pictoSlow, null, rect, paint);

                // quatrieme bmp
                rect = mOnDraw.getImageRect(iPosBmp4, bmpPlus15Sec, bPressBmp4);
                canvas.drawBitmap(bmpPlus15Sec, null,rect, ThePaint);

                canvas.drawBitmap(pictoPlus15, null, rect, paint);
            }

            int liveTextSize = getResources().getDimensionPixelSize(R.dimen.live_font_size);
            ThePaint.setTextSize(liveTextSize);

            if (getPlayer().hasReceivedSomething() && getPlayer().hasStreams()) {
                // The logo takes 10% of each canvas dimension, with a right margin of half its
                // width and a top margin of half its height. A canvas of 854×480 gives an 85×48
                // logo at (726, 24).
                if (bmpLogoOverlay != null) {
                    // draw logo
                    int iWidthOverlay = (int) (canvas.getWidth() * 0.1);
                    int iHeightOverlay = (int) (canvas.getHeight() * 0.1);
                    int iPosX = (int) (canvas.getWidth() - (iWidthOverlay * 1.5));
                    int iPosY = iHeightOverlay / 2;

                    mOnDraw.mRect.set(iPosX,iPosY, iPosX+iWidthOverlay,iPosY+iHeightOverlay);
                    canvas.drawBitmap(bmpLogoOverlay, null, mOnDraw.mRect, paint);
                }


                if (getPlayer().hasReceivedSomething()) {
                    setBackgroundImageVisibility(false);
                }

            } else {

                // This branch runs until data has arrived and streams exist. It shows a message
                // box unless the parent hides the default text, and shows the background image
                // only when there are no streams.
                txtPaint.setTextAlign(Paint.Align.CENTER);
                txtPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.live_font_size));
                if (!parent.isDefaultTextHidden()) {
                    String szText;
                    // The player-too-old text takes precedence. Otherwise, because the
                    // received-and-streams test is false in this branch, the connecting text
                    // appears only while auto-connecting, and the not-connected text in all other
                    // cases.
                    if(getPlayer().isPlayerTooOld()){
                        szText = getContext().getString(R.string.PlayerTooOld);
                    } else {
                        if ((getPlayer().hasReceivedSomething() && getPlayer().hasStreams()) ||
                                parent.getPlayer().isAutoConnecting()) {
                            szText = parent.getConnectingText();
                        } else {
                            szText = parent.getNotConnectedText();
                        }
                    }

                    // Text wraps at three quarters of the canvas width, and the layout's block is
                    // translated so it sits centered.
                    StaticLayout layout = mOnDraw.getStaticLayout(szText, canvas.getWidth() * 3 / 4);
                    canvas.save();

                    canvas.translate((canvas.getWidth() - layout.getWidth()) / 2, (canvas.getHeight() - layout.getHeight()) / 2);

                    // The box extends 30 px left of the text, 60 px above it, and 60 px right of
                    // and below it. It is filled with white at alpha 220 and then outlined with a
                    // 10-pixel stroke in the primary color.
                    int margin = 30;

                    txtPaint.setColor(Color.argb(220, 255, 255, 255));
                    txtPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(-margin, -2 * margin, layout.getWidth() + 2 * margin, layout.getHeight() + 2 * margin, txtPaint);
                    txtPaint.setColor(getPlayer().getPrimaryColor());
                    txtPaint.setStyle(Paint.Style.STROKE);
                    txtPaint.setStrokeWidth(10);
                    canvas.drawRect(-margin, -2 * margin, layout.getWidth() + 2 * margin, layout.getHeight() + 2 * margin, txtPaint);

                    // txtPaint is center-aligned, so each line is drawn centered on the layout's x
                    // origin. Shifting by half the layout width centers the lines in the box.
                    canvas.translate(layout.getWidth() / 2, 0);
                    txtPaint.setColor(getPlayer().getPrimaryColor());
                    txtPaint.setStyle(Paint.Style.FILL);
                    layout.draw(canvas);
                    canvas.restore();
                }

                if(!getPlayer().hasStreams()) {
                    setBackgroundImageVisibility(true);
                }
            }

            boolean bShowStats = m_szDebugString != null && m_szDebugString.length() != 0;
            // Debug text is drawn only for a non-empty string, one line per "\n", on a black band
            // across the top.
            if (bShowStats) {
                int debugFontSize = getResources().getDimensionPixelSize(R.dimen.live_font_size);
                mOnDraw.mLines.clear();
                mOnDraw.mLines.addAll(Arrays.asList(m_szDebugString.split("\n")));

                // Reduce font size for debug info
                boolean bTextIsTooBig = true;
                int lineHeight = 0;
                // Shrinks the font by 1 px per pass until the widest line fits iWndWidth. Lines
                // are measured by their bounds' right edge, and the tallest bounds sets
                // lineHeight.
                do {
                    ThePaint.setTextSize(debugFontSize);
                    int maxRight = 0;
                    lineHeight = 0;
                    for (String line : mOnDraw.mLines) {
                        ThePaint.getTextBounds(line, 0, line.length(), onDrawBounds);
                        maxRight = Math.max(maxRight, onDrawBounds.right);
                        lineHeight = Math.max(lineHeight, onDrawBounds.height());
                    }
                    if (maxRight <= iWndWidth) {
                        bTextIsTooBig = false;
                    } else {
                        debugFontSize--;
                    }
                } while (bTextIsTooBig);
                // Adds 10 px of line spacing. With three lines and a tallest line of 20 px, the
                // band is 3·30 + 10 = 100 px high and the baselines fall at 30, 60 and 90.
                lineHeight += 10;
                ThePaint.setColor(Color.BLACK);
                mOnDraw.mRect.set(0, 0, iWndWidth, mOnDraw.mLines.size() * lineHeight + 10);
                canvas.drawRect(mOnDraw.mRect, ThePaint);
                ThePaint.setColor(Color.WHITE);
                int y = 0;
                for (String line : mOnDraw.mLines) {
                    y += lineHeight;
                    canvas.drawText(line, 0, y, ThePaint);
                }
            }
        }
    }

    @Override
    protected void 	 onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A thumbnail whose icons are loaded takes the full offered width with a 0.625 height
        // ratio: 320 px wide gives 200 px high. The main view derives its size from the media
        // aspect ratio, and media_width and media_height must be non-zero for the integer
        // divisions.
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int wsize = MeasureSpec.getSize(widthMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);

        if (m_bIsMainView == false && bmpLogoVignetteOn != null) {
            iWndHeight = Math.round(wsize * 0.625f);
            iWndWidth = wsize;
            setMeasuredDimension(wsize, Math.round(wsize * 0.625f));

        } else {
            iWndWidth = 0;
            iWndHeight = 0;

            if (parent != null) {
                media_width = parent.GetVideoWidth();
                media_height = parent.GetVideoHeight();
            }

            switch (wmode) {
                // AT_MOST width with an exact height uses the aspect-scaled width, capped at the
                // offer. Every other AT_MOST case falls through to the full offered width.
                // Example: exact height 480, at most 1000 wide, 854×480 media gives min(854, 1000)
                // = 854.
                case MeasureSpec.AT_MOST:
                    if (hmode == MeasureSpec.EXACTLY) {
                        iWndWidth = Math.min(media_width * hsize / media_height, wsize);
                        break;
                    }
                case MeasureSpec.EXACTLY:
                    iWndWidth = wsize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    iWndWidth = media_width;
            }

            switch (hmode) {
                case MeasureSpec.AT_MOST:
                    if (wmode == MeasureSpec.EXACTLY) {
                        iWndHeight = Math.min(media_height * wsize / media_width, hsize);
                        break;
                    }
                case MeasureSpec.EXACTLY:
                    iWndHeight = hsize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    iWndHeight = media_height;
            }

            // When both dimensions are only bounded, the one that would overflow the aspect ratio
            // is shrunk. For 1000×400 offered and 854×480 media, the correct height is
            // 1000·480/854 = 562, which is not under 400, so the width becomes 400·854/480 = 711.
            if ((hmode == MeasureSpec.AT_MOST) && (wmode == MeasureSpec.AT_MOST)) {
                int correct_height = iWndWidth * media_height / media_width;
                int correct_width = iWndHeight * media_width / media_height;

                if (correct_height < iWndHeight)
                    iWndHeight = correct_height;
                else
                    iWndWidth = correct_width;
            }

            // Remember the unzoomed size of the main view
            if (m_bIsMainView) {
                // For the 711-pixel example, originalScale is 711/854 ≈ 0.833.
                normalWidth = iWndWidth;
                normalHeight = iWndHeight;
                originalScale = normalWidth / media_width;
            }

            // Commit the computed dimensions
            setMeasuredDimension(iWndWidth, iWndHeight);
        }
    }

    boolean isAlmostEqual(float a, float b, float diff) {
        return a + diff >= b && a - diff <= b;
    }

    /**
     * Posted 100 ms after a press that hits no button. ACTION_UP clears mIsPointerDown and removes
     * the callback, so it acts only while the finger is still down.
     */
    private Runnable mLongPressHandler = new Runnable() {
        @Override
        public void run() {
            if (mIsPointerDown) {
                onCustomLongPress();
            }
        }
    };

    protected void onCustomLongPress() {
        // A long press starts scrolling (showing the seek bar) unless scrolling is already active.
        // ACTION_UP stops it.
        if (getPlayer().isScrolling()) {
            return;
        }

        startScrolling();
    }

    protected boolean isInVideoButtonBar(int aX, int aY) {
        // The band starts 30 px above the top of a button and runs to the window bottom, and
        // horizontally from 5 px left of the first button to 5 px right of the last. The bounds
        // are strict. With iWndHeight 480 and 64-pixel buttons, y must lie in (386, 480). The
        // result is always false while the bar is hidden.
        int top = iWndHeight - bmpMoins15Sec.getHeight() - 30;
        int bottom = iWndHeight;
        return (m_bDisplayTransport &&
                (aY > top) && (aY < bottom) &&
                ((aX > (iPosBmp1 - 5)) && (aX < (iPosBmp4 + bmpPlus15Sec.getWidth() + 5))));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a player or streams no touch is consumed. The detectors run first, so tap,
        // scroll and scale callbacks act before the raw handling below. Thumbnails never feed the
        // detectors.
        if(getPlayer() == null) {
            return false;
        }

        if (!(parent.getPlayer().hasStreams())) {
            return false;
        }

        if (m_bIsMainView) {
            mScaleDetector.onTouchEvent(ev);
            mGestureDetector.onTouchEvent(ev);
        }

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops the pending fade-out so the bar stays up while the finger is
                // down.
                stopCountDown();
                scaling = false;
                final float x = ev.getX();
                final float y = ev.getY();
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(0);
                m_bMouseDownInRien = false;
                bPressBmp1 = false;
                bPressBmp2 = false;
                bPressBmp3 = false;
                bPressBmp4 = false;

                // A camera thumbnail restores normal speed when it is already the current stream
                // or streams are not synced, then selects its stream and resets zoom. Returning
                // false on ACTION_DOWN means no further events of this gesture reach the view. A
                // file thumbnail opens document id − 100 (id 102 opens 2) and is consumed.
                if (m_bIsMainView == false && getId() < 100) {
                    if (parent.getPlayer().getCurrentStream() == m_iStream || !parent.getPlayer().isSyncStreams()) {
                        mActionner.setSpeed(100);
                    }
                    mActionner.setCurrentStream(m_iStream);
                    resetZoom();
                    return false;
                }else if (m_bIsMainView == false && getId() >= 100) {

                    parent.openPDFWithName(getId() - 100);
                }

                if (m_bIsMainView) {
                    m_bMouseDownInRien = true;

                    boolean bIsInButtonBar = isInVideoButtonBar((int) x, (int) y);

                    if (bIsInButtonBar) {

                        if ((x > (iPosBmp1 - 5)) && (x < (iPosBmp1 + bmpMoins15Sec.getWidth() + 5))) {
                            bPressBmp1 = true;
                        }

                        if ((x > (iPosBmp4 - 5)) && (x < (iPosBmp4 + bmpPlus15Sec.getWidth() + 5))) {
                            bPressBmp4 = true;
                        }
                        
                        // The record button acts on press, unlike the others, which act on
                        // release. Its release only logs a count.
                        if ((parent.getPlayer().canRecord()) && (x > (iPosBmpRec - 5)) && (x < (iPosBmpRec + bmpPause.getWidth() + 5))) {
                            parent.recordButtonDidClick();
                            bPressBmp5 = true;
                        }

                        if ((x > (iPosBmp2 - 5)) && (x < (iPosBmp2 + bmpPause.getWidth() + 5))) {
                            bPressBmp2 = true;
                        }

                        if ((x > (iPosBmp3 - 5)) && (x < (iPosBmp3 + bmpPlayNormal.getWidth() + 5))) {
                            bPressBmp3 = true;
                        }

                        // Any button press cancels the long-press path and redraws the pressed
                        // button offset.
                        if ((bPressBmp1 == true) || (bPressBmp2 == true) || (bPressBmp3 == true) || (bPressBmp4 == true) || (bPressBmp5 == true)){
                            m_bMouseDownInRien = false;
                            invalidate();
                        }
                    }

                    if (m_bMouseDownInRien == true) {
                        mIsPointerDown = true;
                        mHandler.postDelayed(mLongPressHandler, 100);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Thumbnails stop here after cancelling the long press, so they neither stop
                // scrolling nor restart the countdown.
                mActivePointerId = INVALID_POINTER_ID;
                final float x = ev.getX();
                final float y = ev.getY();

                mIsPointerDown = false;
                mHandler.removeCallbacks(mLongPressHandler);
                if (m_bIsMainView == false) {
                    return true;
                }

                if (m_bDisplayTransport == true) {

                    boolean bIsInButtonBar = isInVideoButtonBar((int) x, (int) y);

                    if (bIsInButtonBar == true) {
                        // A button acts only if it was pressed and the release is still inside the
                        // bar band and within that button's horizontal span, so sliding off a
                        // button cancels its action.
                        if ((bPressBmp1 == true) && (x > (iPosBmp1 - 5)) && (x < (iPosBmp1 + bmpMoins15Sec.getWidth() + 5))) {
                            mActionner.seek(-15000, false);
                            getPlayer().addEventWithID(parent.getPlayer().getCurrentLiveID(), "replay_count");
                        }
                        
                        if ((bPressBmp5 == true) && (x > (iPosBmpRec - 5)) && (x < (iPosBmpRec + bmpPause.getWidth() + 5))) {
                            getPlayer().addEventWithID(parent.getPlayer().getCurrentLiveID(), "record_count");
                        }

                        if ((bPressBmp4 == true) && (x > (iPosBmp4 - 5)) && (x < (iPosBmp4 + bmpPlus15Sec.getWidth() + 5))) {
                            mActionner.seek(15000, false);
                            getPlayer().addEventWithID(parent.getPlayer().getCurrentLiveID(), "replay_count");
                        }

                        // Speed is read once, before the buttons change it, so the play and slow
                        // checks both see the state at release.
                        int speed = getPlayer().getFrontEndSpeed();

                        // Play/pause toggles between 0 and 100, logging a pause count only when
                        // pausing.
                        if ((bPressBmp2 == true) && (x > (iPosBmp2 - 5)) && (x < (iPosBmp2 + bmpPause.getWidth() + 5))) {
                            if (speed == 0) {
                                mActionner.setSpeed( 100);
                            } else {
                                getPlayer().addEventWithID(parent.getPlayer().getCurrentLiveID(), "pause_count");
                                 mActionner.setSpeed(0);
                            }
                        }

                        // Slow sets speed 40 from normal or paused, and any other speed returns to
                        // 100.
                        if ((bPressBmp3 == true) && (x > (iPosBmp3 - 5)) && (x < (iPosBmp3 + bmpPlayNormal.getWidth() + 5))) {
                            if ((speed == 100) || (speed == 0)) {
                                mActionner.setSpeed( 40);
                                getPlayer().addEventWithID(parent.getPlayer().getCurrentLiveID(), "slow_count");
                            } else {
                                 mActionner.setSpeed( 100);
                            }
                        }
                    }

                    // Press flags are cleared only when the bar is displayed. Otherwise they wait
                    // for the next ACTION_DOWN.
                    bPressBmp1 = false;
                    bPressBmp2 = false;
                    bPressBmp3 = false;
                    bPressBmp4 = false;
                    bPressBmp5 = false;
                }

                if(getPlayer().isScrolling()) {
                    stopScrolling();
                }
                // Every main-view release rearms the 5-second fade-out.
                startCountDown(5);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (m_bIsMainView) {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (!mScaleDetector.isInProgress() && getPlayer().getScaleFactor() != 1f) {
                        // Each move sends only its own step, not a running total. A 12-pixel move
                        // to the right gives lastxOffSet −12, which is clamped and then sent as
                        // −12 / 0.833 ≈ −14 units. Panning happens only while zoomed and not
                        // pinching.
                        final float dx = x - mLastTouchX;
                        final float dy = y - mLastTouchY;
                        lastxOffSet = -dx ;
                        lastyOffSet = -dy ;
                        boundOffset();
                        computePan();
                    }

                    // The last touch point is updated even when no pan happens, so the first move
                    // after a pinch does not jump.
                    mLastTouchX = x;
                    mLastTouchY = y;
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger lifts, tracking moves to the other of the first two
                // pointers, and its position becomes the new reference so the pan does not jump.
                final int pointerIndex =
                        (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a
                    // different pointer as active and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return true;
    }

    public void startScrolling() {
        // Fades the seek bar in over 300 ms before switching the player into scrolling.
        parent.runOnUiThread(buildAlphaAnimationRunnable(300, 0, 255,
                true, true, UPDATE_SEEK_BAR));
        getPlayer().startScrolling();
    }

    public void stopScrolling() {
        getPlayer().stopScrolling();
    }

    private void boundOffset() {
        // At zoom s, the picture overflows each side by (s − 1) / 2 of the normal size, and the
        // offset is limited to that. Width 711 at zoom 2 allows ±355.5 px. At zoom 1 the limit is
        // 0, so every offset becomes 0.
        float maxXOffset = (normalWidth * getPlayer().getScaleFactor() - normalWidth) / 2;
        float maxYOffset = (normalHeight * getPlayer().getScaleFactor() - normalHeight) / 2;

        if (lastxOffSet > maxXOffset)
            lastxOffSet = maxXOffset;
        if (lastxOffSet < -maxXOffset)
            lastxOffSet = -maxXOffset;
        if (lastyOffSet > maxYOffset)
            lastyOffSet = maxYOffset;
        else if (lastyOffSet < -maxYOffset)
            lastyOffSet = -maxYOffset;
        xOffSet = lastxOffSet;
        yOffSet = lastyOffSet;

    }

    public void resetZoom() {
        // Clears pan state and focus sentinels along with the scale, so the next pinch starts
        // fresh.
        xOffSet = 0;
        yOffSet = 0;
        lastxOffSet = 0;
        lastyOffSet = 0;
        lastFocusX = -1;
        lastFocusY = -1;
        getPlayer().setScaleFactor(1f);
        invalidate();
    }

    public Player getPlayer() {
        // Returns null until SetParent has run, and the touch and draw handlers check for that.
        if (parent != null) {
            return parent.getPlayer();
        }

        return null;
    }

    public void computePan() {
        float x_delta = xOffSet / originalScale;
        float y_delta = yOffSet / originalScale;
        // Magnitudes below 1, but not 0, are raised to 1 with their sign kept, so a small drag
        // still moves at least one unit.
        if (x_delta < 1 && x_delta > -1 && x_delta != 0)
            x_delta = Math.copySign(1.0f, x_delta);
        if (y_delta < 1 && y_delta > -1 && y_delta != 0)
            y_delta = Math.copySign(1.0f, y_delta);
        // Math.rint rounds half to even, so −14.4 sends −14 and 2.5 sends 2.
        getPlayer().moveVideo((int) Math.rint(x_delta), (int) Math.rint(y_delta));
    }
}
