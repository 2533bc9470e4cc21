/*
 * Builds four solid-colour rectangle drawables once from colour resources and hands one out per
 * input string, with a freshly built default when there is no input; the corner radius given at
 * construction applies to every drawable.
 */
package com.dallavan.musicplayer.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.List;

public class ColorBackgrounds {

	private Context context;

	public List<GradientDrawable> drawables;

	private int cornerRadius = 0;

	public ColorBackgrounds(Context context) {
		this(context, 0);
	}

	public ColorBackgrounds(Context context, int cornerRadius) {
		this.context = context;
		this.cornerRadius = cornerRadius;

		// create list solidColors
		drawables = new ArrayList<GradientDrawable>();
		drawables.add(createSolidGradient(2131099680));
		drawables.add(createSolidGradient(2131099681));
		drawables.add(createSolidGradient(2131099682));
		drawables.add(createSolidGradient(2131099683));
	}

	/**
	 * Get Gradient picked by the input string, or the default one when there is no input
	 *
	 * @return GradientDrawable
	 */
	public GradientDrawable getGradient(String input) {
		// Drawables from the list are shared instances, so a caller that changes one changes it
		// for every later caller given the same index; any exception during the lookup yields null
		// instead of a drawable.
		GradientDrawable result;
		try {
			if (input != null && drawables != null) {
				int index = AppUtils.getHashIndex(input, drawables.size());
				result = drawables.get(index);
			} else {
				result = getDefaultGradient();
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}

	public GradientDrawable getDefaultGradient() {
		return createSolidGradient(2131099681);
	}

	private GradientDrawable createSolidGradient(int resColor) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(context.getResources().getColor(resColor));
		gd.setCornerRadius(cornerRadius);
		return gd;
	}
}
