/*
 * Derives the designer's colours from the current look and feel. base() mixes inactiveCaption with
 * 25% inactiveCaptionText, and most other colours blend that with white or red. They are
 * recomputed on every call, so they follow changes in UIManager. ensureDarkEnough moves a colour
 * 5% toward dark gray at a time until its HSB brightness is at or below the threshold, with at
 * most 100 steps.
 */
package com.f1j.swing.designer;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

public class	Colors
{
	public static Color		background()
	{
		return SystemColor.window;
	}

	public static Color		invalidColor()
	{
		return mix(base(), Color.red, 0.5);
	}

	public static Color		columnTableGridColor()
	{
		return ensureDarkEnough(mix(base(), Color.white, 0.1), 0.8f);
	}

	public static Color		columnTableHeaderColor()
	{
		return mix(base(), Color.white, 0.5);
	}

	public static Color		toolbarBackgroundColor()
	{
		return mix(base(), Color.white, 0.8);
	}

	public static Color		borderColor()
	{
		return ensureDarkEnough(base(), 0.7f);
	}

	public static Color		alternatingTableRowColor()
	{
		return new Color(0.92f, 0.95f, 0.99f);
	}

	private static Color	ensureDarkEnough(
		Color			base,
		float			brightnessThreshold)
	{
		float[]			hsb =
			Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);

		int				iterations = 100;

		// Example: for a brightness of 0.9 and a threshold of 0.7, the loop darkens until
		// brightness drops to 0.7; the step cap ends the loop if it never does.
		while (hsb[2] > brightnessThreshold && iterations-- > 0)
		{
			base = mix(base, Color.darkGray, 0.05);
			Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), hsb);
		}
		return base;
	}

	private static Color	base()
	{
		return mix(UIManager.getDefaults().getColor("inactiveCaption"), UIManager.getDefaults().getColor("inactiveCaptionText"), 0.25);
	}

	private static Color	mix(
		Color			base,
		Color			other,
		double			mix)
	{
		// Linear blend: a mix of 0 keeps base and 1 gives other; e.g. red 200 mixed half with
		// white 255 gives 227.5, truncated to 227.
		int				r =
			(int)(base.getRed() * (1.0 - mix) + other.getRed() * mix);
		int				g =
			(int)(base.getGreen() * (1.0 - mix) + other.getGreen() * mix);
		int				b =
			(int)(base.getBlue() * (1.0 - mix) + other.getBlue() * mix);

		return new Color(r, g, b);
	}
}
