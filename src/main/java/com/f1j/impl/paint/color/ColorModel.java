/*
 * Holds one color as an array of channel values that can be read or written in either RGB or HSL,
 * with alpha shared by both. Each setter marks the space it wrote as the only valid one. A getter
 * for the other space first converts from the valid space and then marks both as valid, so
 * conversion happens only when a stale space is read. A model must get RGB or HSL values through a
 * setter before any channel is read, since conversion needs one valid space to start from.
 */
package com.f1j.impl.paint.color;

public final class ColorModel
{
    /**
     * The color space number of each channel is 0 for RGB, 1 for HSL and -1 for alpha, matching
     * s_RGB, s_HSL and s_neutralColorSpace; its ordinal is its index in m_channels. Hue runs from
     * 0 to 360 degrees, every other channel from 0 to 1.
     */
    public static enum Channel
    {
        RED(0),
        GREEN(0),
        BLUE(0),
        HUE(1, 0, 360),
        SATURATION(1),
        LUMINANCE(1),
        ALPHA(-1)
        ;
        
        private final int m_colorSpace;
        private final double m_minValue;
        private final double m_maxValue;
        
        Channel(int colorSpace, double minValue, double maxValue)
        {
            m_colorSpace = colorSpace;
            m_minValue = minValue;
            m_maxValue = maxValue;
        }
        
        Channel(int colorSpace)
        {
            this(colorSpace, 0, 1);
        }
        
        int getColorSpace()
        {
            return m_colorSpace;
        }
        
        public double getMinValue()
        {
            return m_minValue;
        }
        
        public double getMaxValue()
        {
            return m_maxValue;
        }
    }
    
    static final int s_RGB = 0;
    static final int s_HSL = 1;
    static final int s_neutralColorSpace = -1;
    
    static final int RED_INDEX = Channel.RED.ordinal();
    static final int GREEN_INDEX = Channel.GREEN.ordinal();
    static final int BLUE_INDEX = Channel.BLUE.ordinal();
    static final int HUE_INDEX = Channel.HUE.ordinal();
    static final int SATURATION_INDEX = Channel.SATURATION.ordinal();
    static final int LUMINANCE_INDEX = Channel.LUMINANCE.ordinal();
    static final int ALPHA_INDEX = Channel.ALPHA.ordinal();
	
	/**
	 * One flag per color space, indexed by s_RGB and s_HSL; both may be true after a conversion,
	 * and both start false.
	 */
	private final boolean [] m_validColorSpaces = new boolean[2];
    /**
     * The single valid space after an exclusive write, or s_neutralColorSpace when both are valid
     * or none has been set yet.
     */
    private int m_onlyValidColorSpace = s_neutralColorSpace;
	private final double [] m_channels = new double[Channel.values().length]; 
	

    /**
     * Equality and hashing use the packed RGBA value, so models differing by less than the 1/255
     * rounding step compare equal, and either call may run an HSL-to-RGB conversion.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == null || getClass() != object.getClass())
        {
            return false;
        }
        return this.getRGBA() == ((ColorModel) object).getRGBA();
    }

    @Override
    public int hashCode()
    {
        return getRGBA();
    }
    
    /** RGBA refers to the format 0xAARRGGBB */
    public int getRGBA()
	{
		validate(s_RGB, false);
        // Each channel is scaled to 0..255 and rounded half up, e.g. 0.5*255 = 127.5, plus 0.5,
        // truncates to 128; alpha lands in the top byte, so an opaque color gives a negative int.
        return (int) (m_channels[ALPHA_INDEX]*255 + 0.5) << 24
                | (int) (m_channels[RED_INDEX]*255 + 0.5) << 16
                | (int) (m_channels[GREEN_INDEX]*255 + 0.5) << 8
                | (int) (m_channels[BLUE_INDEX]*255 + 0.5);
    }

	/** RGBA refers to the format 0xAARRGGBB */
    public ColorModel setRGB(int rgb)
    {
        assert (rgb & 0xFF00_00_00) == 0;
        return setRGB(
                (double) ((rgb & 0x00FF_00_00) >>> 16)/255,
                (double) ((rgb & 0x0000_FF_00) >>> 8)/255,
                (double) (rgb & 0xFF)/255
                );
    }
    
	/** RGBA refers to the format 0xAARRGGBB */
    public ColorModel setRGBA(int rgba)
    {
        // The alpha mask covers the sign bit, and the unsigned shift brings it down to 0..255
        // without sign extension.
        return setRGBA(
                (double) ((rgba & 0x00FF_00_00) >>> 16)/255,
                (double) ((rgba & 0x0000_FF_00) >>> 8)/255,
                (double) (rgba & 0xFF)/255,
                (double) ((rgba & 0xFF000000) >>> 24)/255
                );
    }

    public ColorModel setRGB(double red, double green, double blue)
    {
        return setRGBA(red, green, blue, 1);
    }

