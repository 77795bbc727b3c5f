package com.f1j.ss;

/**
 * The format of a shape on a worksheet: the drawing formats, the font and alignment of its text,
 * its protection, its form control settings and its properties on the sheet.
 */
public interface ShapeFormat extends com.f1j.drawing.Format
{
    public FontFormat font();

    public AlignFormat align();

    public ProtectionFormat protection();

    public FormControlFormat formControl();

    public ShapePropertiesFormat properties();
}
