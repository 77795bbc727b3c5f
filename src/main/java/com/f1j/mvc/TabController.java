/*
 * Builds one mouser for each tab-area control when constructed, through overridable factory
 * methods. When the base controller picks no mouser for an event, pickMouser offers the event to
 * them in a fixed priority order. Subclasses supply the tab actions (double-click, move, copy, new
 * tab) and may supply a tooltip and a context menu. The factories run inside the superclass
 * constructor, so an override runs before the subclass's own field initializers.
 */
package com.f1j.mvc;

import com.f1j.ui.mvc.UIEvent;

public abstract class TabController extends Controller
{
	private final Mouser m_tabSliderMouser;
	private final Mouser m_tabMouser;
	private final Mouser m_splitterMouser;
	private final Mouser m_newTabMouser;
	private final Mouser m_scrollFirstMouser;
	private final Mouser m_scrollLeftMouser;
	private final Mouser m_scrollRightMouser;
	private final Mouser m_scrollLastMouser;

	public TabController(TabView view)
	{
		super(view);
		
		m_tabSliderMouser = createTabSliderMouser();
		m_tabMouser = createTabMouser();
		m_splitterMouser = createSplitterMouser();
		m_newTabMouser = createNewTabMouser();
		m_scrollFirstMouser = createScrollerMouser(0);
		m_scrollLeftMouser = createScrollerMouser(1);
		m_scrollRightMouser = createScrollerMouser(2);
		m_scrollLastMouser = createScrollerMouser(3);
	}

	/**
	 * The first mouser whose hit() succeeds is stored in pMice[0], so order decides overlaps: the
	 * slider wins over tabs, and tabs win over the splitter. Each hit() may also set the cursor or
	 * record state, such as the tab under the pointer. Returns false only when the base controller
	 * and all eight mousers decline.
	 */
	protected boolean pickMouser(Mouser[] pMice)
	{
		boolean bResult = super.pickMouser(pMice);
		if(!bResult)
		{		
			bResult = true;
			if(m_tabSliderMouser.hit())
				pMice[0] = m_tabSliderMouser;
			else if(m_tabMouser.hit())
				pMice[0] = m_tabMouser;
			else if(m_splitterMouser.hit())
				pMice[0] = m_splitterMouser;
			else if(m_newTabMouser.hit())
				pMice[0] = m_newTabMouser;
			else if(m_scrollFirstMouser.hit())
				pMice[0] = m_scrollFirstMouser;
			else if(m_scrollLeftMouser.hit())
				pMice[0] = m_scrollLeftMouser;
			else if(m_scrollRightMouser.hit())
				pMice[0] = m_scrollRightMouser;
			else if(m_scrollLastMouser.hit())
				pMice[0] = m_scrollLastMouser;
			else
				bResult = false;
		}

		return bResult;
	}

	protected abstract void onDblClickTab(int pno);
	
	protected abstract void onMoveTabs(int pno);
	
	protected abstract void onCopyTabs(int pno);
	
	protected abstract void onNewTab();

	protected String getNewTabTooltipText()
	{
		return null;
	}
	
	/**
	 * A null context makes TabMouser skip context-menu handling on popup triggers and double
	 * clicks.
	 */
	protected UIEvent.EContext getTabContext()
	{
		return null;
	}

	protected Mouser createTabSliderMouser()
	{
		return new TabSliderMouser(this);
	}

	protected Mouser createTabMouser()
	{
		return new TabMouser(this);
	}

	protected Mouser createSplitterMouser()
	{
		return new SplitterMouser(this);
	}

	protected Mouser createNewTabMouser()
	{
		return new NewTabMouser(this);
	}

	/**
	 * Button indices 0 to 3 are the first, left, right and last scroll buttons, matching the
	 * constructor's calls.
	 */
	protected Mouser createScrollerMouser(int button)
	{
		assert button==0 || button==3 || button==1 || button==2;
		return new TabScrollerMouser(this, button);
	}
}
