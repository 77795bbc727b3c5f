/*
 * Edits a font format in a Swing chooser panel: name, point size, text color, bold, italic,
 * strikeout and underline, plus an auto-scale checkbox. initLayout fetches the controls from the
 * resource manager, picks a name model (typefaces for drawing font formats, plain names otherwise)
 * and fills the name and size lists. setFormat loads a format into the controls, and getFormat
 * writes them back, marking fields undefined when a control is blank or indeterminate. getF1JFont
 * and _setF1JFont do the same against a concrete Font, filling gaps from a default font, and
 * paintSample draws sample text with that result. Document and list listeners keep fields and
 * lists in step, with m_bInUpdate stopping re-entry; initLayout must run before the rest, since it
 * creates the controls and model they use.
 */
package com.f1j.swing.tools;

import com.f1j.drawing.paint.Typeface;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.paint.FontFormat;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.common.DC;
import com.f1j.util.CharBuffer;
import com.f1j.util.ComparableComparator;
import com.f1j.util.Debug;
import com.f1j.util.Locale;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

public class FontChooser<T extends FontFormat> extends BaseChooser {
  /**
   * Decides the name model through isDrawingFont; a null type gives the basic string model.
   */
  private final Class                  m_fontFormatType;
  private final ColorPickerLayout m_colorPickerLayout;

  /**
   * Bitmask of the kShow constants, read only by initCtrls to hide control groups.
   */
  private final int                m_flags;

  /**
   * Set to three-state mode in setFormat and exposed through getAutoScale, but not read by
   * getFormat or getF1JFont.
   */
  private CheckBox                 m_chkAutoScale;
  
  private CheckBox                 m_chkBold;
  private CheckBox                 m_chkItalic;
  private CheckBox                 m_chkStrikeout;
  private CheckBox                 m_chkUnderline;

  /**
   * Editable font name; it mirrors the name list's selection and, when typed into, drives that
   * selection through update().
   */
  private javax.swing.JTextField   m_edtFont;
  /**
   * Standard point sizes as strings, plus at most one temporary entry tracked by
   * m_strRemoveFontSize.
   */
  private ScrollList<String>            m_lstSize;
  private NumberTextField          m_edtSize;

  private ColorPicker2            m_colorPicker;

  /**
   * Reused on each paint, so paintSample allocates no new bounds.
   */
  private Rectangle                m_sampleRect;
  private CharBuffer               m_sampleText;

  /**
   * Default font built in initLayout; it seeds the controls and supplies every value getF1JFont
   * cannot take from a defined control.
   */
  private Font                     m_fntDef;
  
  /**
   * The template only supplies its class and color picker layout; the instance itself is not kept.
   */
  public FontChooser(final T formatTemplate, final Container parent, final int flags) {
    this(formatTemplate.getClass(), formatTemplate.getTextColorPickerLayout(), parent, flags);
  }
  
  public FontChooser(final Class fontFormatType, final ColorPickerLayout colorPickerLayout, final Container parent, final int flags) {
    super(parent, 1073741897, 1073741897);
    m_fontFormatType    = fontFormatType;
    m_colorPickerLayout = colorPickerLayout;
    m_flags             = flags;
  }

