package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.util.RscBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Stack;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

/**
 * Tab is a component that can be added to a tabbed pane.
 * It is a derived class from ContainerImpl, so it can contain other components.
 */
public abstract class Tab extends ContainerImpl
	{
		private String m_strTip;
		/**
		 * Tabs linked by shareSizeWith form a doubly linked chain whose members all report the
		 * same combined sizes.
		 */
		private Tab m_prevSharedSize, m_nextSharedSize;
		private boolean m_bActiveInited;
		
        public Tab(Container container, RscBase rscBase)
        {
        	super(container, rscBase);
        	setOpaque(false);
        }

		public Tab(Container container, RscBase rscBase, int nIDTitle, int nIDTip)
		{
			this(container, rscBase);
			setResources(nIDTitle, nIDTip);
		}

		public Tab(Container container, RscBase rscBase, int nIDTitle)
		{
			this(container, rscBase, nIDTitle, nIDTitle);
		}

		public String getTip()
		{
			return m_strTip;
		}
		
		protected void markAllTabsForInit()
		{
			Container container = getContainer();
        	// The cast below throws ClassCastException when the container is not a TabDialog; the
        	// assert only runs with assertions enabled.
        	assert(container instanceof TabDialog);
			TabDialog tabDialog = (TabDialog) container;
			tabDialog.markAllTabsForInit();
		}
		
		public boolean initTab()
        {
	    	try
	        {
    			// Inside an assert, so the trace runs only with assertions enabled.
    			assert Debug.actrace("Tab.initTab() is initializing tab");
                getResourceManager().loadFieldLists();
		        init();
		        return true;
	        }
	    	catch (Throwable e)
	        {
		        // Any Throwable, including errors, turns into a false return; it is logged only
		        // when assertions are enabled.
		        assert Debug.logExceptionAndAssert(e, "com.f1j.swing.tools.Tab.initTab() got exception initializing");
			    return false;
	        }
        }

		/**
		 * Takes the values of the tab from the model when it is shown the first time, and again
		 * when it was marked with setActiveInited(false) meanwhile; a re-init keeps the modified
		 * flag. Returns false if the values cannot be taken.
		 */
		protected boolean becomingActive()
		{
			if (!isInited())
			{
				setInited(true);
				setActiveInited(true);
				return initTab();
			}
			if (!isActiveInited())
			{
				setActiveInited(true);
				boolean bModified = isModified();
				if (!initTab())
					return false;
				setModified(bModified);
			}
			return true;
		}

		/**
		 * The tab is about to be left: it may be left only if becomingInActive accepts.
		 */
		protected boolean checkBecomingInActive()
		{
			return becomingInActive();
		}

		/**
		 * Takes what the tab needs from its values before it is left; returns false, after
		 * telling the user why, to stay on it. The default accepts.
		 */
		protected boolean becomingInActive()
		{
			return true;
		}

		/**
		 * Enables the controls of the tab to match its values. The default does nothing.
		 */
		protected void enableComponents()
		{
		}

		public boolean isActiveInited()
		{
			return m_bActiveInited;
		}

		/**
		 * False makes the tab take its values again the next time it is shown.
		 */
		public void setActiveInited(boolean bActiveInited)
		{
			m_bActiveInited = bActiveInited;
		}

		void setTab() throws Throwable
        {
            // Validation runs first, so a failed check throws before set changes anything, and
            // field lists are saved only after set succeeds.
            validateInput();
            set();
			saveFieldLists();
        }

		/**
		 * Modifies dim1 in place and returns it.
		 */
		protected Dimension maxDimInFirstArg(Dimension dim1, final Dimension dim2)
		{
			dim1.width = Math.max(dim1.width, dim2.width);
			dim1.height = Math.max(dim1.height, dim2.height);
			return dim1;
		}
		protected Dimension minDimInFirstArg(Dimension dim1, final Dimension dim2)
		{
			dim1.width = Math.min(dim1.width, dim2.width);
			dim1.height = Math.min(dim1.height, dim2.height);
			
			return dim1;
		}

		/**
		 * Left sizes follow only previous links and right sizes only next links, so each tab in
		 * the chain is visited once with no cycle.
		 */
		protected Dimension getMinimumSizeLeft() {
			return (m_prevSharedSize == null) ?
					super.getMinimumSize() :
					maxDimInFirstArg(super.getMinimumSize(), m_prevSharedSize.getMinimumSizeLeft());
		}

		protected Dimension getMinimumSizeRight() {
			return (m_nextSharedSize == null) ?
					super.getMinimumSize() :
					maxDimInFirstArg(super.getMinimumSize(), m_nextSharedSize.getMinimumSizeRight());
		}

		/**
		 * Own minimum combined with the largest minimum before and after this tab. Widths 100, 150
		 * and 120 in a chain all report 150.
		 */
		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			if (m_prevSharedSize != null) {
				maxDimInFirstArg(size, m_prevSharedSize.getMinimumSizeLeft());
			}
			if (m_nextSharedSize != null) {
				maxDimInFirstArg(size, m_nextSharedSize.getMinimumSizeRight());
			}
			return size;
		}

		protected Dimension getPreferredSizeLeft() {
			return (m_prevSharedSize == null) ?
					super.getPreferredSize() :
					maxDimInFirstArg(super.getPreferredSize(), m_prevSharedSize.getPreferredSizeLeft());
		}

		protected Dimension getPreferredSizeRight() {
			return (m_nextSharedSize == null) ?
					super.getPreferredSize() :
					maxDimInFirstArg(super.getPreferredSize(), m_nextSharedSize.getPreferredSizeRight());
		}
		
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			if (m_prevSharedSize != null) {
				maxDimInFirstArg(size, m_prevSharedSize.getPreferredSizeLeft());
			}
			if (m_nextSharedSize != null) {
				maxDimInFirstArg(size, m_nextSharedSize.getPreferredSizeRight());
			}
			return size;
		}

		protected Dimension getMaximumSizeLeft() {
			return (m_prevSharedSize == null) ?
					super.getMaximumSize() :
					minDimInFirstArg(super.getMaximumSize(), m_prevSharedSize.getMaximumSizeLeft());
		}

		protected Dimension getMaximumSizeRight() {
			return (m_nextSharedSize == null) ?
					super.getMaximumSize() :
					minDimInFirstArg(super.getMaximumSize(), m_nextSharedSize.getMaximumSizeRight());
		}
		
		/**
		 * Maximum sizes take the smallest across the chain, so no tab grows past what another tab
		 * allows.
		 */
		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			if (m_prevSharedSize != null) {
				minDimInFirstArg(size, m_prevSharedSize.getMaximumSizeLeft());
			}
			if (m_nextSharedSize != null) {
				minDimInFirstArg(size, m_nextSharedSize.getMaximumSizeRight());
			}
			return size;
		}

		public Component add(Component comp)
		{
			return super.add(comp);
		}

		public void shareSizeWith(Tab other)
		{
			// The other tab must not be in any chain yet; it is appended after the last tab of
			// this chain.
			assert other.m_prevSharedSize == null && other.m_nextSharedSize == null;
			Tab last = this;
			while (last.m_nextSharedSize != null) {
				last = last.m_nextSharedSize;
			}
			other.m_prevSharedSize = last;
			last.m_nextSharedSize = other;
		}
		
		protected void afterInitLayout()
		{
			// Children are made transparent before the base layout step runs.
			makeChildrenTransparentRecursively();
			super.afterInitLayout();
		}

        public void setTitle(String title)
        {
	        super.setTitle(title);
	        Container container = getContainer();
	        if(container instanceof TabDialog)
	        {
		        JTabbedPane tabbedPane = ((TabDialog)container).getTabbedPane();
				if (tabbedPane != null)
				{
					int index = tabbedPane.indexOfComponent(this);
					// indexOfComponent returns -1 when this tab is not in the pane; then only the
					// tab's own title changes.
					if (index>=0 && index<tabbedPane.getTabCount())
					{
						tabbedPane.setTitleAt(index, title);
					}
				}
	        }
        }
	
		/**
		 * Recursively sets all the children of this component to be transparent.
		 * But not for text components, list boxes and combo boxes.
		 * 
		 */
		private void makeChildrenTransparentRecursively()
        {
			Stack queue = new Stack();
			queue.push(this);
			while(queue.size() > 0)
			{
				JComponent current = (JComponent)queue.pop();
				int count = current.getComponentCount();
				for (int i = 0; i < count; i++)
				{
					Component child = current.getComponent(i);
					// Text components, lists and combo boxes keep their opacity, and their
					// children are not visited. Descent also stops at children that are not
					// JComponents.
					if(child instanceof JComponent && 
							!(child instanceof JTextComponent) &&
							!(child instanceof JList) &&
							!(child instanceof JComboBox)
					)
					{
						((JComponent)child).setOpaque(false);
						queue.push(child);
					}
				}
			}
        }
		
		/**
		 * Makes the children transparent then invokes super.paintChildren() on the tab.
		 */
		@Override
		protected void paintComponent(Graphics g)
        {
			// Paints only the children and no background. Transparency is applied again on each
			// paint, so children added after layout become transparent as well.
			makeChildrenTransparentRecursively();
		    super.paintChildren(g);
		}

		/**
		 * This method can be overridden to further validate the GUI. It is called before the
		 * tab's changes are set. The default does nothing. It should throw a meaningful
		 * exception in case of validation failure.
		 */
		protected void validateInput() throws Throwable
        {
        }
    }
