/*
 * A nesting-border intersection rule that holds a border style and colour for each of six edges
 * (top, left, bottom, right, inside horizontal, inside vertical), where a null style means that
 * edge is not defined. setCellFormat reads these from a CellFormat and getCellFormat rebuilds one;
 * the inner API class exposes both while holding the rule's lock. To apply the rule,
 * getRuleBuilders returns a vertical and a horizontal RuleBuilder. Each builder keeps its own
 * format copy with the other direction's edges cleared and sorts against other builders. For each
 * matched area it switches the outer and inside edges on or off from the section flags, then
 * stamps the format onto the sheet.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.Mutable;

public class BorderRuleImpl extends IntersectionRuleImpl {

  /**
   * Each style field is null when its edge was not defined in the format it was read from; the
   * matching colour is stored even then.
   */
  BorderStyleImpl m_topStyle = null;

  ColorImpl m_topColor;

  BorderStyleImpl m_leftStyle = null;

  ColorImpl m_leftColor;

  BorderStyleImpl m_bottomStyle = null;

  ColorImpl m_bottomColor;

  BorderStyleImpl m_rightStyle = null;

  ColorImpl m_rightColor;

  BorderStyleImpl m_insideHorizStyle = null;

  ColorImpl m_insideHorizColor;

  BorderStyleImpl m_insideVertStyle = null;

  ColorImpl m_insideVertColor;

  BorderRuleImpl(final MatrixRangeImpl matrixRange) {
    super(matrixRange);
  }

  BorderRuleImpl(final SectionImpl rowSection, final SectionImpl colSection) {
    super(rowSection, colSection);
  }

  /**
   * Copy constructor.
   */
  protected BorderRuleImpl(final BorderRuleImpl borderRule, final CopyInfo copyInfo) {
    super(borderRule, copyInfo);

    if (copyInfo.isUndo()) {}

  }

  public Mutable newInstance(final CopyInfo copyInfo) {
    return new BorderRuleImpl(this, copyInfo);
  }

  /**
   * The style and colour references are shared with the source rule rather than duplicated;
   * base-class state is copied afterwards.
   */
  public void copy(final Const other, final CopyInfo copyInfo) {
    final BorderRuleImpl rhs = (BorderRuleImpl) other;
    m_bottomColor = rhs.m_bottomColor;
    m_bottomStyle = rhs.m_bottomStyle;
    m_leftColor = rhs.m_leftColor;
    m_leftStyle = rhs.m_leftStyle;
    m_rightColor = rhs.m_rightColor;
    m_rightStyle = rhs.m_rightStyle;
    m_topColor = rhs.m_topColor;
    m_topStyle = rhs.m_topStyle;
    m_insideHorizColor = rhs.m_insideHorizColor;
    m_insideHorizStyle = rhs.m_insideHorizStyle;
    m_insideVertColor = rhs.m_insideVertColor;
    m_insideVertStyle = rhs.m_insideVertStyle;

    super.copy(other, copyInfo);
  }

  int getRuleType() {
    return 200;
  }

  /**
   * Builds a new CellFormat on every call, so callers may modify the result without changing this
   * rule.
   */
  CellFormat getCellFormat() {
    final CellFormat cellFormat = new CellFormat(getMatrixRange().getBook());
    cellFormat.setUndefinedAlwaysAllowed(true);
    final BorderFormatImpl borderFormat = cellFormat.getBorderFormat();

    initBorderFormat(borderFormat, BorderFormat.eBorderTop, m_topStyle, m_topColor);
    initBorderFormat(borderFormat, BorderFormat.eBorderLeft, m_leftStyle, m_leftColor);
    initBorderFormat(borderFormat, BorderFormat.eBorderBottom, m_bottomStyle, m_bottomColor);
    initBorderFormat(borderFormat, BorderFormat.eBorderRight, m_rightStyle, m_rightColor);
    initBorderFormat(borderFormat, BorderFormat.eBorderInsideHoriz, m_insideHorizStyle, m_insideHorizColor);
    initBorderFormat(borderFormat, BorderFormat.eBorderInsideVert, m_insideVertStyle, m_insideVertColor);

    return cellFormat;
  }

  /**
   * Every edge is marked as used. Style and colour are set only when a style exists, so an
   * undefined edge stays undefined in the built format.
   */
  private void initBorderFormat(final BorderFormatImpl borderFormat, final BorderFormat.EProperty prop,
      final BorderStyleImpl style, final ColorImpl color) {
    borderFormat.setUseProp(prop, true);
    if (style != null) {
      borderFormat.setStyle(prop, style);
      borderFormat.setBorderColor(prop, color);
    }
  }

  /**
   * Colours are read even for undefined edges, while convertStyle returns null for those edges.
   */
  void setCellFormat(final CellFormat cellFormat) {
    final BorderFormatImpl borderFormat = cellFormat.getBorderFormat();
    m_topStyle = convertStyle(borderFormat, BorderFormat.eBorderTop);
    m_topColor = borderFormat.getBorderColor(BorderFormat.eBorderTop);
    m_leftStyle = convertStyle(borderFormat, BorderFormat.eBorderLeft);
    m_leftColor = borderFormat.getBorderColor(BorderFormat.eBorderLeft);
    m_bottomStyle = convertStyle(borderFormat, BorderFormat.eBorderBottom);
    m_bottomColor = borderFormat.getBorderColor(BorderFormat.eBorderBottom);
    m_rightStyle = convertStyle(borderFormat, BorderFormat.eBorderRight);
    m_rightColor = borderFormat.getBorderColor(BorderFormat.eBorderRight);
    m_insideHorizStyle = convertStyle(borderFormat, BorderFormat.eBorderInsideHoriz);
    m_insideHorizColor = borderFormat.getBorderColor(BorderFormat.eBorderInsideHoriz);
    m_insideVertStyle = convertStyle(borderFormat, BorderFormat.eBorderInsideVert);
    m_insideVertColor = borderFormat.getBorderColor(BorderFormat.eBorderInsideVert);
  }

  /**
   * Returns null for an edge the format does not define, which is what getCellFormat and the
   * writer treat as an undefined edge.
   */
  private BorderStyleImpl convertStyle(final BorderFormatImpl borderFormat, final BorderFormat.EProperty prop) {
    if (borderFormat.isDefineProp(prop)) {
      return borderFormat.getStyle(prop);
    } else {
      return null;
    }
  }

  /**
   * Set only by createAPI; getBorderRuleAPI returns null until createAPI has run.
   */
  private API m_api;

  protected IntersectionRuleImpl.API createAPI() {
    return m_api = new API();
  }

  BorderRule getBorderRuleAPI() {
    return m_api;
  }

  /**
   * A null API gives null. Any non-null argument is cast to this class's API, so another
   * BorderRule implementation causes a ClassCastException.
   */
  static BorderRuleImpl fromAPI(final BorderRule api) {
    return ((api == null) ? null : ((BorderRuleImpl.API) api).getBorderRuleImpl());
  }

  protected class API extends IntersectionRuleImpl.API implements BorderRule {

    protected API() {
      super();
    }

    BorderRuleImpl getBorderRuleImpl() {
      return BorderRuleImpl.this;
    }

    public CellFormat getBorderFormat() {
      // The lock is released in finally, so an exception while building or reading the format
      // still releases it.
      getLock();
      try {
        return BorderRuleImpl.this.getCellFormat();
      } finally {
        releaseLock();
      }
    }

    public void setBorderFormat(final CellFormat cellFormat) {
      getLock();
      try {
        BorderRuleImpl.this.setCellFormat(cellFormat);
      } finally {
        releaseLock();
      }
    }
  }

  /**
   * Two builders are returned, vertical first, so vertical and horizontal borders are applied as
   * separate passes.
   */
  IntersectionRuleBuilder[] getRuleBuilders(final MatrixRangeBuilder matrixBuilder) {
    return new IntersectionRuleBuilder[] {new RuleBuilder(matrixBuilder, true),
        new RuleBuilder(matrixBuilder, false),};
  }

  private class RuleBuilder extends IntersectionRuleBuilder {
    private final boolean m_isVertical;

    private final boolean m_hasInsideBorder;

    private final CellFormat m_cellFormat;

    RuleBuilder(final MatrixRangeBuilder matrixBuilder, final boolean isVertical) {
      super(matrixBuilder, BorderRuleImpl.this);

      m_isVertical = isVertical;
      // Each builder gets its own fresh format from getCellFormat, so clearing edges here does not
      // affect the other builder or the rule.
      m_cellFormat = BorderRuleImpl.this.getCellFormat();
      final BorderFormatImpl borderFormat = m_cellFormat.getBorderFormat();

      // The vertical builder keeps only left, inside vertical and right; the horizontal builder
      // keeps only top, inside horizontal and bottom.
      if (m_isVertical) {
        // Clear horizontals.
        borderFormat.setDefineProp(BorderFormat.eBorderTop, false);
        borderFormat.setDefineProp(BorderFormat.eBorderInsideHoriz, false);
        borderFormat.setDefineProp(BorderFormat.eBorderBottom, false);
        // Read after the other direction's edges are cleared; it records whether this direction's
        // inside edge is defined.
        m_hasInsideBorder = borderFormat.isDefineProp(BorderFormat.eBorderInsideVert);
      } else // horizontal
      {
        // Clear verticals.
        borderFormat.setDefineProp(BorderFormat.eBorderLeft, false);
        borderFormat.setDefineProp(BorderFormat.eBorderInsideVert, false);
        borderFormat.setDefineProp(BorderFormat.eBorderRight, false);
        m_hasInsideBorder = borderFormat.isDefineProp(BorderFormat.eBorderInsideHoriz);
      }
    }

    /**
     * The primary sections are compared inside-out, and the secondary sections outside-in only
     * when the primary sections tie.
     */
    private int compareSections(SectionImpl section1A, SectionImpl section2A, SectionImpl section1B, SectionImpl section2B) {
      // Primary sections INSIDE_OUT, secondary sections OUTSIDE_IN.
      int result = section1A.compare(section2A, SectionImpl.COLLATE_INSIDE_OUT);
      if (result != 0) {
        return result;
      }

      return section1B.compare(section2B, SectionImpl.COLLATE_OUTSIDE_IN);
    }

    /**
     * The base comparison decides first. On a tie, vertical builders sort before horizontal ones,
     * and builders of the same direction compare by their primary and then secondary section.
     */
    public int compare(final Const other, final CollateInfo collateInfo) {
      int result = super.compare(other, collateInfo);
      if (result != 0) {
        return result;
      }

      // Assumes the other object is also a RuleBuilder; anything else causes a ClassCastException.
      final RuleBuilder rhs = (RuleBuilder) other;
      if (m_isVertical) {
        if (!rhs.m_isVertical) {
          // We are vertical, they must be horizontal, so we are less.
          return -1;
        }

        // Both vertical: compare columns first, then rows.
        return compareSections(BorderRuleImpl.this.getColSection(), rhs.getRule().getColSection(),
            BorderRuleImpl.this.getRowSection(), rhs.getRule().getRowSection());
      } else // we are horizontal.
      {
        if (rhs.m_isVertical) {
          // We are horizontal, they must be vertical, so we are greater.
          return 1;
        }

        // Both horizontal: compare rows first, then columns.
        return compareSections(BorderRuleImpl.this.getRowSection(), rhs.getRule().getRowSection(),
            BorderRuleImpl.this.getColSection(), rhs.getRule().getColSection());
      }
    }

    private SectionImpl getPrimarySection() {
      return m_isVertical ? BorderRuleImpl.this.getColSection() : BorderRuleImpl.this.getRowSection();
    }

    void build() {
      // The borders are at the beginning of the range if
      // there is more than one entry in the primary section, and
      // the primary section has inside borders defined.
      final int colPos = (getPrimarySection().getSize() == 1) ? 2 : (m_hasInsideBorder ? 0 : 2);
      final int rowPos = colPos; // insure that rows & cols have the same position.

      super.build(
          (short) (m_isVertical ? 3 : rowPos),
          (short) (m_isVertical ? colPos : 3));
    }

    /**
     * Flag bits map to start edge (1), inside edge (2) and end edge (4). For example, vertical
     * column flags 5 define left and right but not inside vertical. Only this builder's direction
     * is changed, since the other direction was cleared in the constructor.
     */
    void processIntersection(final TAreaConst tarea, final int iRowFlags, final int iColFlags) {
      final BorderFormatImpl borderFormat = m_cellFormat.getBorderFormat();

      if (m_isVertical) {
        borderFormat.setDefineProp(BorderFormat.eBorderLeft, (iColFlags & 1) != 0);
        borderFormat.setDefineProp(BorderFormat.eBorderInsideVert, (iColFlags & 2) != 0);
        borderFormat.setDefineProp(BorderFormat.eBorderRight, (iColFlags & 4) != 0);
      } else {

        borderFormat.setDefineProp(BorderFormat.eBorderTop, (iRowFlags & 1) != 0);
        borderFormat.setDefineProp(BorderFormat.eBorderInsideHoriz, (iRowFlags & 2) != 0);
        borderFormat.setDefineProp(BorderFormat.eBorderBottom, (iRowFlags & 4) != 0);
      }

      // The checked F1Exception is wrapped in the unchecked F1InternalError, because this method
      // declares no exceptions.
      try {
        m_cellFormat.setCellFormats(getMatrixRangeBuilder().getMatrixSheet().getSheet(), tarea);
      } catch (final F1Exception e) {
        throw new F1InternalError(e);
      }
    }

  }
}
