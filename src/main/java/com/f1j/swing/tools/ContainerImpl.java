package com.f1j.swing.tools;

import com.f1j.paint.FontFormat;
import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.common.Adapter;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.JTextComponent;

/**
 * A panel of a dialog, such as a tab or a wizard page, laid out from a dialog resource of its
 * own. It lives in a container, the dialog or another panel, which shows its messages and
 * errors, gives it the adapter, the group and the tools' resources, and is told when the user
 * changes one of its values. Its own strings come from the resources it is given.
 */
public abstract class ContainerImpl extends JPanel implements Container
{
	public static final long serialVersionUID = 1L;

	private final Container m_container;
	private final RscBase m_rscImpl;
	private DialogResourceManager m_drm;
	private final Vector m_children = new Vector();
	private String m_strTitle;
	private boolean m_bModified;
	private boolean m_bInited;
	private TestCaseAPI m_apiTestCase;

	public ContainerImpl(Container container, RscBase rscImpl)
	{
		m_container = container;
		m_rscImpl = rscImpl;
		if (container != null)
			container.addChild(this);
	}

	/**
	 * Lays the panel out from the dialog resource nIDLayout, with the texts of nIDText.
	 */
	public ContainerImpl(Container container, RscBase rscImpl, int nIDLayout, int nIDText)
	{
		this(container, rscImpl);
		setResources(nIDLayout, nIDText);
	}

	/**
	 * Lays the panel out from the dialog resource nIDLayout, with the texts of nIDText.
	 */
	public void setResources(int nIDLayout, int nIDText)
	{
		m_drm = new DialogResourceManager(this, nIDLayout, nIDText);
	}

	public String getTitle()
	{
		return m_strTitle;
	}

	public void setTitle(String title)
	{
		m_strTitle = title;
	}

	public boolean isModified()
	{
		return m_bModified;
	}

	/**
	 * A change by the user is passed on to the container.
	 */
	public void setModified(boolean bModified)
	{
		m_bModified = bModified;
		if (bModified && m_container != null)
			m_container.childChangedEvent(new Container.Event(this));
	}

	public boolean isInited()
	{
		return m_bInited;
	}

	public void setInited(boolean bInited)
	{
		m_bInited = bInited;
	}

	/**
	 * Takes the values from the model again, unless the panel was never shown. A failure is
	 * handled as the panel handles its other exceptions.
	 */
	public void reInit()
	{
		if (m_bInited)
		{
			try
			{
				init();
				setModified(false);
			}
			catch (Throwable t)
			{
				handleException(t);
			}
		}
	}

	/**
	 * The panel is about to be shown; returns false if it cannot be.
	 */
	protected boolean becomingActive()
	{
		return true;
	}

	/**
	 * The panel is about to be left; returns false, after telling the user why, if its values
	 * are not valid.
	 */
	protected boolean checkBecomingInActive()
	{
		return true;
	}

	/**
	 * The dialog the panel is in was closed.
	 */
	protected void windowClosed()
	{
	}

	protected void initLayout()
	{
		if (isResourceManager())
			m_drm.init(new Insets(0, 0, 0, 0));
	}

	protected void afterInitLayout()
	{
		for (int i = 0; i < m_children.size(); i++)
		{
			ContainerImpl child = (ContainerImpl)m_children.get(i);
			child.initLayout();
			child.afterInitLayout();
		}
	}

	public void saveFieldLists()
	{
		if (isResourceManager())
			m_drm.saveFieldLists();
	}

	protected JComponent getFocusControl()
	{
		return isResourceManager() ? m_drm.getFocusControl() : null;
	}

	/**
	 * Enables or disables both controls.
	 */
	protected static void enableControls(JComponent c1, JComponent c2, boolean v)
	{
		c1.setEnabled(v);
		c2.setEnabled(v);
	}