    public ColorModel setRGBA(double red, double green, double blue, double alpha)
    {
        assert red >= 0 && red <= 1;
        assert green >= 0 && green <= 1;
        assert blue >= 0 && blue <= 1;
        assert alpha >= 0 && alpha <= 1;
        
        m_channels[RED_INDEX] = red;
        m_channels[GREEN_INDEX] = green;
        m_channels[BLUE_INDEX] = blue;
        m_channels[ALPHA_INDEX] = alpha;
        setValidWithoutConversion(s_RGB, true);
        return this;
    }
    
    /** HSL refers to the format 0x00HHSSLL */
    public ColorModel setHSL(int hsl)
    {
        assert (hsl & 0xFF00_00_00) == 0;
        // The hue byte is scaled to degrees, so 0xFF gives 360 and 0x80 gives about 180.7, while
        // the saturation and luminance bytes map to 0..1.
        return setHSL(
                (double) ((hsl & 0x00FF_00_00) >>> 16)*360/255,
                (double) ((hsl & 0x0000_FF_00) >>> 8)/255,
                (double) (hsl & 0xFF)/255
                );
    }
    
    public ColorModel setHSL(double hue, double saturation, double luminance)
    {
        assert hue >= 0 && hue <= 360;
        assert saturation >= 0 && saturation <= 1;
        assert luminance >= 0 && luminance <= 1;
        
        m_channels[HUE_INDEX] = hue;
        m_channels[SATURATION_INDEX] = saturation;
        m_channels[LUMINANCE_INDEX] = luminance;
        m_channels[ALPHA_INDEX] = 1;
        setValidWithoutConversion(s_HSL, true);
        return this;
    }

    public ColorModel transform(TransformModel transformModel)
    {
        if (transformModel != null)
        {
            transformModel.transform(this);
        }
        return this;
    }
    
    public ColorModel transform(TransformType transformType)
    {
        assert !transformType.usesValue();
        transformType.transform(this);
        return this;
    }
    
    public ColorModel transform(TransformType transformType, double value)
    {
        transformType.transform(this, value);
        return this;
    }
    
    double getChannel(int index, int colorSpace)
    {
        assert Channel.values()[index].getColorSpace() == colorSpace;
		// A non-exclusive validate converts only if the requested space is stale, after which both
		// spaces stay valid; for alpha it does nothing, so alpha is always readable.
		validate(colorSpace, false);
        return m_channels[index];
    }
    
	void setChannel(int index, int colorSpace, double value)
	{
        assert Channel.values()[index].getColorSpace() == colorSpace;
        assert value >= Channel.values()[index].getMinValue();
        assert value <= Channel.values()[index].getMaxValue();
		// Validation runs before the write so a stale space is first filled by conversion: setting
		// hue on an RGB-only model converts to get saturation and luminance, overwrites hue, and
		// leaves HSL as the only valid space, so RGB is later recomputed from the edit.
		validate(colorSpace, true);
        m_channels[index] = value;
    }

    public double getChannel(Channel channel)
    {
        return getChannel(channel.ordinal(), channel.getColorSpace());
    }

	public void setChannel(Channel channel, double value)
	{
		setChannel(channel.ordinal(), channel.getColorSpace(), value);
	}
	
	public double getRed()
	{
		return getChannel(RED_INDEX, s_RGB);
	}

	public void setRed(double red)
	{
		setChannel(RED_INDEX, s_RGB, red);
	}

	public double getGreen()
	{
		return getChannel(GREEN_INDEX, s_RGB);
	}

	public void setGreen(double green)
	{
		setChannel(GREEN_INDEX, s_RGB, green);
	}

	public double getBlue()
	{
		return getChannel(BLUE_INDEX, s_RGB);
	}

	public void setBlue(double blue)
	{
		setChannel(BLUE_INDEX, s_RGB, blue);
	}

	public double getHue()
	{
		return getChannel(HUE_INDEX, s_HSL);
	}

	public void setHue(double hue)
	{
		setChannel(HUE_INDEX, s_HSL, hue);
	}

	public double getSaturation()
	{
		return getChannel(SATURATION_INDEX, s_HSL);
	}

	public void setSaturation(double saturation)
	{
		setChannel(SATURATION_INDEX, s_HSL, saturation);
	}

	public double getLuminance()
	{
		return getChannel(LUMINANCE_INDEX, s_HSL);
	}

	public void setLuminance(double luminance)
	{
		setChannel(LUMINANCE_INDEX, s_HSL, luminance);
	}

	public double getAlpha()
	{
		return getChannel(ALPHA_INDEX, s_neutralColorSpace);
	}

	public void setAlpha(double alpha)
	{
		setChannel(ALPHA_INDEX, s_neutralColorSpace, alpha);
	}

	/**
	 * Marks a space valid without touching channel values: exclusive clears every other flag and
	 * records the space as the only valid one, while non-exclusive adds it to the valid set. Calls
	 * for alpha, or for the space already recorded as the only valid one, change nothing.
	 */
	private void setValidWithoutConversion(int colorSpace, boolean exclusive)
    {
        // Recall that neutralColorSpace can be set at any time.
        if (colorSpace != s_neutralColorSpace && m_onlyValidColorSpace != colorSpace)
        {
            if (exclusive)
            {
                for (int i = 0; i < m_validColorSpaces.length; i++)
                {
                    m_validColorSpaces[i] = false;
                }
                m_onlyValidColorSpace = colorSpace;
            }
            else
            {
                m_onlyValidColorSpace = s_neutralColorSpace;
            }
            m_validColorSpaces[colorSpace] = true;
        }
    }
    
