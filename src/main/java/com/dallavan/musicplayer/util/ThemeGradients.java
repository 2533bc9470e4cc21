/*
 * Builds five two-colour gradients, running top-left to bottom-right, from pairs of colour
 * resources, and hands one out per input string. When there is no input it returns a separate
 * default gradient built anew on each call. The shape chosen by the constructor applies to every
 * gradient: an oval when circleShape is set, otherwise a rectangle with the given corner radius.
 * Gradients from the list are shared instances.
 */
package com.dallavan.musicplayer.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.List;

public class ThemeGradients {

	private Context context;

	public List<GradientDrawable> gradients;

	private int cornerRadius = 0;
	private boolean circleShape = false;

	/**
	 * Constructor method
	 */
	public ThemeGradients(Context context) {
		this(context, false);
	}

	/**
	 * Constructor method
	 */
	public ThemeGradients(Context context, boolean circleShape) {
		this(context, 0, circleShape);
	}

	/**
	 * Constructor method
	 */
	public ThemeGradients(Context context, int cornerRadius) {
		this(context, cornerRadius, false);
	}

	/**
	 * Constructor method
	 */
	private ThemeGradients(Context context, int cornerRadius, boolean circleShape) {
		// Every public constructor ends here, and none of them sets both a corner radius and a
		// circle shape.
		this.context = context;
		this.cornerRadius = cornerRadius;
		this.circleShape = circleShape;

		// create list gradients
		gradients = new ArrayList<GradientDrawable>();
		// This order fixes which index maps to which gradient; the default gradient is not part of
		// the list.
		gradients.add(getGradient1());
		gradients.add(getGradient2());
		gradients.add(getGradient3());
		gradients.add(getGradient4());
		gradients.add(getGradient5());
	}

	/**
	 * Get Gradient picked by the input string, or the default one when there is no input
	 */
	public GradientDrawable getGradient(String input) {
		// Staying null means a failing lookup returns null rather than a gradient.
		GradientDrawable result = null;
		try {
			if (input != null && gradients != null) {
				int index = AppUtils.getHashIndex(input, gradients.size());
				result = gradients.get(index);
			} else {
				result = getDefaultGradient();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get default Gradient
	 */
	public GradientDrawable getDefaultGradient() {
		return createGradient(2131099714, 2131099700);
	}

	/**
	 * Get Gradient 1
	 */
	public GradientDrawable getGradient1() {
		return createGradient(2131099715, 2131099701);
	}

	/**
	 * Get Gradient 2
	 */
	public GradientDrawable getGradient2() {
		return createGradient(2131099717, 2131099703);
	}

	/**
	 * Get Gradient 3
	 */
	public GradientDrawable getGradient3() {
		return createGradient(2131099718, 2131099704);
	}

	/**
	 * Get Gradient 4
	 */
	public GradientDrawable getGradient4() {
		return createGradient(2131099716, 2131099702);
	}

	/**
	 * Get Gradient 5
	 */
	public GradientDrawable getGradient5() {
		return createGradient(2131099713, 2131099699);
	}

	/**
	 * Create Gradient
	 */
	private GradientDrawable createGradient(int colorStart, int colorEnd) {
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[]{context.getResources().getColor(colorStart),
						context.getResources().getColor(colorEnd)});

		// An oval ignores the corner radius, so the radius is set only for rectangles.
		if (circleShape) {
			gd.setShape(GradientDrawable.OVAL);
		} else {
			gd.setShape(GradientDrawable.RECTANGLE);
			gd.setCornerRadius(cornerRadius);
		}

		return gd;
	}
}
