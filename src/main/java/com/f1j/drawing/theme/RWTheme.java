/*
 * Defines an editable theme that can be released through Disposable. It holds a name, the color
 * for each scheme slot, and named color and font schemes. It keeps major and minor font
 * definitions, and raw XML elements for the format scheme, the custom and extra color lists, and
 * object defaults. Picture fill images and their names are stored under string ids, and setImage
 * takes the whole theme as bytes.
 */
package com.f1j.drawing.theme;

import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.drawing.font.RWSchemeFontDef;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.Disposable;
import com.f1j.util.xml.stax.BasicElement;

public interface RWTheme extends Disposable
{
    public String getName();

    public void setName(String name);

    public ColorImpl getColorSchemeColor(SchemeColorValue schemeEntry);

    public void setColorSchemeColor(SchemeColorValue schemeEntry, ColorImpl color);

    public String getColorSchemeName();

    public void setColorSchemeName(String colorSchemeName);

    public String getFontSchemeName();

    public void setFontSchemeName(String fontSchemeName);

    /**
     * Builds a definition from Latin, East Asian and complex-script font names, which can then be
     * passed to setFontSchemeMajorFont or setFontSchemeMinorFont.
     */
    public RWSchemeFontDef createSchemeFontDef(String latinFont, String eastAsianFont, String complexFont);

    public RWSchemeFontDef getMajorSchemeFontDef();

    public RWSchemeFontDef getMinorSchemeFontDef();

    public void setFontSchemeMajorFont(RWSchemeFontDef font);

    public void setFontSchemeMinorFont(RWSchemeFontDef font);

    public BasicElement getFormatSchemeElement();

    public void setFormatSchemeElement(BasicElement formatSchemeElement);

    public BasicElement getCustomColorList();

    public void setCustomColorList(BasicElement customColorList);

    public BasicElement getExtraColorList();

    public void setExtraColorList(BasicElement extraColorList);

    public BasicElement getObjectDefaults();

    public void setObjectDefaults(BasicElement objectDefaults);

    public void setImage(byte[] theme);

    public void putPictureFillImage(String id, byte[] data);

    public byte[] getPictureFillImage(String id);

    public void putPictureFillName(String id, String name);

    public String getPictureFillName(String id);
}