	/**
	 * Converts the requested space from the other one when its flag is clear; when the flag is
	 * already set and an exclusive write is coming, only the flags of the other spaces are
	 * cleared.
	 */
	private void validate(int colorSpace, boolean exclusive)
    {
        if (colorSpace != s_neutralColorSpace)
        {
            if (!m_validColorSpaces[colorSpace])
            {
                switch (colorSpace)
                {
                    case s_RGB:
                        validateRGB(exclusive);
                        break;
                    case s_HSL:
                        validateHSL(exclusive);
                        break;
                    default:
					assert false;
					break;
                }
            }
            else if (exclusive && m_onlyValidColorSpace != colorSpace)
            {
                // Not the cheapest approach, but permissable.
                setValidWithoutConversion(colorSpace, exclusive);
            }
        }
    }
	
    /**
     * Standard RGB-to-HSL conversion, which requires RGB to be valid; e.g. (1, 0, 0.5) gives max
     * 1, min 0, hue 60*(0-0.5)/1 + 360 = 330, luminance 0.5 and saturation 1/1 = 1.
     */
    private void validateHSL(boolean exclusive)
    {
        assert !m_validColorSpaces[s_HSL];
        assert m_validColorSpaces[s_RGB];
        
        double red = m_channels[RED_INDEX];
        double green = m_channels[GREEN_INDEX];
        double blue = m_channels[BLUE_INDEX];
        
        double max = Math.max(red, Math.max(green, blue));
        double min = Math.min(red, Math.min(green, blue));
        // Red is tested first, so ties with red as the maximum use the red branch: (1, 1, 0) gives
        // hue 60. Grey, where max equals min, gets hue 0.
        m_channels[HUE_INDEX] = max == min
                ? 0
                : max == red && green >= blue
                ? (60*(green - blue))/(max - min)
                : max == red && green < blue
                ? (60*(green - blue))/(max - min) + 360
                : max == green
                ? (60*(blue - red))/(max - min) + 120
                : (60*(red - green))/(max - min) + 240
                ;
        double luminance = 0.5*(max + min);
        m_channels[LUMINANCE_INDEX] = luminance;
        assert luminance >= 0;

        m_channels[SATURATION_INDEX] = luminance == 0 || max == min
                ? 0
                : luminance <= 0.5
                ? (max - min)/(max + min)
                : (max - min)/(2 - (max + min))
                ;
        setValidWithoutConversion(s_HSL, exclusive);
    }
    
    /**
     * Standard HSL-to-RGB conversion from valid HSL; zero saturation gives a grey with luminance
     * on all three channels.
     */
    private void validateRGB(boolean exclusive)
    {
        assert !m_validColorSpaces[s_RGB];
        assert m_validColorSpaces[s_HSL];

        double saturation = m_channels[SATURATION_INDEX];
        if (saturation == 0)
        {
            m_channels[BLUE_INDEX] = m_channels[GREEN_INDEX] = m_channels[RED_INDEX] = m_channels[LUMINANCE_INDEX];
        }
        else
        {
            double luminance = m_channels[LUMINANCE_INDEX];
            // Example HSL (0, 1, 0.5): luminance is not below 0.5, so maxChannel = 0.5 + 1 - 0.5 =
            // 1 and minChannel = 0; red, green and blue sample the hue at 1/3, 0 and 2/3, giving
            // (1, 0, 0).
            double maxChannel = luminance < 0.5
                    ? luminance*(1 + saturation)
                    : luminance + saturation - luminance*saturation
                    ;
            double minChannel = 2*luminance - maxChannel;
            double hue = m_channels[HUE_INDEX]/360D;

            m_channels[RED_INDEX] = computeChannel(hue + 1D/3, minChannel, maxChannel);
            m_channels[GREEN_INDEX] = computeChannel(hue, minChannel, maxChannel);
            m_channels[BLUE_INDEX] = computeChannel(hue - 1D/3, minChannel, maxChannel);
        }
        
        setValidWithoutConversion(s_RGB, exclusive);
    }

    /**
     * Maps a hue fraction to one channel: a ramp up from min over 0..1/6, max until 1/2, a ramp
     * down until 2/3, then min. Hue lies in 0..1, so offsets of plus or minus 1/3 keep temp within
     * -1/3..4/3 and one wrap suffices.
     */
    private double computeChannel(double temp, double minChannel, double maxChannel)
    {
        if (temp < 0)
        {
            temp += 1;
        }
        else if (temp > 1)
        {
            temp -= 1;
        }
        assert temp >= 0 && temp <= 1;
        return temp < 1D/6
                ? minChannel + (maxChannel - minChannel)*6*temp
                : temp < 0.5
                ? maxChannel
                : temp < 2D/3
                ? minChannel + (maxChannel - minChannel)*6*(2D/3 - temp)
                : minChannel
                ;
    }
}
