/*
 * Declares a read/write view of a font: paired accessors for name, color, bold, italics,
 * strikethrough, size, underline, charset, scheme font, outline, shadow and family, plus init to
 * set many at once. It also carries the RWIndexedSetElement and Disposable contracts.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.Disposable;
import com.f1j.util.RWIndexedSetElement;

public interface RWFont extends RWIndexedSetElement, Disposable {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * reference to Font.automaticColor.
     */
    public ColorImpl automaticColor = Font.automaticColor;

    public void init(boolean bold, int size, boolean italics, String family, boolean strikethrough, boolean outline, boolean shadow, int scheme, boolean underline);

    public void setName(String str);

    public String getName();

    public void setColor(ColorImpl color);

    public ColorImpl getColor();

    public void setBold(boolean bold);

    public boolean isBold();

    public void setItalics(boolean italic);

    public boolean isItalics();

    public void setStrikethrough(boolean strikethrough);

    public boolean isStrikethrough();

    public void setSize(int sizeTwips);

    public int getSize();

    public void setUnderlineStyle(UnderlineStyle option);

    public UnderlineStyle getUnderlineStyle();

    public void setCharset(int charset);

    public int getCharset();

    public SchemeFontValue getSchemeFont();

    public void setSchemeFont(SchemeFontValue scheme);

    public boolean isOutline();

    public void setOutline(boolean outline);

    public boolean isShadow();

    public void setShadow(boolean shadow);

    public int getFamily();

    public void setFamily(int family);

}
