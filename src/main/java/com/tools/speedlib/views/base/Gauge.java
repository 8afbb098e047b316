package com.tools.speedlib.views.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A speed dial: the current speed, between 0 and maxSpeed, and its unit; subclasses draw them.
 */
public abstract class Gauge extends View {

	protected float maxSpeed = 1024f;
	protected float speed;
	protected String unit = "";

	public Gauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnit(String unit) {
		this.unit = unit;
		invalidate();
	}

	/**
	 * Moves the pointer to this speed, held within 0..maxSpeed.
	 */
	public void speedTo(float speed) {
		// A speed above maxSpeed shows as a full dial and a negative one as empty. NaN is not
		// clamped.
		this.speed = Math.max(0f, Math.min(speed, maxSpeed));
		invalidate();
	}
}