  /**
   * True only for the drawing FontFormat type or its subtypes; a null type counts as false.
   */
  private boolean isDrawingFont() {
    return m_fontFormatType != null && com.f1j.drawing.paint.FontFormat.class.isAssignableFrom(m_fontFormatType);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.f1j.swing.tools.BaseChooser#initLayout()
   */
  @Override
  public void initLayout() {
    super.initLayout();
    DialogResourceManager manager = getResourceManager();

    m_fntDef = new Font(getGroup(), Locale.getUIFont(getAdapter().getUILocale()), 200, false, false);

    getSample().setSampleDimensions(100, 80);
    m_sampleText = new CharBuffer(manager.getRscString(1073741898));
    m_sampleRect = new Rectangle();

    // The model must exist before initCtrls and fillFontLists, which both reach its font list.
    this.m_fontModel = this.isDrawingFont() ? new ThemeFontModel() : new BasicFontModel();

    m_lstSize = manager.getScrollList(java.lang.String.class, 1073872946);

    m_edtFont = manager.getJTextField(1073872942);
    // Both text fields route insertions and removals to update(), which syncs the matching list.
    m_edtFont.getDocument().addDocumentListener(this);
    
    m_edtSize = (NumberTextField) manager.getCtl(1073872945);
    m_edtSize.getDocument().addDocumentListener(this);
    m_edtSize.setColumns(6);
    
    m_chkAutoScale = manager.getCheckBox(1073872952);
    
    m_chkBold = manager.getCheckBox(1073872948);
    m_chkItalic = manager.getCheckBox(1073872949);
    m_chkUnderline = manager.getCheckBox(1073872951);
    m_chkStrikeout = manager.getCheckBox(1073872950);
    // Runs after every control is fetched, because it hides some of them according to m_flags.
    initCtrls();

    // With no format, the theme model empties its list while the basic model lists the adapter's
    // fonts; _setF1JFont then loads the default font into the controls.
    fillFontLists(null);
    this._setF1JFont(m_fntDef);
  }
  
  @Override
  public JComponent createCustomControl(final RscDialog rscControl) {
    final JComponent result;
    switch(rscControl.m_nID) {
    case 1073872954:
      // Starts at the layout's default color; non-opaque so the panel background shows through.
      m_colorPicker = new ColorPicker2(this.getGroup(), m_colorPickerLayout, m_colorPickerLayout.getDefaultColor(), false);
      m_colorPicker.setOpaque(false);
      result = m_colorPicker;
      break;
    default:
      result = super.createCustomControl(rscControl);
      break;
    }
    return result;
  }
  
  /**
   * Copies control state into ff. The name comes from the model's selection when there is one,
   * else from the edit field, and a blank field clears both name and theme font. A blank size
   * marks the size undefined. When the picker has no color, ff's color is left as it was. The
   * model also caches ff as its template.
   */
  public void getFormat(final T ff) throws Throwable {
    if (!m_fontModel.getFormat(ff)) {
      final String str = m_edtFont.getText();
      if (str != null && str.length() >= 1) {
        ff.setName(str);
      } else {
        ff.setUndefined(FontFormat.eName);
        ff.setUndefined(com.f1j.drawing.paint.FontFormat.eThemeFont);
      }
    }

    final String str = m_edtSize.getText();
    if (str != null && str.length() >= 1) {
      // The size field is taken as points, possibly fractional.
      ff.setSizePoints(m_edtSize.getDouble());
    } else {
      ff.setUndefined(FontFormat.eSize);
    }

    if (m_colorPicker.isColorDefined()) {
      ff.setTextColor(m_colorPicker.getColor());
    }

    if (m_chkBold.isDefined()) {
      ff.setBold(m_chkBold.isSelected());
    } else {
      ff.setUndefined(FontFormat.eBold);
    }

    if (m_chkItalic.isDefined()) {
      ff.setItalic(m_chkItalic.isSelected());
    } else {
      ff.setUndefined(FontFormat.eItalic);
    }

    if (m_chkStrikeout.isDefined()) {
      ff.setStrikethrough(m_chkStrikeout.isSelected());
    } else {
      ff.setUndefined(FontFormat.eStrikethrough);
    }

    if (m_chkUnderline.isDefined()) {
      // Only single or no underline can be produced here.
      ff.setUnderline(m_chkUnderline.isSelected() ?  FontFormat.eUnderlineSingle : FontFormat.eUnderlineNone);
    } else {
      ff.setUndefined(FontFormat.eUnderline);
    }
  }

  /**
   * BasicFontModel or ThemeFontModel, chosen once in initLayout.
   */
  private FontChooser<T>.AbstractFontModel<?> m_fontModel;

  public CheckBox getAutoScale() {
    return m_chkAutoScale;
  }
  
  /**
   * Lists are filled first, since the theme model needs the format to list its typefaces. An
   * undefined style gets state 2 with three-state forced on even when bThreeState is false, so it
   * stays apart from checked and unchecked. Controls for fields the format does not use are
   * disabled. Exceptions are swallowed, and updateCtrls always runs.
   */
  public void setFormat(final T fontFormat, final boolean bThreeState) {
    try {
      /* This populates the font lists in the ctrls. */
      fillFontLists(fontFormat);

      m_chkBold.set3State(bThreeState);
      m_chkAutoScale.set3State(bThreeState);
      m_chkItalic.set3State(bThreeState);
      m_chkStrikeout.set3State(bThreeState);
      m_chkUnderline.set3State(bThreeState);

      final FontChooser<T>.AbstractFontModel<?> fontModel = m_fontModel;
      final FontFormat ff = fontFormat;
      fontModel.setFormat(fontFormat);
      // Reads the list rather than the format, so a spoofed entry added by setSelectedFont shows
      // here too.
      Object oFontFmt = m_fontModel.m_fontList.getSelectedItem();
      m_edtFont.setText(oFontFmt == null ? null : oFontFmt.toString());

      // -1 tells setFontSize to leave the size field empty.
      setFontSize(ff.isUndefined(FontFormat.eSize) ? -1 : ff.getSizeTwips());

      if (ff.isUndefined(FontFormat.eBold)) {
        m_chkBold.setState(2);
        m_chkBold.set3State(true);
      } else {
        m_chkBold.setSelected(ff.isBold());
      }

      if (ff.isUndefined(FontFormat.eItalic)) {
        m_chkItalic.setState(2);
        m_chkItalic.set3State(true);
      } else {
        m_chkItalic.setSelected(ff.isItalic());
      }

      if (ff.isUndefined(FontFormat.eStrikethrough)) {
        m_chkStrikeout.setState(2);
        m_chkStrikeout.set3State(true);
      } else {
        m_chkStrikeout.setSelected(ff.isStrikethrough());
      }

      if (ff.isUndefined(FontFormat.eUnderline)) {
        m_chkUnderline.setState(2);
        m_chkUnderline.set3State(true);
      } else {
        m_chkUnderline.setSelected(ff.getUnderline() != FontFormat.eUnderlineNone);
      }

      if (ff.isUndefined(FontFormat.eColor)) {
        m_colorPicker.setColorUndefined();
      } else {
        m_colorPicker.setColor(ff.getTextColor());
      }

      m_chkBold.setEnabled(ff.isUsed(FontFormat.eBold));
      m_chkItalic.setEnabled(ff.isUsed(FontFormat.eItalic));
      m_chkStrikeout.setEnabled(ff.isUsed(FontFormat.eStrikethrough));
      m_chkUnderline.setEnabled(ff.isUsed(FontFormat.eUnderline));
      m_fontModel.m_fontList.setEnabled(ff.isUsed(FontFormat.eName));
      m_edtFont.setEnabled(ff.isUsed(FontFormat.eName));
      m_lstSize.setEnabled(ff.isUsed(FontFormat.eSize));
      m_edtSize.setEnabled(ff.isUsed(FontFormat.eSize));
      m_colorPicker.setEnabled(ff.isUsed(FontFormat.eColor));

    } catch (Throwable th) {
      // The trace call runs only when assertions are enabled.
      assert Debug.printStackTrace(th);
    }

    updateCtrls();
  }

  /**
   * Fills fntRet from the controls and returns false if any part came from m_fntDef. The name
   * comes from the model's selection, then the edit field, then the default name.
   */
  public boolean getF1JFont(final Font fntRet) throws Throwable {
    boolean bRet = true;
    int sizeTwips;
    OfficeColor apiColor;
    boolean isBold, isItalic, isUnderline, isStrikeout;
    String str;
    str = m_fontModel.getSelectedFontName();
    if (str == null) {
      str = m_edtFont.getText();
    }
    if (str == null || str.length() < 1) {
      str = this.m_fntDef.getName();
      bRet = false;
    }
    
    String sizeStr;
    if ((sizeStr = m_edtSize.getText()) != null && sizeStr.length() > 0) {
      // Points to twips rounded half up: 10.53 gives 210.6 + 0.5 = 211.1, cast to 211.
      sizeTwips = (int) (m_edtSize.getDouble() * 20.0 + .5);
    } else {
      sizeTwips = m_fntDef.getHeightTwips();
      bRet = false;
    }

    // The default color is converted through the layout's palette source and replaced by the
    // picker's color when that one is defined.
    apiColor = m_fntDef.getColor().getAPI(ColorPickerLayoutImpl.fromAPI(m_colorPickerLayout).getPaletteSource());
    
    if (m_colorPicker.isColorDefined()) {
      apiColor = m_colorPicker.getColor();
    } else {
      bRet = false;
    }

    isBold = m_fntDef.isBold();
    if (m_chkBold.isDefined()) {
      isBold = m_chkBold.isSelected();
    } else {
      bRet = false;
    }

    isItalic = m_fntDef.isItalic();
    if (m_chkItalic.isDefined()) {
      isItalic = m_chkItalic.isSelected();
    } else {
      bRet = false;
    }

    isStrikeout = m_fntDef.isStrikeout();
    if (m_chkStrikeout.isDefined()) {
      isStrikeout = m_chkStrikeout.isSelected();
    } else {
      bRet = false;
    }

    isUnderline = m_fntDef.isUnderline();
    if (m_chkUnderline.isDefined()) {
      isUnderline = m_chkUnderline.isSelected();
    } else {
      bRet = false;
    }

    fntRet.setFont(sizeTwips, isBold, isItalic, isUnderline ? UnderlineStyle.SINGLE
        : UnderlineStyle.NONE, isStrikeout, false, false,
        ColorImpl.fromAPI(apiColor), str);

    return bRet;
  }

  /**
   * Throws DialogDataException instead of returning a font that was partly filled from defaults.
   */
  public Font getF1JFont() throws Throwable {
    final Font fntRet = new Font(getGroup());
    if (!getF1JFont(fntRet)) {
      throw new DialogDataException(this, Resources.class, 1073741864);
    }
    return fntRet;
  }

  public final void setF1JFont(Font f) {
    this._setF1JFont(f);
  }
  
  /**
   * Unlike setFormat, every checkbox and the color are set as defined and no control is enabled or
   * disabled. The null template means ThemeFontModel cannot spoof an unlisted name, so that name
   * leaves nothing selected. Setting the edit field fires update(), which again selects by the
   * typed text.
   */
  public void _setF1JFont(final Font fntSrc) {
    int sizeTwips;
    String str;
    boolean isBold, isItalic, isUnderline, isStrikeout;

    str = fntSrc.getName();
    m_fontModel.setSelectedFont(null, str);
    m_edtFont.setText(str == null ? "" : str);
    
    sizeTwips = fntSrc.getHeightTwips();
    setFontSize(sizeTwips);

    isBold = fntSrc.isBold();
    m_chkBold.setSelected(isBold);

    isItalic = fntSrc.isItalic();
    m_chkItalic.setSelected(isItalic);

    isStrikeout = fntSrc.isStrikeout();
    m_chkStrikeout.setSelected(isStrikeout);

    isUnderline = fntSrc.isUnderline();
    m_chkUnderline.setSelected(isUnderline);

    ColorImpl c = fntSrc.getColor();
    m_colorPicker.setColor(c.getAPI(ColorPickerLayoutImpl.fromAPI(m_colorPickerLayout).getPaletteSource()));

    updateCtrls();
  }
  
  /**
   * A size string added to the size list because it was not among the standard sizes, removed once
   * another size is shown.
   */
  private String m_strRemoveFontSize = null;

  /**
   * Twips become a point string: 240 gives "12" because 240 % 20 == 0, while 210 gives "10.5". A
   * size missing from the list is added and remembered so a later call can remove it.
   */
  private void setFontSize(int sizeTwips) {
    int pos;
    String fsize = null;

    if (sizeTwips != -1) {
      double rsize = ((double) sizeTwips) / 20.0;
      if (sizeTwips % 20 == 0) { /* It is an integer point size */
        fsize = Integer.toString((int) rsize);
      } else {
        fsize = Double.toString(rsize);
      }
    }
    if (m_strRemoveFontSize != null) {
      // Showing the same non-standard size again keeps its entry instead of removing and re-adding
      // it.
      if (fsize == null || !m_strRemoveFontSize.equals(fsize)) {
        if ((pos = m_lstSize.getItemPos(m_strRemoveFontSize)) >= 0) {
          m_lstSize.removeItemAt(pos);
        }
        m_strRemoveFontSize = null;
      }
    }
    m_edtSize.setText(fsize == null ? "" : fsize);
    // A failed selection means the size is not listed, so it is added as the temporary entry.
    if (!m_lstSize.setSelectedItem(fsize)) {

      m_strRemoveFontSize = fsize;
      m_lstSize.addItem(fsize);
      m_lstSize.setSelectedItem(fsize);
    }
  }

  @Override
  public void actionPerformed(final ActionEvent ae) {
    // List selections are copied into the edit fields only outside update(), which sets selections
    // from typed text; copying back then would rewrite the field being edited while its document
    // is notifying.
    if (!m_bInUpdate) {
      if (ae.getSource() == m_lstSize.getList()) {
        m_edtSize.setText(m_lstSize.getSelectedItem());
      } else if(ae.getSource() == m_fontModel.m_fontList.getList()) {
        final Object oFontFmt = m_fontModel.m_fontList.getSelectedItem(); //can't cast String to T
        m_edtFont.setText(oFontFmt == null ? null : oFontFmt.toString());
      }
    }
    // Both run for every event, including those skipped above.
    updateCtrls();
    setModified(true);
  }

  @Override
  public void valueChanged(final ListSelectionEvent lse) {
    // Ignored while hidden, so selection changes made during setup do not mark the chooser
    // modified.
    if (this.isShowing() && !m_bInUpdate) {
      actionPerformed(new ActionEvent(lse.getSource(), ActionEvent.ACTION_PERFORMED, "fontChanged"));
    }
  }

  /**
   * Caches a non-null format in the model, then lists 16 sizes: 8 to 12, 14 to 28 in steps of 2,
   * then 36, 48 and 72. setItems replaces the size list, so a temporary size is dropped while
   * m_strRemoveFontSize still names it; the next setFontSize finds no position and removes
   * nothing.
   */
  private void fillFontLists(T fontFmt) {
    m_fontModel.fillFontNameList(fontFmt);
    /*
     * Fill in the sizes.
     */
    Vector<String> sizeVec = new Vector<String>(16);
    for (int i = 8; i <= 12; i++) {
      sizeVec.addElement(Integer.toString(i));
    }
    for (int i = 14; i <= 28; i += 2) {
      sizeVec.addElement(Integer.toString(i));
    }
    sizeVec.addElement("36");
    sizeVec.addElement("48");
    sizeVec.addElement("72");

    m_lstSize.setItems(sizeVec);
  }

  public static final int kShowStyles    = 0x0001;
  public static final int kShowColor     = 0x0002;
  public static final int kShowName      = 0x0004;
  public static final int kShowSize      = 0x0008;
  public static final int kShowAutoScale = 0x0010;
  /**
   * Sets every bit in the low 16, including bits no flag defines.
   */
  public static final int kShowAll       = 0xFFFF;    /* All Styles and colors */
    
  /**
   * Hides each control group whose bit is clear in m_flags; with styles hidden, both lists show 8
   * rows to use the freed space.
   */
  private void initCtrls() {
    DialogResourceManager manager = getResourceManager();
    if ((m_flags & kShowStyles) == 0) {
      ContentMarginPanel grpCtrl = manager.getTitlePanel(1073872947);
      grpCtrl.setVisible(false);
      m_fontModel.m_fontList.getList().setVisibleRowCount(8);
      m_lstSize.getList().setVisibleRowCount(8);
    }

    if ((m_flags & kShowColor) == 0) {
      javax.swing.JPanel grpCtrl = manager.getJPanel(1073872933);
      grpCtrl.setVisible(false);
    }

    if ((m_flags & kShowName) == 0) {
      m_fontModel.m_fontList.setVisible(false);
      m_edtFont.setVisible(false);
      ContentMarginPanel grpCtrl = manager.getTitlePanel(1073872941);
      grpCtrl.setVisible(false);
    }

    if ((m_flags & kShowSize) == 0) {
      m_lstSize.setVisible(false);
      m_edtSize.setVisible(false);
      ContentMarginPanel grpCtrl = manager.getTitlePanel(1073872944);
      grpCtrl.setVisible(false);
    }
    
    if((m_flags & kShowAutoScale) == 0) {
      m_chkAutoScale.setVisible(false);
    }
       
  }
  
  /**
   * Created lazily on the first paint and reused afterwards.
   */
  private Font m_tmpFont;
  /*
   * (non-Javadoc)
   * 
   * @see com.f1j.swing.tools.BaseChooser#paintSample(java.awt.Graphics)
   */
  @Override
  protected void paintSample(Graphics g) {
    try {
      if (m_tmpFont == null) {
        m_tmpFont = new Font(this.getGroup());
      }
      // The result is ignored; undefined parts are drawn with the default font's values.
      getF1JFont(m_tmpFont);

      DC dc = getAdapter().getDC(getSample(), g, getAdapter(), false);
      dc.setFont(m_tmpFont);
      dc.setTextColor(m_tmpFont.getColor());

      Dimension dim = getSample().getSize();
      // With the 100 by 80 sample this gives x 5, y 15, width 90, height 60, leaving 5 pixels at
      // the right and bottom.
      m_sampleRect.setBounds(5, 15, dim.width - 10, dim.height - 20);
      dc.drawText(m_sampleText, m_sampleRect, 1186L);
      getAdapter().release(dc);
    } catch (Throwable th) {
      assert Debug.printStackTrace(th);
    }
  }

  /**
   * Re-entry flag shared by update(), actionPerformed and valueChanged.
   */
  private boolean m_bInUpdate = false;
  /**
   * A typed name selects the matching list entry without adding a spoof entry, and a typed size
   * selects the matching size; the flag keeps the list events raised here from writing back into
   * the fields.
   */
  private void update(DocumentEvent ev) {
    if (!m_bInUpdate) {
      m_bInUpdate = true;
      if(ev.getDocument() == m_edtFont.getDocument()) {
        m_fontModel.setFontNameEntry(m_edtFont.getText());
      } else if(ev.getDocument() == m_edtSize.getDocument()) {
        m_lstSize.setSelectedItem(m_edtSize.getText());
      }
      updateCtrls();
      setModified(true);
      m_bInUpdate = false;
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
   */
  @Override
  public void insertUpdate(DocumentEvent ev) {
    update(ev);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
   */
  @Override
  public void removeUpdate(DocumentEvent ev) {
    // Removals follow the same path as insertions, so deleting text also resyncs the lists.
    update(ev);
  }

  /**
   * Owns the font name list, whose items are names (String) or typefaces, remembers the last
   * non-null format as a template, and keeps at most one spoofed entry for a name that is not
   * listed.
   */
  private abstract class AbstractFontModel<E> {
    protected final ScrollList<E> m_fontList;
    private E                      m_spoofFont = null;

    protected AbstractFontModel(final Class<E> itemType) {
      // Both models use the same list resource; initLayout creates only one model.
      m_fontList = getResourceManager().getScrollList(itemType, 1073872943);
    }

    private T m_cachedFormat = null;

    /**
     * A non-null format replaces the cache and is returned; null returns the cached format, which
     * is null until a format has been passed in.
     */
    private T checkCachedFormat(final T fontFormat) {
      final T cachedFormat;
      if(fontFormat == null) {
        cachedFormat = m_cachedFormat;
      } else {
        m_cachedFormat = fontFormat;
        cachedFormat = fontFormat;
      }
      return cachedFormat;
    }

    final void fillFontNameList(final T ff) {
      this._fillFontNameList(checkCachedFormat(ff));
    }
    
    protected abstract void _fillFontNameList(final T ff);
    
    /**
     * False when nothing is selected, which makes the chooser's getFormat fall back to the edit
     * field.
     */
    final boolean getFormat(final T fontFormat) {
      final T f = this.checkCachedFormat(fontFormat);
      final E font = m_fontList.getSelectedItem();
      return (font != null) && putFontItemInFormat(f, font);
    }
    
    /**
     * When no item can be taken from the format but its name is defined, selection goes by name
     * and may add a spoofed entry; otherwise the item, or null, is selected directly.
     */
    final void setFormat(final T fontFormat) {
      final T f = this.checkCachedFormat(fontFormat);

      final E font = this.getFontItemFromFormat(f);
      if (font == null && !f.isUndefined(FontFormat.eName)) {
        this.setSelectedFont(f, f.getName());
      } else {
        m_fontList.setSelectedItem(font);
      }
    }
    
    protected abstract E getFontItemFromFormat(final T fontFormat);
    
    protected abstract boolean putFontItemInFormat(final T fontFormat, final E font);
    protected abstract String getSelectedFontName();
    
    protected abstract E makeSpoofFont(final T formatTemplate_unused, final String fontName);

    final void setFontNameEntry(final String fontName) {
      // Selects whatever index the search returns; unlike setSelectedFont it never adds an entry.
      m_fontList.setSelectedIndex(m_fontList.findItemByString(fontName, true));
    }
    
    /**
     * Keeps at most one spoofed entry in the list, and only while its name still matches. Names
     * are compared in lower case, while a spoofed entry keeps the name as given. If
     * nothing matches and no spoof entry can be made, index stays -1 and the selection is cleared.
     */
    final void setSelectedFont(final T formatTemplate, final String fontName) {
      final String fontNameLC0 = (fontName == null ? null : fontName.toLowerCase());
      if (m_spoofFont != null) {
        if (fontNameLC0 == null || !m_spoofFont.toString().toLowerCase().equals(fontNameLC0)) {
          final int iRemove = m_fontList.getItemPos(m_spoofFont);
          if (iRemove >= 0) {
            m_fontList.removeItemAt(iRemove);
          }
          m_spoofFont = null;
        }
      }
      
      // Searches with the lower-cased name, while a spoof entry is built from the name as given.
      int index = m_fontList.findItemByString(fontNameLC0, true);
      // a name missing from the list is added as a spoofed entry so it can be selected
      if (index < 0 && fontNameLC0 != null) {
        // makeSpoofFont receives the caller's template rather than the cached format, so
        // ThemeFontModel gets null from _setF1JFont.
        this.m_spoofFont = this.makeSpoofFont(formatTemplate, fontName);
        if (this.m_spoofFont != null) {
          assert m_fontList.findItem(m_spoofFont) < 0;
          m_fontList.addItem(this.m_spoofFont);
          index = m_fontList.findItem(this.m_spoofFont);
        }
      }

      m_fontList.setSelectedIndex(index);

    }
  }

  /**
   * Items are plain font names, and the spoof entry is the name itself, so an unlisted name is
   * always added.
   */
  private class BasicFontModel extends AbstractFontModel<String> {
    BasicFontModel() {
      super(java.lang.String.class);
    }
    
    @Override
    protected void _fillFontNameList(final T fontFormat_unused) {
      String docFont;
      // The list is sorted and then filled with the adapter's available fonts.
      m_fontList.setSorted(true, true, FontChooser.this.getGroup());
      m_fontList.setItems(FontChooser.this.getAdapter().getAvailableFonts());

      // make sure the serif and sans-serif document fonts are listed
      docFont = Locale.getDocFontSerif(FontChooser.this.getGroup().getUILocale());
      // Two passes: the first checks the locale's serif document font, and the second checks the
      // sans-serif one, assigned at the end of the first pass.
      for (int i = 0; i < 2; i++) {
        if (m_fontList.findItem(docFont) < 0) {
          m_fontList.addItem(docFont);
        }
        docFont = Locale.getDocFontSansSerif(FontChooser.this.getGroup().getUILocale());
      }
    }
 
    @Override
    protected boolean putFontItemInFormat(final T format, final String fontName) {
      format.setName(fontName);
      return true;
    }
    
    @Override
    protected String getFontItemFromFormat(final T fontFormat) {
      // Null only when the name is undefined, so setFormat then selects null.
      return fontFormat.isUndefined(FontFormat.eName) ? null : fontFormat.getName();
    }
    
    @Override
    protected String makeSpoofFont(final T lol_unused, final String fontName) {
      return fontName;
    }
    
    @Override
    protected String getSelectedFontName() {
      return m_fontList.getSelectedItem();
    }
  }
  
  /**
   * Items are Typeface objects offered by the drawing format itself; with no format, the list is
   * emptied.
   */
  private class ThemeFontModel extends AbstractFontModel<Typeface> {
    ThemeFontModel() {
      super(Typeface.class);
      assert FontChooser.this.isDrawingFont();
    }
    
    @Override
    protected void _fillFontNameList(final T fontFormat) {
      m_fontList.setComparator(new ComparableComparator<Typeface>());
      if(fontFormat == null) {
        m_fontList.removeAllItems();
      } else {
        m_fontList.setItems(((com.f1j.drawing.paint.FontFormat)fontFormat).getAvailableTypefaces());
      }
    }
 
    @Override
    protected boolean putFontItemInFormat(final T format, final Typeface font) {
      ((com.f1j.drawing.paint.FontFormat)format).setTypeface(font);
      return true;
    }
    
    @Override
    protected Typeface getFontItemFromFormat(final T fontFormat) {
      // Null when either the name or the theme font is undefined, which makes setFormat fall back
      // to selecting by name.
      return (fontFormat.isUndefined(FontFormat.eName) || fontFormat.isUndefined(com.f1j.drawing.paint.FontFormat.eThemeFont)) ? null : ((com.f1j.drawing.paint.FontFormat)fontFormat).getTypeface();
    }
    
    @Override
    protected Typeface makeSpoofFont(final T cachedFormat, final String fontName) {
      // Uses the template passed to setSelectedFont; without one, no spoof entry is made.
      return cachedFormat == null ? null : ((com.f1j.drawing.paint.FontFormat)cachedFormat).spoofTypeface(fontName);
    }
    
    @Override
    protected String getSelectedFontName() {
      final Typeface tf = m_fontList.getSelectedItem();
      // The typeface's name, or null when nothing is selected.
      return tf == null ? null : tf.getName();
    }
  }
}
