/*
 * Draws a circular number picker: a shaded disc, a full ring, the current value as text near the
 * top, and a minus sign on the left and a plus sign on the right of the centre. onDraw rebuilds
 * the outer, inner and button rectangles only when the view size changes, and both the drawing
 * helpers and onTouchEvent depend on the cached centre and mDiameter from that pass. A touch-down
 * inside the central zone calls increaseStep(1) on the right half or decreaseStep(1) on the left
 * half. The pushed flags that onTouchEvent sets are read by drawTextAndButtons to shade the
 * pressed half. increaseStep refuses steps past the styled maximum, and decreaseStep clamps at 0.
 */
package customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import tracking.solutions.framework.R;

/**
 * DrawAllocation is suppressed because onDraw creates a gradient, a Paint and a StaticLayout on
 * every frame, and RectF objects on each resize.
 */
@SuppressLint({"DrawAllocation", "ClickableViewAccessibility"})
final class CircularNumericPicker extends View {
    private Paint mEmptyCircleColor;
    private RectF mOuterCircle;
    private RectF mInnerCircle;
    // One scratch path is shared by drawCircle and drawArc, and each of them resets it before
    // building its own shape.
    private final Path mPath;
    private RectF mButtonCircle;
    // Canvas angles run clockwise from the 3 o'clock direction, so 270 is the top of the ring.
    private int mStartAngle;
    // Degrees per step; at 10 a full turn is 36 steps, stored in mTotalSteps.
    private int mAngleIncrement;
    private int mSelectedValue;
    private TextPaint mTextStyle;
    private Paint mThumbColor;
    private Paint mSelectedCircleColor;
    // The last laid-out size, which onDraw compares with getWidth and getHeight to decide whether
    // to rebuild the geometry; both start at 0, so the first draw of a non-empty view builds it.
    private int mWidth;
    private int mHeight;
    private int mCenterY;
    private int mCenterX;
    private Paint mButtonPushedColor;
    private Formatter mFormatter;
    // Set by onTouchEvent and read by drawTextAndButtons; both flags are cleared at the start of
    // every touch event.
    private boolean mIsIncreasePushed;
    private boolean mIsDecreasePushed;

    // Only reset to 0, here and in setValueArray, and exposed through getRoundTrips.
    private int mRoundTrips;

    private int mTotalSteps;
    // Degrees added to the ring's start angle in drawCircularSeekBar.
    private int mStepThumbTickness;

    private static final int INSETS = 6;

    private View.OnClickListener incrementListener;
    private View.OnClickListener decrementListener;

    //Tag for debugging (check Logs)
    private String TAG = CircularNumericPicker.class.getName();

    // Upper bound checked by increaseStep; the constructor replaces it with the maximunLimit
    // styled attribute, which also defaults to 99.
    private int maximunLimit = 99;

    private boolean touchFlag;

