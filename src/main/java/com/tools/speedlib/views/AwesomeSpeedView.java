/*
 * Gauge.speedTo sets the fill, setCurrentSpeed the text and Gauge.setUnit the unit; each of them
 * calls invalidate to redraw.
 */
package com.tools.speedlib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.tools.speedlib.views.base.Gauge;

/**
 * Draws a 270° arc filled up to the current speed, with the speed text and unit in its middle.
 */
public class AwesomeSpeedView extends Gauge {

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private String currentSpeed = "0";

	public AwesomeSpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCurrentSpeed(String currentSpeed) {
		this.currentSpeed = currentSpeed;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn in a square of the smaller side at the top left, so a non-square view leaves space
		// on its longer side.
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 12f;
		arcPaint.setStrokeWidth(stroke);
		// Inset by one stroke width so the stroke, centred on the oval's edge, stays inside the
		// view; for example size 240 gives stroke 20 and an oval from 20 to 220.
		arcRect.set(stroke, stroke, size - stroke, size - stroke);
		arcPaint.setColor(Color.LTGRAY);
		// Starting at 135°, clockwise from three o'clock, and sweeping 270° leaves the bottom
		// quarter open; the grey track goes first so the blue fill covers it.
		canvas.drawArc(arcRect, 135f, 270f, false, arcPaint);
		arcPaint.setColor(Color.parseColor("#4692ED"));
		// The sweep scales with speed over maxSpeed, which speedTo holds within range; speed 512
		// of 1024 sweeps 135°.
		canvas.drawArc(arcRect, 135f, 270f * speed / maxSpeed, false, arcPaint);
		textPaint.setTextSize(size / 6f);
		// The y value is the text baseline, so the figure sits just above the centre, with the
		// unit a sixth of the size lower.
		canvas.drawText(currentSpeed, size / 2f, size / 2f, textPaint);
		textPaint.setTextSize(size / 12f);
		canvas.drawText(unit, size / 2f, size / 2f + size / 6f, textPaint);
	}
}
