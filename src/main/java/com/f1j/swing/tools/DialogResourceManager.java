package com.f1j.swing.tools;

import com.obvivio.util.Version;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.util.Debug;
import com.f1j.util.RscBase;
import com.f1j.util.RscConstants;
import com.f1j.util.RscDialog;
import com.f1j.util.StringArray;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * Allows an application to store the resources compiled for a dialog box in a resource file,
 * along with strings that are stored in the native language of the user's system.
 * Create a DialogResourceManager from within any component that implements DialogResourceContainer.
 * Call the method init() to create the components within the dialog box.
 * To get a component, call the get(component type) where component type is JXXX,
 * and pass the resource Id of the component.  For example:
 *
 * <pre>
 *   DialogResourceContainer owner = this;
 *   DialogResourceManager m_rm = new DialogResourceManager(owner, IDD_COMMON_PRINT_RANGE, 0);
 *   m_rm.init();
 *   JButton button = m_rm.getJButton(IDC_COMMON_ALL);
 *   button.setMnemonic(KeyEvent.VK_A);
 *
 * </pre>
 */
public class DialogResourceManager implements RscConstants {
	public interface DlgItemVisitor {
		public boolean visit(DlgItem item);
	}

	public class DlgItem implements RscConstants {
		/** control type */
		public short m_eType;
		/** flags */
		public int m_nFlags;
		/** control id */
		public int m_nID;
		/** control parent */
		public int m_nIDParent;
		/** control instance */
		public JComponent m_ctl;
		/** inner JPanel */
		public javax.swing.JPanel m_innerPanel;
		/** the next in the list */
		public DlgItem m_next;
		/** X spacing inside container */
		public int m_nSpacingX;
		/** Y spacing inside container */
		public int m_nSpacingY;
		/** largest x extent of the children */
		public int m_nMaxX;
		/** largest y extent of the children */
		public int m_nMaxY;
		/** does a child grow in the X direction? */
		public boolean m_bWeightX;
		/** does a child grow in the Y direction? */
		public boolean m_bWeightY;
		public boolean m_bRequestFocusDisabled;
	}

	/** id of the dialog */
	private int m_nIDLayout;
	/** the id of the string entry */
	private int m_nIDText;
	/** the resources */
	private RscBase m_rsc;
	/** the dialog resource */
	private RscDialog m_rscDialog;
	/** the container */
	private DialogResourceContainer m_container;
	/** the font to use */
	private Font m_font;
	/** dialog base units */
	private Dimension m_dlgBaseUnits;
	/** grid manager */
	private GridManager m_gm;
	/** the first item in the list */
	private DlgItem m_first;