    /**
     * CircularNumericPicker constructor.
     *
     * @param context
     * @param attrs
     */
    public CircularNumericPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        mStepThumbTickness = 2;
        mEmptyCircleColor = new Paint();
        mThumbColor = new Paint();
        mSelectedCircleColor = new Paint();
        mTextStyle = new TextPaint();
        mButtonPushedColor = new Paint();
        mStartAngle = 270;
        mAngleIncrement = 10;
        mSelectedValue = 0;
        // 360 / 10 gives 36 steps per full turn.
        mTotalSteps = 360 / mAngleIncrement;
        mRoundTrips = 0;
        touchFlag = false;
        // If anything below throws, the exception is logged and the view keeps the colours already
        // set, with the limit left at 99 unless the attribute was already read.
        try {

            this.mEmptyCircleColor.setColor(Color.GREEN);
            this.mEmptyCircleColor.setAntiAlias(true);
            this.mSelectedCircleColor.setColor(Color.RED);
            this.mSelectedCircleColor.setAntiAlias(true);
            this.mThumbColor.setColor(Color.WHITE);
            this.mThumbColor.setAntiAlias(true);
            this.mTextStyle.setSubpixelText(true);
            this.mTextStyle.setAntiAlias(true);
            this.mTextStyle.setColor(Color.BLACK);
            this.mTextStyle.setTextAlign(Paint.Align.CENTER);
            this.mButtonPushedColor.setColor(Color.argb(102, 115, 115, 115));
            this.mButtonPushedColor.setAntiAlias(true);

            // Only maximunLimit is read from the numberpicker styleable, and the TypedArray is
            // recycled straight after.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.numberpicker);
            this.maximunLimit = a.getInt(R.styleable.numberpicker_maximunLimit, 99);
            a.recycle();
        } catch (Exception ex) {
            Log.e("Error - onDraw - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }

    }

    /**
     * onDraw event.
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            // Ordinary redraws reuse the cached rectangles; they are rebuilt only when the size
            // has changed.
            if (getWidth() != mWidth || getHeight() != mHeight) {
                mWidth = getWidth();
                mHeight = getHeight();
                mCenterX = mWidth / 2;
                mCenterY = mHeight / 2;

                int thumbSize;
                // The square side is reduced by a 12 px margin. For example, a 460x322 view gives
                // diameter 310 and thumbSize 310/15 = 20, so the outer box is (75,6,385,316), the
                // inner box is (95,26,365,296) and the button box is (115,46,345,276).
                mDiameter = Math.min(mWidth, mHeight) - 12;
                thumbSize = mDiameter / 15;
                int left = (mWidth - mDiameter) / 2;
                int top = (mHeight - mDiameter) / 2;
                int right = left + mDiameter;
                int bottom = top + mDiameter;
                mOuterCircle = new RectF(left, top, right, bottom);
                left += thumbSize;
                top += thumbSize;
                right -= thumbSize;
                bottom -= thumbSize;
                mInnerCircle = new RectF(left, top, right, bottom);

                left += thumbSize;
                top += thumbSize;
                right -= thumbSize;
                bottom -= thumbSize;
                mButtonCircle = new RectF(left, top, right, bottom);

                // Setup text
                mTextStyle.setTextSize(mDiameter * 0.1f);
            }

            // The disc and ring go down first so that the shaded button halves, the value text and
            // the signs are painted on top of the disc.
            drawCircularSeekBar(canvas);

            drawTextAndButtons(canvas);

        } catch (Exception ex) {
            Log.e("Error - onDraw - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    private int mDiameter;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {
            int mx = (int) event.getX();
            int my = (int) event.getY();

            // Because both flags are cleared on every event, an ACTION_UP inside the zone redraws
            // with no shading.
            mIsIncreasePushed = false;
            mIsDecreasePushed = false;

            int dx = mCenterX - mx;
            int dy = mCenterY - my;
            int distanceSquared = dx * dx + dy * dy;
            // The touch zone radius is 0.4 of the diameter and is compared with the squared
            // distance, which avoids a square root. With diameter 310 it is 124 px (squared
            // 15376), slightly wider than the 115 px button circle that gets shaded.
            float radius = mDiameter * 0.8f / 2;
            // right half increases, left half decreases
            boolean rightSide = mx > mCenterX;


            if (!touchFlag) {
                touchFlag = true;
                Log.d(TAG, "onTouchEvent() called");

                // Before the first onDraw there is no geometry and mDiameter is 0, so the event is
                // consumed without acting.
                if (mOuterCircle == null) {
                    return true;
                }


                // Only ACTION_DOWN changes the value, by one step per press; other actions inside
                // the zone just request a redraw.
                if (distanceSquared < radius * radius) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (rightSide) {
                            mIsIncreasePushed = true;
                            increaseStep(1);
                        } else {
                            mIsDecreasePushed = true;
                            decreaseStep(1);
                        }
                    }
                    postInvalidate();

                    touchFlag = false;
                    // Returning true keeps the rest of the gesture coming to this view; a down
                    // outside the zone returns false, so Android stops delivering that gesture
                    // here.
                    ret = true;
                } else {
                    touchFlag = false;
                }

            }
            // A move only reshades the half on the finger's side, so dragging across the centre
            // line moves the shading without stepping the value.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (rightSide) {
                    mIsIncreasePushed = true;
                } else {
                    mIsDecreasePushed = true;
                }

                postInvalidate();
            }
        } catch (Exception ex) {
            Log.e("Error - onTouchEvent - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
        return ret;
    }

    public void setOnIncrementListener(View.OnClickListener listener) {
        // Fired by increaseStep after the new value has been stored.
        this.incrementListener = listener;
    }

    public void setOnDecrementListener(View.OnClickListener listener) {
        // Fired by decreaseStep before the new value is stored, and only when no clamping to 0
        // happened.
        this.decrementListener = listener;
    }

    /**
     * onMeasure event.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure() called");
        try {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            //by default we use the size of the display
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            // The measure spec modes are ignored. Width is capped at densityDpi * 2.3 pixels and
            // height at 70% of that width; at 420 dpi with 1080x2000 offered, the result is
            // 966x676.
            widthSize = Math.min(widthSize, (int) (metrics.densityDpi * 2.3f));
            heightSize = Math.min(heightSize, (int) (widthSize * 0.7f));

            setMeasuredDimension(widthSize, heightSize);
        } catch (Exception ex) {
            Log.e("Error - onMeasure - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Set Empty Circle Color
     *
     * @param color
     */
    public void setEmptyCircleColor(int color) {
        try {
            // This paint is shared by the ring and the unpressed signs. No invalidate is posted,
            // so the change appears on the next redraw.
            this.mEmptyCircleColor.setColor(color);
        } catch (Exception ex) {
            Log.e("Error - setEmptyCircleColor - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Set Selected Circle Color
     *
     * @param color
     */
    public void setSelectedCircleColor(int color) {
        try {
            this.mSelectedCircleColor.setColor(color);
        } catch (Exception ex) {
            Log.e("Error - setSelectedCircleColor - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * setSeekBarThumsColor event.
     *
     * @param color
     */
    public void setSeekBarThumsColor(int color) {
        try {
            // This paint is used only for the sign of the half that is currently pressed.
            this.mThumbColor.setColor(color);
        } catch (Exception ex) {
            Log.e("Error - setSeekBarThumsColor - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * setButtonPushedColor event.
     *
     * @param color
     */
    public void setButtonPushedColor(int color) {
        try {
            // Fills the pressed half of the button circle.
            this.mButtonPushedColor.setColor(color);
        } catch (Exception ex) {
            Log.e("Error - setButtonPushedColor - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * drawCircularSeekBar event.
     *
     * @param canvas
     */
    private void drawCircularSeekBar(Canvas canvas) {
        try {

            int selectedArc = mStartAngle;

            // The gradient and the background disc both use mCenterY, half the height, as their
            // radius, so the disc spans the full view height.
            RadialGradient radialGradient = new RadialGradient(mCenterX, mCenterY, mCenterY, 0xF4F4F4F2,
                    0xD7D7D7D7, Shader.TileMode.REPEAT);
            Paint rainbow = new Paint();
            rainbow.setDither(true);
            rainbow.setShader(radialGradient);
            rainbow.setAntiAlias(true);

            drawCircle(canvas, rainbow);


            // Sweeping 360 degrees from 272 draws the whole ring in the empty colour.
            drawArc(canvas, selectedArc + mStepThumbTickness, 360, mEmptyCircleColor);
        } catch (Exception ex) {
            Log.e("Error - drawCircularSeekBar - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    private String formatValue(int value) {
        // Falls back to plain decimal text when no Formatter is set.
        if (mFormatter != null) {
            return mFormatter.format(value);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * drawTextAndButtons event.
     *
     * @param canvas
     */
    private void drawTextAndButtons(Canvas canvas) {
        Log.d(TAG, "drawClockTextAndButtons() called");
        try {

            if (mIsIncreasePushed) {
                // 270 sweeping 180 covers the right half and 90 sweeping 180 covers the left half,
                // matching the sides onTouchEvent tests.
                canvas.drawArc(mButtonCircle, 270, 180, true, mButtonPushedColor);
            }
            if (mIsDecreasePushed) {
                canvas.drawArc(mButtonCircle, 90, 180, true, mButtonPushedColor);
            }

            String string = formatValue(this.mSelectedValue);
            // Draw time string with dynamic scaling
            StaticLayout sl = new StaticLayout(string, mTextStyle, 450, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            // save and restore limit the translation to the text, so the sign rectangles below use
            // untranslated coordinates.
            canvas.save();
            //Place the text on the center of the circle
            canvas.translate(mCenterX, mCenterY - mDiameter * 0.3f);
            sl.draw(canvas);
            canvas.restore();

            Paint white = mThumbColor;
            Paint green = mEmptyCircleColor;

            //draw minus sign
            Paint color = mIsDecreasePushed ? white : green;
            // Each horizontal bar is 0.1 of the diameter long and 0.02 thick, so 31 by 6.2 px at
            // diameter 310.
            canvas.drawRect(
                    mCenterX - mDiameter * 0.32f, mCenterY - mDiameter * 0.01f, mCenterX - mDiameter * 0.22f,
                    mCenterY + mDiameter * 0.01f, color);

            //draw plus sign
            color = mIsIncreasePushed ? white : green;
            canvas.drawRect(
                    mCenterX + mDiameter * 0.22f, mCenterY - mDiameter * 0.01f, mCenterX + mDiameter * 0.32f,
                    mCenterY + mDiameter * 0.01f, color);
            // The vertical bar of the plus is centred at 0.27 of the diameter right of the centre,
            // which is the midpoint of the horizontal bar.
            canvas.drawRect(
                    mCenterX + mDiameter * 0.26f, mCenterY - mDiameter * 0.05f, mCenterX + mDiameter * 0.28f,
                    mCenterY + mDiameter * 0.05f, color);

        } catch (Exception ex) {
            Log.e("Error - drawTextAndButtons - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * drawArc event.
     *
     * @param canvas
     * @param start
     * @param len
     * @param paint
     */
    private void drawArc(Canvas canvas, int start, int len, Paint paint) {
        Log.d(TAG, "drawArc() called");
        // A zero or negative sweep draws nothing.
        if (len <= 0) {
            return;
        }

        try {

            // Ring segment between the outer and inner circles
            mPath.reset();
            // arcTo joins each arc to the current point with a straight line. Tracing the outer
            // arc forward and the inner arc backward makes the closed path the band between the
            // two circles rather than a pie slice.
            mPath.arcTo(mOuterCircle, start, len);
            mPath.arcTo(mInnerCircle, start + len, -len);
            mPath.close();
            canvas.drawPath(mPath, paint);
        } catch (Exception ex) {
            Log.e("Error - drawArc - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }

    }

    /**
     * drawCircle event.
     *
     * @param canvas
     * @param paint
     */
    private void drawCircle(Canvas canvas, Paint paint) {
        try {
            mPath.reset();
            mPath.addCircle(mCenterX, mCenterY, mCenterY, Path.Direction.CCW);
            mPath.close();
            canvas.drawPath(mPath, paint);

        } catch (Exception ex) {
            Log.e("Error - drawCircle - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    public int getSweepAngleForStep(int step) {
        // Whole turns are dropped: step 40 gives (40 % 36) * 10 = 40 degrees. A negative step
        // gives a negative angle, because Java's % keeps the sign.
        return (step % mTotalSteps) * mAngleIncrement;
    }

    public int getStepForSweepAngle(int sweepAngle) {
        // Integer division truncates, so 125 degrees gives step 12.
        return sweepAngle / mAngleIncrement;
    }

    public int getRoundTrips() {
        return mRoundTrips;
    }

    /**
     * setValueArray event.
     *
     * @param spinnerValues
     */
    public void setValueArray(double[] spinnerValues) {
        try {

            // The value and round trips are reset to 0 and the view is redrawn; the array's
            // contents are not read.
            mSelectedValue = 0;

            //reset numberRoundTrips
            mRoundTrips = 0;

            postInvalidate();

        } catch (Exception ex) {
            Log.e("Error - setValueArray - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    public void setSelectedValue(int selectedValue) {
        // The value is stored as given, with no check against 0 or maximunLimit, and no listener
        // fires.
        mSelectedValue = selectedValue;
        postInvalidate();
    }

    public int getSelectedValue() {
        return mSelectedValue;
    }

    public interface Formatter {
        String format(int value);
    }

    public void setFormatter(Formatter formatter) {
        // Passing the same instance again skips the redraw.
        if (formatter == mFormatter)
            return;
        mFormatter = formatter;
        postInvalidate();
    }

    /**
     * increaseStep event.
     *
     * @param step
     */
    public void increaseStep(int step) {
        //only increase positive
        if (step < 0)
            return;


        try {
            // A step that would pass maximunLimit is rejected whole rather than clamped. At 98
            // with limit 99, increaseStep(2) leaves 98 and fires no listener, though the view
            // still redraws.
            int selectedValue = mSelectedValue + step;

            if (selectedValue <= this.maximunLimit) {
                mSelectedValue += step;
                if (this.incrementListener != null) {
                    this.incrementListener.onClick(this);
                }
            }
            postInvalidate();
        } catch (Exception ex) {
            Log.e("Error - increaseStep - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * decreaseStep event.
     *
     * @param step
     */
    public void decreaseStep(int step) {
        try {
            int selectedValue = mSelectedValue - step;
            // A result below 0 is clamped to 0 without notifying. At 3, decreaseStep(5) sets 0
            // silently, while decreaseStep(1) gives 2 and fires the listener.
            if (selectedValue < 0) {
                selectedValue = 0;
            } else if (this.decrementListener != null) {
                // The listener runs before mSelectedValue is assigned, so getSelectedValue inside
                // it still returns the old value.
                this.decrementListener.onClick(this);
            }
            mSelectedValue = selectedValue;

            postInvalidate();
        } catch (Exception ex) {
            Log.e("Error - decreaseStep - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
        }
    }

    //Converts the circular angle into sweepAngle
    public int convertToSweepAngle(int angle) {
        // Adding 360 before subtracting mStartAngle (270) keeps the result positive for angles
        // from -90 upward. For example, angle 0 gives 90, and angle 300 gives 390, which wraps to
        // 30.
        int shiftedAngle = angle + 360;
        int sweepAngle = 0;
        try {
            sweepAngle = roundToNearest(shiftedAngle - mStartAngle);
            // Only values above 360 wrap, so 360 itself is kept: angle 265 gives 355, which rounds
            // to 360.
            if (sweepAngle > 360) {
                sweepAngle = sweepAngle - 360;
            }
            Log.d(TAG, "Converting from angle: " + angle + " to sweepAngle: " + sweepAngle);

        } catch (Exception ex) {
            Log.e("Error - convertToSweepAngle - " + CircularNumericPicker.class.getSimpleName(), ex.getMessage());
            return 0;
        }

        return sweepAngle;
    }


    //round to nearest 10
    private int roundToNearest(int sweepAngle) {
        // Adding 5 and then truncating to tens rounds half up, so 354 becomes 350 and 355 becomes
        // 360.
        int angle = (sweepAngle + 5) / 10;
        angle = angle * 10;

        return angle;
    }


    public void setButtonChangeInterval(int interval) {
        if (interval < 0)
            return;
    }




}
