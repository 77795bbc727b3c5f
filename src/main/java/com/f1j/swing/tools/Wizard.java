package com.f1j.swing.tools;

import com.f1j.mvc.UndoableEdit;
import com.f1j.util.RscBase;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A dialog that leads the user through pages, one at a time, with Back, Next, Finish and Cancel
 * buttons. The pages and the state of the buttons are the wizard data a subclass makes in
 * createWizardData. A heading over the page tells what the page is for, and a page may show an
 * optional panel beside the buttons. Finishing sets the result, as one undoable edit if the
 * subclass makes one in createUndo.
 */
public abstract class Wizard extends Dialog
{
	public static final long serialVersionUID = 1L;

	private static final String s_strDefaultPanel = "default";

	private WizardData m_wizardData;
	private int m_iStartPage;
	private boolean m_bDynamicSize;

	private final JLabel m_lblHeading = new JLabel();
	private final JLabel m_lblText = new JLabel();
	private final JLabel m_lblIcon = new JLabel();
	private final JPanel m_pnlPages = new JPanel(new CardLayout());
	private final JPanel m_pnlOptional = new JPanel(new CardLayout());
	private final JButton m_btnBack;
	private final JButton m_btnNext;
	private final JButton m_btnFinish;
	private final JButton m_btnCancel;

	protected Wizard(Component parent, com.f1j.mvc.Adapter adapter)
	{
		this(parent, adapter, true);
	}

	protected Wizard(Component parent, com.f1j.mvc.Adapter adapter, boolean bModal)
	{
		super(parent, adapter, (RscBase)null, "", bModal);
		m_btnBack = new JButton(getToolsString(1073741835));
		m_btnNext = new JButton(getToolsString(1073741836));
		m_btnFinish = new JButton(getToolsString(1073741837));
		m_btnCancel = new JButton(getToolsString(1073741832));
		m_btnBack.addActionListener(this);
		m_btnNext.addActionListener(this);
		m_btnFinish.addActionListener(this);
		m_btnCancel.addActionListener(this);
		m_pnlOptional.add(new JPanel(), s_strDefaultPanel);
	}

	/**
	 * Makes the pages of the wizard and the state of its buttons on the first page.
	 */
	protected abstract WizardData createWizardData();

	public WizardData getWizardData()
	{
		if (m_wizardData == null)
			m_wizardData = createWizardData();
		return m_wizardData;
	}

	/**
	 * The edit that undoes what finishing the wizard does, or null.
	 */
	protected UndoableEdit createUndo()
	{
		return null;
	}

	/**
	 * With a dynamic size the dialog takes the size of each page shown; otherwise it keeps the
	 * size of the largest page.
	 */
	public void setDynamicSize(boolean bDynamicSize)
	{
		m_bDynamicSize = bDynamicSize;
	}

	/**
	 * The page shown first, as the user had gone on to it.
	 */
	public void setStartPage(int iPage)
	{
		m_iStartPage = iPage;
	}

	public void setHeading(String strHeading, String strText)
	{
		m_lblHeading.setText(strHeading);
		m_lblText.setText(strText);
	}

	/**
	 * The icon is shown beside the heading.
	 */
	public void setHeading(String strHeading, String strText, Icon icon)
	{
		setHeading(strHeading, strText);
		m_lblIcon.setIcon(icon);
	}

	public void addOptionalPanel(String name, Component panel)
	{
		m_pnlOptional.add(panel, name);
	}

	public void showOptionalPanel(String name)
	{
		((CardLayout)m_pnlOptional.getLayout()).show(m_pnlOptional, name);
	}

	public void setBack(boolean bEnabled)
	{
		m_btnBack.setEnabled(bEnabled);
	}

	public void setNext(boolean bEnabled)
	{
		m_btnNext.setEnabled(bEnabled);
	}

	public void setFinish(boolean bEnabled)
	{
		m_btnFinish.setEnabled(bEnabled);
	}

	public JButton getCancelButton()
	{
		return m_btnCancel;
	}

	@Override
	protected void initLayout()
	{
		super.initLayout();

		WizardData wd = getWizardData();

		JPanel pnlTexts = new JPanel(new GridLayout(2, 1));
		m_lblHeading.setFont(getFont().deriveFont(Font.BOLD));
		pnlTexts.add(m_lblHeading);
		pnlTexts.add(m_lblText);
		JPanel pnlHeading = new JPanel(new BorderLayout());
		pnlHeading.add(pnlTexts, BorderLayout.CENTER);
		pnlHeading.add(m_lblIcon, BorderLayout.EAST);
		pnlHeading.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		for (int i = 0; i < wd.getNumPages(); i++)
			m_pnlPages.add(wd.getWizardPage(i), String.valueOf(i));

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(m_btnBack);
		pnlButtons.add(m_btnNext);
		pnlButtons.add(m_btnFinish);
		pnlButtons.add(m_btnCancel);

		JPanel pnlSouth = new JPanel(new BorderLayout());
		pnlSouth.add(new JSeparator(), BorderLayout.NORTH);
		pnlSouth.add(m_pnlOptional, BorderLayout.CENTER);
		pnlSouth.add(pnlButtons, BorderLayout.EAST);

		java.awt.Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(pnlHeading, BorderLayout.NORTH);
		pane.add(m_pnlPages, BorderLayout.CENTER);
		pane.add(pnlSouth, BorderLayout.SOUTH);
	}

	/**
	 * Shows the start page, after the pages before it, and its buttons.
	 */
	@Override
	public void init() throws Throwable
	{
		WizardData wd = getWizardData();
		wd.setCurrentIndex(m_iStartPage);
		if (m_iStartPage > 0)
			wd.setBack(true);
		showCurrentPage();
	}

	private void showCurrentPage() throws Throwable
	{
		WizardData wd = getWizardData();
		WizardPage page = wd.getCurrentPage();
		((CardLayout)m_pnlPages.getLayout()).show(m_pnlPages, String.valueOf(wd.getCurrentIndex()));
		page.initPage(wd);
		page.afterInitPage();
		setBack(wd.getBack());
		setNext(wd.getNext());
		setFinish(wd.getFinish());
		m_btnCancel.setEnabled(wd.getCancel());
		if (m_bDynamicSize)
			pack();
	}

	/**
	 * Goes back a page, or on to the next, as the Back and Next buttons do.
	 */
	protected void switchPage(boolean bBack) throws Throwable
	{
		WizardPage page = getWizardData().getCurrentPage();
		if (bBack ? page.onBack() : page.onNext())
			showCurrentPage();
	}

	/**
	 * Finishing sets what the pages hold as one undoable edit.
	 */
	@Override
	protected void callSet() throws Throwable
	{
		new UndoableEditWrapper(createUndo())
		{
			protected void doUndoableEdit() throws Throwable
			{
				set();
			}
		}.invoke();
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		Object source = ae.getSource();
		try
		{
			if (source == m_btnBack)
				switchPage(true);
			else if (source == m_btnNext)
				switchPage(false);
			else if (source == m_btnFinish)
			{
				if (getWizardData().getCurrentPage().onFinish())
					okClicked();
			}
			else if (source == m_btnCancel)
			{
				getWizardData().getCurrentPage().onCancel();
				cancelClicked();
			}
			else
				super.actionPerformed(ae);
		}
		catch (Throwable t)
		{
			handleException(t);
		}
	}
}
