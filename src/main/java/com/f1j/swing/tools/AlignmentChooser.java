/*
 * Provides a Swing dialog that edits a text alignment: orientation or rotation, word wrap, merge,
 * horizontal and vertical alignment, indent and reading order. The flags given to the constructor
 * limit which controls may ever appear. initLayout binds the controls through the resource manager
 * and hides the unflagged ones. setFormat pushes an AlignFormat into the controls through the
 * setAlignment overloads, and getFormat writes the control state back; each value travels as a
 * used flag (shown), a defined flag (known) and the value itself. Listener methods keep the radio
 * buttons, rotation wheel, indent and horizontal combo consistent, and paintSample previews sample
 * text in a style built from the current control state.
 */
package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.AlignFormatImpl;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.Rectangle;
import com.f1j.paint.AlignFormat;
import com.f1j.swing.common.DC;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Obj;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComboBox;

/**
 * The class represents the Alignment dialog.
 * 
 */
public class AlignmentChooser extends BaseChooser
                              implements TextListener {
    
    /**
     * Bit mask of kShow* constants, fixed at construction; setVisible checks it on every call, so
     * a control whose bit is clear stays hidden even when a caller asks to show it.
     */
    private final int m_flags;
    /**
     * Resource id used to fill the horizontal combo; initLayout also compares it with one id to
     * decide m_bSSChooser.
     */
    private final int m_horzRsc;
    private final int m_vertRsc;
    private final Font m_font;        // font for the text in the sample control    
    
    // controls
    //
    protected javax.swing.JRadioButton m_rdbAutomatic;
    protected javax.swing.JRadioButton m_rdbNone;
    protected javax.swing.JRadioButton m_rdbTopToBottom;
    protected javax.swing.JRadioButton m_rdbCounterClockwise;
    protected javax.swing.JRadioButton m_rdbClockwise;
    protected javax.swing.JRadioButton m_rdbCustom;
    
    /**
     * Groups the wrap and merge check boxes and is shown when either of them may be.
     */
    private TitlePanel m_pnlTextControl;
    /**
     * Three-state box: setAlignment sets state 1 for checked, 0 for unchecked and 2 for undefined.
     */
    protected CheckBox m_chkWrapText;
    private CheckBox m_chkMerge;

    /**
     * Its index maps to an alignment value directly or through a table, depending on m_bSSChooser.
     */
    protected JComboBox m_cboHorizontal;
    
    /**
     * Visibility is switched on this panel, not on the indent wheel it holds.
     */
    private javax.swing.JPanel m_indentPanel;
    protected NumberWheel m_indent;
    
    protected JComboBox m_cboVertical;
    
    /**
     * Holds the reading-order label and combo; shown only when bidirectional text is enabled.
     */
    private javax.swing.JPanel m_pnlRightToLeft;
    private Label m_lblReadingOrder;
    protected JComboBox m_cboReadingOrder;
    
    protected NumberWheel m_nbwRotationValue;
    
    /**
     * Reused on every paint; paintSample sets its bounds again each time before drawing.
     */
    private Rectangle m_sampleRect;
    private CharBuffer m_sampleText;
    
    /**
     * When true, horizontal combo indexes equal alignment values; when false, the values 1, 2, 3
     * and 5 map to indexes 0 to 3 and back.
     */
    protected boolean m_bSSChooser;
    
    // flags selecting the controls shown by the dialog
    public static final int kShowAuto = 1;
    public static final int kShowNone = 2;
    public static final int kShowTopToBottom = 4;
    public static final int kShowCounterClockwise = 8;
    public static final int kShowClockwise = 16;
    public static final int kShowCustom = 32;
    public static final int kShowWrapText = 64;
    public static final int kShowSample = 128;
    public static final int kShowMerge = 256;
    public static final int kShowHorzAlign = 512;
    public static final int kShowVertAlign = 1024;
    public static final int kShowReadingOrder = 2048;
    public static final int kShowIndent = 4096;
    public static final int kShowAll = 65535;
    
    public AlignmentChooser(Container parent, final int flags, 
            final int horizontalAlignPair, final int verticalAlignPair) {

        super(parent, 1073741874, 1073741874);
        m_flags = flags;
        m_horzRsc = horizontalAlignPair;
        m_vertRsc = verticalAlignPair;
        // The sample font is built here, before initLayout, from the UI font of the adapter's UI
        // locale.
        m_font = new Font(Locale.getUIFont(getAdapter().getUILocale()), 180, false, false); 
    } // AlignmentChooser

    /**
     * initialize Layout, bind controls to DialogResourceManager
     */
    @Override
    public void initLayout() {
        // The base layout runs first; every control lookup below goes through its resource
        // manager.
        super.initLayout();
        
        getSample().setSampleDimensions(100, 80);
        
        DialogResourceManager mgr = getResourceManager();
        // The sample string is loaded once here, and paintSample draws it on every repaint.
        m_sampleText = new CharBuffer(mgr.getRscString(1073741879));
        m_sampleRect = new Rectangle();

        // initialize controls

        m_rdbAutomatic = mgr.getJRadioButton(1073872921);
        m_rdbNone = mgr.getJRadioButton(1073872922);
        m_rdbTopToBottom = mgr.getJRadioButton(1073872923);
        m_rdbCounterClockwise = mgr.getJRadioButton(1073872924);
        m_rdbClockwise = mgr.getJRadioButton(1073872925);
        m_rdbCustom = mgr.getJRadioButton(1073872926);
        
        m_pnlTextControl = mgr.getTitlePanel(1073872913);
        m_chkWrapText = mgr.getCheckBox(1073872914);
        m_chkMerge = mgr.getCheckBox(1073872915);
        m_nbwRotationValue = mgr.getNumberWheel(1073872927);
        m_cboHorizontal = mgr.getJComboBox(1073872907);
        m_indentPanel = (javax.swing.JPanel) mgr.getPanel(1073872908);
        m_indent = mgr.getNumberWheel(1073872910);
        m_cboVertical = mgr.getJComboBox(1073872912);
        
        m_pnlRightToLeft = mgr.getJPanel(1073872916);
        m_lblReadingOrder = mgr.getLabel(1073872917);
        m_cboReadingOrder = mgr.getJComboBox(1073872918);

        // initialize contents of some controls
        
        mgr.addComboBoxItems(m_cboHorizontal, m_horzRsc);
        mgr.addComboBoxItems(m_cboVertical, m_vertRsc);
        mgr.addComboBoxItems(m_cboReadingOrder, 1073741880);
        
        // set some listeners
        
        m_nbwRotationValue.m_txtField.addTextListener(this);
        
        // handle additional options (flags) for the dialog
        
        initCtrls(m_flags);
        // Set after the combo items are added; every later horizontal index mapping depends on it.
        m_bSSChooser = m_horzRsc == 1073741875;
    } // initLayout

    /**
     * Shows comp only when the caller asks and the flag shares a bit with m_flags, and returns
     * that result so callers fill only shown controls. A null comp leaves everything unchanged and
     * returns false. With a combined flag such as kShowWrapText | kShowMerge, one set bit is
     * enough.
     */
    private boolean setVisible(Component comp, Component label, int flag, 
            boolean bVisible) {
        boolean isvis = false;
        if (comp != null) {
            isvis = bVisible && ((m_flags & flag) != 0);
            comp.setVisible(isvis);
            if(label != null)
                label.setVisible(isvis);
        }
        return isvis;
    }
    private boolean setVisible(Component comp, int flag, boolean bVisible) {
        return setVisible(comp, null, flag, bVisible);
    }
    
    /**
     * Once merge is disabled, isDefineMerge and isMerge both return false whatever the box shows.
     */
    public void setMergeDisabled() {
        m_chkMerge.setEnabled(false);
    }
    
    // handle additional options (flags)
    // default dialog shows everything, we have to hide additional controls
    //
    void initCtrls(final int flags) {
        // Only hides controls and never shows them; it tests the flags argument, which initLayout
        // passes as m_flags.
        if ((flags & kShowAuto) == 0)
            m_rdbAutomatic.setVisible(false);
        if ((flags & kShowNone) == 0)
            m_rdbNone.setVisible(false);
        if ((flags & kShowTopToBottom) == 0)
            m_rdbTopToBottom.setVisible(false);
        if ((flags & kShowCounterClockwise) == 0)
            m_rdbCounterClockwise.setVisible(false);
        if ((flags & kShowClockwise) == 0)
            m_rdbClockwise.setVisible(false);
        if ((flags  & kShowCustom) == 0)
            m_rdbCustom.setVisible(false);

        // The shared text panel is hidden only when neither wrap nor merge is flagged.
        if ((flags & (kShowWrapText | kShowMerge)) == 0)
            m_pnlTextControl.setVisible(false);
        if ((flags & kShowWrapText) == 0)
            m_chkWrapText.setVisible(false);
        if ((flags & kShowMerge) == 0)
            m_chkMerge.setVisible(false);
        if ((flags & kShowSample) == 0)
            getSample().setVisible(false);
        
        // The reading-order panel is hidden when bidirectional text is off, even if its flag is
        // set.
        if (!Obj.isBiDirectionalText() || ((flags & kShowReadingOrder) == 0)) {
            m_pnlRightToLeft.setVisible(false);
        }
    } // initCtrls
    
    /**
     * Shows and fills the controls from the given alignment values.
     */
    protected void setAlignment(
            boolean bOrientation, 
            boolean bOrientDefined, int orientation, 
            boolean bWrapText, 
            boolean bWrapDefined, boolean wrapText, 
            boolean bMrge, 
            boolean bMrgeDefined, boolean bMerge, 
            boolean bHorzAlign, 
            boolean bHorzDefined, int horzAlign, 
            boolean bIndent,
            boolean bIndentDefined, int indent, 
            boolean bVertAlign, 
            boolean bVertDefined, int vertAlign, 
            boolean bReadingOrder, 
            boolean bReadingOrderProp, int readingOrder) {

        // Each orientation radio appears only when orientation is used and its own flag is set.
        setVisible(m_rdbAutomatic, kShowAuto, bOrientation);
        setVisible(m_rdbNone, kShowNone, bOrientation);
        setVisible(m_rdbTopToBottom, kShowTopToBottom, bOrientation);
        setVisible(m_rdbCounterClockwise, kShowCounterClockwise, bOrientation);
        setVisible(m_rdbClockwise, kShowClockwise, bOrientation);
        
        setVisible(m_rdbCustom, kShowCustom, bOrientation);
        // The rotation wheel shares the Custom flag, so it is shown exactly when the Custom radio
        // is.
        setVisible(m_nbwRotationValue, kShowCustom, bOrientation);
                
        if(bOrientation) {
            if(bOrientDefined) {
                // For example, 90 selects counter-clockwise, and 45 falls to default, selecting
                // Custom with the wheel at 45. When the orientation is undefined no radio is
                // selected, but the wheel still receives the value.
                switch (orientation) {
                    case 0:
                        if (m_rdbNone != null) m_rdbNone.setSelected(true);
                        break;
                    case +90:
                        if (m_rdbCounterClockwise != null) m_rdbCounterClockwise.setSelected(true);
                        break;
                    case -90:
                        if (m_rdbClockwise != null) m_rdbClockwise.setSelected(true);
                        break;
                    case +91:
                        if (m_rdbTopToBottom != null) m_rdbTopToBottom.setSelected(true);
                        // 91 and 92 are not angles, so the wheel is given 0 instead of the raw
                        // value.
                        orientation = 0;
                        break;
                    case +92:
                        if (m_rdbAutomatic != null) m_rdbAutomatic.setSelected(true);
                        orientation = 0;
                        break;
                    default:
                        if (m_rdbCustom != null) m_rdbCustom.setSelected(true);
                        break;
                }
            }
            if (m_nbwRotationValue != null) m_nbwRotationValue.setValueNoEvent(orientation);
        }
        
        setAlignment(bWrapText, bWrapDefined, wrapText, bMrge, bMrgeDefined, bMerge,
                bHorzAlign, bHorzDefined, horzAlign, bIndent, bIndentDefined, indent,
                bVertAlign, bVertDefined, vertAlign, bReadingOrder, bReadingOrderProp, readingOrder );
    } // setAlignment
    
    /**
     * Variant with a separately controlled top-to-bottom option; the automatic
     * option is always hidden.
     */
    protected void setAlignment(
            boolean bOrientation, 
            boolean bOrientDefined, int orientation,  
            boolean bShowTopToBottom,
            boolean bTopToBottomDefined, boolean bTopToBottom, 
            boolean bWrapText, 
            boolean bWrapDefined, boolean wrapText, 
            boolean bMrge, 
            boolean bMrgeDefined, boolean bMerge, 
            boolean bHorzAlign, 
            boolean bHorzDefined, int horzAlign, 
            boolean bIndent,
            boolean bIndentDefined, int indent, 
            boolean bVertAlign, 
            boolean bVertDefined, int vertAlign, 
            boolean bReadingOrder, 
            boolean bReadingOrderProp, int readingOrder) {

        // Automatic is always hidden here, and top-to-bottom is shown from bShowTopToBottom
        // regardless of bOrientation.
        setVisible(m_rdbAutomatic, kShowAuto, false);
        setVisible(m_rdbNone, kShowNone, bOrientation);
        setVisible(m_rdbTopToBottom, kShowTopToBottom, bShowTopToBottom);
        setVisible(m_rdbCounterClockwise, kShowCounterClockwise, bOrientation);
        setVisible(m_rdbClockwise, kShowClockwise, bOrientation);
        
        setVisible(m_rdbCustom, kShowCustom, bOrientation);
        setVisible(m_nbwRotationValue, kShowCustom, bOrientation);
                
        // A defined top-to-bottom setting wins; the other radios and the wheel are then left as
        // they were.
        if(bShowTopToBottom && bTopToBottomDefined && bTopToBottom) {
            m_rdbTopToBottom.setSelected(true);
        }
        else if(bOrientation) {
            if (bOrientDefined) {
                // This switch has no cases for 91 or 92, so such values select Custom.
                switch (orientation) {
                    case 0:
                        if (m_rdbNone != null) m_rdbNone.setSelected(true);
                        break;
                    case +90:
                        if (m_rdbCounterClockwise != null) m_rdbCounterClockwise.setSelected(true);
                        break;
                    case -90:
                        if (m_rdbClockwise != null) m_rdbClockwise.setSelected(true);
                        break;
                    default:
                        if (m_rdbCustom != null) m_rdbCustom.setSelected(true);
                        break;
                }
            }
            if (m_nbwRotationValue != null) m_nbwRotationValue.setValueNoEvent(orientation);
        }
        
        setAlignment(bWrapText, bWrapDefined, wrapText, bMrge, bMrgeDefined, bMerge,
                bHorzAlign, bHorzDefined, horzAlign, bIndent, bIndentDefined, indent,
                bVertAlign, bVertDefined, vertAlign, bReadingOrder, bReadingOrderProp, readingOrder );
    } // setAlignment
    
    /**
     * Fills the controls other than orientation for both public overloads. Each control is written
     * only when setVisible reports it shown, so a hidden control keeps its old value.
     */
    private void setAlignment(
            boolean bWrapText, 
            boolean bWrapDefined, boolean wrapText, 
            boolean bMrge, 
            boolean bMrgeDefined, boolean bMerge, 
            boolean bHorzAlign, 
            boolean bHorzDefined, int horzAlign, 
            boolean bIndent,
            boolean bIndentDefined, int indent, 
            boolean bVertAlign, 
            boolean bVertDefined, int vertAlign, 
            boolean bReadingOrder, 
            boolean bReadingOrderProp, int readingOrder) {
        
            setVisible(m_pnlTextControl, kShowWrapText | kShowMerge, bWrapText || bMrge);
            if(setVisible(m_chkWrapText, kShowWrapText, bWrapText))
                m_chkWrapText.setState(bWrapDefined ? (wrapText ? 1 : 0) : 2);
            if(setVisible(m_chkMerge, kShowMerge, bMrge))
                m_chkMerge.setState(bMrgeDefined ? (bMerge ? 1 : 0) : 2);
		    if(setVisible(m_cboHorizontal, kShowHorzAlign, bHorzAlign)) {
		        if (bHorzDefined) {
                    // map the alignment value to the combo box index
                    if(!m_bSSChooser) {
                        switch(horzAlign) {
                        case 1: horzAlign = 0; break;
                        case 2: horzAlign = 1; break;
                        case 3: horzAlign = 2; break;
                        case 5: horzAlign = 3; break;
                        default: horzAlign = 0; break;
                        }
                    }
		            m_cboHorizontal.setSelectedIndex(horzAlign);
                }
                else {
                    // Index -1 clears the selection and marks the value undefined; isDefined reads
                    // it back that way.
                    m_cboHorizontal.setSelectedIndex(-1);
                }
		    }
            if(setVisible(m_indentPanel, kShowIndent, bIndent)) {
                if (bIndentDefined) {
                    m_indent.setValue(indent);
                }
                else {
                    m_indent.setEmpty();
                }
            }
            if(setVisible(m_cboVertical, kShowVertAlign, bVertAlign)) {
                if (bVertDefined) {
                    // Vertical alignment values are used as combo indexes with no mapping.
                    m_cboVertical.setSelectedIndex(vertAlign);
                }
                else {
                    m_cboVertical.setSelectedIndex(-1);
                }
            }
		    Group g = getAdapter().getGroup();
			// Reading order appears only with bidirectional text, when the caller uses it, and
			// when the UI or format locale belongs to locale family 4.
			boolean bDefault = Obj.isBiDirectionalText() && 
					bReadingOrder &&
					((com.f1j.util.Locale.getFamily(g.getUILocale()) == 4) ||
				(Locale.getFamily(g.getFormatLocale()) == 4));

            setVisible(m_pnlRightToLeft, kShowReadingOrder, bDefault);
			// The label and combo share the panel's visibility; the combo is filled only when they
			// are shown.
			if(setVisible(m_lblReadingOrder, m_cboReadingOrder, kShowReadingOrder, bDefault) ) {
                if (bReadingOrderProp) {
                    m_cboReadingOrder.setSelectedIndex( readingOrder);
                }
                else {
                    m_cboReadingOrder.setSelectedIndex(-1);
                }
            }
    } // setAlignment
    
	/**
	 * Merge and indent come in as parameters, while the other values are read from align. Any
	 * Throwable is swallowed, so a failure can leave the controls partly filled, and updateCtrls
	 * still runs.
	 */
	protected void setFormat(AlignFormat align, 
	        boolean bMgUsed, boolean bMergeDefined, boolean bMerge, 
	        boolean bUseInd, boolean bIndentDefined, final int indent) {
	    
		try{
		    int orientation = 0;
		    AlignFormat.EOrientation eOrient = align.getOrientation();
		    // A custom orientation carries its angle in the rotation; every other orientation uses
		    // the enum's own value.
		    if(eOrient == AlignFormat.eOrientationCustom)
		        orientation = align.getRotation();
		    else
		        orientation = eOrient.getValue();
		    setAlignment(align.isUsed(AlignFormat.eOrientation), !align.isUndefined(AlignFormat.eOrientation), orientation,
		            align.isUsed(AlignFormat.eWordWrap), !align.isUndefined(AlignFormat.eWordWrap), align.isWordWrap(),
		            bMgUsed, bMergeDefined, bMerge,
		            align.isUsed(AlignFormat.eHorizontalAlignment), !align.isUndefined(AlignFormat.eHorizontalAlignment), 
		                align.getHorizontalAlignment().getValue(),
		            bUseInd, bIndentDefined, indent,
		            align.isUsed(AlignFormat.eVerticalAlignment), !align.isUndefined(AlignFormat.eVerticalAlignment), 
		                align.getVerticalAlignment().getValue(),
		            align.isUsed(AlignFormat.eReadingOrder), !align.isUndefined(AlignFormat.eReadingOrder), align.getReadingOrder().getValue()
		            );
		}
		catch (Throwable e) {}
		updateCtrls();
	} // setFormat
	
	/**
	 * Passes false as the used flag for merge and indent, so their controls are hidden.
	 */
	public void setFormat(AlignFormat alignment) {
	    setFormat(alignment, false, false, false, false, false, 0);
	} // setFormat
	
	/**
	 * A combo counts as defined when any item is selected; index -1 means undefined.
	 */
	protected boolean isDefined(JComboBox cbo) {
		return (cbo.getSelectedIndex() >= 0);
	} // isDefined
	
	/**
	 *	getFormat:
	 *  retrieve the values from the underlying controls and
	 * 	fill them into the passed (outgoing) format.
	 */
	public void getFormat(AlignFormat align) throws DialogDataException {
		try{
			// Radio buttons are tested in a fixed order, and the first selected one decides; with
			// none selected, orientation is written as undefined.
			if(m_rdbAutomatic!=null && m_rdbAutomatic.isSelected())
				align.setOrientation(AlignFormatImpl.fromAPI(align).getEOrientation((short)92));
			else if(m_rdbNone!=null && m_rdbNone.isSelected())
				align.setOrientation(AlignFormatImpl.fromAPI(align).getEOrientation((short)0));
			else if(m_rdbTopToBottom!=null && m_rdbTopToBottom.isSelected())
				align.setOrientation(AlignFormatImpl.fromAPI(align).getEOrientation((short)91));
			else if(m_rdbCounterClockwise!=null && m_rdbCounterClockwise.isSelected())
				align.setOrientation(AlignFormatImpl.fromAPI(align).getEOrientation((short)90));
			else if(m_rdbClockwise!=null && m_rdbClockwise.isSelected())
				align.setOrientation(AlignFormatImpl.fromAPI(align).getEOrientation((short)-90));
			else if(m_rdbCustom!=null && m_rdbCustom.isSelected())
				align.setRotation((short)m_nbwRotationValue.getValue());
			else
				align.setUndefined(AlignFormat.eOrientation);
			
			if(m_chkWrapText != null) {
				if(m_chkWrapText.isDefined())
					align.setWordWrap(m_chkWrapText.isSelected());
				else
					align.setUndefined(AlignFormat.eWordWrap);
			}
			// Reverses the mapping in setAlignment: for example, index 2 becomes value 3, and
			// index 0 or any unmapped index becomes 1.
			if(m_cboHorizontal != null){
				if(isDefined(m_cboHorizontal)) {
				    int iSelh = m_cboHorizontal.getSelectedIndex();
				    if(!m_bSSChooser) {
				        switch(iSelh) {
				        case 1: iSelh = 2; break;
				        case 2: iSelh = 3; break;
				        case 3: iSelh = 5; break;
				        default: iSelh = 1; break;
				        }
				    }
					align.setHorizontalAlignment(AlignFormatImpl.fromAPI(align).getEHorizontal((short)iSelh));
				}
				else
					align.setUndefined(AlignFormat.eHorizontalAlignment);
			}
			if(m_cboVertical != null){
				if(isDefined(m_cboVertical)) {
					// Vertical alignment and reading order send the combo index straight through
					// as the value.
					align.setVerticalAlignment(AlignFormatImpl.fromAPI(align).getEVertical((short)m_cboVertical.getSelectedIndex()));
				}
				else
					align.setUndefined(AlignFormat.eVerticalAlignment);
			}
			if(m_cboReadingOrder != null){
				if(isDefined(m_cboReadingOrder)) {
					align.setReadingOrder(AlignFormatImpl.fromAPI(align).getEReadingOrder((short)m_cboReadingOrder.getSelectedIndex()));
					
				}
				else
					align.setUndefined(AlignFormat.eReadingOrder);
			}
		} 
        catch(Exception e) {
		    // Logging happens only with assertions enabled. The exception is passed on as a
		    // DialogDataException, and any fields set before it stay written to align.
		    assert Debug.logExceptionAndAssert(e, "AlignmentChooser Exception=" + e.toString()); 
		    throw new DialogDataException(this, e);
		}
	} // getFormat

    /**
     * Returns false when the merge box is missing or disabled, whatever its state.
     */
    public boolean isDefineMerge() {
         return  ((m_chkMerge != null) && m_chkMerge.isEnabled())
                ? m_chkMerge.isDefined() : false;
    } // isDefineMerge

	public boolean isMerge() {
        return  ((m_chkMerge != null) && m_chkMerge.isEnabled())
            ? m_chkMerge.isSelected() : false;
	} // isMerge
	
	/**
	 * An indent is defined only when the wheel exists, is enabled and is not empty.
	 */
	public boolean isDefineIndent(){
        return (m_indent != null && m_indent.isEnabled()) ? !m_indent.isEmpty(): false;
	} // isDefineIndent

	/**
	 * Returns 0 when the wheel is missing or disabled; the cast drops any fraction, so 2.7 gives
	 * 2.
	 */
	public int getIndent() throws DialogDataException {
		int iOut = 0;
        if (m_indent != null && m_indent.isEnabled()) {
            iOut = (int)m_indent.getValue();
        }
		return iOut;
	} // getIndent
    
	////////////////////////////////////////////////////////////////////////////
	//
	// action listener methods
	//
	////////////////////////////////////////////////////////////////////////////
	
    @Override
    public void textValueChanged(TextEvent e) {
        // Editing the rotation text selects Custom, so getFormat writes the typed rotation.
        if(e.getSource() == m_nbwRotationValue.m_txtField) {
            m_rdbCustom.setSelected(true);
        }
        updateCtrls();
        // Every text change refreshes the controls and marks the dialog modified.
        setModified(true);
    } // textValueChanged
	
    /**
     * An empty indent stays empty; only a value that is present is set to 0.
     */
    protected void resetIndent() {
	    if(!m_indent.isEmpty()) m_indent.setValue(0.0);
	} // resetIndent
    
	@Override
	public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Overriding holds when a horizontal index is selected and it is not 1, 3 or 7. For
        // example, index 0 gives true, while index 1 or -1 gives false.
        int iSelIdx = m_cboHorizontal.getSelectedIndex();
        boolean bIndOvrriding = iSelIdx >= 0 && iSelIdx != 1 && iSelIdx != 3 && iSelIdx != 7;
        try {
            // A positive indent moves an overriding horizontal choice to index 1, selects None and
            // zeroes the rotation.
            if (src == m_indent && !m_indent.isEmpty() && m_indent.getValue() > 0) {
                if(bIndOvrriding) m_cboHorizontal.setSelectedIndex(1);
                m_rdbNone.setSelected(true);
                m_nbwRotationValue.setValueNoEvent(0.0);
            } else if (src == m_cboHorizontal) {
                // Picking an overriding horizontal index clears any indent back to 0.
                if(bIndOvrriding) resetIndent();
            }
        } catch(DialogDataException ddExp) {
	    }
        
        // Each orientation radio sets the wheel to its angle. The rotated choices also reset the
        // indent, while Automatic and None keep it.
        if (src == m_rdbAutomatic) {
            m_nbwRotationValue.setValueNoEvent(0.0);
        }
		else if (src == m_rdbNone) {
		    m_nbwRotationValue.setValueNoEvent(0.0);
		}
		else if (src == m_rdbTopToBottom) {
			m_nbwRotationValue.setValueNoEvent(0.0);
            resetIndent();
		}
        else if (src == m_rdbCounterClockwise) {
            m_nbwRotationValue.setValueNoEvent(90.0);
            resetIndent();
        }
        else if (src == m_rdbClockwise) {
            m_nbwRotationValue.setValueNoEvent(-90.0);
            resetIndent();
        }
		else if (src == m_rdbCustom) {
            resetIndent();
        }
		else if (src == m_nbwRotationValue) {
            m_rdbCustom.setSelected(true);
            resetIndent();
		}
        
		// Runs for every action source, including ones not handled above.
		updateCtrls();
		 
		setModified(true);
	} // actionPerformed
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // sample control
    //
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void paintSample(Graphics g) {
        // A drawing context is taken for each paint and released at the end.
        DC dc = getAdapter().getDC(getSample(), g, getAdapter(), false);
        dc.setFont(m_font);
        dc.setTextColor(m_font.getColor());
        final Dimension size = getSample().getSize();

        // Insets the text by 5 on the left and right, 10 at the top and 5 at the bottom; a 100 by
        // 80 sample gives a 90 by 65 rectangle at (5, 10).
        m_sampleRect.setBounds(5, 10, size.width - 10, size.height - 15);
        final MFTextStyle style = getTextStyle();
        // Alignment 0 is drawn as 1, and 4 and 6 are drawn as 2. Values 1 and 3 keep their
        // alignment but are adjusted by the indent.
        switch (style.getHorizontalAlignment()) {
            case 0:
                style.setHorizontalAlignment(1);
                break;
            case 3:
            case 1:
                try {
                    // shift or shrink the sample rectangle by the indent
                    final int twipIndent = ((int)(m_indent.getValue()))
                                * dc.getAverageCharWidth();
                    // For 1, the left edge moves right by the indent times the average character
                    // width and is capped at the right edge; for 3, the width shrinks instead but
                    // never below 0. An indent of 2 with width 7 gives 14.
                    if (style.getHorizontalAlignment() == 1) {
                        m_sampleRect.x = Math.min(m_sampleRect.x + twipIndent, m_sampleRect.right());
                    }
                    else {
                        m_sampleRect.width = Math.max(
                                m_sampleRect.width - twipIndent, 0);
                    }
                }
                catch (DialogDataException e) {
                }
                break;
            case 4:
            case 6:
                style.setHorizontalAlignment(2);
                break;
            default:
                break;
        }
        // The style passed here may have had its horizontal alignment changed by the switch above.
        dc.drawText(m_sampleText, m_sampleRect, style);
        getAdapter().release(dc);
    } // paintSample
    /**
     * One style instance is reused; each getTextStyle call overwrites the fields it sets and
     * returns this same object.
     */
    private MFTextStyle m_tmpStyle = new MFTextStyle();
    private MFTextStyle getTextStyle() {
        
        // Orientation follows the same radio order as getFormat, and each branch sets the
        // orientation type.
        if (m_rdbAutomatic != null && m_rdbAutomatic.isSelected()) {
            m_tmpStyle.setOrientationType(0);
            m_tmpStyle.setOrientationAuto(true);
        }
        else if (m_rdbNone != null && m_rdbNone.isSelected())
            m_tmpStyle.setOrientationType(0);
        else if (m_rdbTopToBottom != null && m_rdbTopToBottom.isSelected())
            m_tmpStyle.setOrientationType(1);
        else if (m_rdbCounterClockwise != null && m_rdbCounterClockwise.isSelected())
            m_tmpStyle.setOrientationType(2);
        else if (m_rdbClockwise != null && m_rdbClockwise.isSelected())
            m_tmpStyle.setOrientationType(3);
        else if (m_rdbCustom != null && m_rdbCustom.isSelected()) {
            try {
                // If the wheel's value cannot be read, the preview falls back to orientation type
                // 0.
                m_tmpStyle.setOrientationValue((int) m_nbwRotationValue.getValue());
            }
            catch (Throwable e) {
                m_tmpStyle.setOrientationType(0);
            }
        } else
            m_tmpStyle.setOrientationType(0);
        
        if (m_chkWrapText != null) {
            // An undefined wrap is previewed as wrapped.
            if (m_chkWrapText.isDefined())
                m_tmpStyle.setWordWrap(m_chkWrapText.isSelected());
            else
                m_tmpStyle.setWordWrap(true);
        }
        if (m_cboHorizontal != null) {
            if (isDefined(m_cboHorizontal)) {
                // Uses the same index mapping as getFormat; an undefined horizontal alignment
                // previews as 2.
                int iSelh = m_cboHorizontal.getSelectedIndex();
                if(!m_bSSChooser) {
                    switch (iSelh) {
                        case 1: iSelh = 2; break;
                        case 2: iSelh = 3; break;
                        case 3: iSelh = 5; break;
                        default: iSelh = 1; break;
                    }
                }

                m_tmpStyle.setHorizontalAlignment(iSelh);
            } else
                m_tmpStyle.setHorizontalAlignment(2);
        }
        if (m_cboVertical != null) {
            if (isDefined(m_cboVertical)) {
                // An undefined vertical alignment previews as 1, and an undefined reading order as
                // 0.
                m_tmpStyle.setVerticalAlignment(m_cboVertical.getSelectedIndex());
            } else
                m_tmpStyle.setVerticalAlignment(1);
        }
        if (m_cboReadingOrder != null) {
            if (isDefined(m_cboReadingOrder)) {
                m_tmpStyle.setReadingOrder(m_cboReadingOrder.getSelectedIndex());
            } else
                m_tmpStyle.setReadingOrder(0);
        }
        return m_tmpStyle;
    }
}
