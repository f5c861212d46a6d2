/*
 * onDraw lays out a circle inset by the stroke widths, then draws the rim, the optional contour,
 * the bar and the centred value. Setters only change a paint or flag and invalidate. Spinning is
 * self-driven: each draw advances the bar angle and schedules the next frame while the view is
 * shown.
 */
package com.zenmeria.pmpmap.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round loading indicator: a rim with a bar that spins around it, its contour, and in VALUE mode
 * the value as text in the centre (hidden while spinning unless told to show it).
 */
public class CircleProgressView extends View {
    /**
     * 360 / 8 = 45 frames per full turn.
     */
    private static final float SPIN_DEGREES_PER_FRAME = 8;
    private static final float BAR_SWEEP = 90;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private TextMode textMode = TextMode.VALUE;
    private boolean showTextWhileSpinning = true;
    private boolean spinning;
    private float angle;
    private float value;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.DKGRAY);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 sp converted to pixels, so the text follows the user's font scale.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setShowTextWhileSpinning(boolean show) {
        showTextWhileSpinning = show;
        invalidate();
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setRimWidth(int width) {
        rimPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setContourSize(float size) {
        contourPaint.setStrokeWidth(size);
        invalidate();
    }

    /** Spins the bar until the view is hidden or detached. */
    public void spin() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset keeps the widest stroke inside the view; e.g. bar 10, rim 6, contour 2 gives 10/2
        // + 2 = 7 px on each side.
        float inset = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2 + contourPaint.getStrokeWidth();
        circle.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(circle, 0, 360, false, rimPaint);
        if (contourPaint.getStrokeWidth() > 0) {
            canvas.drawArc(circle, 0, 360, false, contourPaint);
        }
        // The -90 puts angle 0 at twelve o'clock; when not spinning, value is a percentage, e.g.
        // 25 sweeps 90 degrees.
        canvas.drawArc(circle, angle - 90, spinning ? BAR_SWEEP : value * 3.6f, false, barPaint);
        if (textMode == TextMode.VALUE && (!spinning || showTextWhileSpinning)) {
            // Subtracting half of descent + ascent (ascent is negative) centres the glyphs
            // vertically on the circle's centre.
            canvas.drawText(String.valueOf(Math.round(value)), circle.centerX(),
                    circle.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        // When the view is not shown, scheduling stops but spinning stays true, so the next redraw
        // after it is shown again resumes the spin.
        if (spinning && isShown()) {
            // The modulo keeps the angle within [0, 360).
            angle = (angle + SPIN_DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}
