package com.f1j.swing.tools;

/**
 * The pages of a wizard, the page shown, and which of the Back, Next, Finish and Cancel buttons
 * are enabled. A wizard subclass fills it in createWizardData; the pages move the current index
 * as the user goes through them.
 */
public class WizardData
{
	private Wizard m_wizard;
	private WizardPage[] m_pages = new WizardPage[0];
	private int m_iCurrent;
	private boolean m_bBack;
	private boolean m_bNext;
	private boolean m_bFinish;
	private boolean m_bCancel;

	public WizardData()
	{
	}

	public WizardData(Wizard wizard)
	{
		m_wizard = wizard;
	}

	public Wizard getWizard()
	{
		return m_wizard;
	}

	/**
	 * Makes room for nPages pages, to be put in place by insertWizardPage.
	 */
	public void initWizardPages(int nPages)
	{
		m_pages = new WizardPage[nPages];
	}

	public void insertWizardPage(int index, WizardPage page)
	{
		m_pages[index] = page;
	}

	public WizardPage getWizardPage(int index)
	{
		return m_pages[index];
	}

	public int getNumPages()
	{
		return m_pages.length;
	}

	public int getCurrentIndex()
	{
		return m_iCurrent;
	}

	public void setCurrentIndex(int index)
	{
		m_iCurrent = index;
	}

	public WizardPage getCurrentPage()
	{
		return m_pages[m_iCurrent];
	}

	public boolean getBack()
	{
		return m_bBack;
	}

	public void setBack(boolean b)
	{
		m_bBack = b;
	}

	public boolean getNext()
	{
		return m_bNext;
	}

	public void setNext(boolean b)
	{
		m_bNext = b;
	}

	public boolean getFinish()
	{
		return m_bFinish;
	}

	public void setFinish(boolean b)
	{
		m_bFinish = b;
	}

	public boolean getCancel()
	{
		return m_bCancel;
	}

	public void setCancel(boolean b)
	{
		m_bCancel = b;
	}

	/**
	 * Sets which buttons are enabled.
	 */
	public void setWizButtons(boolean bCancel, boolean bBack, boolean bNext, boolean bFinish)
	{
		m_bCancel = bCancel;
		m_bBack = bBack;
		m_bNext = bNext;
		m_bFinish = bFinish;
	}
}
