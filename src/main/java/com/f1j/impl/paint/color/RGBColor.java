/*
 * Wraps a packed RGB int as a direct color. The 24-bit RGB is kept in m_rgb, and the packed RGBA
 * handed to DirectColor may be transformed. clone rebuilds from m_rgb, so each transform is
 * applied again to the untransformed color.
 */
package com.f1j.impl.paint.color;

public class RGBColor extends DirectColor
{
  private final int m_rgb;

  public RGBColor( int rgb )
  {
    this( rgb, null );
  }
  
  public RGBColor( int rgb, boolean includeAlpha  )
  {
    // Without includeAlpha the top byte is forced to 0xFF, so 0x123456 becomes 0xFF123456. Only
    // the low 24 bits are kept in m_rgb either way.
    super( (includeAlpha) ? rgb : rgb | 0x0FF000000, null );
    m_rgb = (rgb & 0x0FFFFFF);
  }
  
  public RGBColor( int rgb, TransformModel currentTransformModel  )
  {
    // A null model gives the RGB made opaque. Otherwise the RGB is run through the model's
    // commands by ColorModel, and the RGBA it yields is stored alongside the model.
    super( ( currentTransformModel == null ) ?
        rgb | 0x0FF000000 :
        new ColorModel()
            .setRGB( rgb )
            .transform( currentTransformModel )
            .getRGBA(),
        currentTransformModel );
    m_rgb = rgb;
  }

  public int getRGB()
  {
  	return m_rgb;
  }

  @Override
  protected ColorImpl clone( TransformModel currentTransformModel )
  {
    // m_rgb has no alpha, so an alpha built in without a transform goes first as an ALPHA
    // transform.
    if ( getTransformModel() == null && ( m_rgba >>> 24 ) != 0xFF )
      currentTransformModel = new TransformModel()
          .add( TransformType.ALPHA, ( m_rgba >>> 24 ) / 255.0 )
          .add( currentTransformModel )
          .setReadOnly();
    return new RGBColor( m_rgb, currentTransformModel );
  }
  
  @Override
  public String toString()
  {
    return "RGBColor(" +
      "m_rgb=0x" + ColorHelpers.toHexString6( m_rgb ) +
      ") : " + super.toString();
  }
}
