/*
 * Names a Windows system color that carries an optional transform model. Shared untransformed
 * instances exist for each SystemColorValue constant. The base RGBA always comes from the enum
 * value, never from the palette source, and transforms are handled by IndirectColorImpl. clone
 * keeps the value and swaps the model. Equality and hashing add the value to the inherited state,
 * and getAPI maps the value to the public SystemColor type.
 */
package com.f1j.impl.paint.color;

import com.f1j.impl.paint.Helpers;
import com.f1j.paint.color.OfficeColor;
import com.f1j.paint.color.SystemColor;

public class SystemColorImpl extends IndirectColorImpl
{
  /**
   * Each constant is built with a null transform model when this class initialises. Referencing
   * SystemColorValue here runs its constructors, and with them the native color lookups.
   */
  public static final SystemColorImpl threedDarkShadow = new SystemColorImpl( SystemColorValue.THREED_DARK_SHADOW );
  public static final SystemColorImpl threedLight = new SystemColorImpl( SystemColorValue.THREED_LIGHT );
  public static final SystemColorImpl activeBorder = new SystemColorImpl( SystemColorValue.ACTIVE_BORDER );
  public static final SystemColorImpl activeCaption = new SystemColorImpl( SystemColorValue.ACTIVE_CAPTION );
  public static final SystemColorImpl appWorkspace = new SystemColorImpl( SystemColorValue.APP_WORKSPACE );
  public static final SystemColorImpl background = new SystemColorImpl( SystemColorValue.BACKGROUND );
  public static final SystemColorImpl buttonFace = new SystemColorImpl( SystemColorValue.BUTTON_FACE );
  public static final SystemColorImpl buttonHighlight = new SystemColorImpl( SystemColorValue.BUTTON_HIGHLIGHT );
  public static final SystemColorImpl buttonShadow = new SystemColorImpl( SystemColorValue.BUTTON_SHADOW );
  public static final SystemColorImpl buttonText = new SystemColorImpl( SystemColorValue.BUTTON_TEXT );
  public static final SystemColorImpl captionText = new SystemColorImpl( SystemColorValue.CAPTION_TEXT );
  public static final SystemColorImpl gradientActiveCaption = new SystemColorImpl( SystemColorValue.GRADIENT_ACTIVE_CAPTION );
  public static final SystemColorImpl gradientInactiveCaption = new SystemColorImpl( SystemColorValue.GRADIENT_INACTIVE_CAPTION );
  public static final SystemColorImpl grayText = new SystemColorImpl( SystemColorValue.GRAY_TEXT );
  public static final SystemColorImpl highlight = new SystemColorImpl( SystemColorValue.HIGHLIGHT );
  public static final SystemColorImpl highlightText = new SystemColorImpl( SystemColorValue.HIGHLIGHT_TEXT );
  public static final SystemColorImpl hotLight = new SystemColorImpl( SystemColorValue.HOT_LIGHT );
  public static final SystemColorImpl inactiveBorder = new SystemColorImpl( SystemColorValue.INACTIVE_BORDER );
  public static final SystemColorImpl inactiveCaption = new SystemColorImpl( SystemColorValue.INACTIVE_CAPTION );
  public static final SystemColorImpl inactiveCatpionText = new SystemColorImpl( SystemColorValue.INACTIVE_CAPTION_TEXT );
  public static final SystemColorImpl infoBackground = new SystemColorImpl( SystemColorValue.INFO_BACKGROUND );
  public static final SystemColorImpl infoText = new SystemColorImpl( SystemColorValue.INFO_TEXT );
  public static final SystemColorImpl menu = new SystemColorImpl( SystemColorValue.MENU );
  public static final SystemColorImpl menuBar = new SystemColorImpl( SystemColorValue.MENU_BAR );
  public static final SystemColorImpl menuHighlight = new SystemColorImpl( SystemColorValue.MENU_HIGHLIGHT );
  public static final SystemColorImpl menuText = new SystemColorImpl( SystemColorValue.MENU_TEXT );
  public static final SystemColorImpl scrollbar = new SystemColorImpl( SystemColorValue.SCROLLBAR );
  public static final SystemColorImpl window = new SystemColorImpl( SystemColorValue.WINDOW );
  public static final SystemColorImpl windowFrame = new SystemColorImpl( SystemColorValue.WINDOW_FRAME );
  public static final SystemColorImpl windowText = new SystemColorImpl( SystemColorValue.WINDOW_TEXT );

  private final SystemColorValue m_value;

  public SystemColorImpl( SystemColorValue value  )
  {
    this( value, null );
  }

  /**
   * The transform model goes to IndirectColorImpl. The value only selects which system color
   * supplies the base RGBA.
   */
  public SystemColorImpl( SystemColorValue value, TransformModel transformModel  )
  {
    super( transformModel );
    m_value = value;
  }
  
  public SystemColorValue getValue()
  {
    return m_value;
  }

  @Override
  protected ColorImpl clone( TransformModel currentTransformModel )
  {
    // Gives the same system color with the given model attached, so the copy resolves to the same
    // base RGBA before its own transforms.
    return new SystemColorImpl( m_value, currentTransformModel );
  }
  
  @Override
  protected int getRawRGBA( PaletteSource source )
  {
    // source is unused. The RGBA was fixed when SystemColorValue initialised, from either the
    // native value or the built-in default, and its alpha byte is always 0xFF.
    return m_value.getRGBA();
  }
  
  @Override
  public boolean equals( Object other )
  {
    // && stops the cast from running when super.equals returns false. Enum constants are compared
    // by identity.
    return super.equals( other ) && m_value == ((SystemColorImpl)other).m_value;    
  }
  
  @Override
  public int hashCode()
  {
    // XOR folds the value's hash into the inherited one, so two objects that equals accepts, which
    // share both parts, hash alike.
    return super.hashCode() ^ m_value.hashCode();
  }
  
  @Override
  public String toString()
  {
    return "SystemColorImpl(" +
      "m_value=" + m_value +
      ") : " + super.toString();
  }

	@Override
	public OfficeColor getAPI( PaletteSource source )
	{
		// Built from the value alone through Helpers.systemColorImpl2API. The source argument is
		// not used.
		return new SystemColor( Helpers.systemColorImpl2API( m_value ) );
	}
}
