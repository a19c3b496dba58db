/*
 * Cover-frame picker whose window ends are stored directly in milliseconds. The two setters place
 * the ends, and touches slide the window by the drag distance scaled from pixels to time. DOWN
 * claims the gesture from the parent and remembers the window start; each MOVE recomputes from
 * that anchor; UP or CANCEL reports and releases.
 */
package com.video.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.video.android.butils.UnitConverter;
import com.video.android.utils.TrimVideoxUtil;

/**
 * The cover picker's frame over the thumbnail strip: a window [min, max] (milliseconds within
 * [absoluteMin, absoluteMax]) at least minShootTime wide. A drag anywhere on the bar moves the
 * whole window, reported as the MIN thumb. The strip starts handleWidth from the left and is
 * thumbAreaWidth wide.
 */
public class RangeSeekBarxView extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBarxView bar, long minValue, long maxValue, int action,
                                         boolean isMin, Thumb pressedThumb);
    }

    private long absoluteMinValue;
    private long absoluteMaxValue;
    /**
     * The window in milliseconds; both ends are 0 until the setters run.
     */
    private long selectedMin;
    private long selectedMax;
    private long minShootTime = 0;
    private long startTime;
    private long endTime;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener listener;

    private float downX;
    /**
     * Window start at DOWN; each MOVE is computed from it, not from the previous event.
     */
    private long downMin;

    /**
     * The strip starts handleWidth from the view's left edge, so valueToScreen adds this as its
     * offset.
     */
    private final int areaLeft = TrimVideoxUtil.handleWidth;
    private final int areaWidth = TrimVideoxUtil.thumbAreaWidth;
    private final int barHeight = UnitConverter.dpToPx(60);
    private final int lineWidth = UnitConverter.dpToPx(3);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBarxView(Context context, long absoluteMinValue, long absoluteMaxValue) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        framePaint.setColor(Color.WHITE);
        shadowPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(UnitConverter.dpToPx(10));
    }

    public void resetRange(long absoluteMinValue, long absoluteMaxValue) {
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        invalidate();
    }

    public long getSelectedMinValue() {
        return selectedMin;
    }

    public long getSelectedMaxValue() {
        return selectedMax;
    }

    public void setSelectedMinValue(long value) {
        // Only the lower bound is enforced here; set min before max, because max is clamped
        // against min + minShootTime.
        selectedMin = Math.max(absoluteMinValue, value);
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        // At least min + minShootTime and at most the range end; for example, with range 0..20000,
        // min 5000 and minimum 3000, a request of 6000 gives 8000.
        selectedMax = Math.min(absoluteMaxValue, Math.max(value, selectedMin + minShootTime));
        invalidate();
    }

    /**
     * The absolute times of the window, drawn in it.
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

    private float valueToScreen(long value) {
        long span = absoluteMaxValue - absoluteMinValue;
        // An empty range draws everything at the strip start; for example, with range 0..20000 and
        // areaWidth 500, a value of 5000 maps to areaLeft + 125.
        return span == 0 ? areaLeft : areaLeft + (value - absoluteMinValue) * 1f / span * areaWidth;
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax, action, true, Thumb.MIN);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // No hit-test: every DOWN anchors a drag and is reported.
                downX = event.getX();
                downMin = selectedMin;
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                notifyListener(MotionEvent.ACTION_DOWN);
                break;
            case MotionEvent.ACTION_MOVE:
                // The window keeps its width and stays within the range.
                long width = selectedMax - selectedMin;
                long span = absoluteMaxValue - absoluteMinValue;
                // For example, with a span of 20000 ms and areaWidth 500 px, a 50 px drag moves
                // min 2000 ms from its DOWN value.
                long min = downMin + (long) ((event.getX() - downX) / areaWidth * span);
                // For example, with range 0..20000 and a width of 3000, min is held within
                // 0..17000.
                selectedMin = Math.max(absoluteMinValue, Math.min(min, absoluteMaxValue - width));
                selectedMax = selectedMin + width;
                if (notifyWhileDragging) {
                    notifyListener(MotionEvent.ACTION_MOVE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL is reported as UP, so listeners always see the drag end.
                notifyListener(MotionEvent.ACTION_UP);
                setPressed(false);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unconstrained width falls back to the strip plus equal margins; the height is fixed.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? areaLeft * 2 + areaWidth : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, barHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = valueToScreen(selectedMin);
        float maxX = valueToScreen(selectedMax);
        // Shade outside the window and frame it.
        canvas.drawRect(areaLeft, 0, minX, barHeight, shadowPaint);
        canvas.drawRect(maxX, 0, areaLeft + areaWidth, barHeight, shadowPaint);
        canvas.drawRect(minX, 0, maxX, lineWidth, framePaint);
        canvas.drawRect(minX, barHeight - lineWidth, maxX, barHeight, framePaint);
        // Side bars drawn just inside the window's edges, lineWidth thick.
        canvas.drawRect(minX, 0, minX + lineWidth, barHeight, framePaint);
        canvas.drawRect(maxX - lineWidth, 0, maxX, barHeight, framePaint);
        // Only the start time is labelled, inset two line widths from the left frame and just
        // below the top bar; for example, 4500 ms shows as 4.5s.
        canvas.drawText(String.format("%.1fs", startTime / 1000f), minX + lineWidth * 2, textPaint.getTextSize() + lineWidth, textPaint);
    }
}