	/**
	 * Enables or disables the container and everything in it.
	 */
	protected static void enablePanel(java.awt.Container cont, boolean enabled)
	{
		cont.setEnabled(enabled);
		java.awt.Component[] list = cont.getComponents();
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] instanceof java.awt.Container)
				enablePanel((java.awt.Container)list[i], enabled);
			else
				list[i].setEnabled(enabled);
		}
	}

	/**
	 * Grows maxDim to the preferred size of the label id, so labels sized to it line up.
	 */
	protected void getLabelDimensions(int id, Dimension maxDim)
	{
		Dimension dim = getLabel(id).getPreferredSize();
		maxDim.width = Math.max(maxDim.width, dim.width);
		maxDim.height = Math.max(maxDim.height, dim.height);
	}

	/**
	 * Splits a resource string into its items.
	 */
	protected static String[] tokenize(String s)
	{
		return DialogResourceManager.tokenize(s);
	}

	// the controls of the resource

	protected final JComponent getCtrl(int id) { return m_drm.getCtl(id); }
	protected javax.swing.JButton getJButton(int id) { return m_drm.getJButton(id); }
	protected CheckBox getJCheckBox(int id) { return m_drm.getJCheckBox(id); }
	protected CheckBox getCheckBox(int id) { return m_drm.getCheckBox(id); }
	protected JComboBox getJComboBox(int id) { return m_drm.getJComboBox(id); }
	protected Label getLabel(int id) { return m_drm.getLabel(id); }
	protected javax.swing.JPanel getJPanel(int id) { return m_drm.getJPanel(id); }
	public javax.swing.JRadioButton getJRadioButton(int id) { return m_drm.getJRadioButton(id); }
	public javax.swing.JTextField getJTextField(int id) { return m_drm.getJTextField(id); }
	protected JTextFieldList getJTextFieldList(int id) { return m_drm.getJTextFieldList(id); }
	protected NumberWheel getNumberWheel(int id) { return m_drm.getNumberWheel(id); }
	protected NumberTextField getNumberTextField(int id) { return m_drm.getNumberTextField(id); }
	protected <E> ScrollList<E> getScrollList(Class<E> type, int id) { return m_drm.getScrollList(type, id); }
	protected ScrollText getScrollText(int id) { return m_drm.getScrollText(id); }
	protected TitleFrame getTitleFrame(int id) { return m_drm.getTitleFrame(id); }
	protected TitlePanel getTitlePanel(int id) { return m_drm.getTitlePanel(id); }
	protected LineCtl getLine(int id) { return m_drm.getLine(id); }

	// tests

	public TestCaseAPI getTestCaseAPI()
	{
		if (m_apiTestCase == null)
			m_apiTestCase = createTestCaseAPI();
		return m_apiTestCase;
	}

	protected TestCaseAPI createTestCaseAPI()
	{
		return new TestCaseAPIImpl();
	}

	/**
	 * Reaches the panel's controls; the messages are the dialog's.
	 */
	public class TestCaseAPIImpl implements TestCaseAPI
	{
		public JComponent getControlFromId(int n)
		{
			return m_drm.getCtl(n);
		}

		private TestCaseAPI getDialogAPI()
		{
			return getDialog().getTestCaseAPI();
		}

		public void setMessage(String strMessage)
		{
			getDialogAPI().setMessage(strMessage);
		}

		public String getMessage()
		{
			return getDialogAPI().getMessage();
		}

		public void setThrowable(Throwable t)
		{
			getDialogAPI().setThrowable(t);
		}

		public Throwable getThrowable()
		{
			return getDialogAPI().getThrowable();
		}
	}

	// Container

	public void addChild(Container child)
	{
		m_children.add(child);
	}

	public void childChangedEvent(Container.Event e)
	{
		setModified(true);
	}

	public void addListener(EventListener listener)
	{
	}

	public void removeListener(EventListener listener)
	{
	}

	public Container getContainer()
	{
		return m_container;
	}

	public Dialog getDialog()
	{
		return m_container.getDialog();
	}

	public Adapter getAdapter()
	{
		return m_container.getAdapter();
	}

	public Group getGroup()
	{
		return m_container.getGroup();
	}

	public void getLock()
	{
		m_container.getLock();
	}

	public void releaseLock()
	{
		m_container.releaseLock();
	}

	public DialogResourceManager getResourceManager()
	{
		return m_drm;
	}

	public boolean isResourceManager()
	{
		return m_drm != null;
	}

	public GridManager createGridManager()
	{
		return new GridManager();
	}

	public AlignmentChooser createAlignmentChooser(Container container, int styHorAlign, int styVerAlign, int orient)
	{
		return new AlignmentChooser(container, styHorAlign, styVerAlign, orient);
	}

	public <T extends FontFormat> FontChooser<T> createFontChooser(T curFormat, Container container, int orient)
	{
		return new FontChooser<T>(curFormat, container, orient);
	}

	public NumberFormatChooser createNumberFormatChooser(Container parent, int numSheets, Object[] initNumFmts)
	{
		return new NumberFormatChooser(parent, numSheets, initNumFmts);
	}

	public TitleFrame createTitleFrame(int id)
	{
		return new TitleFrame(getImplString(id), true);
	}

	public String getImplString(int id)
	{
		return m_rscImpl.getString(id);
	}

	public char getImplChar(int id)
	{
		return m_rscImpl.getChar(id);
	}

	public String getToolsString(int id)
	{
		return m_container.getToolsString(id);
	}

	public char getToolsChar(int id)
	{
		return m_container.getToolsChar(id);
	}

	public Resources getToolsResources()
	{
		return m_container.getToolsResources();
	}

	public void init() throws Throwable
	{
	}

	public void set() throws Throwable
	{
	}

	public void textUpdated()
	{
		setModified(true);
	}

	public boolean wasCanceled()
	{
		return m_container.wasCanceled();
	}

	public double text2Double(javax.swing.JTextField field) throws DialogDataException
	{
		return m_container.text2Double(field);
	}

	public int text2Int(javax.swing.JTextField field) throws DialogDataException
	{
		return m_container.text2Int(field);
	}

	public short text2Short(javax.swing.JTextField field) throws DialogDataException
	{
		return m_container.text2Short(field);
	}

	public DialogDataException createDialogDataException()
	{
		return createDialogDataException(getFocusControl(), Resources.class, 1073741864);
	}

	public DialogDataException createDialogDataException(JComponent comp, Class cls, int id)
	{
		return new DialogDataException(comp, cls, id);
	}

	public void throwDialogDataException(JComponent comp) throws DialogDataException
	{
		throwDialogDataException(comp, Resources.class, 1073741864);
	}

	public void throwDialogDataException(JComponent comp, Class cls, int id) throws DialogDataException
	{
		throw createDialogDataException(comp, cls, id);
	}

	public void handleException(Throwable t)
	{
		m_container.handleException(t);
	}

	public void showError(Throwable t)
	{
		m_container.showError(t);
	}

	public void showMessage(String msg)
	{
		m_container.showMessage(msg);
	}

	public int showConfirm(String msg)
	{
		return m_container.showConfirm(msg);
	}

	// DialogResourceContainer

	public RscBase getResources()
	{
		return m_rscImpl;
	}

	public Dimension getDlgBaseUnits()
	{
		return m_container.getDlgBaseUnits();
	}

	/**
	 * The insets are kept as an empty border around the controls.
	 */
	public void setInsets(Insets insets)
	{
		setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
	}

	public java.awt.Container getContentPane()
	{
		return this;
	}

	public JComponent getOkButton()
	{
		return null;
	}

	public JComponent getCancelButton()
	{
		return null;
	}

	public JComponent getApplyButton()
	{
		return null;
	}

	/**
	 * A panel with custom controls overrides this; the resource names none here.
	 */
	public JComponent createCustomControl(RscDialog rscDialog)
	{
		assert false;
		return null;
	}

	public EventListener getListener()
	{
		return this;
	}

	// listeners of the controls: every change by the user marks the panel modified

	public void actionPerformed(ActionEvent ae)
	{
		setModified(true);
	}

	public void focusGained(FocusEvent evt)
	{
		if (evt.getSource() instanceof JTextComponent)
			((JTextComponent)evt.getSource()).selectAll();
	}

	public void focusLost(FocusEvent evt)
	{
		if (evt.getSource() instanceof JTextComponent)
			((JTextComponent)evt.getSource()).select(0, 0);
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void insertUpdate(DocumentEvent evt)
	{
		textUpdated();
	}

	public void removeUpdate(DocumentEvent evt)
	{
		textUpdated();
	}

	public void changedUpdate(DocumentEvent evt)
	{
	}

	public void valueChanged(ListSelectionEvent evt)
	{
		setModified(true);
	}

	public void stateChanged(ChangeEvent e)
	{
		setModified(true);
	}
}
