package com.f1j.ss;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.FormatImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.FormatBaseImpl;
import com.f1j.util.OldFormatBaseImpl;

/**
 * The format of a shape on a sheet: the drawing formats, the font and alignment of the shape's
 * text, its protection and form control settings, and its properties on the sheet (placement
 * style and printing). put reads a shape into it, add merges another shape, and get writes the
 * defined values back.
 */
public class ShapeFormatImpl extends FormatImpl<ShapeFormatImpl> implements ShapeFormat
{
  final SheetImpl m_sheet;
  final FontFormatImpl.Final m_font = new FontFormatImpl.Final(this);
  final AlignFormatImpl.Final m_align = new AlignFormatImpl.Final(this);
  private final ProtectionFormatImpl.Final m_protection = new ProtectionFormatImpl.Final(this, true);
  /**
   * Made once the sheet is set, as it resolves its ranges against the sheet's book.
   */
  private final FormControlFormatImpl.Final m_formControl;
  private final PropertiesFormatImpl m_properties = new PropertiesFormatImpl(this);

  public ShapeFormatImpl(SheetImpl sheet, DrawingGroupImpl dgg)
  {
    super(dgg);
    m_sheet = sheet;
    m_formControl = new FormControlFormatImpl.Final(this);
  }

  public FontFormat         font()        { return m_font.getAPI(); }

  /**
   * The alignment of the shape's text.
   */
  public AlignFormat        align()       { return m_align.getAPI(); }

  public ProtectionFormat   protection()  { return m_protection.getAPI(); }

  public FormControlFormat  formControl() { return m_formControl.getAPI(); }

  public ShapePropertiesFormat properties() { return m_properties.getAPI(); }

  @Override
  public void put(ShapeImpl sp) throws F1Exception
  {
    super.put(sp);
    putText(sp, -1, -1);
    putOwn(sp);
  }

  /**
   * Like put, with the font read from the characters start to end of the text only.
   */
  public void put(ShapeImpl sp, int start, int end) throws F1Exception
  {
    super.put(sp);
    putText(sp, start, end);
    putOwn(sp);
  }

  @Override
  public void add(ShapeImpl sp) throws F1Exception
  {
    super.add(sp);
    MFText text = getText(sp);
    if (text != null)
    {
      m_font.add(m_sheet.m_book.getDefaultFont(), text.getRuns());
      m_align.add(text.getStyle());
    }
    // A shape's protection stays defined only while the shapes agree; form control settings are
    // kept for one control alone.
    if (sp.m_cd != null && m_protection.isDefineProp(ProtectionFormat.eLocked))
      m_protection.setDefineProp(ProtectionFormat.eLocked,
        m_protection.isLocked() == ((ClientDataImpl) sp.m_cd).m_bLocked);
    if (sp.m_ct != null && m_protection.isDefineProp(ProtectionFormat.eLockText))
      m_protection.setDefineProp(ProtectionFormat.eLockText,
        m_protection.isLockText() == ((ClientTextboxImpl) sp.m_ct).m_bLocked);
    m_formControl.setDefined(false);
    m_properties.add(sp);
  }

  @Override
  public void get(ShapeImpl sp)
  {
    super.get(sp);
    MFText text = getText(sp);
    if (text != null)
      m_align.get(text.getStyle());
    if (text != null && m_font.isUsed())
    {
      // Each run gets its own copy of its font with the defined properties applied.
      MFTextRuns runs = text.getRuns();
      if (runs != null && runs.getNumFonts() > 0)
      {
        for (int i = 0; i < runs.getNumFonts(); i++)
        {
          Font font = runs.getFont(i).clone(null);
          m_font.get(font);
          runs.setFont(i, font);
        }
      }
      else if (runs != null)
      {
        Font font = m_sheet.m_book.getDefaultFont().clone(null);
        m_font.get(font);
        runs.setFont(font);
      }
      sp.invalidate();
    }
    if (sp.m_cd != null && m_protection.isDefineProp(ProtectionFormat.eLocked))
      ((ClientDataImpl) sp.m_cd).m_bLocked = m_protection.isLocked();
    if (sp.m_ct != null && m_protection.isDefineProp(ProtectionFormat.eLockText))
      ((ClientTextboxImpl) sp.m_ct).m_bLocked = m_protection.isLockText();
    if (sp instanceof FormControlImpl)
      m_formControl.get((FormControlImpl) sp);
    m_properties.get(sp);
  }

  /**
   * Reads what the sheet keeps of the shape: its protection, form control settings and
   * properties.
   */
  private void putOwn(ShapeImpl sp)
  {
    if (sp.m_cd != null)
      m_protection.setLocked(((ClientDataImpl) sp.m_cd).m_bLocked);
    if (sp.m_ct != null)
      m_protection.setLockText(((ClientTextboxImpl) sp.m_ct).m_bLocked);
    if (sp instanceof FormControlImpl)
      m_formControl.put((FormControlImpl) sp);
    m_properties.put(sp);
  }

