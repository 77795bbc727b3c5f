package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.tools.Resources;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.Component;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

/**
 * A dialog whose content is a tabbed pane of tabs.
 */
public abstract class TabDialog extends Dialog
    {
		private JTabbedPane m_tabPane;
        private boolean m_bCheckActiveTab;
		private Tab m_activeTab;
		private int m_nIDTabPane;
		
        protected TabDialog(Component component, Adapter adapter, boolean modal, String title)
        {
        	this(component, adapter, null, modal, title, false);
        }

        protected TabDialog(Component component, Adapter adapter, boolean modal, String title, boolean isRead)
        {
        	this(component, adapter, null, modal, title, isRead);
        }

        protected TabDialog(Component component, Adapter adapter, Group group, boolean modal, String title)
        {
        	this(component, adapter, group, modal, title, false);
        }

        protected TabDialog(Component component, Adapter adapter, Group group, boolean modal, String title, boolean isRead)
        {
        	// resource ids of the tab pane and the affirm and cancel buttons
        	this(component, adapter, group, modal, 
				1073872973,
				(isRead)? 1073741904 : 1073741903,
				(isRead)? 1073741904 : 1073741903);
			// The title is set after construction because the delegated constructor takes resource
			// ids, not a title.
			setTitle(title);
        }

		protected TabDialog(Component component, Adapter adapter, boolean modal, RscBase base, int nIDRscDialog, int nIDAffirmButton, int nIDCancelButton)
        {
        	this(component, adapter, null, modal, base, nIDRscDialog, nIDAffirmButton, nIDCancelButton);
        }

		private TabDialog(Component component, Adapter adapter, Group group, boolean modal, int nIDRscDialog, int nIDAffirmButton, int nIDCancelButton)
        {
			// Resources come from the given group or, when it is null, from the adapter's group.
			this(component, adapter, group, modal, 
				Resources.lockAndGetResources((group != null) ? group : adapter.getGroup()),
				nIDRscDialog, nIDAffirmButton, nIDCancelButton);
        }

		protected TabDialog(Component component, Adapter adapter, Group group, boolean modal, RscBase base, int nIDTabPane, int nIDAffirmButton, int nIDCancelButton)
        {
	        super(component, adapter, group, base, modal, nIDAffirmButton, nIDCancelButton);

			m_tabPane = new JTabbedPane();
			m_nIDTabPane = nIDTabPane;
            // Active-tab tracking stays on until windowClosed turns it off.
            m_bCheckActiveTab = true;
        }
        
		/**
		 * Enables or disables the tab of the specified JComponent in the tabbed pane
		 * @param component JComponent that is one of the tabs
		 * @param enable if true, the tab is enabled; if false, it is disabled
		 */
        public void enableTab(JComponent component, boolean enable)
        {
			int index = m_tabPane.indexOfComponent(component);
			// A component that is not a tab of this pane is ignored.
			if(index != -1)
				m_tabPane.setEnabledAt(index, enable);
        }
        
        public boolean isActiveTab(Tab tab)
        {
        	return m_activeTab == tab;
        }

		public JTabbedPane getTabbedPane()
		{
			return m_tabPane;
		}

		/**
		 * Reinitializes all tabs that are logically modified.
		 * It must be the case that the tabs have previously
		 * been initialized and that the model changed
		 * causing the tabs to be logically dirty
		 */
		public void reInitTabs()
		{
			int tabCount = getTabCount();
			for(int i = 0; i < tabCount; i++)
			{
				Tab tab = getTab(i);
				if(tab.isModified())
					tab.reInit();
			}
		}
		
        public void setDefaultTabIndex(int i)
        {
        	setDefaultIndex(i);
        }

		/**
		 * Shows the dialog
		 */
        public void show()
        {
        	// make sure the correct tab is set
        	int tabIndex = getDefaultIndex();
        	// The stored default tab is selected only if it exists and is enabled; otherwise the
        	// pane keeps its current selection.
        	if ((getTabCount() > tabIndex) && m_tabPane.isEnabledAt(tabIndex))
        		m_tabPane.setSelectedIndex(tabIndex);
        	super.show();
		}

		/**
		 * Notifies if the current tab was changed.
		 */
		public void stateChanged(ChangeEvent e)
		{
			// Only selection changes of this dialog's own tab pane are handled.
			if (e.getSource() == m_tabPane)
				checkActiveTab();
		}

		public void windowClosed(WindowEvent e)
		{
			// Tracking is turned off before the tabs are closed, so selection changes during
			// teardown do not run tab checks. The selected index is kept as the default for the
			// next show.
			m_bCheckActiveTab = false;
			setDefaultIndex(m_tabPane.getSelectedIndex());

			int tabCount = getTabCount();
			for(int i = 0; i < tabCount; i++)
            	getTab(i).windowClosed();

			super.windowClosed(e);
		}

        protected abstract UndoableEdit createUndoableEdit() throws F1Exception;

        protected abstract int getDefaultIndex();
        protected abstract void setDefaultIndex(int nTabIndex);

		/**
		 * Gets the control that should get focus on startup.
		 * Default implementation first tries to get the focus from the selected tab.
		 * If that one doesn't have a focus control return the focus control from the base class.
		 * @return The default implementation delegates.
		 */
		protected JComponent getFocusControl()
		{
			JComponent focusControl = getTab(m_tabPane.getSelectedIndex()).getFocusControl();
			if (focusControl == null) focusControl = super.getFocusControl();
			return focusControl;
		}

        protected void afterInit()
        {
	        super.afterInit();
			// After initialization every tab is marked unmodified and uninitialized, and the
			// active tab is worked out again.
			markAllTabsForInit();
        }

		/**
		 * Creates a custom control.
		 */
		public JComponent createCustomControl(RscDialog rsc)
        {
	        // The tabbed pane is placed wherever the dialog resource uses the tab pane id.
	        return (rsc.m_nID == m_nIDTabPane) ? m_tabPane : super.createCustomControl(rsc);
        }

		/**
		 * Adds tab.
		 */
		protected void addTab(Tab tab)
		{
			tab.setFont(getFont());
			m_tabPane.addTab(tab.getTitle(), null, tab, tab.getTip());
		}
        
        /**
         * adds a tab with the specified tab Title, tab Icon and tab Tooltip
         * @param tabTitle The title text for the tab
         * @param tabIcon The icon to be used with the tab
         * @param tab The component containing the tab content
         * @param tabTooltip The tooltip for the tab
         */
        protected void addTab(String tabTitle, Icon tabIcon, Tab tab, String tabTooltip)
        {
            tab.setFont(getFont());
            m_tabPane.addTab(tabTitle, tabIcon, tab, tabTooltip);
        }

		/**
		 * Removes tab.
		 */
		protected void removeTab(Tab tab)
		{
			int iTab = findTab(tab);
			if(iTab >= 0)
		    	m_tabPane.remove(iTab);
		}

		/**
		 * Returns the index of the tab.
		 */
		protected int findTab(Tab tab)
		{
			int nTabCount = getTabCount();
			for(int i = 0; i < nTabCount; i++)
			{
				if(getTab(i) == tab)
					return i;
			}
			return -1;
		}
		
		/** 
		 * Error tab
		 */
		private int m_iErrorTab = -1;
        
        protected void setErrorTab(int errorTab)
        {
        	m_iErrorTab = errorTab;
        }

		/**
		 * Sets the tabs titles.
		 */
		protected void initTabbedPaneLayout(JTabbedPane tabbedPane)
		{
    		for (int i=0; i<tabbedPane.getTabCount(); i++)
	    	{
		    	// Every component in the pane is expected to be a Tab; anything else throws
		    	// ClassCastException.
		    	Tab tab = (Tab)tabbedPane.getComponentAt(i);
        		String title = tab.getTitle();
        		if (title != null)
        		{
		    		tabbedPane.setTitleAt(i, title);
        		}
      		}
		}

		/**
		 * Called at the end layout initialization.
		 */
        protected void afterInitLayout()
        {
	        super.afterInitLayout();
	        initTabbedPaneLayout(m_tabPane);
        }

		/** Called by apply button. */
		protected boolean applyClicked()
        {
	        // With no modified tab nothing is applied, but the base apply still runs.
	        if(isModified())
	        {
			getLock();
			try
			{
				// create the undoable edit (if needed)
				UndoableEdit undoableEdit = null; 
				// One edit is created before any tab is applied and shared by all tabs, so rolling
				// it back also undoes earlier tabs.
				if(wantsUndoableEdit())
				    undoableEdit = createUndoableEdit();
				    
		        // call all tabs
		        int nTabCount = getTabCount();
		    	for(int i = 0; i < nTabCount; i++)
		        {
			        Tab tab = getTab(i);
		            if(tab.isModified())
		            {
			            // if setTab fails, cancel the whole process
		                if(setTab(tab, undoableEdit) == false)
		                {
		                	// The failing tab is brought to front and the error tab is reset; the
		                	// tabs after it are not applied.
		                	m_tabPane.setSelectedIndex(i);
  		            	m_iErrorTab = -1;
              			// The finally block still releases the lock on this early return.
              			return false;
		                }
  		            }
  		        }

   		        // Reached only when every modified tab was applied.
   		        setTabsModified(false);
  		        getApplyButton().setEnabled(false);
        		afterSetTabs();            	

				// invalidates or re-does undoable edit
        		fireUndoableEdit(undoableEdit);
     		}
            catch (Throwable e)
            {
            	// The exception is logged with assertions enabled, shown to the user, and apply
            	// reports failure.
            	assert(Debug.logException(e));
            	showError(e);
            	return false;
            }
			finally
			{
				releaseLock();
			}
        }

		return super.applyClicked();
	}

		/** Gets the tab at the given index. */
		protected Tab getTab(int nTabIndex)
		{
			return (Tab)m_tabPane.getComponentAt(nTabIndex);
		}
		
		/** Gets the number of tabs. */
		protected int getTabCount()
		{
			return m_tabPane.getTabCount();	
		}

		/** Returns if any tab is logically dirty. */
		public boolean isModified()
		{
			int nCount = getTabCount();
			for(int i = 0; i < nCount; i++)
		    	if(getTab(i).isModified())
					return true;
			return false;
		}

		/** Called after setting all tabs. */
		protected void afterSetTabs()
		{
		}

		protected void markAllTabsForInit()
		{
			setTabsModified(false);
			setTabsInited(false);
			// Clearing the active tab means no tab can refuse to give up focus, and the selected
			// tab goes through becomingActive as new.
			m_activeTab = null;
			checkActiveTab();
	        getApplyButton().setEnabled(false);
		}

		/**
		 * Called by OK button.
		 * Calls applyClicked and disposes the dialog if it succeeded.
		 */
		protected boolean okClicked()
	    {
        	// The dialog is disposed only on success; on failure it stays open at the failing tab.
        	if(applyClicked())
	        {
				dispose();
				return true;
	        }
	        return false;
	    }

		///////////////////////////// INTERNAL ///////////////////////////////

	    /**
		 * Rolls back the given undoable edit, if any.
		 */
		private void rollBackEdit(UndoableEdit undoableEdit)
		{
			if(undoableEdit == null)
			    return;
			getLock();
			try
			{
				undoableEdit.undo();
			}
            catch(Throwable t)
            {
	         	showError(t);
            }
			finally
			{
				releaseLock();
			}
		}

		/** Switches the active tab, letting the current and the next tab refuse the change. */
		private void checkActiveTab()
		{
			if(m_bCheckActiveTab)
			{
		    	getLock();
				try
				{
	    			Tab tabNext = getTab(m_tabPane.getSelectedIndex());

	    			// The same tab is already active, so nothing happens; this also ends a nested
	    			// call caused by selectTab below.
	    			if(m_activeTab == tabNext)
	    				return;

	    			// The current tab can refuse to be left, in which case the selection is put
	    			// back on it.
	    			if((m_activeTab == null) || m_activeTab.checkBecomingInActive())
	    			{
	    				Tab tabPrev = m_activeTab;
	    				m_activeTab = tabNext;
	    				// The new tab can refuse too. Control then returns to the error tab if one
	    				// is set, or else to the previous tab. If there was no previous tab, the
	    				// active tab becomes null and selectTab does nothing.
	    				if (!m_activeTab.becomingActive())
	    				{
	    					// remember the previous active tab
	    					m_activeTab = (m_iErrorTab == -1)? tabPrev : getTab(m_iErrorTab);
	    					
	    					// select the active tab
    						selectTab(m_activeTab);
	    				}
	    			}
	    			else
    					selectTab(m_activeTab);
			    }
				finally
				{
					releaseLock();
				}
			}
		}

		/**
		 * Does nothing if the tab is not in the pane.
		 */
		public void selectTab(Tab tab)
		{
			int nTabCount = getTabCount();
		    for(int i = 0; i < nTabCount; i++)
			{
			    if(getTab(i) == tab)
			    {
					m_tabPane.setSelectedIndex(i);
					break;
			    }
			}
		}

		protected void setTabsModified(boolean modified)
		{
			int nTabCount = getTabCount();
			for(int i = 0; i < nTabCount; i++)
			    getTab(i).setModified(modified);
		}

		private void setTabsInited(boolean init)
		{
			int nTabCount = getTabCount();
			for(int i = 0; i < nTabCount; i++)
				getTab(i).setInited(init);
		}
		
        /**
         * Validates tab input and makes the tab's permanent change.
         */
        private boolean setTab(Tab tab, UndoableEdit undoableEdit)
        {
			try
			{
		        tab.setTab();
			    return true;
			}
            catch (Throwable e)
            {
				// The shared edit is rolled back, undoing the changes of every tab applied before
				// this one.
				rollBackEdit(undoableEdit);
		    	handleException(e);  
		    	return false;
            }
        }
        
        protected TestCaseAPI createTestCaseAPI()
        {
        	return new TestCaseAPIImpl();
        }
        
		/**
		 * Allows for automated testing of TabDialogs.
		 */
		public class TestCaseAPIImpl extends Dialog.TestCaseAPIImpl
		{
			protected TestCaseAPIImpl()
			{
				super();
			}

			public int getTabCount()
			{
				return TabDialog.this.getTabCount();
			}
        
			public Tab getTab(int idx)
			{
				return TabDialog.this.getTab(idx);
			}
        
			public Tab getTab(String title)
			{
				int idx = findTab(title);
				return getTab(idx);   
			}
        
			public Tab showTab(int idx)
			{
				Tab tab = getTab(idx);
				return showTab(tab);
			}
        
			public void showTab(String title)
			{
				Tab tab = getTab(title);
				showTab(tab);
			}
        
			public Tab showTab(Tab tab)
			{
				TabDialog.this.selectTab(tab);
				return tab;
			}
        
			public int findTab(String title)
			{
				// Matches the component name, not the tab title. Searching from the end means that
				// with duplicate names the highest index is returned; -1 means no match.
				for(int i = getTabCount() - 1; i >= 0; i--)
				{
					Tab tab = getTab(i);
					if(title.equals(tab.getName()))
						return i;
				}
				return -1;
			}
        
			public int getCurrentTab()
			{
				return m_tabPane.getSelectedIndex();
			}
		}
    }
