/*
 * Holds one drawing format as five sub-formats, each built around this object as its FormatHolder.
 * Theme, color scheme, palette, group and compatibility mode all come from the owning
 * DrawingGroupImpl. The get methods read settings from shapes into the sub-formats. The put
 * methods write them onto shapes: the last shape goes through put and each earlier one through
 * add.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ShareableImpl;

public abstract class FormatImpl<T extends FormatImpl<T>>
                extends ShareableImpl<T>
    implements FormatHolder<T>, Format
{
  /*-------------------------------------------------------------------------
  | Members
  -------------------------------------------------------------------------*/

  private DrawingGroupImpl   m_dgg;

  /**
   * Field initializers run before the constructor body, so m_dgg is still null while these
   * sub-formats are being constructed.
   */
  private FillFormatImpl.Final      m_fill = new FillFormatImpl.Final(this);
  private LineFormatImpl.Final      m_line = new LineFormatImpl.Final(this);
  private PlacementFormatImpl.Final    m_placement = new PlacementFormatImpl.Final(this);
  private PictureFormatImpl.Final   m_picture = new PictureFormatImpl.Final(this);
  private TextboxFormatImpl.Final   m_textbox = new TextboxFormatImpl.Final(this);

  /*-------------------------------------------------------------------------
  | Constructor
  -------------------------------------------------------------------------*/

  public   FormatImpl(DrawingGroupImpl dgg)
  {
    m_dgg = dgg;
  }

  /**
   * A plain cast: a Format not implemented by FormatImpl throws ClassCastException, and null comes
   * back as null.
   */
  public static FormatImpl fromAPI(Format api)
  {
    return (FormatImpl)api;
  }

  /*-------------------------------------------------------------------------
  | Get Sub-Formats
  -------------------------------------------------------------------------*/

  public FillFormatImpl.Final     getFillFormat()      { return m_fill; }
  public LineFormatImpl.Final     getLineFormat()      { return m_line; }
  public PlacementFormatImpl.Final   getPlacementFormat()     { return m_placement; }
  public PictureFormatImpl.Final  getPictureFormat()    { return m_picture; }
  public TextboxFormatImpl.Final  getTextboxFormat()    { return m_textbox; }

  /*-------------------------------------------------------------------------
  | Format implementation
  -------------------------------------------------------------------------*/

  @Override
  public Group    getGroup()        { return m_dgg.getGroup(); }

  @Override
  public PaletteImpl getPalette()      { return m_dgg.m_client.getPalette(); }

  @Override
  public FillFormat   fill()      { return m_fill.getAPI(); }

  /**
   * For a group, children are read from last to first, recursing into nested groups, and only
   * placement is read from the group itself; any other shape feeds all five sub-formats. The shape
   * is invalidated in both cases.
   */
  public void      get(ShapeImpl sp) {
    if(sp.isGroup()) {
      GroupShapeImpl gsp = (GroupShapeImpl) sp;
      for(int i = gsp.getShapeCount(); i-- > 0; )
        get(gsp.getShapeImpl(i));
      m_placement      .get(sp);
    }
    else {
      m_fill      .get(sp);
      m_line      .get(sp);
      m_placement      .get(sp);
      m_picture   .get(sp);
      m_textbox   .get(sp);
    }
    sp.invalidate();
  }

  /**
   * Reads each shape from the highest index down; an empty range reads nothing.
   */
  void      get(ShapeRangeImpl sr) {
    for(int i = sr.getSize();i-->0;)
      get(sr.m_shapes[i]);
  }

  @Override
  public LineFormat line()     { return m_line.getAPI(); }

  @Override
  public PictureFormat    picture()   { return m_picture.getAPI(); }

  @Override
  public PlacementFormat    placement()   { return m_placement.getAPI(); }

  @Override
  public TextboxFormat    textbox()   { return m_textbox.getAPI(); }

  public void      put(ShapeImpl sp) throws F1Exception
  {
    if(sp.isGroup()) {
      GroupShapeImpl gsp = (GroupShapeImpl) sp;
      int last = gsp.getShapeCount();
      // A group must have at least one child.
      assert last > 0;
      // Placement is written from the group first; then the last child goes through put and the
      // rest, from next-to-last to first, through add, so three children give put(child 2),
      // add(child 1), add(child 0).
      m_placement.put (sp);
      put (gsp.getShapeImpl(--last));
      while(last-- > 0)
        add(gsp.getShapeImpl(last));
    }
    else {
      m_fill     .put(sp);
      m_line     .put(sp);
      m_placement     .put(sp);
      m_picture  .put(sp);
      m_textbox  .put(sp);
    }
  }

  /**
   * Passes the shape to all five sub-formats' add, with no separate group handling.
   */
  public void      add(ShapeImpl sp) throws F1Exception {
    m_fill    .add(sp);
    m_line    .add(sp);
    m_placement    .add(sp);
    m_picture .add(sp);
    m_textbox .add(sp);
  }

  /**
   * Same split for a range: with size 3, shapes[2] goes through put, then shapes[1] and shapes[0]
   * through add. The assert rules out an empty range, which would index shapes[-1].
   */
  void      put(ShapeRangeImpl sr) throws F1Exception {
    int last = sr.getSize();
    assert last > 0;
    put(sr.m_shapes[--last]);
    while(last-- > 0)
      add(sr.m_shapes[last]);
  }

  //---------------------------------------------------------------------------
  // FormatHolder implementation
  //---------------------------------------------------------------------------

  @Override
  public DrawingGroupImpl   getDrawingGroup() { return m_dgg; }

  @Override
  public ThemeImpl          getTheme()        { return m_dgg.getTheme(); }

  @Override
  public ColorSchemeImpl    getColorScheme()  { return m_dgg.getColorScheme(); }

  @Override
  public CompatibilityMode  getCompatibilityMode()
  {
    return m_dgg.m_client.getCompatibilityMode();
  }

////////////////////////////////////////
// Final
////////////////////////////////////////

   public static class Final extends FormatImpl<Final>
   {
       /**
        * Concrete format that fixes the self-type parameter to Final.
        */
       public Final(DrawingGroupImpl dgg) { super(dgg); }
   }
   
}