  private void putText(ShapeImpl sp, int start, int end) throws F1Exception
  {
    MFText text = getText(sp);
    if (text == null)
      return;
    m_align.set(text.getStyle());
    Font font = m_sheet.m_book.getDefaultFont();
    if (start < 0)
      m_font.set(font, text.getRuns());
    else
      m_font.set(font, text.getRuns(), start, end);
  }

  private static MFText getText(ShapeImpl sp)
  {
    return sp.m_ct == null ? null : sp.m_ct.getMFText();
  }

  /**
   * Placement style and printing of a top-level shape, kept in its client anchor and client data.
   */
  private static class PropertiesFormatImpl extends OldFormatBaseImpl<PropertiesFormatImpl, ShapePropertiesFormat>
  {
    private ShapeAnchor.EPlacement m_placement = ShapeAnchor.eMoveAndSize;
    private boolean m_bPrintObject = true;

    PropertiesFormatImpl(ShapeFormatImpl holder)
    {
      super(holder);
    }

    public PropertiesFormatImpl newInstance(CopyInfo ci)
    {
      throw new UnsupportedOperationException();
    }

    public void copy(PropertiesFormatImpl f, CopyInfo ci)
    {
      throw new UnsupportedOperationException();
    }

    public ShapeAnchor.EPlacement getPlacementStyle()
    {
      return m_placement;
    }

    public void setPlacementStyle(ShapeAnchor.EPlacement placement)
    {
      m_placement = placement;
      setDefineProp(ShapePropertiesFormat.ePlacement, true);
    }

    public boolean isPrintObject()
    {
      return m_bPrintObject;
    }

    public void setPrintObject(boolean bPrint)
    {
      m_bPrintObject = bPrint;
      setDefineProp(ShapePropertiesFormat.ePrintObject, true);
    }

    private static ShapeAnchor.EPlacement getPlacement(ClientAnchorImpl anchor)
    {
      return anchor.m_bDontMove ? ShapeAnchor.eFreeFloating
        : anchor.m_bDontSize ? ShapeAnchor.eMove : ShapeAnchor.eMoveAndSize;
    }

    /**
     * Reads the shape's properties and marks them defined. Shapes inside a group have no anchor
     * among the cells and add nothing.
     */
    void put(ShapeImpl sp)
    {
      ClientAnchorImpl anchor = (ClientAnchorImpl) sp.getClientAnchorReadOnly();
      if (anchor != null)
      {
        m_placement = getPlacement(anchor);
        setDefineProp(ShapePropertiesFormat.ePlacement, true);
      }
      if (sp.m_cd != null)
      {
        m_bPrintObject = ((ClientDataImpl) sp.m_cd).isPrint();
        setDefineProp(ShapePropertiesFormat.ePrintObject, true);
      }
    }

    /**
     * A property stays defined only while this shape's value equals the stored one.
     */
    void add(ShapeImpl sp)
    {
      ClientAnchorImpl anchor = (ClientAnchorImpl) sp.getClientAnchorReadOnly();
      if (anchor != null && isDefineProp(ShapePropertiesFormat.ePlacement))
        setDefineProp(ShapePropertiesFormat.ePlacement, m_placement == getPlacement(anchor));
      if (sp.m_cd != null && isDefineProp(ShapePropertiesFormat.ePrintObject))
        setDefineProp(ShapePropertiesFormat.ePrintObject, m_bPrintObject == ((ClientDataImpl) sp.m_cd).isPrint());
    }

    /**
     * Writes the defined properties onto the shape.
     */
    void get(ShapeImpl sp)
    {
      if (isDefineProp(ShapePropertiesFormat.ePlacement) && sp.getClientAnchorReadOnly() != null)
      {
        ClientAnchorImpl anchor = (ClientAnchorImpl) sp.getClientAnchor();
        try
        {
          anchor.m_bDontMove = m_placement == ShapeAnchor.eFreeFloating;
          anchor.m_bDontSize = m_placement != ShapeAnchor.eMoveAndSize;
        }
        finally
        {
          sp.releaseClientAnchor();
        }
      }
      if (isDefineProp(ShapePropertiesFormat.ePrintObject) && sp.m_cd != null)
        ((ClientDataImpl) sp.m_cd).setPrint(m_bPrintObject);
    }

    @Override
    public void validateProperty(FormatBase.EProperty prop) throws com.f1j.util.InvalidArgumentException
    {
      // Only ShapePropertiesFormat properties are accepted.
      if (!(prop instanceof ShapePropertiesFormat.EProperty))
        throw new com.f1j.util.InvalidArgumentException();
    }

    @Override
    protected ShapePropertiesFormat createAPI()
    {
      return new API();
    }

    private class API extends FormatBaseImpl.API implements ShapePropertiesFormat
    {
      public ShapeAnchor.EPlacement getPlacementStyle()
      {
        return PropertiesFormatImpl.this.getPlacementStyle();
      }

      public void setPlacementStyle(ShapeAnchor.EPlacement placement)
      {
        PropertiesFormatImpl.this.setPlacementStyle(placement);
      }

      public boolean isPrintObject()
      {
        return PropertiesFormatImpl.this.isPrintObject();
      }

      public void setPrintObject(boolean bPrint)
      {
        PropertiesFormatImpl.this.setPrintObject(bPrint);
      }
    }
  }
}
