/*
 * Holds a color given as hue, saturation and luminance. The constructor turns these into RGBA
 * through ColorModel, applies the optional transform, and passes the result to DirectColor. The
 * raw components are kept so that clone, equals and hashCode work from them.
 */
package com.f1j.impl.paint.color;

/**
 * Explicit HSL color.
 */
public class HSLColor extends DirectColor
{
	private final double m_hue;
	private final double m_saturation;
	private final double m_luminance;

	public HSLColor(double hue, double saturation, double luminance)
	{
		this(hue, saturation, luminance, null);
	}

	/**
	 * The transform is applied to the HSL-derived color before super receives it, and the same
	 * transform is also handed to super.
	 */
	public HSLColor(double hue, double saturation, double luminance, TransformModel transform)
	{
		super(new ColorModel().setHSL(hue, saturation, luminance).transform(transform).getRGBA(), transform);
		this.m_hue = hue;
		this.m_saturation = saturation;
		this.m_luminance = luminance;
	}

	public double getHue()
	{
		return m_hue;
	}

	public double getSaturation()
	{
		return m_saturation;
	}

	public double getLuminance()
	{
		return m_luminance;
	}

	/**
	 * The copy is rebuilt from the untransformed HSL components, so the new transform takes the
	 * place of the current one and does not stack on it.
	 */
	@Override
	protected ColorImpl clone(TransformModel transform)
	{
		return new HSLColor(m_hue, m_saturation, m_luminance, transform);
	}

	/**
	 * The cast relies on super.equals having accepted o first. The components are compared with
	 * exact double equality.
	 */
	public @Override boolean equals(Object o)
	{
		if (!super.equals(o))
			return false;

		HSLColor that = (HSLColor)o;
		return this.m_hue == that.m_hue && this.m_saturation == that.m_saturation && this.m_luminance == that.m_luminance;
	}

	/**
	 * Each component is scaled by 100 and truncated, so a hue of 0.456 adds 45. Equal components
	 * always give equal sums, which keeps this consistent with equals.
	 */
	public @Override int hashCode()
	{
		return super.hashCode() + (int)(m_hue * 100.0) + (int)(m_saturation * 100.0) + (int)(m_luminance * 100.0);
	}

	public @Override String toString()
	{
		return "HSLColor(m_hue=" + m_hue + ", m_saturation=" + m_saturation + ", m_luminance=" + m_luminance + ") : " + super.toString();
	}
}
