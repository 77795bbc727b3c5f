package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.mvc.UndoAdapter;
import com.f1j.paint.FontFormat;
import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.JDKAdapter;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collection;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class Dialog extends com.f1j.swing.Dialog
	implements Container, WindowListener, ComponentListener {

	/* **************************************************************************************************************** */
	/* * Class fields */
	/* **************************************************************************************************************** */

	private final JButton m_btnOK;
	private final JButton m_btnCancel;
	private final JButton m_btnApply;
	private final Resources m_rscTools;
	private final RscBase m_rscImpl;
	protected final Vector m_children;
	private Insets m_stdInsets;
	private Insets m_insets;
	private final Component m_component;
	private final Adapter m_adapter;
	private Group m_group;
	private boolean m_wasDisposed;
	private boolean m_wasCancelled;
	private boolean m_wantsParentFocusSetOnClose;
	private boolean m_isInitialized;
	private boolean m_undoIsEnabled;
	private boolean m_applied;
	private Dimension m_dlgBaseUnits;
	private DialogResourceManager m_drm;

	private boolean m_isModified;

	// message handling is overridable, see installMessageHandler
	private MessageHandler m_messageHandler = new MessageHandlerImpl();

	private boolean m_bResizable;
	private Point m_pntTopLeft;
	private Point m_pntCenter;
	private LayoutManager m_lm;
	private Dimension m_dimMin;
	private Dimension m_dimOld;
	private Point m_pntLocation;
	private Dimension m_dimSize;
	private boolean m_bInResize;
	private boolean m_bSaveLocation;
	private boolean m_bSaveSize;
	private static final String s_strLocation = ".Location.";
	private static final String s_strSize = ".Size.";
	private static final String s_strCenter = ".Center.";
	private static final String s_strAllDialogs = "AllDialogs";
	private TestCaseAPI m_apiTestCase;

	protected Dialog(Component parentComponent, com.f1j.mvc.Adapter adapter, RscBase impl,
					boolean bModal, int nIDLayout, int nIDText) {

		this(parentComponent, adapter, (Group)null, impl, bModal, nIDLayout, nIDText) ;
	}

	protected Dialog(Component parentComponent, com.f1j.mvc.Adapter adapter, Group group,
					RscBase impl, boolean bModal, int nIDLayout, int nIDText) {
		// m_drm is assigned only after the chained constructor returns, so isResourceManager() is
		// false throughout that constructor.
		this(parentComponent, adapter, group, impl, "", bModal) ;
		m_drm = new DialogResourceManager(this, nIDLayout, nIDText) ;
	}

	protected Dialog(Component parentComponent, com.f1j.mvc.Adapter adapter, RscBase impl,
					String title, boolean bModal) {

		this(parentComponent, adapter, (Group)null, impl, title, bModal) ;
	}

	public Component getParentComponent() {
		return this.m_component;
	}

	protected Dialog(Component parentComponent, com.f1j.mvc.Adapter adapter, Group group,
					RscBase impl, String title, boolean bModal) {

		super(getParentFrame(parentComponent), title, bModal) ;

		m_component = parentComponent ;
		m_adapter = (Adapter)adapter ;
		m_group = group ;
		m_rscImpl = impl ;
		// getGroup() here relies on m_adapter and m_group being assigned above. The resources use
		// the impl's UI locale when an impl is given, else the group's.
		m_rscTools = Resources.lockAndGetResources(
						getGroup(), (m_rscImpl == null) ? getGroup().getUILocale() : m_rscImpl.m_lcidUI) ;
		m_children = new Vector() ;

		assert getGroup() != null ;

		m_wantsParentFocusSetOnClose = true ;
		// Undo is possible only with an adapter, because getUndoAdapter dereferences m_adapter.
		// fireUndoableEdit and wantsUndoableEdit rely on this flag being false without one.
		m_undoIsEnabled = (m_adapter != null ? true : false) ;
		m_isInitialized = false ;
		m_wasDisposed = false ;
		m_wasCancelled = false ;

		if (getFont() == null)
		{
			// The font is 11 point either way. It must be set before the buttons below, which copy
			// getFont().
			setFont(new Font(Locale.getUIFont( m_group != null ?  m_group.getUILocale() : m_adapter != null ? m_adapter.getGroup().getUILocale(): Locale.getDefault()),
					Font.PLAIN,11));
		}
		else
		{
			setFont(getFont().deriveFont(11f));
		}

		// create the OK, Cancel and Apply buttons
		m_btnOK = new JButton(getToolsString(1073741831)) ;
		m_btnCancel = new JButton(getToolsString(1073741832)) ;
		m_btnApply = new JButton(getToolsString(1073741834)) ;

		m_btnOK.setFont(getFont()) ;
		m_btnCancel.setFont(getFont()) ;
		m_btnApply.setFont(getFont()) ;

		char cMn ;

		// A '\0' character from the resources means no mnemonic.
		if ((cMn = getToolsChar(1073741831)) != '\0')
			m_btnOK.setMnemonic(cMn) ;

		if ((cMn = getToolsChar(1073741832)) != '\0')
			m_btnCancel.setMnemonic(cMn) ;

		if ((cMn = getToolsChar(1073741834)) != '\0')
			m_btnApply.setMnemonic(cMn) ;

		// set the default button.
		getRootPane().setDefaultButton(m_btnOK) ;
		// These listeners are removed again in windowClosed.
		addWindowListener(this) ;
		addFocusListener(this) ;
		addKeyListener(this) ;
		addComponentListener(this) ;
	}

	@Override
	protected JRootPane createRootPane() {
		JRootPane pnRoot = new JRootPane() {
			@Override
			public Insets getInsets() {

				Insets insets = super.getInsets() ;

				// Each side gets a 10-pixel margin beyond the default root-pane insets. Once
				// setInsets has run, the standard margin in m_stdInsets is swapped for the
				// caller's extra margin. For example, default 0, standard 9 px and caller 4 px
				// give 0 + 10 - 9 + 4 = 5 px. m_stdInsets is read only when m_insets is set, and
				// setInsets always assigns both.
				insets = new Insets(insets.top + 10, insets.left + 10, insets.bottom + 10, insets.right + 10) ;

				if (m_insets == null)
					return insets ;
				else
					return new Insets(
								insets.top -	m_stdInsets.top + m_insets.top,
								insets.left -	m_stdInsets.left + m_insets.left,
								insets.bottom - m_stdInsets.bottom + m_insets.bottom,
								insets.right -	m_stdInsets.right + m_insets.right) ;
			}

		} ;

		pnRoot.setOpaque(true) ;
		return pnRoot ;
	}

	/**
	* Disable Undo
	*/
	public void disableUndo() {
		m_undoIsEnabled = false ;
	}

	/**
	* Dispose of this dialog.  There are no parameters and no return value.
	*/
	@Override
	public void dispose() {

		// Only the first call hides the dialog, clears DlgUnits and removes the children; later
		// calls do nothing.
		if (m_wasDisposed == false) {

			m_wasDisposed = true ;

			setVisible(false) ;

			DlgUnits.clear() ;
			removeAll() ;

			super.dispose() ;
		}
	}

	/**
	* @return true if the dialog was modified
	*/
	public boolean isModified() {
		return m_isModified;
	}

	/**
	* @param modified true if the dialog was modified; enables the Apply button
	*/
	public void setModified(boolean modified) {
		m_isModified = modified;
		// This only enables Apply; setModified(false) leaves the button enabled.
		if(m_isModified){
			getApplyButton().setEnabled(true);
		}
	}

	/**
	* rewindLock()
	* Rewind the global async lock
	* @param lockCount the lock count
	* @see unwindLock
	*/
	private void rewindLock(int lockCount) {

		if (m_adapter != null)
			m_adapter.rewindLock(lockCount) ;
		else
			m_group.rewindLock(lockCount) ;

		return ;
	}

	/**
	* unwindLock()
	* Unwind the global async lock
	* @return int the lock count
	* @see rewindLock
	*/
	private int unwindLock() { return getGroup().unwindLock() ; }

	public String getApplicationName() {

		String strApplicationName ;
		Group group = getGroup() ;

		group.getLock() ;

		try {
			strApplicationName = group.getApplicationName() ;
		} finally {
			group.releaseLock() ;
		}

		return strApplicationName ;
	}

	protected boolean isDisplayNeeded() {
		return true ;
	}

	/**
	* Show the dialog box.
	*/
	@Override
	public void show() {

		if (isDisplayNeeded()) {

			int lockCount ;

			// initialize layout properties
			getLock() ;

			try {
				initialize() ;
			} finally {
				releaseLock() ;
			}

			setPosition() ;

			setResizable(m_bResizable) ;

			// Pending repaints are flushed before the dialog is shown.
			RepaintManager.currentManager(this).paintDirtyRegions() ;
			// The lock count is unwound before super.show(), which blocks while a modal dialog is
			// open. It is rewound with the same count in finally, even if showing throws.
			lockCount = unwindLock() ;

			try {
				super.show() ;
			} finally {
				rewindLock(lockCount) ;
			}
		}
	}

	/**
	* Set the resizable property
	* @param b true if the dialog is resizable, false otherwise
	*/
	@Override
	public void setResizable(boolean b) {

		super.setResizable(b) ;
		m_bResizable = b ;
		// Resizable dialogs also persist their size; a later setSaveSize(false) turns this off
		// until the next call here.
		setSaveSize(b) ;

		return ;
	}

	/**
	* After dialog initialize
	*/
	protected void afterInit() {
		enableComponents() ;
	}

	/**
	* AfterInitLayout
	*/
	protected void afterInitLayout() {
		int i, nChild ;

		nChild = m_children.size() ;

		for (i = 0; i < nChild; i++) {
			ContainerImpl childDlg = (ContainerImpl)m_children.get(i) ;

			childDlg.initLayout() ;
			childDlg.afterInitLayout() ;
		}
	}

	/**
	* Beep
	*/
	protected void beep() {
		Toolkit.getDefaultToolkit().beep() ;
	}

	protected ScrollListCheckBox createScrollListCheckBox(int vr) {

		ScrollListCheckBox scr = new ScrollListCheckBox() ;

		scr.setVisibleRows(vr) ;

		return scr ;
	}

	/**
	* Enable dialog components
	*/
	protected void enableComponents() { }

	/**
	* Enable a control and set its value
	* @param c The control
	* @param bEnable true if we should enable the control
	* @param obj The control source
	*/
	protected void setControl(JComponent c, boolean bEnable, Object obj) {

		// setEnabled is called only on an actual change.
		if (bEnable != c.isEnabled())
			c.setEnabled(bEnable) ;

		if (obj != null) {

			if (c instanceof javax.swing.JTextField)
				((javax.swing.JTextField)c).setText(obj.toString()) ;
			else if (c instanceof Label)
				((Label)c).setText(obj.toString()) ;
			else if (c instanceof JLabel)
				((JLabel)c).setText(obj.toString()) ;
			else if (c instanceof JComboBox)
				((JComboBox)c).setSelectedItem(obj) ;
			else if (c instanceof JList)
				((JList)c).setSelectedValue(obj, true) ;
			else if (c instanceof JCheckBox)
				((JCheckBox)c).setSelected(obj == Boolean.TRUE) ;
			else if (c instanceof FilteredList) {
				FilteredList fl = (FilteredList)c ;

				// A FilteredList is refilled only from a Collection; other values are ignored.
				if (obj instanceof Collection) {
					fl.clearItems() ;
					fl.addItems((Collection)obj) ;
				}
			}
		}
	}

	/**
	* Wraps an UndoableEdit using this dialog's undo adapter
	*/
	protected abstract class UndoableEditWrapper extends com.f1j.mvc.UndoableEdit.Wrapper {

		/**
		* @param edit the undoable edit to wrap
		*/
		public UndoableEditWrapper(com.f1j.mvc.UndoableEdit edit) {
			super(getUndoAdapter(), edit) ;
		}
	}

	/**
	* Fire an UndoableEdit
	* @param edit The UndoableEdit to fire
	*/
	protected void fireUndoableEdit(com.f1j.mvc.UndoableEdit edit) {

		if (m_undoIsEnabled == true)
			getUndoAdapter().fireUndoableEdit(edit) ;
	}

	/**
	* @param id The resource Id
	* @return The control with the given ID
	*/
	protected final JComponent getCtrl(int id) {
		return m_drm.getCtl(id) ;
	}

	/**
	* @param id The resource Id
	* @return The button with the given ID
	*/
	protected javax.swing.JButton getJButton(int id) {
		return m_drm.getJButton(id) ;
	}

	/**
	* @param id The resource Id
	* @return The check box with the given ID
	*/
	protected JCheckBox getJCheckBox(int id) {
		return m_drm.getJCheckBox(id) ;
	}

	/**
	* @param id The resource Id
	* @return The check box with the given ID
	*/
	protected CheckBox getCheckBox(int id) {
		return m_drm.getCheckBox(id) ;
	}

	/**
	* @param id The resource Id
	* @return The combo box with the given ID
	*/
	protected JComboBox getJComboBox(int id) {
		return m_drm.getJComboBox(id) ;
	}

	/**
	* @param id The resource Id
	* @return The label with the given ID
	*/

	protected Label getLabel(int id) {
		return m_drm.getLabel(id) ;
	}

	/**
	* @param id The resource Id
	* @return The panel with the given ID
	*/
	protected javax.swing.JPanel getJPanel(int id) {
		return m_drm.getJPanel(id) ;
	}

	/**
	* @param id The resource Id
	* @return The control with the given ID
	*/
	protected javax.swing.JRadioButton getJRadioButton(int id) {
		return m_drm.getJRadioButton(id) ;
	}

	/**
	* @param id The resource Id
	* @return The JTextField with the given ID
	*/
	protected javax.swing.JTextField getJTextField(int id) {
		return m_drm.getJTextField(id) ;
	}

	/**
	* @param id The resource Id
	* @return The JTextFieldList with the given ID
	*/
	protected JTextFieldList getJTextFieldList(int id) {
		return m_drm.getJTextFieldList(id) ;
	}

	/**
	* @param id The resource Id
	* @return The number wheel
	*/
	protected NumberWheel getNumberWheel(int id) {
		return m_drm.getNumberWheel(id) ;
	}

	/**
	* @param id The resource Id
	* @param type Class
	* @return The scroll list with the given ID
	*/
	protected <E> ScrollList<E> getScrollList(Class<E> type, int id) {
		return m_drm.getScrollList(type, id) ;
	}

	/**
	* @param id The resource Id
	* @return The scroll Text with the given ID
	*/
	protected ScrollText getScrollText(int id) {
		return m_drm.getScrollText(id) ;
	}

	/** Returns the TitleFrame referenced by the given resource Id
	* @param id The resource Id
	* @return The TitleFrame identified by the resource Id
	*/
	protected TitleFrame getTitleFrame(int id) {
		return m_drm.getTitleFrame(id) ;
	}

	/**
	* @param id The resource Id
	* @return The title panel with the given ID
	*/
	protected TitlePanel getTitlePanel(int id) {
		return m_drm.getTitlePanel(id) ;
	}

	/**
	* @param id The resource Id
	* @return The line ctl with the given ID
	*/
	protected LineCtl getLine(int id) {
		return m_drm.getLine(id) ;
	}

	/**
	* @return The component which should initially have the focus
	*/
	protected JComponent getFocusControl() {
		// Falls back to the OK button when the dialog has no resource manager.
		return isResourceManager() ? m_drm.getFocusControl() : m_btnOK ;
	}

	/**
	* Init layout
	*/
	protected void initLayout() {
		if (isResourceManager()){
			m_drm.init(new Insets(-8,-5,-2,-5)) ;
		}
	}

	/**
	* Indicate whether we want the parent component to have focus
	* after this dialog is closed
	*/
	protected void setParentFocusOnClose(boolean b) {
		m_wantsParentFocusSetOnClose = b ;
	}

	/**
	* Set the top-left position of the dialog, relative to the parent component
	* @param x The top-left location x coordinate
	* @param y The top-left location y coordinate
	*/
	public void setTopLeftPosition(int x, int y) {
		// -1 for either coordinate clears the setting.
		m_pntTopLeft = (x != -1 && y != -1) ? new Point(x, y) : null ;

		return ;
	}

	/**
	* Set the center position of the dialog, relative to the parent component
	* @param x The center location x coordinate
	* @param y The center location y coordinate
	*/
	public void setCenterPosition(int x, int y) {
		m_pntCenter = (x != -1 && y != -1) ? new Point(x, y) : null ;

		return ;
	}

	/**
	* @param gc the GC to inspect
	* @return the new usable bounds
	*/
	private static Rectangle getBounds(GraphicsConfiguration gc) {

		// The usable area excludes the screen insets: bounds of 0,0,1920x1080 with a 40 px bottom
		// inset give 0,0,1920x1040.
		Rectangle bounds = gc.getBounds() ;
		Insets insets = JDKAdapter.getJDKAdapter().getScreenInsets(gc) ;

		bounds.x += insets.left ;
		bounds.y += insets.top ;
		bounds.width	-= insets.left + insets.right ;
		bounds.height	-= insets.top	+ insets.bottom ;
		return bounds ;
	}

	/**
	* @param rectTarg the rect to inspect
	* @return the screen rectangle usable bounds
	*/
	private static Rectangle getScreenBounds(Rectangle rectTarg) {

		if (rectTarg != null) {

			// Picks the screen that contains the center of rectTarg, edges inclusive. With no
			// match or a null rectangle, the default screen is used.
			int x = rectTarg.x + rectTarg.width / 2 ;
			int y = rectTarg.y + rectTarg.height / 2 ;

			GraphicsDevice[] sd = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() ;

			for (int i = 0; i < sd.length; i++) {

				Rectangle bounds = sd[i].getDefaultConfiguration().getBounds() ;

				if (x >= bounds.x && x <= bounds.x + bounds.width &&
					y >= bounds.y && y <= bounds.y + bounds.height)
					return getBounds(sd[i].getDefaultConfiguration()) ;
			}
		}
		return getBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()) ;
	}

	/**
	 * Clamps rectTarg into rectMax in place. The left and top edges are pushed in first, then the
	 * rectangle is pulled back if it overhangs the right or bottom. Width or height shrinks only
	 * when the rectangle is larger than rectMax. Returns true only when a dimension was reduced,
	 * not when the rectangle was merely moved. With rectMax 0,0,1000x800, x=900 and w=300 become
	 * x=700 and return false; x=50 and w=1200 become x=0, w=1000 and return true.
	 */
	public static boolean checkBounds(Rectangle rectTarg, Rectangle rectMax) {

		boolean bChg = false ;

		if (rectTarg.x < rectMax.x)
			rectTarg.x = rectMax.x ;

		int x1 = rectTarg.x + rectTarg.width ;
		int x2 = rectMax.x + rectMax.width ;

		if (x1 > x2) {

			rectTarg.x = Math.max(rectMax.x, x2 - rectTarg.width) ;

			if (rectTarg.x == rectMax.x && rectTarg.width > rectMax.width) {

				rectTarg.width	= rectMax.width ;
				bChg					= true ;
			}
		}

		if (rectTarg.y < rectMax.y)
			rectTarg.y = rectMax.y ;

		int y1 = rectTarg.y + rectTarg.height ;
		int y2 = rectMax.y + rectMax.height ;

		if (y1 > y2) {

			rectTarg.y = Math.max(rectMax.y, y2 - rectTarg.height) ;

			if (rectTarg.y == rectMax.y && rectTarg.height > rectMax.height) {

				rectTarg.height = rectMax.height ;
				bChg				  = true ;
			}
		}

		return bChg ;
	}

	/**
	* Set the bounds of the dialog
	* @param rect The rectangle with the dialog parameters
	*/
	@Override
	public void setBounds(Rectangle rect) {

		// The caller's rectangle is modified by checkBounds. The second comparison catches a
		// request that equals the current bounds once clamped. resize() runs only when clamping
		// shrank the size.
		Rectangle rectCur = getBounds() ;

		if (!rect.equals(rectCur)) {

			boolean bChg = checkBounds(rect, getScreenBounds(rect)) ;

			if (!rect.equals(rectCur)) {

				super.setBounds(rect) ;

				if (bChg)
					resize() ;
			}
		}

		return ;
	}

	protected void repack() {

		boolean bOldLayout ;

		// The first call records the content pane's own layout manager. setPosition later switches
		// the pane to a null layout, so later calls restore m_lm only for pack() and then clear it
		// again. m_dimMin is the minimum size after packing and is the floor used by
		// componentResized.
		if (m_lm == null) {

			m_lm = getContentPane().getLayout() ;
			bOldLayout = false ;
		} else {

			getContentPane().setLayout(m_lm) ;
			bOldLayout = true ;
		}

		pack() ;

		m_dimMin = getMinimumSize() ;

		if (bOldLayout)
			getContentPane().setLayout(null) ;

		return ;
	}

	/**
	 * Walks up from the parent component itself; returns null when m_component is null or no
	 * ancestor is a Dialog.
	 */
	private Dialog getParentDialog() {

		Component comp = m_component ;

		while (comp != null) {

			if (comp instanceof Dialog) {

				return (Dialog)comp ;
			}

			comp = comp.getParent() ;
		}

		return null ;
	}

	protected void setPosition() {

		// The position is chosen in this order: explicit top-left, explicit center (both relative
		// to the parent component), saved per-class location, centered over an enclosing Dialog,
		// the last center shared by all dialogs, and finally 20% into the parent.
		repack() ;

		Dimension dimThis = getSize() ;
		Dimension dimScreen = getToolkit().getScreenSize() ;
		Point pntParent ;

		try {

			// This fails when the parent is not showing or m_component is null. The fallback is
			// the point that would center this dialog on the screen.
			pntParent = m_component.getLocationOnScreen() ;
		} catch (Throwable t) {

			assert Debug.actrace("com.f1j.swing.common.Dialog.setStartPosition() - parent component is not visible") ;

			pntParent = new Point((dimScreen.width - dimThis.width) / 2, (dimScreen.height - dimThis.height) / 2) ;
		}

		Rectangle rect = new Rectangle() ;
		Dimension dim = getSavedSize() ;
		boolean bSizeChanged ;

		if (dim == null) {

			rect.width = dimThis.width ;
			rect.height = dimThis.height ;
			bSizeChanged = false ;
		} else {

			rect.width = dim.width ;
			rect.height = dim.height ;
			// A saved size that differs from the packed size needs a relayout by resize() after
			// setBounds.
			bSizeChanged = dim.width != dimThis.width || dim.height != dimThis.height ;
		}

		if (m_pntTopLeft != null) {

			rect.x = m_pntTopLeft.x + pntParent.x ;
			rect.y = m_pntTopLeft.y + pntParent.y ;
		} else if (m_pntCenter != null) {

			rect.x = m_pntCenter.x + pntParent.x - rect.width / 2 ;
			rect.y = m_pntCenter.y + pntParent.y - rect.height / 2 ;
		} else {

			Point pntLoc = getSavedLocation() ;

			if (pntLoc == null) {

				Dialog dlg = getParentDialog() ;

				if (dlg == null) {

					pntLoc = getLastCenterPos() ;

					if (pntLoc == null) {

						Dimension parentSize = (m_component != null) ? m_component.getSize() : new Dimension() ;

						// For example, a parent of 1000x600 at (100,50) gives 300,170. On a
						// 1920x1080 screen a 10% margin of 192x108 is kept free at the right and
						// bottom, and the result is clamped to non-negative values.
						int posX = (int)(parentSize.width * 0.2) + pntParent.x ;
						int posY = (int)(parentSize.height * 0.2) + pntParent.y ;

						int right = (int)(dimScreen.width * 0.1) ;
						int bottom = (int)(dimScreen.height * 0.1) ;

						if (dimScreen.width - posX - right < dimThis.width) {

							posX = dimScreen.width - dimThis.width - right ;
						}

						if (dimScreen.height - posY - bottom < dimThis.height) {

							posY = dimScreen.height - dimThis.height - bottom ;
						}

						rect.x = Math.max(posX, 0) ;
						rect.y = Math.max(posY, 0) ;
					} else {

						rect.x = pntLoc.x - rect.width / 2 ;
						rect.y = pntLoc.y - rect.height / 2 ;
					}
				} else {

					Rectangle rcParent = dlg.getBounds() ;

					rect.x = rcParent.x + rcParent.width / 2 - rect.width / 2 ;
					rect.y = rcParent.y + rcParent.height / 2 - rect.height / 2 ;
				}
			} else {

				rect.x = pntLoc.x ;
				rect.y = pntLoc.y ;
			}
		}

		setBounds(rect) ;

		if (bSizeChanged)
			resize() ;

		// From here on the content pane has no layout manager; repack and resize put m_lm back
		// only temporarily.
		getContentPane().setLayout(null) ;

		return ;
	}

	/**
	* show a confirmation message.
	* @param msg The string to be displayed.
	* @param option The option (Yes, No, or Cancel)
	* which should be attributed to this confirmation (e.g. DoIt)
	* @return The button choice
	*/
	public int showConfirm(String msg, int option) {

		// Same unwind/rewind pairing as show(). The handler may open a modal option pane, and the
		// default handler takes the group lock itself through getApplicationName.
		int result ;

		final int lockCount;

		lockCount = unwindLock();

		try {
			result = m_messageHandler.confirm(msg, option) ;
		} finally {
			rewindLock(lockCount);
		}

		return result;
	}

	protected void showExtendedError(Throwable e) {
		String msg = e.getLocalizedMessage() ;

		final int lockCount;

		lockCount = unwindLock();

		try {
			// append the exception message at the end
			msg = msg == null || msg.length() == 0 ? "( " + e + " )" : msg ;
			// The message is wrapped at 80 columns and followed by a blank line and
			// e.getMessage(); the whole text is then wrapped again.
			StringBuffer sb = new StringBuffer(StringHelpers.wrapString(msg, 80)) ;
			sb.append("\n\n");
			sb.append(e.getMessage()) ;
			msg = sb.toString() ;

			m_messageHandler.error(StringHelpers.wrapString(msg, 80)) ;
		} finally {
			rewindLock(lockCount);
		}
	}

	/**
	* show a message.
	* @param msg the message to be displayed
	*/
	@Override
	public void showMessage(String msg) {

		final int lockCount;

		lockCount = unwindLock();

		try {
			m_messageHandler.message(msg) ;

			// Focus returns to this dialog after the message closes.
			requestFocus();
		} finally {
			rewindLock(lockCount);
		}
	}

	public static class SilentException extends Exception { }

	/**
	* Throw a Silent exception
	* @throws SilentException
	*/
	public void throwSilentException() throws SilentException { throw new SilentException() ; }

	@Override
	public boolean wasCanceled() { return (m_wasCancelled && !isApplied()) ; }

	/**
	* Validate dialog input.
	* @throws DialogDataException if the input data is invalid
	*/
	protected void validateInput() throws Throwable { }

	protected boolean wantsUndoableEdit() {
		return (m_undoIsEnabled && getUndoAdapter().wantsUndoableEdit()) ;
	}

	/**
	 * Requires a non-null adapter; the UndoableEditWrapper constructor calls this without checking
	 * m_undoIsEnabled.
	 */
	private UndoAdapter getUndoAdapter() {
		return m_adapter.getController().getUndoAdapter() ;
	}

	/**
	* Initialize dialog
	*/
	private void initialize() {

		// The layout is built once per dialog, while init and afterInit rerun on every show while
		// the dialog is hidden. Their exceptions are logged only when assertions are enabled,
		// otherwise dropped, and the dialog is still shown.
		if (m_isInitialized == false) {

			m_isInitialized = true ;
			initLayout() ;
			afterInitLayout() ;
		}

		if (isVisible() == false) {

			try {
				init() ;
				afterInit() ;
			} catch (Throwable t) {
				assert Debug.logException(t) ;
			}
		}
	}

	@Override
	public void windowActivated(WindowEvent e) { }

	@Override
	public void windowClosed(WindowEvent e) {

		// Exceptions here are logged only when assertions are enabled.
		try {
			disableUndo() ;

			// Parent focus is requested unless setParentFocusOnClose(false) was called.
			if (m_wantsParentFocusSetOnClose == true && m_component != null)
				m_component.requestFocus() ;

			removeWindowListener(this) ;
			removeFocusListener(this) ;
			removeKeyListener(this) ;
			removeComponentListener(this) ;

			Component comp = getFocusOwner() ;

			if (comp instanceof JTextComponent)
				((JTextComponent)comp).setCaret(null) ;

			createGridManager().removeAll(this) ;
			saveProperties() ;
		} catch (Throwable t) {
			assert Debug.logException(t, "com.f1j.swing.common.Dialog.windowClosed()") ;
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
		this.setBackground(getContentPane().getBackground());
		getFocusControl().requestFocus() ;
	}

	@Override
	public void windowClosing(WindowEvent e) { cancelClicked() ; }

	@Override
	public void windowDeactivated(WindowEvent e) { }

	@Override
	public void windowDeiconified(WindowEvent e) { }

	@Override
	public void windowIconified(WindowEvent e) { }

	protected static void enableControls(JComponent c1, JComponent c2, boolean v) {

		c1.setEnabled(v) ;
		c2.setEnabled(v) ;
	  }

	protected static void enablePanel(java.awt.Container cont, boolean enabled) {

		cont.setEnabled(enabled) ;

		// Swing components are themselves containers, so the recursion reaches every descendant,
		// enabling each container before its children.
		Component[]	list = cont.getComponents() ;

		for (int i = 0; i < list.length; i++) {

			Component child = list[i] ;

			if (child instanceof java.awt.Container)
				enablePanel((java.awt.Container)child, enabled) ;
			else
				child.setEnabled(enabled) ;
		}
	}

	public static javax.swing.JTextField getJTextField(JComboBox comboBox) {

		// Null unless the combo box is editable and its editor is a JTextField.
		return (comboBox != null && comboBox.isEditable() && comboBox.getEditor() != null &&
					 comboBox.getEditor().getEditorComponent() != null &&
					 comboBox.getEditor().getEditorComponent() instanceof javax.swing.JTextField) ?
					 (javax.swing.JTextField)comboBox.getEditor().getEditorComponent() : null ;
	}

	/**
	* Get the ultimate parent Component if there is one or create a Frame.
	* Dialog parents are currently assumed to be JFrames.
	* @return the parent frame of the dialog
	*/
	protected static JFrame getParentFrame(Component component) {

		Component parentFrame = component ;
		while(parentFrame != null && !(parentFrame instanceof JFrame) ){
			parentFrame = parentFrame.getParent() ;
		}
		// A new JFrame is created when no JFrame ancestor exists, including for a null component.
		return (parentFrame != null) ? (JFrame)parentFrame : new JFrame() ;
	}

	protected static void showControls(JComponent c1, JComponent c2, boolean v) {
		c1.setVisible(v) ;
		c2.setVisible(v) ;
	}

	/**
	* Called when Apply button is clicked
	*/
	protected boolean applyClicked() {
		// Only sets the applied flag and reports success.
		setApplied(true) ;
		return true ;
	}


	/**
	* Called when Cancel button is clicked
	*/
	protected void cancelClicked() {
		// Also reached from the window close box and from Escape.
		m_wasCancelled = true ;
		dispose() ;
	}

	/**
	* Called when OK button is clicked
	*/
	protected boolean okClicked() {
		// Validation, saving field lists, set() and dispose() run under the lock in that order.
		// Any failure goes to handleException, the dialog stays open and false is returned.
		boolean bOK = false ;
		getLock() ;
		try {

			validateInput() ;

			if (isResourceManager())
				m_drm.saveFieldLists() ;

			callSet() ;
			dispose() ;
			bOK = true ;
		} catch (final Throwable t) {
			handleException(t) ;
		} finally {
			releaseLock() ;
		}

		return bOK ;
	}


	protected void callSet() throws Throwable {
		set() ;
	}


	protected boolean isApplied() {
		return m_applied ;
	}

	/**
	* @param isApplied determines whether the Apply button was clicked
	*/
	protected void setApplied(boolean isApplied) {
		m_applied = isApplied ;
	}

	@Override
	public void addChild(Container child) {
		m_children.add(child) ;
	}

	@Override
	public void addListener(EventListener listener) {  }

	@Override
	public void childChangedEvent(Container.Event e) {
	     // enable the apply button as soon as any child is changed
		getApplyButton().setEnabled(true) ;
	}

	/**
	* Return a generic DialogDataException
	*/
	@Override
	public DialogDataException createDialogDataException() {
		return createDialogDataException(getFocusControl(), Resources.class, 1073741864) ;
	}

	/**
	* Return a DialogDataException
	* @param comp The component with the invalid data
	* @param cls A resource class
	* @param id The error ID
	* @return The DialogDataException
	*/
	@Override
	public DialogDataException createDialogDataException(JComponent comp, Class cls, int id) {
		return new DialogDataException(comp, cls, id) ;
	}

	/**
	* Create a GridManager object
	* @return A new GridManager object
	*/
	@Override
	public GridManager createGridManager() { return new GridManager() ; }

	/**
	* GetAlignmentChooser
	*/
	@Override
	public AlignmentChooser createAlignmentChooser(Container container, int styHorAlign, int styVerAlign, int orient) {
		return new AlignmentChooser(container, styHorAlign, styVerAlign, orient) ;
	}

	/**
	* create FontChooser
	*/
	@Override
	public <T extends FontFormat> FontChooser<T> createFontChooser(T curFormat, Container container, int orient) {
		return new FontChooser<T>(curFormat, container, orient) ;
	}

	/**
	* CreateNumberFormatChooser
	* @param parent The parent container
	* @param numSheets The number of sheets to which this NumberFormatChooser should contain
	* @param initNumFmts The initial number formats which this NumberFormatChooser may contain
	* @return NumberFormatChooser
	*/
	@Override
	public NumberFormatChooser createNumberFormatChooser(Container parent, int numSheets, Object[] initNumFmts) {
		return new NumberFormatChooser(parent, numSheets, initNumFmts) ;
	}


	/**
	* Create TitleFrame
	* @param id The ID of the TitleFrame resource.
	* @return The newly created TitleFrame
	*/
	@Override
	public TitleFrame createTitleFrame(int id) {
		return new TitleFrame(getImplString(id), true) ;
	}

	/**
	* @return the Dialog associated with this container
	*/
	@Override
	public Dialog getDialog() {
		return this ;
	}

	/**
	* @param id The resource Id
	* @return the impl resource character with the given ID
	*/
	@Override
	public char getImplChar(int id) {
		return m_rscImpl.getChar(id) ;
	}

	/**
	* @param id The resource Id
	* @return the impl resource string with the given ID
	*/
	@Override
	public String getImplString(int id) {
		return m_rscImpl.getString(id) ;
	}

	/**
	* @return The lowest level Container associated with this component. This returns null
	* when getDialog() returns non-null.
	*/
	@Override
	public Container getContainer() {
		return null ;
	}

	/**
	* @return the resource manager used for this container
	*/
	@Override
	public DialogResourceManager getResourceManager() {
		return m_drm ;
	}

	/**
	* @param id The resource Id
	* @return the resource character with the given ID
	*/
	@Override
	public char getToolsChar(int id) {
		return m_rscTools.getChar(id) ;
	}

	/**
	* @param id The resource Id
	* @return the resource string with the given ID
	*/
	@Override
	public String getToolsString(int id) {
		return m_rscTools.getString(id) ;
	}

	/**
	* Handle an exception
	* @param t The throwable which was thrown
	*/
	@Override
	public void handleException(final Throwable t) {

		// A SilentException is neither logged nor shown. A DialogDataException shows its message,
		// then focuses the offending component and selects its text. For an editable combo box the
		// editor field gets the focus and selection.
		assert t instanceof SilentException || Debug.logException(t) ;

		if (t instanceof DialogDataException) {

			DialogDataException dde = (DialogDataException)t ;

			dde.setGroup(getGroup()) ;

			showError(dde) ;

			final JComponent comp = dde.getComponent() ;

			if (comp != null) {

				comp.requestFocus() ;

				if (comp instanceof javax.swing.JTextField)
					((javax.swing.JTextField)comp).selectAll() ;
				else if (comp instanceof ScrollText)
					((ScrollText)comp).selectAll() ;
				else if (comp instanceof JComboBox) {

					javax.swing.JTextField testField = getJTextField((JComboBox)comp) ;

					if (testField != null) {

						testField.requestFocus() ;
						testField.selectAll() ;
					}
				}
			}
		} else if (!(t instanceof SilentException)) {

			if (t instanceof F1Exception) {

				//  the extended error info is shown only for error 76
				if (((F1Exception)t).getError() == 76)
					showExtendedError(t) ;
				else
					showError(t) ;
			} else
				showError(t) ;

			// Other errors return focus to the initial focus control.
			if (getFocusControl() != null)
			{
				getFocusControl().requestFocus() ;
			}
		}
	}

	/**
	* @return The group of this dialog
	*/
	@Override
	public Group getGroup() {
		// When an adapter is given, its group takes precedence over m_group. getLock goes through
		// the adapter when there is one, while releaseLock and unwindLock use this group directly.
		return m_adapter == null ? m_group : m_adapter.getGroup() ;
	}

	/**
	* Initialize components
	*/
	@Override
	public void init() throws Throwable { }

	/**
	* @return true if this is a resource manager
	*/
	@Override
	public boolean isResourceManager() {
		return (m_drm != null) ;
	}

	/**
	* Allow derived classes to remove event listeners
	* @param listener The listener to remove
	*/
	@Override
	public void removeListener(EventListener listener) {  	 }

	/**
	* Set control values
	*/
	@Override
	public void set() throws Throwable { }

	/**
	* Show a confirmation. Use OK/Cancel
	* @param msg The string to be displayed.
	* @return The button chosen
	*/
	@Override
	public int showConfirm(String msg) {
		return showConfirm(msg, JOptionPane.OK_CANCEL_OPTION) ;
	}

	/**
	* Any error that needs to be shown will pass through here
	*/
	public void showError(String msg) {
		m_messageHandler.error(msg) ;
	}

	/**
	* Show error message.
	* @param t the throwable to be displayed
	*/
	@Override
	public void showError(Throwable t) {
		assert com.f1j.util.Debug.dumpException(t) ;

		String msg;

		msg = t.getLocalizedMessage();

		final int lockCount;

		lockCount = unwindLock();

		try {
			// An empty or null localized message falls back to the throwable's toString() in
			// parentheses.
			msg = msg == null || msg.length() == 0 ? "( " + t + " )" : msg ;

			showError(StringHelpers.wrapString(msg.trim(), 80, 20)) ;
		} finally {
			rewindLock(lockCount);
		}
	}

	/**
	* Text to double
	* @param field The JTextField
	*/
	@Override
	public double text2Double(javax.swing.JTextField field)
		throws DialogDataException {

		try {
			// Any parse failure, including empty text, becomes a DialogDataException on that
			// field, with the same resource id used by createDialogDataException().
			return Double.valueOf(field.getText()).doubleValue() ;
		} catch (Throwable t) {
			throw new DialogDataException(field, Resources.class, 1073741864) ;
		}
	}

	/**
	* Text to int
	*/
	@Override
	public int text2Int(javax.swing.JTextField field)
		throws DialogDataException {

		// The cast truncates toward zero: "12.9" gives 12 and "-3.7" gives -3. Values beyond the
		// int range saturate at Integer.MAX_VALUE or MIN_VALUE.
		return ((int)text2Double(field)) ;
	}

	/**
	* Text to short
	*/
	@Override
	public short text2Short(javax.swing.JTextField field)
		throws DialogDataException {

		// Double to short narrows through int, so out-of-range values wrap: "40000" gives -25536,
		// and "2.5" gives 2.
		return ((short)text2Double(field)) ;
	}

	/**
	* Text has changed
	*/
	@Override
	public void textUpdated() {
		setModified(true) ;
	}

	/**
	* Throw a DialogDataException.
	* @param comp The JComponent containing the invalid data
	*/
	@Override
	public void throwDialogDataException(JComponent comp)
		throws DialogDataException {

		throwDialogDataException(comp, Resources.class, 1073741864) ;
	}

	/**
	* Throw a DialogDataException
	* @param comp The component with the invalid data
	* @param cls A resource class
	* @param id The error ID
	* @exception DialogDataException
	*/
	@Override
	public void throwDialogDataException(JComponent comp, Class cls, int id)
		throws DialogDataException {
		throw createDialogDataException(comp, cls, id) ;
	}

	/* **************************************************************************************************************** */
	/* * ActionListener Methods */
	/* **************************************************************************************************************** */

	/**
	* actionPerformed
	* @param ae The action event
	*/
	@Override
	public void actionPerformed(ActionEvent ae) {

		Object source = ae.getSource() ;

		// Any other source counts as a modification.
		if (source == m_btnOK)
			okClicked() ;
		else if (source == m_btnCancel)
			cancelClicked() ;
		else if (source == m_btnApply)
			applyClicked() ;
		else		// assume that the source was anything else and that the
			// dialog has been modified
			setModified(true) ;
	}

	/* **************************************************************************************************************** */
	/* * FocusListener Interface */
	/* **************************************************************************************************************** */

	@Override
	public void focusGained(FocusEvent evt ) {

		if(evt.getSource() instanceof JTextComponent) {
			JTextComponent tc = (JTextComponent) evt.getSource();
			tc.selectAll() ;
		}
	}

	@Override
	public void focusLost(FocusEvent evt) {

		if(evt.getSource() instanceof JTextComponent) {
			JTextComponent tc = (JTextComponent) evt.getSource();
			tc.select(0,0);
		}
	}

	/* **************************************************************************************************************** */
	/* * KeyListener Interface */
	/* **************************************************************************************************************** */

	/**
	* Key Pressed
	*/
	@Override
	public void keyPressed(KeyEvent e) {

		int code = e.getKeyCode() ;

		if (code == KeyEvent.VK_ESCAPE)
			cancelClicked() ;
		else if (code == KeyEvent.VK_ENTER) {

			Object source = e.getSource() ;

			// Enter in the text field of a combobox clicks OK
			if (source instanceof javax.swing.JTextField && 	((JComponent)source).getParent() instanceof JComboBox)
				okClicked();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) { }

	@Override
	public void keyTyped(KeyEvent e) { }

	/* **************************************************************************************************************** */
	/* * DocumentListener Interface */
	/* **************************************************************************************************************** */

	@Override
	public void insertUpdate(DocumentEvent evt) {
		textUpdated() ;
	}
	@Override
	public  void removeUpdate(DocumentEvent evt) {
		textUpdated() ;
	}
	/**
	 * Attribute changes do not mark the dialog modified.
	 */
	@Override
	public  void changedUpdate(DocumentEvent evt) { }

	/* **************************************************************************************************************** */
	/* * ListSelectionListener Interface */
	/* **************************************************************************************************************** */

	/**
	* valueChanged
	*/
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		setModified(true) ;
	}

	/* **************************************************************************************************************** */
	/*	* ChangeListener Interface */
	/* **************************************************************************************************************** */

	/**
	* stateChanged
	*/
	@Override
	public void stateChanged(ChangeEvent e)
	{
		setModified(true) ;
	}

	@Override
	public JComponent createCustomControl(RscDialog rscDialog) {
		// The base version returns null, and fails at once when assertions are enabled.
		assert false ;
		return null ;
	}

	/**
	* Returns the Adapter associated with this dialog
	* Returns null for non-MVC dialogs
	* @return Underlying Adapter
	*/
	@Override
	public Adapter getAdapter() {
		return m_adapter ;
	}

	@Override
	public JComponent getApplyButton() {
		return m_btnApply ;
	}
	@Override
	public JComponent getCancelButton() {
		return m_btnCancel ;
	}
	@Override
	public EventListener getListener() { return this ;}

	@Override
	public JComponent getOkButton() {
		return m_btnOK ;
	}

	/**
	* Get Resources
	* @return The implementation specific resources
	*/
	@Override
	public RscBase getResources() { return m_rscImpl ; }

	/**
	* Set insets to inner whitespace
	* The given inset parameter is used as the new value of an extra whitespace to the original insets.
	* @param	insets: The new insets to add to the original ones.
	*/
	@Override
	public void setInsets(Insets insets) {
		m_insets = new Insets(insets.top, insets.left, insets.bottom, insets.right);
		// The standard margin of 6,6,7,7 dialog units is converted to pixels for this dialog. The
		// root pane's getInsets subtracts it again.
		m_stdInsets = DlgUnits.dlusToPixels(this, new Insets(6, 6, 7, 7)) ;
	}

	/**
	* Get Resources
	* @return The tools resources
	*/
	@Override
	public Resources getToolsResources() { return m_rscTools ; }

	@Override
	public Dimension getDlgBaseUnits() {

		if (m_dlgBaseUnits == null)
			m_dlgBaseUnits = DlgUnits.getDlgBaseUnits(this, m_dlgBaseUnits) ;

		return m_dlgBaseUnits ;
	}

	/**
	* Acquire the busy semaphore.
	* ** use releaseLock() to free **
	* @see releaseLock
	*/
	@Override
	public void getLock() { if (m_adapter != null) m_adapter.getLock() ; else m_group.getLock() ; }

	/**
	* Release the busy semaphore.
	* @see getLock
	*/
	@Override
	public void releaseLock() { getGroup().releaseLock() ; }

	public void clear() { }

	public void copy(Const rt, CopyInfo info) { }

	public void shrink() { }

	/**
	 * Relays out with the stored layout manager, then returns to the null layout. When the visible
	 * dialog has shrunk below its last recorded size, it is grown by 20 px each way and set back
	 * to force a full repaint, e.g. 400x300 goes to 420x320 and back.
	 */
	protected void resize() {

		if (m_lm != null) {

			getContentPane().setLayout(m_lm) ;

			validate() ;

			getContentPane().setLayout(null) ;

			if (isVisible() && m_dimOld != null) {

				Dimension dim = getSize() ;

				if (dim.width < m_dimOld.width || dim.height < m_dimOld.height) {

					setSize(dim.width + 20, dim.height + 20) ;
					repaint() ;
					setSize(dim) ;
				}

				repaint() ;
			}
		}

		return ;
	}


	@Override
	public void componentResized(ComponentEvent ce){

		// Ignored until componentShown sets m_dimOld, and while this handler is already running. A
		// size below m_dimMin is raised to it, e.g. a minimum of 300x200 and a request of 250x400
		// give 300x400. The accepted size becomes both the saved size and the new baseline.
		if (m_bInResize == false && m_dimOld != null) {

			try {
				m_bInResize = true ;

				Dimension dim = getSize() ;

				if (m_dimOld.width != dim.width || m_dimOld.height != dim.height) {

					boolean bChg = false ;

					if (m_dimMin != null) {

						if (m_dimMin.width > dim.width) {

							bChg = true ;
							dim.width = m_dimMin.width ;
						}

						if (m_dimMin.height > dim.height) {

							bChg = true ;
							dim.height = m_dimMin.height ;
						}

						if (bChg)
							setSize(dim) ;
					}

					resize() ;
					m_dimSize = dim ;
					m_dimOld	 = dim ;

					saveProperties() ;
				}
			} finally {
				m_bInResize = false ;
			}
		}

		return ;
	}

	@Override
	public void componentMoved(ComponentEvent ce) {

		// Moves before the first show are ignored; after that the location is recorded and
		// persisted.
		if (m_dimOld != null) {

			m_pntLocation = getLocation() ;
			saveProperties() ;
		}

		return ;
	}

	@Override
	public void componentHidden(ComponentEvent ce) { return ; }

	@Override
	public void componentShown(ComponentEvent ce) {

		// This is the baseline for resize and move handling; until it is set, those events are
		// ignored.
		m_dimOld = getSize() ;
		return ;
	}

	protected void setSaveLocation(boolean b) {

		m_bSaveLocation = b ;
		return ;
	}

	protected void setSaveSize(boolean b) {

		m_bSaveSize = b ;

		return ;
	}

	protected void saveProperties() {

		saveLocation() ;
		saveSize() ;
		saveLastCenterPos() ;

		return ;
	}

	/**
	 * Keys are the runtime class name plus a suffix, so each subclass keeps its own size and
	 * location.
	 */
	private Dimension getDimension(String str) {

		String s = getClass().getName() + str ;

		return DialogPreferences.getDimensionTypeOnly(s) ;
	}

	private void putDimension(String str, Dimension dim) {

		String s = getClass().getName() + str ;

		DialogPreferences.putDimensionTypeOnly(s, dim) ;

		return ;
	}

	private boolean isSavingLocation() {

		// An explicit top-left or center position turns off reading and writing of the saved
		// location. The same holds for the saved size and the shared center.
		return m_bSaveLocation && m_pntTopLeft == null && m_pntCenter == null ;
	}

	private Point getSavedLocation() {

		return isSavingLocation() ? DialogPreferences.getPoint(getClass().getName() + s_strLocation) : null ;
	}

	private void saveLocation() {

		if (isSavingLocation())
			DialogPreferences.putPoint(getClass().getName() + s_strLocation, m_pntLocation) ;

		return ;
	}

	private boolean isSavingSize() {

		return m_bSaveSize && m_pntTopLeft == null && m_pntCenter == null ;
	}

	private Dimension getSavedSize() {

		// The saved size is used only for resizable dialogs, because setResizable drives
		// setSaveSize.
		return isSavingSize() ? getDimension(s_strSize) : null ;
	}

	private void saveSize() {

		if (isSavingSize())
			putDimension(s_strSize, m_dimSize) ;

		return ;
	}

	private boolean isSavingLast() {

		// The shared "AllDialogs" center is used only by dialogs that don't save their own
		// location.
		return !m_bSaveLocation && m_pntTopLeft == null && m_pntCenter == null ;
	}

	private Point getLastCenterPos() {

		return isSavingLast() ? DialogPreferences.getPoint(s_strAllDialogs + s_strCenter) : null ;
	}

	private void saveLastCenterPos() {

		// Needs m_pntLocation, so nothing is stored until the dialog has been moved after being
		// shown.
		if (isSavingLast() && m_pntLocation != null) {

			Rectangle rect = getBounds() ;

			DialogPreferences.putPoint(s_strAllDialogs + s_strCenter, new Point(rect.x + rect.width / 2, rect.y + rect.height / 2)) ;
		}

		return ;
	}

	public TestCaseAPI getTestCaseAPI() {

		if( m_apiTestCase == null )
			m_apiTestCase = createTestCaseAPI() ;

		return m_apiTestCase ;
	}

	protected TestCaseAPI createTestCaseAPI() {
		return new TestCaseAPIImpl() ;
	}

	public class TestCaseAPIImpl implements TestCaseAPI, MessageHandler {

		/**
		 * A handler installed by other code is kept; only the default handler, or none, is
		 * replaced.
		 */
		protected TestCaseAPIImpl() {

			// check Dialog is not currently using a test MessageHandler.
			if( getMessageHandler() == null ||
							 getMessageHandler() instanceof MessageHandlerImpl )
								//install the test MessageHandler
								installMessageHandler( this ) ;
		}

		@Override
		public JComponent getControlFromId(int n) {
			return m_drm.getCtl( n ) ;
		}

		private String m_strMessage = null ;

		@Override
		public void setMessage( String strMessage ) { m_strMessage = strMessage ; }
		@Override
		public String getMessage() { return m_strMessage ; }
		@Override
		public 	void setThrowable( Throwable t ) { m_strMessage = t.getMessage() ; }
		@Override
		public Throwable getThrowable() {
			// Only the message survives, and the returned Throwable is a new one. Setting a
			// throwable whose message is null clears the stored message.
			return ( m_strMessage == null ) ? null : new Throwable( m_strMessage ) ;
		}

		// MessageHandler implementation.
		@Override
		public int confirm( String msg, int optionType ) {
			setMessage( msg ) ;
			// 0 equals JOptionPane.YES_OPTION and OK_OPTION, so test confirmations always answer
			// yes.
			return 0 ;
		}
		@Override
		public void error( String msg ) { setMessage( msg ) ; }
		@Override
		public void message( String msg ) { setMessage( msg ) ; }
	}

	public interface MessageHandler {
		public int  confirm( String msg, int optionType ) ;
		public void error( String msg ) ;
		public void message( String msg ) ;
	}

	// make message handling overridable
	public void installMessageHandler( MessageHandler msgHandler ) {
		m_messageHandler = msgHandler ;
	}
	// allow derived dialogs to access message handler.
	public MessageHandler getMessageHandler() { return m_messageHandler ; }
	private class MessageHandlerImpl implements MessageHandler {

		@Override
		public int confirm(String msg, int optionType) {
			beep() ;
			// Each method beeps, then opens a modal option pane titled with the application name.
			// getApplicationName takes the group lock, and callers unwind the lock before calling
			// these.
			return OptionPane.showConfirmDialog(Dialog.this, msg, getApplicationName(), optionType, JOptionPane.QUESTION_MESSAGE) ;
		}

		@Override
		public void error(String msg) {
			beep() ;
			OptionPane.showMessageDialog(Dialog.this, msg, getApplicationName(), JOptionPane.ERROR_MESSAGE) ;
		}

		@Override
		public void message(String msg) {
			beep() ;
			OptionPane.showMessageDialog(Dialog.this, msg, getApplicationName(), JOptionPane.INFORMATION_MESSAGE) ;
		}
	}
}
