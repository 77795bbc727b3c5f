/*
 * Enumerates the color transforms that TransformModel commands apply to a ColorModel. Constants
 * with their own bodies work on the RGB channels directly. The remaining constants pair a
 * TransformOperation with a Channel: they read that channel in its color space, apply the
 * operation within the channel's limits, and write the result back. usesValue tells Command
 * whether the number it carries matters for the result and for equality.
 */
package com.f1j.impl.paint.color;

import com.f1j.impl.paint.color.ColorModel.Channel;

public enum TransformType
{
  TINT( true )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      assert value >= 0.0 && value <= 1.0;
      
      // blend each channel towards white; value is the share of the original color
      value = 1.0 - value;
      // For example, value 0.25 flips to 0.75, so a red channel of 0.2 becomes 0.2 * 0.25 + 0.75 =
      // 0.8.
      color.setRed( color.getRed() * (1.0 - value) + value );
      color.setGreen( color.getGreen() * (1.0 - value) + value );
      color.setBlue( color.getBlue() * (1.0 - value) + value );
    }
  },   
     
  SHADE( true )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      // value is the share of each channel kept: 1.0 leaves the color unchanged and 0.0 gives
      // black, while 0.5 turns 0.8 into 0.4.
      assert value >= 0.0 && value <= 1.0;
      
      // darken each channel by the shade factor
      color.setRed( color.getRed() * value );
      color.setGreen( color.getGreen() * value );
      color.setBlue( color.getBlue() * value );
    }
  },
        
  COMPLEMENT( false )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      final double r = color.getRed();
      final double g = color.getGreen();
      final double b = color.getBlue();
      
      // Each channel is reflected about the midpoint of the lowest and highest channels. For
      // example, (0.2, 0.5, 0.9) has sum 1.1 and becomes (0.9, 0.6, 0.2), keeping the same minimum
      // and maximum.
      final double sum = Math.min( r, Math.min( g, b ) ) + Math.max( r, Math.max( g, b ) );
      
      color.setRed( sum - r );
      color.setGreen( sum - g );
      color.setBlue( sum - b );
    }
  },
  INVERSE( false )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      // Mirrors each channel about 0.5, so 0.2 becomes 0.8.
      color.setRed( 1.0 - color.getRed() );
      color.setGreen( 1.0 - color.getGreen() );
      color.setBlue( 1.0 - color.getBlue() );
    }
  },
  
  GRAYSCALE( false )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      // The value argument is ignored. Only saturation is set, to 0.0.
      color.setSaturation( 0.0 );
    }
  },
  
  /**
   * Each of these reads one channel, applies SET, SHIFT or MODULATE with that channel's limits,
   * and writes it back through the shared transform method at the end.
   */
  ALPHA( TransformOperation.SET, Channel.ALPHA ),
  ALPHA_OFFSET( TransformOperation.SHIFT, Channel.ALPHA ),
  ALPHA_MODULATION( TransformOperation.MODULATE, Channel.ALPHA ),
        
  HUE( TransformOperation.SET, Channel.HUE ),
  HUE_OFFSET( TransformOperation.SHIFT, Channel.HUE ),
  HUE_MODULATION( TransformOperation.MODULATE, Channel.HUE ),

  SATURATION( TransformOperation.SET, Channel.SATURATION ),
  SATURATION_OFFSET( TransformOperation.SHIFT, Channel.SATURATION ),
  SATURATION_MODULATION( TransformOperation.MODULATE, Channel.SATURATION ),

  LUMINANCE( TransformOperation.SET, Channel.LUMINANCE ),
  LUMINANCE_OFFSET( TransformOperation.SHIFT, Channel.LUMINANCE ),
  LUMINANCE_MODULATION( TransformOperation.MODULATE, Channel.LUMINANCE ),

  RED( TransformOperation.SET, Channel.RED ),
  RED_OFFSET( TransformOperation.SHIFT, Channel.RED ),
  RED_MODULATION( TransformOperation.MODULATE, Channel.RED ),

  GREEN( TransformOperation.SET, Channel.GREEN ),
  GREEN_OFFSET( TransformOperation.SHIFT, Channel.GREEN ),
  GREEN_MODULATION( TransformOperation.MODULATE, Channel.GREEN ),

  BLUE( TransformOperation.SET, Channel.BLUE ),
  BLUE_OFFSET( TransformOperation.SHIFT, Channel.BLUE ),
  BLUE_MODULATION( TransformOperation.MODULATE, Channel.BLUE ),
        
  GAMMA( false )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      // GAMMA and INVERSE_GAMMA convert each RGB channel through ColorHelpers in opposite
      // directions and ignore the value.
      color.setRed( ColorHelpers.linearToPerceptual( color.getRed() ) );
      color.setGreen( ColorHelpers.linearToPerceptual( color.getGreen() ) );
      color.setBlue( ColorHelpers.linearToPerceptual( color.getBlue() ) );
    }
  },
  
  INVERSE_GAMMA( false )
  {
    @Override
    public void transform( ColorModel color, double value )
    {
      color.setRed( ColorHelpers.perceptualToLinear( color.getRed() ) );
      color.setGreen( ColorHelpers.perceptualToLinear( color.getGreen() ) );
      color.setBlue( ColorHelpers.perceptualToLinear( color.getBlue() ) );
    }
  };
  
  private final boolean m_usesValue;
  /**
   * These fields are meaningful only for channel constants. The boolean constructor leaves the
   * operation null and the limits at 0.
   */
  private final TransformOperation m_operation;
  private final int m_channelIndex;
  private final int m_colorSpace;
  private final double m_maxValue;
  private final double m_minValue;
  
  /**
   * Channel constants always use a value. Index, color space and limits are copied once from the
   * Channel so that each transform needs no lookup.
   */
  private TransformType( TransformOperation operation, Channel component )
  {
    m_usesValue = true;
    m_operation = operation;
    m_channelIndex = component.ordinal();
    m_colorSpace = component.getColorSpace();
    m_minValue = component.getMinValue();
    m_maxValue = component.getMaxValue();
  }
  
  /**
   * Used by every constant that overrides transform. When usesValue is false, Command stores 0.0
   * and equality ignores the value.
   */
  private TransformType( boolean usesValue )
  {
    m_usesValue = usesValue;
    m_operation = null;
    m_colorSpace = 0;
    m_channelIndex = 0;
    m_minValue = 0;
    m_maxValue = 0;
  }
  
  boolean usesValue()
  {
    return m_usesValue;
  }
  
  /**
   * For valueless types only. It passes 0.0, which their bodies ignore.
   */
  void transform( ColorModel color )
  {
    assert !m_usesValue;
    transform( color, 0.0 );
  }
  
  /**
   * Every constant built with the boolean constructor overrides this method, so m_operation is set
   * whenever it runs. ALPHA_OFFSET with value -0.3 on an alpha of 0.2 computes -0.1, which SHIFT
   * then clamps to the channel's minimum.
   */
  public void transform( ColorModel color, double value )
  {
    color.setChannel( m_channelIndex, m_colorSpace, m_operation.transform(
      color.getChannel( m_channelIndex, m_colorSpace ), value, m_minValue, m_maxValue ) );
  }
}