	/**
	 * This descends into panels, tabbed panes, scroll panes and viewports. Only the first enabled,
	 * focus-requestable child is examined, so a null from it is the result for the whole
	 * container.
	 */
	private JComponent getFocusControl(JComponent comp) {
		if ((comp instanceof javax.swing.JPanel) || (comp instanceof JTabbedPane)
				|| (comp instanceof JScrollPane) || (comp instanceof JViewport)) {
			int count = comp.getComponentCount();
			for (int i = 0; i < count; i++) {
				Component child = comp.getComponent(i);
				if (child instanceof JComponent) {
					JComponent jchild = (JComponent)child;
					if ((jchild instanceof JComponent) && jchild.isRequestFocusEnabled()
							&& jchild.isEnabled()) {
						return getFocusControl(jchild);
					}
				}
			}
		} else if (comp instanceof JTable) {
			// A table is never returned as the focus control.
			return null;
		} else {
			return comp;
		}
		return null;
	}
	/** 
	 * get the control for the focus 
	 * @return the control currently for focus 
	 */
	public JComponent getFocusControl() {
		// Items flagged as not taking focus are skipped: labels, images, lines and containers.
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (first.m_bRequestFocusDisabled) {
				continue;
			}
			JComponent fc = first.m_ctl;
			if (!fc.isRequestFocusEnabled() || !fc.isEnabled()) {
				continue;
			}

			fc = getFocusControl(fc);
			if (fc != null) {
				return fc;
			}
		}
		// When nothing qualifies, the first control is returned even if it is disabled, and null
		// is returned only for an empty list.
		return m_first == null ? null : m_first.m_ctl;
	}

	/**
	 * Create a resource manager for a single dialog.
	 *
	 * @param container the DialogResourceContainer for this manager
	 * @param nIDLayout the id in the resource file for the layout of this dialog
	 * @param nIDText the id in the resource file for the text of this dialog
	 */
	public DialogResourceManager(DialogResourceContainer container, int nIDLayout, int nIDText) {
		m_nIDLayout = nIDLayout;
		m_nIDText = nIDText;
		m_container = container;
		m_dlgBaseUnits = container.getDlgBaseUnits();
		// A font named "Dialog" becomes null, so the controls created by init inherit their
		// parent's font.
		m_font = container.getFont();
		if (m_font.getName().equals("Dialog")) {
			// the default "Dialog" font is left to the platform
			m_font = null;
		}
		m_first = null;
	}

	/**
	 * get the item with the given id
	 *
	 * @param nID the id of the item
	 * @return the item, or null if there is none
	 */
	protected DlgItem getItem(int nID) {
		// This lookup uses exact ID equality, unlike getCtl.
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (first.m_nID == nID) {
				return first;
			}
		}
		assert false : "Item not found: " + nID;
		return null;
	}

	/**
	 * The resources are set by init, so init must run before any lookup by ID.
	 */
	public JComponent getCtl(int nID) {
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (m_rsc.matchID(nID, first.m_nID)) {
				return first.m_ctl;
			}
		}
		return null;
	}

	/**
	 * get the matching control, searching nested containers too
	 *
	 * @param nID the ID
	 * @return the appropriate control
	 */
	public JComponent getCtlRecursive(int nID) {
		// Nested containers are searched depth first, in list order.
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (m_rsc.matchID(nID, first.m_nID)) {
				return first.m_ctl;
			}
			if (first.m_ctl instanceof ContainerImpl) {
				JComponent comp = ((ContainerImpl) first.m_ctl).getResourceManager().getCtlRecursive(nID);
				if (comp != null) {
					return comp;
				}
			}
		}
		assert false;
		return null;
	}
	
	/**
	 * The returned index counts every list item from the group's first item, not just radio
	 * buttons, so it lines up with setRadioGroupSelection. It returns -1 when none is selected or
	 * the ID is not found.
	 */
	public int getRadioGroupSelection(int nID) {
		/** find the first control of the group, then count the buttons until the selected one */
		int n = 0;
		DlgItem first = m_first;
		while (first != null && !m_rsc.matchID(nID, first.m_nID)) {
			first = first.m_next;
		}
		// Once past the first item, flag 2 marks the start of the next group.
		while (first != null) {
			// flag 2 starts a new group
			if (n > 0 && (first.m_nFlags & 2) != 0) {
				break;
			}
			// type 8 is a radio button
			if (first.m_eType == 8) {
				if (((JRadioButton) first.m_ctl).isSelected()) {
					return n;
				}
			}
			first = first.m_next;
			n += 1;
		}
		return -1;
	}

	/**
	 * Initialise the manager.
	 * This goes through the RscDialog for this layout, creating the controls it describes and adding
	 * them to the current container.
	 * The container should call this method (once) from its init() method, which is called by the
	 * parent frame for the container.
	 */
	public void init() {
		Insets insets = new Insets(0, 0, 0, 0);
		// Java 1.4 and later get a small default margin. Earlier versions get none.
		if (Version.isJava1dot4orBetter()) {
			insets.top = 3;
			insets.left = 2;
			insets.bottom = 3;
			insets.right = 1;
		}
		init(insets);
	}

	protected void doPanelArgs(DlgItem item) {
		// arguments: spacing x, spacing y, minimum width, maximum width
		assert m_rscDialog.getArgCount() <= (item.m_ctl instanceof Panel ? 4 : 2);
		// Both spacings default to 4. The maximum width is read only when a minimum width is
		// given, and only Panel items accept these two arguments.
		item.m_nSpacingX = m_rscDialog.getArgWithDefault(0, 4);
		item.m_nSpacingY = m_rscDialog.getArgWithDefault(1, 4);
		if (m_rscDialog.isArgDefined(2)) {
			((Panel) item.m_ctl).setMinimumWidth(m_rscDialog.getArg(2));
			if (m_rscDialog.isArgDefined(3)) {
				((Panel) item.m_ctl).setMaximumWidth(m_rscDialog.getArg(3));
			}
		}
	}

	/**
	 * Initialise the manager with insets.
	 * This goes through the RscDialog for this layout, creating the controls it describes and adding
	 * them to the current container.
	 * The container should call this method (once) from its init(Insets) method, which is called by the
	 * parent frame for the container.
	 * @param insets The insets to be used for the dialog.
	 */
	public void init(Insets insets) {
		m_rsc = m_container.getResources();
		m_rscDialog = m_rsc.getDialog(m_nIDLayout, m_nIDText);

		// This runs three passes over the dialog resource: create every control, then measure each
		// container's extent, then place the controls. Placement needs both the finished extents
		// and every parent item, so the passes cannot be merged.
		DlgItem last = null;
		ButtonGroup bg = null;
		// A label with a mnemonic is remembered until the next input control, which becomes its
		// label-for target. Panels, images, lines and labels without a mnemonic leave it pending.
		// A button, check box or radio button with its own mnemonic, and the OK, Cancel and Apply
		// buttons, clear it without taking it.
		Label labelLast = null;

		boolean initOk = m_rscDialog.init();
		assert Debug.verify(initOk);

		// New-style dialogs overwrite the caller's insets with a 4 or 7 DLU margin on every side,
		// so the insets passed in only affect old-style layouts.
		if (!m_rscDialog.m_bOldStyle) {
			// add default margins around the contents of the dialog.
			int s = m_rscDialog.m_bSmallMargins ? 4 : 7;
			insets.bottom = s;
			insets.top = s;
			insets.right = s;
			insets.left = s;
			m_container.setInsets(DlgUnits.dlusToPixels(m_dlgBaseUnits, insets));
		}

		// set the title for the container, the first string is the title
		String str = m_rscDialog.m_strDlgCaption;
		// When there is no caption, the string with the layout's ID is the title. An empty result
		// leaves the title unset.
		if (str == null || str.length() == 0) {
			str = getRscString(m_nIDLayout);
		}
		if (str != null && str.length() != 0) {
			m_container.setTitle(str);
		}

		// create the grid manager
		m_gm = new GridManager();
		Insets defaultPanelInsets = null;
		if (m_rscDialog.m_bOldStyle) {
			defaultPanelInsets = new Insets(-3, 0, 3, 0);
		} else {
			defaultPanelInsets = new Insets(0, 0, 0, 0);
			DlgUnits.dlusToPixels(m_dlgBaseUnits, defaultPanelInsets);
		}
		while (m_rscDialog.next()) {
			StringArray strNames = new StringArray(null, true, false, false);
			/** create the control */
			DlgItem plItem;
			plItem = new DlgItem();
			/** set the control information */
			plItem.m_eType = m_rscDialog.m_eType;
			plItem.m_nFlags = m_rscDialog.m_nFlags;
			plItem.m_nID = m_rscDialog.m_nID;
			plItem.m_nIDParent = m_rscDialog.m_nIDParent;
			/** link to the last */
			if (last == null) {
				m_first = plItem;
			} else {
				last.m_next = plItem;
			}
			/**
			 * depending on the type, we will create the appropriate Control and add it to the
			 * contained JPanel
			 */
			switch (m_rscDialog.m_eType) {
			case 1: { // command button
				JButton jbtn = new JButton(m_rscDialog.m_strText);
				assert m_rscDialog.getArgCount() <= 1;
				if (m_rscDialog.isArgDefined(0)) {
					jbtn.setStandardWidth(m_rscDialog.getArg(0));
				}
				if (m_rscDialog.m_chMnemonic != '\0') {
					jbtn.setMnemonic(m_rscDialog.m_chMnemonic);
				} else if (labelLast != null) {
					labelLast.setLabelFor(jbtn);
				}
				labelLast = null;
				plItem.m_ctl = jbtn;
				break;
			}
			case 21: { // title panel
				plItem.m_ctl = new TitlePanel(m_rscDialog.m_strText);
				doPanelArgs(plItem);
				plItem.m_innerPanel = new javax.swing.JPanel();
				plItem.m_bRequestFocusDisabled = true;
				break;
			}
			case 16: { // panel
				plItem.m_ctl = new JPanel();
				doPanelArgs(plItem);
				plItem.m_innerPanel = new javax.swing.JPanel();
				plItem.m_bRequestFocusDisabled = true;
				break;
			}
			case 7: { // title frame
				TitleFrame titleFrame = new TitleFrame(m_rscDialog.m_strText, m_rscDialog.m_bOldStyle);
				plItem.m_ctl = titleFrame;
				doPanelArgs(plItem);
				plItem.m_innerPanel = new javax.swing.JPanel();
				plItem.m_bRequestFocusDisabled = true;
				break;
			}

			case 3: { // check box
				CheckBox cb = new CheckBox(m_rscDialog.m_strText);
				assert m_rscDialog.getArgCount() == 0;
				if (m_rscDialog.m_chMnemonic != '\0') {
					cb.setMnemonic(m_rscDialog.m_chMnemonic);
				} else if (labelLast != null) {
					labelLast.setLabelFor(cb);
				}
				labelLast = null;
				plItem.m_ctl = cb;
				break;
			}

			case 2: { // cancel button
				// The container's own button is reused. The resource text replaces its label only
				// when it is non-empty.
				plItem.m_ctl = m_container.getCancelButton();
				assert m_rscDialog.getArgCount() == 0;
				if (m_rscDialog.m_strText != null && m_rscDialog.m_strText.length() > 0) {
					((JButton) plItem.m_ctl).setText(m_rscDialog.m_strText);
				}
				labelLast = null;
				break;
			}

			case 6: { // ok button
				plItem.m_ctl = m_container.getOkButton();
				assert m_rscDialog.getArgCount() == 0;
				if (m_rscDialog.m_strText != null && m_rscDialog.m_strText.length() > 0) {
					((JButton) plItem.m_ctl).setText(m_rscDialog.m_strText);
				}
				labelLast = null;
				break;
			}

			case 17: { // apply button
				plItem.m_ctl = m_container.getApplyButton();
				assert m_rscDialog.getArgCount() == 0;
				if (m_rscDialog.m_strText != null && m_rscDialog.m_strText.length() > 0) {
					((JButton) plItem.m_ctl).setText(m_rscDialog.m_strText);
				}
				labelLast = null;
				break;
			}

			case 4: { // custom control
				plItem.m_ctl = m_container.createCustomControl(m_rscDialog);
				if (labelLast != null) {
					labelLast.setLabelFor(plItem.m_ctl);
					labelLast = null;
				}
				break;
			}

			case 5: { // combo box
				ComboBox cb = new ComboBox();
				// Flag 0x80 makes the combo box editable and gives its editor a text cursor. The
				// width argument is in DLUs unless the dialog is old style.
				cb.setEditable((m_rscDialog.m_nFlags & 0x80) != 0);
				if ((m_rscDialog.m_nFlags & 0x80) != 0) {
					Dialog.getJTextField(cb).setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				}
				// the item list is a single ';'-delimited string
				assert m_rscDialog.getArgCount() <= 2;
				if (m_rscDialog.isArgDefined(0)) {
					addComboBoxItems(cb, getRscString(m_rscDialog.getIDArg(0)));
				}
				if (m_rscDialog.isArgDefined(1)) {
					int w = m_rscDialog.getArg(1);
					if (!m_rscDialog.m_bOldStyle) {
						w = DlgUnits.xDlusToPixels(m_dlgBaseUnits, w);
					}
					cb.setWidth(w);
				}
				if (labelLast != null) {
					labelLast.setLabelFor(cb);
					labelLast = null;
				}
				plItem.m_ctl = cb;
				break;
			}

			case 9: // label
			case 15: {
				Label lb = new Label(m_container.getGroup(), m_rscDialog.m_strText, 2);
				assert m_rscDialog.getArgCount() <= 1;
				// set the number of lines
				lb.setLines(m_rscDialog.getArgWithDefault(0, 1));
				if (m_rscDialog.m_chMnemonic != '\0') {
					lb.setDisplayedMnemonic(m_rscDialog.m_chMnemonic);
					labelLast = lb;
				}
				plItem.m_ctl = lb;
				plItem.m_bRequestFocusDisabled = true;
				break;
			}
			case 20: { // image
				assert m_rscDialog.getArgCount() <= 1;
				JLabel sl = new JLabel();
				// set the image, if an image has been set
				if (m_rscDialog.getArgCount() > 0) {
					sl.setIcon(new ImageIcon(RscImageFactory.getImage(m_rsc,
							m_rscDialog.getIDArg(0), sl.getBackground())));
				}
				plItem.m_ctl = sl;
				plItem.m_bRequestFocusDisabled = true;
				break;
			}
			case 8: { // radio button
				JRadioButton rb = new JRadioButton(m_rscDialog.m_strText);
				assert m_rscDialog.getArgCount() == 0;
				if (m_rscDialog.m_chMnemonic != '\0') {
					rb.setMnemonic(m_rscDialog.m_chMnemonic);
				} else if (labelLast != null) {
					labelLast.setLabelFor(rb);
				}
				labelLast = null;
				plItem.m_ctl = rb;
				/** put this button in a group */
				if ((m_rscDialog.m_nFlags & 2) != 0 || bg == null) {
					// Radio buttons share one group until an item carries flag 2, even if other
					// controls sit between them. The first radio button always opens a group.
					bg = new ButtonGroup();
				}
				bg.add(rb);
				break;
			}

			case 10: { // text field
				assert m_rscDialog.getArgCount() <= 2;
				// Fewer than two arguments give a plain text field, with argument 0 as its
				// columns, defaulting to 1. Two arguments give a field list keyed by the container
				// class name and argument 1, which getJTextField refuses.
				if (m_rscDialog.getArgCount() < 2) {
					plItem.m_ctl = new JTextField(m_rscDialog.getArgWithDefault(0, 1));
				} else {
					// get the dimension
					int cols = 0;
					if (m_rscDialog.isArgDefined(0)) {
						cols = m_rscDialog.getArg(0);
					}
					// A negative column count is clamped to zero.
					if (cols < 0) {
						cols = 0;
					}

					assert m_rscDialog.isArgDefined(1);
					assert new com.obvivio.util.Debug.AssertBlock() {
						@Override
						protected void run() {
							String name = "" + m_rscDialog.getArg(1);
							if (strNames.find(name) >= 0) {
								assert false : "Duplicate text field name:"
										+ m_container.getClass().getName() + "." + name;
							} else {
								strNames.add(name);
							}
						}
					}.result();

					JTextFieldList list = new JTextFieldList(
							m_container.getClass().getName() + "." + m_rscDialog.getArg(1), cols);
					plItem.m_ctl = list;
				}
				plItem.m_ctl.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				if (labelLast != null) {
					labelLast.setLabelFor(plItem.m_ctl);
					labelLast = null;
				}
				break;
			}

			case 11: { // scrolling text
				assert m_rscDialog.getArgCount() <= 2;
				ScrollText st = new ScrollText(
						m_rscDialog.getArgWithDefault(0, 1), m_rscDialog.getArgWithDefault(1, 1));
				st.getTextArea().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				if (labelLast != null) {
					labelLast.setLabelFor(st);
					labelLast = null;
				}
				plItem.m_ctl = st;
				break;
			}

			case 14: { // scrolling list
				assert m_rscDialog.getArgCount() <= 3;
				ScrollList sl = new ScrollList();
				// The cases fall through on purpose. Three arguments set the items, the cell width
				// and the visible rows. Two set the width and rows, and one sets only the rows.
				// With no arguments the list keeps its defaults.
				switch (m_rscDialog.getArgCount()) {
				case 3: {
					String strItems = getRscString(m_rscDialog.getIDArg(2));
					if (strItems != null && strItems.length() > 0) {
						sl.setItems(tokenize(strItems));
					}
				}
				case 2: {
					int w = m_rscDialog.getArg(1);
					if (!m_rscDialog.m_bOldStyle) {
						w = DlgUnits.xDlusToPixels(m_dlgBaseUnits, w);
					}
					sl.getList().setFixedCellWidth(w);
				}
				case 1:
					sl.getList().setVisibleRowCount(m_rscDialog.getArg(0));
					break;
				}
				if (labelLast != null) {
					labelLast.setLabelFor(sl);
					labelLast = null;
				}
				plItem.m_ctl = sl;
				break;
			}
			case 22: { // line
				assert m_rscDialog.getArgCount() == 0;
				LineCtl line = new LineCtl((m_rscDialog.m_nFlags & 0x20) != 0);
				plItem.m_ctl = line;
				plItem.m_bRequestFocusDisabled = true;
				break;
			}
			case 19: { // number wheel
				assert m_rscDialog.getArgCount() >= 2 && m_rscDialog.getArgCount() <= 4;
				// With four arguments the increment is base times ten to the exponent: base 5 and
				// exponent -2 give 0.05. Otherwise argument 2 is the increment, defaulting to 1.
				NumberWheel spinner = new NumberWheel(
						m_container.getGroup(), m_rscDialog.getArg(0), m_rscDialog.getArg(0),
						m_rscDialog.getArg(1),
						//    increment       =  base           *   10 ^^  exponent
						m_rscDialog.getArgCount() >= 4
								? m_rscDialog.getArg(2) * Math.pow(10, m_rscDialog.getArg(3))
								: m_rscDialog.getArgWithDefault(2, 1));
				if (labelLast != null) {
					labelLast.setLabelFor(spinner);
					labelLast = null;
				}
				plItem.m_ctl = spinner;
				break;
			}
			case 13: { // number text field
				assert m_rscDialog.getArgCount() == 0 || m_rscDialog.getArgCount() == 2;
				NumberTextField ntf;
				if (m_rscDialog.getArgCount() < 2) {
					ntf = new NumberTextField(m_container.getGroup());
				} else {
					ntf = new NumberTextField(m_container.getGroup(), m_rscDialog.getArg(0), m_rscDialog.getArg(1));
				}
				ntf.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				if (labelLast != null) {
					labelLast.setLabelFor(ntf);
					labelLast = null;
				}
				plItem.m_ctl = ntf;
				break;
			}
			case 12: { // slider
				JSlider jsp;
				switch (m_rscDialog.getArgCount()) {
				case 0:
					jsp = new JSlider();
					break;
				case 1:
					jsp = new JSlider(m_rscDialog.getArg(0));
					break;
				case 2:
					jsp = new JSlider(m_rscDialog.getArg(0), m_rscDialog.getArg(1));
					break;
				case 3:
					jsp = new JSlider(m_rscDialog.getArg(0), m_rscDialog.getArg(1), m_rscDialog.getArg(2));
					break;
				// With asserts off, more than four arguments fall through to the four-argument
				// constructor. Those arguments are orientation, minimum, maximum and value.
				default:
					assert false;
				case 4:
					jsp = new JSlider(m_rscDialog.getArg(0), m_rscDialog.getArg(1), m_rscDialog.getArg(2),
							m_rscDialog.getArg(3));
					break;
				}
				jsp.putClientProperty("JSlider.isFilled", Boolean.TRUE);
				if (labelLast != null) {
					labelLast.setLabelFor(jsp);
					labelLast = null;
				}
				plItem.m_ctl = jsp;
				break;
			}
			default:
				assert false;
				plItem.m_ctl = null;
				break;
			}
			/** set the font of the control, if its not null */
			if (plItem.m_ctl != null) {
				// A null font makes the control inherit its parent's font.
				plItem.m_ctl.setFont(m_font);
			}
			last = plItem;
		}

		// make sure we make the last one null
		last.m_next = null;

		java.awt.Container frame = m_container.getContentPane();
		javax.swing.JPanel frameComponent = new javax.swing.JPanel();
		int cx = 0;
		int cy = 0;
		int bx = 0;
		int by = 0;

		// run through and allow the items to calculate the
		// extent of the item children
		m_rscDialog.init();
		while (m_rscDialog.next()) {
			// if the parent is set, then we need the window that we go into
			if (m_rscDialog.m_nIDParent >= 0) {
				DlgItem si = getItem(m_rscDialog.m_nIDParent);
				si.m_nMaxX = Math.max(si.m_nMaxX, m_rscDialog.m_nX + m_rscDialog.m_nCX);
				si.m_nMaxY = Math.max(si.m_nMaxY, m_rscDialog.m_nY + m_rscDialog.m_nCY);
				si.m_bWeightX |= m_rscDialog.m_nWX > 0;
				si.m_bWeightY |= m_rscDialog.m_nWY > 0;
			} else {
				cx = Math.max(cx, m_rscDialog.m_nX + m_rscDialog.m_nCX);
				cy = Math.max(cy, m_rscDialog.m_nY + m_rscDialog.m_nCY);
				bx |= m_rscDialog.m_nWX > 0 ? 1 : 0;
				by |= m_rscDialog.m_nWY > 0 ? 1 : 0;
			}
		}

		m_rscDialog.init();
		while (m_rscDialog.next()) {
			/** find the control */
			DlgItem plItem = getItem(m_rscDialog.m_nID);
			// Bits 0x04 and 0x20 of the flags pick the fill, and both set together give a third
			// value. Any other combination leaves the fill at 0.
			int nFill = 0;
			int nAnchor = 10;
			// check the fill
			switch (m_rscDialog.m_nFlags & 0x24) {
			case 4:
				nFill = 2;
				break;
			case 32:
				nFill = 3;
				break;
			case 36:
				nFill = 1;
				break;
			}
			// lines (type 22) keep the default anchor
			if (m_rscDialog.m_eType != 22) {
				// determine the anchor from the alignment flags
				if (m_rscDialog.m_bOldStyle) {
					switch (m_rscDialog.m_nFlags & 0x59) {
					case 1:
						nAnchor = 13;
						break;
					case 8:
						nAnchor = 11;
						break;
					case 9:
						nAnchor = 12;
						break;
					case 16:
						nAnchor = 15;
						break;
					case 17:
						nAnchor = 14;
						break;
					case 64:
						nAnchor = 17;
						break;
					case 72:
						nAnchor = 18;
						break;
					case 80:
						nAnchor = 16;
						break;
					default:
						break;
					}
				} else {
					// For new-style dialogs, alignment combinations that are not listed fall to
					// 17, while 256 alone keeps the default. Old-style dialogs keep the default
					// for anything unlisted.
					switch (m_rscDialog.m_nFlags & 0x159) {
					case 1:
						nAnchor = 13;
						break;
					case 8:
					case 72:
						nAnchor = 18;
						break;
					case 9:
						nAnchor = 12;
						break;
					case 16:
					case 80:
						nAnchor = 16;
						break;
					case 17:
						nAnchor = 14;
						break;
					case 256:
						break;
					case 264:
						nAnchor = 11;
						break;
					case 272:
						nAnchor = 15;
						break;
					default:
						nAnchor = 17;
						break;
					}
				}
			}
			/** this is the parent */
			JComponent frame2 = frameComponent;
			// if its a child, we want to set the parent
			// and make sure the innerpanel has its margin set
			int maxX2;
			if (m_rscDialog.m_nIDParent >= 0) {
				// Any item that has children is excluded from the initial focus search.
				DlgItem si = getItem(m_rscDialog.m_nIDParent);
				// set the parent
				si.m_bRequestFocusDisabled = true;
				frame2 = si.m_innerPanel == null ? si.m_ctl : si.m_innerPanel;

				if (!m_rscDialog.m_bOldStyle) {
					Insets panelDlus = m_rscDialog.initInsets(si.m_nSpacingX, si.m_nSpacingY);
					DlgUnits.dlusToPixels(m_dlgBaseUnits, panelDlus);
					// A control whose right edge equals its parent's extent is the rightmost
					// child. Its spacing inset is removed, or reduced by the parent's spacing when
					// it carries an extra right inset. An absolute inset is kept as is.
					if (m_rscDialog.m_nX + m_rscDialog.m_nCX == si.m_nMaxX) {
						// this is the right most control in the parent grouping.
						// So adjust the right inset, or set it to 0.
						if (m_rscDialog.m_bAddRightInset) // change in justification.
						{
							m_rscDialog.m_insets.right -= si.m_nSpacingX;
						} else if (!m_rscDialog.m_bAbsoluteRightInset) // set to 0.
						{
							m_rscDialog.m_insets.right = 0;
						}
					}
					if (m_rscDialog.m_nY + m_rscDialog.m_nCY == si.m_nMaxY) {
						// this is the bottom most control in the parent grouping.
						// So adjust the bottom inset, or set it to 0.
						if (m_rscDialog.m_bAddBottomInset) // change in justification.
						{
							m_rscDialog.m_insets.bottom -= si.m_nSpacingY;
						} else if (!m_rscDialog.m_bAbsoluteBottomInset) // set to 0.
						{
							m_rscDialog.m_insets.bottom = 0;
						}
					}
				}
				maxX2 = si.m_nMaxX;
			} else {
				if (!m_rscDialog.m_bOldStyle) {
					Insets panelDlus = m_rscDialog.initInsets(7, 7);
					DlgUnits.dlusToPixels(m_dlgBaseUnits, panelDlus);
					// Top-level controls use 7 as the spacing, which matches the default dialog
					// margin. The edge test compares against the dialog extent from the measuring
					// pass.
					if (m_rscDialog.m_nX + m_rscDialog.m_nCX == cx) {
						// this is the right most control in the dialog.
						// So adjust the right inset, or set it to 0.
						if (m_rscDialog.m_bAddRightInset) // change in justification.
						{
							m_rscDialog.m_insets.right -= 7;
						} else if (!m_rscDialog.m_bAbsoluteRightInset) // set to 0.
						{
							m_rscDialog.m_insets.right = 0;
						}
					}
					if (m_rscDialog.m_nY + m_rscDialog.m_nCY == cy) {
						// this is the bottom most control in the dialog.
						// So adjust the bottom inset, or set it to 0.
						if (m_rscDialog.m_bAddBottomInset) // change in justification.
						{
							m_rscDialog.m_insets.bottom -= 7;
						} else if (!m_rscDialog.m_bAbsoluteBottomInset) // set to 0.
						{
							m_rscDialog.m_insets.bottom = 0;
						}
					}
				}
				maxX2 = cx;
			}

			// A title panel that stops short of its parent's right edge is flagged for a right
			// margin.
			if (m_rscDialog.m_eType == 21
					&& m_rscDialog.m_nX + m_rscDialog.m_nCX < maxX2) {
				((TitlePanel) plItem.m_ctl).m_bWantsRightMargin = true;
			}

			// old style nudges title frames down a pixel; new style positions are in DLUs
			if (m_rscDialog.m_bOldStyle) {
				// Old-style title frames get one extra pixel of vertical padding. New-style
				// padding is given in DLUs and is converted here.
				if (m_rscDialog.m_eType == 7) {
					m_rscDialog.m_nPY++;
				}
			} else {
				m_rscDialog.m_nPX = DlgUnits.xDlusToPixels(m_dlgBaseUnits, m_rscDialog.m_nPX);
				m_rscDialog.m_nPY = DlgUnits.yDlusToPixels(m_dlgBaseUnits, m_rscDialog.m_nPY);
			}

			/** insert it into itself */
			if (plItem.m_innerPanel != null) {
				// Containers get an inner panel that fills the control, and their children are
				// placed in that inner panel. The fill code is 1 for growth in both directions,
				// 2 for X only, 3 for Y only and 0 for none.
				int nInnerFill;
				if (plItem.m_bWeightX) {
					nInnerFill = plItem.m_bWeightY ? 1 : 2;
				} else {
					nInnerFill = plItem.m_bWeightY ? 3 : 0;
				}
				// Old-style title frames shift their content with the fixed panel insets, while
				// every other container uses zero insets.
				m_gm.insert(m_container.getListener(), plItem.m_ctl, plItem.m_innerPanel,
						0, 0, 1, 1, 100, 100, 0, 0,
						m_rscDialog.m_bOldStyle && m_rscDialog.m_eType == 7 ? defaultPanelInsets
								: new Insets(0, 0, 0, 0),
						// put in mode where if it moves it can fill itself out
						nInnerFill, 18);
				if (plItem.m_ctl instanceof Panel) {
					((Panel) (plItem.m_ctl)).setContainer(plItem.m_innerPanel);
				}
			}

			if (m_rscDialog.m_bOldStyle) {
				m_gm.insert(m_container.getListener(), frame2, plItem.m_ctl, m_rscDialog.m_nX, m_rscDialog.m_nY,
						m_rscDialog.m_nCX, m_rscDialog.m_nCY, m_rscDialog.m_nWX, m_rscDialog.m_nWY,
						m_rscDialog.m_nPX, m_rscDialog.m_nPY, m_rscDialog.m_insets, nFill, nAnchor);
			} else {
				m_gm.insert(m_container.getListener(), frame2, plItem.m_ctl, m_rscDialog.m_nX, m_rscDialog.m_nY,
						m_rscDialog.m_nCX, m_rscDialog.m_nCY, m_rscDialog.m_nWX, m_rscDialog.m_nWY,
						m_rscDialog.m_nPX, m_rscDialog.m_nPY, m_rscDialog.m_insets, nFill, nAnchor);
			}
		}
		// insert the base window
		int left_weight;
		// The base panel takes the same weight code, computed from the top-level items.
		if (bx != 0) {
			left_weight = by != 0 ? 1 : 2;
		} else {
			left_weight = by != 0 ? 3 : 0;
		}
		m_gm.insert(m_container.getListener(), frame, frameComponent, 0, 0, 1, 1, 100, 100, 0, 0,
				m_rscDialog.m_bOldStyle ? insets : new Insets(0, 0, 0, 0),
				// put in mode where if it moves it can fill itself out
				left_weight, 18);
	}

	/**
	 * Select the nth radio button in the group identified by the given resource ID.
	 * @param nID The Id of the group of radio buttons.
	 * @param nSel The index (zero-based) of the individual radio button to select.
	 */
	public void setRadioGroupSelection(int nID, int nSel) {
		DlgItem first = m_first;
		/** find the first control of the group */
		while (first != null && !m_rsc.matchID(nID, first.m_nID)) {
			first = first.m_next;
		}
		int n = 0;
		// This steps nSel items from the group's first item regardless of type, so that item must
		// be a radio button. An index past the end selects nothing.
		while (first != null) {
			if (n >= nSel) {
				break;
			}
			first = first.m_next;
			n += 1;
		}
		if (first != null) {
			((JRadioButton) first.m_ctl).setSelected(true);
		}
	}

	/**
	 * return true if the checkbox is selected
	 *
	 * @return true if the checkbox is selected
	 */
	public boolean getCheck(int nID) {
		return ((CheckBox) getCtl(nID)).isSelected();
	}

	/**
	 * set the checkbox to true/false
	 * @param nID the ID of the checkbox
	 * @param bCheck true if the button should be checked
	 *
	 */
	public void setCheck(int nID, boolean bCheck) {
		((CheckBox) getCtl(nID)).setSelected(bCheck);
	}

	/**
	 * add scroll list items to the control.  The items
	 * are read in from the resource string.
	 *
	 * @param nID the ID of the item
	 * @param nIDStr the id of the string
	 */
	public void addScrollListItems(int nID, int nIDStr) {
		addScrollListItems(nID, getRscString(nIDStr));
	}

	/**
	 * add scroll list items to the control.  The items
	 * are read in from the resource string.
	 * @param nID the ID of the item
	 * @param s the string (delimited by ';')
	 */
	public void addScrollListItems(int nID, String s) {
		addScrollListItems((ScrollList) getCtl(nID), s);
	}

	/**
	 * add scroll list items to the control.  The items
	 * are read in from the resource string.
	 * @param sl the control
	 * @param nIDStr the id of the string
	 */
	public void addScrollListItems(ScrollList sl, int nIDStr) {
		addScrollListItems(sl, getRscString(nIDStr));
	}

	/**
	 * add scroll list items to the control.  The items
	 * are read in from the resource string.
	 * @param sl the control
	 * @param s the string (delimited by ';')
	 */
	public void addScrollListItems(ScrollList sl, String s) {
		addScrollListItems(sl, tokenize(s));
	}

	/**
	 * add scroll list items to the control.
	 *
	 * @param sl the control
	 * @param strings the strings
	 */
	public void addScrollListItems(ScrollList sl, String[] strings) {
		sl.setItems(strings);
	}

	/**
	 * add combo box items to the control.  The items
	 * are read in from the resource string.
	 * @param nID the ID of the item
	 * @param nIDStr the id of the string
	 */
	public void addComboBoxItems(int nID, int nIDStr) {
		addComboBoxItems(nID, getRscString(nIDStr));
	}

	/**
	 * add combo box items to the control.  The items
	 * are read in from the resource string.
	 *
	 * @param nID the ID of the item
	 * @param s the string (delimited by ';')
	 */
	public void addComboBoxItems(int nID, String s) {
		addComboBoxItems((JComboBox) getCtl(nID), s);
	}

	/**
	 * add combo box items to the control.  The items
	 * are read in from the resource string.
	 *
	 * @param sl the control
	 * @param nIDStr the id of the string
	 */
	public void addComboBoxItems(JComboBox sl, int nIDStr) {
		addComboBoxItems(sl, getRscString(nIDStr));
	}

	/**
	 * add combo box items to the control.  The items
	 * are read in from the resource string.
	 *
	 * @param cb the control
	 * @param s the string (delimited by ';')
	 */
	public void addComboBoxItems(JComboBox cb, String s) {
		addComboBoxItems(cb, tokenize(s));
	}

	/**
	 * set the items of the combo box.
	 *
	 * @param cb the control
	 * @param strings the strings
	 */
	public void addComboBoxItems(JComboBox cb, String[] strings) {
		cb.setModel(new DefaultComboBoxModel(strings));
	}

	protected String getRscString(int nIDStr) {
		return m_rsc.getString(nIDStr);
	}

	public void hideControl(int nID) {
		getCtl(nID).setVisible(false);
	}

	public JButton getJButton(int nID) {
		return (JButton) getCtl(nID);
	}

	public CheckBox getJCheckBox(int nID) {
		return (CheckBox) getCtl(nID);
	}

	public CheckBox getCheckBox(int nID) {
		return (CheckBox) getCtl(nID);
	}

	public JComboBox getJComboBox(int nID) {
		return (JComboBox) getCtl(nID);
	}

	public Label getLabel(int nID) {
		return (Label) getCtl(nID);
	}

	public javax.swing.JPanel getJPanel(int nID) {
		return (javax.swing.JPanel) getCtl(nID);
	}

	public Panel getPanel(int nID) {
		return (Panel) getCtl(nID);
	}

	public JRadioButton getJRadioButton(int nID) {
		return (JRadioButton) getCtl(nID);
	}

	public JSlider getJSlider(int nID) {
		return (JSlider) getCtl(nID);
	}

	public javax.swing.JTextField getJTextField(int nID) {
		assert !(getCtl(nID) instanceof JTextFieldList) : "use getJTextFieldList()";
		return (javax.swing.JTextField) getCtl(nID);
	}

	public NumberTextField getNumberTextField(int nID) {
		return (NumberTextField) getCtl(nID);
	}

	public JTextFieldList getJTextFieldList(int nID) {
		return (JTextFieldList) getCtl(nID);
	}

	public NumberWheel getNumberWheel(int nID) {
		return (NumberWheel) getCtl(nID);
	}

	/**
	 * The class argument only fixes the element type of the unchecked cast.
	 */
	public <E> ScrollList<E> getScrollList(Class<E> c, int nID) {
		return (ScrollList<E>) getCtl(nID);
	}

	public ScrollText getScrollText(int nID) {
		return (ScrollText) getCtl(nID);
	}

	public TitleFrame getTitleFrame(int nID) {
		return (TitleFrame) getCtl(nID);
	}

	public TitlePanel getTitlePanel(int nID) {
		return (TitlePanel) getCtl(nID);
	}

	public LineCtl getLine(int nID) {
		return (LineCtl) getCtl(nID);
	}

	/**
	 * Split a string into an array, using semicolon (;) as the delimiter.
	 * By default the delimiter is used to separate tokens.
	 * To specify an actual semicolon character in the text, use two
	 * semicolons -- a literal semicolon will be in the resulting string,
	 * and the pair of semicolons is considered one delimiter. A
	 * regular delimiter separates the token before it from the next token.
	 * For example, a;;b;c will return tokens "a;b" and "c".
	 */
	public static String[] tokenize(String s) {
		// A null string gives an empty array rather than one empty token.
		return s != null ? getTokens(s, false, getTokens(s, true, null)) : new String[0];
	}

	/**
	 * helper for tokenize: either counts the tokens and returns that many
	 * empty strings, or fills the given array with the tokens.
	 *
	 * @param s the string
	 * @param countOnly true if we should only count
	 * @param tokens the array to fill, as returned by the counting pass
	 */
	private static String[] getTokens(String s, boolean countOnly, String[] tokens) {
		char[] chars = s.toCharArray();
		int count = 0;
		int start = 0;
		int colon = (int) ';'; // the ;

		// Tokenizing takes two passes over the same loop. The counting pass sizes the array and
		// the filling pass appends text into it, so both passes must step over semicolon runs the
		// same way or the token indexes drift apart. For example, "a;;b;c" counts one delimiter
		// and fills "a;b" and "c".
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == colon) { // count how many consecutive colons.
				int numberColons = 1;
				for (int j = i + 1; j < chars.length; j++) {
					if (chars[j] == colon) {
						numberColons++;
					} else {
						break;
					}
				}
				// A run of n semicolons yields n/2 literal semicolons, and one delimiter when n is
				// odd. With ";;;" in "a;;;b", the result is "a" and ";b": the literal goes to the
				// start of the next token.
				boolean isOdd = (numberColons % 2) == 1;
				numberColons = numberColons / 2;
				if (countOnly) {
					if (isOdd) {
						count++;
					}
					// This skips the paired semicolons. After an even run the index passes the
					// character after the run, which is never a semicolon, so the count is
					// unaffected.
					i += numberColons * 2;
				} else {
					String toAppend = "";
					for (int j = 0; j < numberColons; j++) {
						toAppend += (char) colon;
					}
					// Odd run: the text before the run closes the current token, and the literal
					// semicolons open the next one. The index then lands on the run's last
					// semicolon, so the next token starts on the following character.
					if (isOdd) {
						tokens[count] = tokens[count] + s.substring(start, i);
						count++;
						tokens[count] = toAppend;
					} else {
						tokens[count] = tokens[count] + s.substring(start, i) + toAppend;
						// end on the last semicolon of the run
						i--;
					}
					i += numberColons * 2;
					start = i + 1;
				}
			}
		}
		// There is always one more token than delimiters, so an empty string gives a single empty
		// token. Tokens start as "" so the filling pass can append to them.
		if (countOnly) {
			// return some empty strings.
			tokens = new String[count + 1];
			for (int i = 0; i < tokens.length; i++) {
				tokens[i] = "";
			}
			return tokens;
		}
		tokens[count] = tokens[count] + s.substring(start, chars.length);
		return tokens;
	}

	public void loadFieldLists() {
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (first.m_ctl instanceof JTextFieldList) {
				((JTextFieldList) first.m_ctl).load();
			}
		}
	}

	public void saveFieldLists() {
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (first.m_ctl instanceof JTextFieldList) {
				((JTextFieldList) first.m_ctl).save();
			}
		}
	}

	/**
	 * Visiting stops at the first item for which the visitor returns false.
	 */
	public void visitItems(DlgItemVisitor visitor) {
		for (DlgItem first = m_first; first != null; first = first.m_next) {
			if (!visitor.visit(first)) {
				break;
			}
		}
	}
}
