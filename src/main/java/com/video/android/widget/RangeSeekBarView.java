/*
 * Trim bar that converts its normalized handle positions to milliseconds on every getSelected*
 * call. A DOWN on or near a handle claims the gesture from the parent; each MOVE places that
 * handle relative to where it was at DOWN; UP or CANCEL reports the end and releases. The setters
 * for range, times and edge offsets only store values and redraw, and never notify the listener.
 */
package com.video.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.video.android.butils.UnitConverter;
import com.video.android.utils.TrimVideoUtil;

/**
 * Two handles over the thumbnail strip selecting a part of the window [absoluteMin, absoluteMax]
 * in milliseconds. Positions are kept normalized (0 = window start, 1 = window end) and laid over
 * the thumbnail area, which starts RECYCLER_VIEW_PADDING + THUMB_MARGIN from the left and is
 * THUMBS_PER_WINDOW thumbnails wide. Listeners get each touch with bias, the pixels moved since
 * DOWN (negative to the left).
 */
public class RangeSeekBarView extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action,
                                         boolean isMin, Thumb pressedThumb, double rangeleft, double rangeright, float bias);
    }

    /**
     * Public, so callers can read or write them directly; writes made that way bypass the clamping
     * in the setters.
     */
    public double normalizedMinValue = 0d;
    public double normalizedMaxValue = 1d;

    private long absoluteMinValue;
    private long absoluteMaxValue;
    /**
     * Smallest selection in milliseconds; minGap turns it into a fraction of the window.
     */
    private long minShootTime = 0;
    private long startTime;
    private long endTime;
    /**
     * When false, MOVE updates the handles silently and the listener sees only DOWN and UP.
     */
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener listener;

    private Thumb pressedThumb = null;
    /**
     * Gesture anchors: the touch x and both normalized values at DOWN. MOVE computes from these,
     * not from the previous event, so rounding does not accumulate.
     */
    private float downX;
    private double downMinValue;
    private double downMaxValue;
    /**
     * Pixel shifts for drawing and hit-testing: the left edge is drawn leftEdgeOffset to the left,
     * and the right edge rightEdgeOffset to the right.
     */
    private int leftEdgeOffset = 0;
    private int rightEdgeOffset = 0;
    private boolean leftEdgeHidden = false;
    private boolean rightEdgeHidden = false;

    private final int handleWidth = TrimVideoUtil.handleWidth;
    /**
     * Normalized 0 maps to this x and 1 maps to areaLeft + areaWidth.
     */
    private final int areaLeft = TrimVideoUtil.RECYCLER_VIEW_PADDING + TrimVideoUtil.THUMB_MARGIN;
    private final int areaWidth = TrimVideoUtil.thumbWidth * TrimVideoUtil.THUMBS_PER_WINDOW;
    private final int barHeight = UnitConverter.dpToPx(60);
    private final int lineWidth = UnitConverter.dpToPx(2);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBarView(Context context, long absoluteMinValue, long absoluteMaxValue) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        handlePaint.setColor(Color.WHITE);
        shadowPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(UnitConverter.dpToPx(10));
        setFocusable(true);
    }

    /**
     * The normalized values are kept, so the handles stay put on screen while the times they stand
     * for change.
     */
    public void setRange(long absoluteMinValue, long absoluteMaxValue) {
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        invalidate();
    }

    public long getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public long getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Clamped against the other handle and minGap; with an empty range every value maps to 0.
     */
    public void setSelectedMinValue(long value) {
        setNormalizedMinValue(valueToNormalized(value));
    }

    public void setSelectedMaxValue(long value) {
        setNormalizedMaxValue(valueToNormalized(value));
    }

    /**
     * Both values are clamped to [0, 1] and the minimum kept at or below the maximum.
     */
    public void setNormalizedValues(double min, double max) {
        // Max is clamped first so it can bound min; for example, (0.7, 0.4) gives min = max = 0.4.
        // Unlike the drag path, minGap is not applied here.
        normalizedMaxValue = Math.max(0d, Math.min(1d, max));
        normalizedMinValue = Math.max(0d, Math.min(normalizedMaxValue, min));
        invalidate();
    }

    /**
     * The absolute times of the selection, drawn above the handles.
     */
    public void setStartEndTime(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        invalidate();
    }

    public void setMinShootTime(long minShootTime) {
        this.minShootTime = minShootTime;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * While the list scrolls under a held edge the other edge moves with the thumbnails; it is
     * drawn offset by these pixels, or not at all once it has left the strip.
     */
    public void offsetLeftEdge(int offset, boolean hide) {
        leftEdgeOffset = offset;
        leftEdgeHidden = hide;
        invalidate();
    }

    public void offsetRightEdge(int offset, boolean hide) {
        rightEdgeOffset = offset;
        rightEdgeHidden = hide;
        invalidate();
    }

    public void resetEdgeOffset() {
        leftEdgeOffset = 0;
        rightEdgeOffset = 0;
        leftEdgeHidden = false;
        rightEdgeHidden = false;
    }

    private long normalizedToValue(double normalized) {
        // Linear map, truncated toward zero; for example, a window of 10000..40000 ms and 0.5
        // gives 25000.
        return (long) (absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue));
    }

    private double valueToNormalized(long value) {
        // With an empty window every value maps to 0, which avoids a division by zero.
        if (absoluteMaxValue == absoluteMinValue) {
            return 0d;
        }
        return (value - absoluteMinValue) * 1.0 / (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * The handles stay at least minShootTime apart.
     */
    private double minGap() {
        if (absoluteMaxValue == absoluteMinValue) {
            return 0d;
        }
        // For example, minShootTime 3000 over a 30000 ms window gives 0.1; the result is capped at
        // 1 when the minimum exceeds the window.
        return Math.min(1d, minShootTime * 1.0 / (absoluteMaxValue - absoluteMinValue));
    }

    private void setNormalizedMinValue(double value) {
        // For example, with max at 0.6 and a gap of 0.1, a drag to 0.55 stops min at 0.5.
        normalizedMinValue = Math.max(0d, Math.min(value, normalizedMaxValue - minGap()));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        // Mirror of the min case: at least min + gap and at most 1; with min 0.2 and a gap of 0.1,
        // a request of 0.25 gives 0.3.
        normalizedMaxValue = Math.min(1d, Math.max(value, normalizedMinValue + minGap()));
        invalidate();
    }

    private float normalizedToScreen(double normalized) {
        return (float) (areaLeft + normalized * areaWidth);
    }

    /**
     * A touch on a handle (or within half a handle of the edge line) picks it; MIN wins a tie.
     */
    private Thumb evalPressedThumb(float touchX) {
        // Hit-testing uses the drawn positions, offsets included, so a touch counts where the
        // handle appears.
        float minX = normalizedToScreen(normalizedMinValue) - leftEdgeOffset;
        float maxX = normalizedToScreen(normalizedMaxValue) + rightEdgeOffset;
        // Each zone reaches a full handleWidth outward but only half inward; for example, with
        // handleWidth 30 and minX 200, touches from 170 to 215 pick MIN.
        if (touchX >= minX - handleWidth && touchX <= minX + handleWidth / 2f) {
            return Thumb.MIN;
        }
        if (touchX >= maxX - handleWidth / 2f && touchX <= maxX + handleWidth) {
            return Thumb.MAX;
        }
        return null;
    }

    private void notifyListener(int action, float bias) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), action,
                    pressedThumb == Thumb.MIN, pressedThumb, normalizedMinValue, normalizedMaxValue, bias);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                if (pressedThumb == null) {
                    // A touch away from both handles is left to View's default handling, and no
                    // drag starts.
                    return super.onTouchEvent(event);
                }
                downX = event.getX();
                downMinValue = normalizedMinValue;
                downMaxValue = normalizedMaxValue;
                setPressed(true);
                if (getParent() != null) {
                    // Keeps the scrolling parent from taking over the gesture while a handle is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                notifyListener(MotionEvent.ACTION_DOWN, 0f);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    // For example, with areaWidth 600 px, a 60 px drag to the right moves the
                    // handle 0.1 from its DOWN value.
                    float bias = event.getX() - downX;
                    if (pressedThumb == Thumb.MIN) {
                        setNormalizedMinValue(downMinValue + bias / areaWidth);
                    } else {
                        setNormalizedMaxValue(downMaxValue + bias / areaWidth);
                    }
                    if (notifyWhileDragging) {
                        notifyListener(MotionEvent.ACTION_MOVE, bias);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // CANCEL is also reported as UP, with the last bias, so listeners always see a
                    // drag end.
                    notifyListener(MotionEvent.ACTION_UP, event.getX() - downX);
                    pressedThumb = null;
                    setPressed(false);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unconstrained width falls back to the area plus equal margins; the height is always
        // barHeight.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? areaLeft * 2 + areaWidth : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, barHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = normalizedToScreen(normalizedMinValue) - leftEdgeOffset;
        float maxX = normalizedToScreen(normalizedMaxValue) + rightEdgeOffset;
        // Shade outside the selection, frame it, and draw the two handles outside its edges.
        canvas.drawRect(areaLeft, 0, minX, barHeight, shadowPaint);
        canvas.drawRect(maxX, 0, areaLeft + areaWidth, barHeight, shadowPaint);
        canvas.drawRect(minX, 0, maxX, lineWidth, handlePaint);
        canvas.drawRect(minX, barHeight - lineWidth, maxX, barHeight, handlePaint);
        if (!leftEdgeHidden) {
            // Each drawn handle is a third of handleWidth wide, while hit-testing reaches a full
            // handleWidth outward, so the touch target is larger than what is drawn.
            canvas.drawRect(minX - handleWidth / 3f, 0, minX, barHeight, handlePaint);
            // Labels sit at the top; for example, a start time of 12345 ms shows as 12.3s,
            // starting at the left edge.
            canvas.drawText(String.format("%.1fs", startTime / 1000f), minX, textPaint.getTextSize(), textPaint);
        }
        if (!rightEdgeHidden) {
            canvas.drawRect(maxX, 0, maxX + handleWidth / 3f, barHeight, handlePaint);
            // Right-aligned by the width of a "00.0s" sample rather than by the actual text, so
            // the label ends near the right edge.
            canvas.drawText(String.format("%.1fs", endTime / 1000f), maxX - textPaint.measureText("00.0s"), textPaint.getTextSize(), textPaint);
        }
    }
}
