/*
 * Draws an animated spinner of twelve radial strokes whose opacity rises around the circle,
 * rotated one step per animation frame. A ValueAnimator cycles frame from 0 to 11 every 600 ms,
 * and each update redraws so that onDraw turns the spinner by frame × 30 degrees. The animator is
 * built on attach or when the view becomes visible and torn down on detach or when hidden. The
 * view always measures as a size × size square.
 */
package com.zenmeria.sands.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.norvetro.indoor.map.flutter_plugin_indoor_map.R;

public class LoadingView extends View {
	private int size;
	private ValueAnimator animator;
	/**
	 * Written by the animator and read by onDraw to pick the rotation step.
	 */
	public int frame = 0;
	private int color;

	private Paint paint;
	
	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		// Takes default values from the theme's LoadingStyle attribute.
		this(context, attrs, R.attr.LoadingStyle);
	}
	
	public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LoadingView, defStyleAttr, 0);
		// The size defaults to 32dp and the colour to white.
		size = a.getDimensionPixelSize(R.styleable.LoadingView_loadingSize, dpToPx(context, 32));
		color = a.getInt(R.styleable.LoadingView_loadingColor, Color.WHITE);
		a.recycle();

		initPaint();
	}
	
	public static int dpToPx(Context context, float dp) {
		Resources r = context.getResources();
		// Truncates to int; for example, 32dp at density 1.5 gives 48px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public LoadingView(Context context, int size, int color) {
		super(context);
		this.size = size;
		this.color = color;
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setColor(int color) {
		this.color = color;
		paint.setColor(this.color);
		invalidate();
	}

	public void setSize(int size) {
		this.size = size;
		requestLayout();
	}

	public void startAnimation() {
		// The animator is built lazily; an existing one is only restarted if it is not running.
		if (animator == null) {
			animator = ValueAnimator.ofInt(0, 11);
			animator.addUpdateListener(updateListener);
			animator.setDuration(600);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator());
			animator.start();
		} else if (!animator.isStarted()) {
			animator.start();
		}

	}

	public void stopAnimation() {
		if (animator != null) {
			// Clearing the animator means the next startAnimation builds a fresh one.
			animator.removeUpdateListener(updateListener);
			animator.removeAllUpdateListeners();
			animator.cancel();
			animator = null;
		}
	}

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			frame = (Integer) animation.getAnimatedValue();
			invalidate();
		}
	};


	/**
	 * With size 48, strokes are 4px wide and 8px long, and alpha climbs from about 21 on the first
	 * stroke to 255 on the twelfth. The integer divisions round down for sizes not divisible by 12
	 * or 6.
	 */
	private void drawSpinner(Canvas canvas, int angle) {
		final int length = 12;
		final int strokeWidth = size / length;
		final int segmentLength = size / 6;

		paint.setStrokeWidth(strokeWidth);

		// The canvas turns about the centre and then moves its origin there, so each stroke
		// radiates out from the middle.
		canvas.rotate(angle, size / 2, size / 2);
		canvas.translate(size / 2, size / 2);

		for (int stroke = 0; stroke < length; stroke++) {
			final float alpha = 255f * (stroke + 1) / length;
			canvas.rotate(30);
			paint.setAlpha((int) alpha);
			// Moves out to the rim, draws toward the centre, then moves back so the next 30° turn
			// pivots on the centre again.
			canvas.translate(0, -size / 2 + strokeWidth / 2);
			canvas.drawLine(0, 0, 0, segmentLength, paint);
			canvas.translate(0, size / 2 - strokeWidth / 2);
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored.
		setMeasuredDimension(size, size);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Saving here lets restoreToCount undo the rotations and translations drawSpinner leaves
		// on the canvas.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

		drawSpinner(canvas, frame * 30);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimation();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Fires for changes to this view or an ancestor; INVISIBLE and GONE both stop the
		// animation.
		if (visibility == VISIBLE) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}


}
