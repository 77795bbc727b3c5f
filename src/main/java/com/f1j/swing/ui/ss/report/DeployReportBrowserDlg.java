/*
 * Shows a server's folder hierarchy as a lazily loaded tree, lets the user pick a folder, and
 * hands back that folder's complete name. The constructor sets connection info from the profile
 * and builds a FolderModel. createCustomControl then builds the tree around the root folder, and
 * init expands it and preselects the incoming path. Sub folders are fetched only when a node
 * expands, because BrowserTree.expandPath calls getSubFolders. The Create, Rename and Refresh
 * buttons open DeployReportBrowserCreateRenameDlg or rebuild nodes through resetSubFolders. The
 * static helpers remove and getPathStrings split typed paths on any separator for both dialogs.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.server.idapi.IdapiException;
import com.obvivio.util.Debug;
import com.f1j.deploy.FolderModel;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.rpc.ServiceException;

class DeployReportBrowserDlg extends DeployReportDlgBase implements TreeSelectionListener {

	/**
	 * Connection info must be set before the FolderModel is built, because the model takes
	 * DeployReportTool.getServer(); any failure here is thrown out of the constructor.
	 */
	DeployReportBrowserDlg(Component parent, JBook book, String strPath, ServerProfile profile)
	    throws RemoteException, ServiceException, F1Exception, IdapiException {
		super(parent, book, 1073741997);
		// prepare connection info
		DeployReportTool.setConnectInfo(profile);
		// create a new folder model
		m_modFolder = new FolderModel(DeployReportTool.getServer());
		// Cached root name; getPathStrings returns it as the single element when init receives an
		// empty path.
		m_strRootName = m_modFolder.getRootFolder().getFolderName();

		// Holds the starting path until init consumes it; set() later reuses the field for the
		// chosen result.
		m_strPath = strPath;
	}

	private JScrollPane m_pnePath = null;

	private BrowserTree m_trePath;

	private DefaultTreeModel m_datPath;

	private BrowserTreeNode m_nodRoot;

	private Label m_lblFolder;

	private JButton m_btnCreate;

	private JButton m_btnRename;

	private JButton m_btnRefresh;

	private FolderModel m_modFolder;

	/**
	 * Text of the placeholder child that addNode puts under every new folder node; it is loaded in
	 * initLayout, before any node is added.
	 */
	private String m_strWorking;

	private String m_strRootName;

	/**
	 * Any Throwable yields null, and a null-folder root node allows no children and counts as
	 * already loaded.
	 */
	private FolderModel.Folder getRootFolder() {
		try {
			return m_modFolder.getRootFolder();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Fetches a node's sub folders only once: it clears the placeholder, adds one node per folder,
	 * then marks the node loaded. On failure it adds one null-folder node that shows
	 * getImplString(1073742014); addNode also marks the parent loaded, so only removeAllNodes
	 * makes a later call fetch again.
	 */
	private void getSubFolders(BrowserTreeNode nodParent) {
		if (!nodParent.hasGottenChildren()) {
			nodParent.removeAllNodes();
			try {
				for (Iterator i = nodParent.getFolder().getSubFolders(true).getSubFoldersIterator(); i.hasNext();) {
					nodParent.addNode((FolderModel.Folder)i.next());
				}
				nodParent.setGottenChildren();
			} catch (Throwable t) {
				// add null folder to mean: is to be gotten
				nodParent.addNode(null);
			} // catch
		} // if not already gotten
	} // getSubFolders

	// get all expanded sub nodes
	private void getAllExpandedNodes(final BrowserTreeNode nodTmp, Vector vector, StringArray sarPath) {
		// Depth-first walk that records the name path of every loaded, expanded, non-empty node;
		// sarPath works as a stack, so if A and its child B are both expanded, vector receives [A]
		// then [A, B].
		if (nodTmp.hasGottenChildren() && m_trePath.isExpanded(nodTmp) && nodTmp.getChildCount() > 0) {
			sarPath.add(nodTmp.toString());
			vector.addElement(sarPath.getArray());
			for (int i = 0; i < nodTmp.getChildCount(); i++) {
				getAllExpandedNodes((BrowserTreeNode)nodTmp.getChildAt(i), vector, sarPath);
			}
			// Pops the name pushed above so sibling nodes get the right prefix.
			sarPath.remove(sarPath.getSize() - 1);
		}
	}

	// completely reset the tree starting from a parent node
	private void resetSubFolders(BrowserTreeNode nodParent) {
		// Rebuilds a loaded node's children from the server, then restores expansion and selection
		// by matching names. A saved name that no longer exists stops that walk, because findNode
		// returns null.
		if (nodParent.hasGottenChildren()) {

			// get selected nodes first
			String[] strSelectedPath = getPathStrings((BrowserTreeNode)m_trePath
			        .getLastSelectedPathComponent());
			// get also expanded sub nodes
			Vector vecExpandedNodes = null;
			// Descendant expansion is recorded only if nodParent itself is expanded.
			if (m_trePath.isExpanded(nodParent) && nodParent.getChildCount() > 0) {
				vecExpandedNodes = new Vector();
				StringArray sarPath = new StringArray(null, false, false, false);
				for (int i = 0; i < nodParent.getChildCount(); i++) {
					getAllExpandedNodes((BrowserTreeNode)nodParent.getChildAt(i), vecExpandedNodes, sarPath);
				}
			}
			// removeAllNodes clears the loaded flag, so the getSubFolders calls below fetch again.
			nodParent.removeAllNodes();
			if (vecExpandedNodes == null || vecExpandedNodes.size() <= 0) {
				// If the tree still reports the node expanded, expandNode does nothing, and the
				// explicit getSubFolders call does the fetch.
				m_trePath.expandNode(nodParent);
				getSubFolders(nodParent);
			} else {
				for (int i = 0; i < vecExpandedNodes.size(); i++) {
					BrowserTreeNode nodTmp = nodParent;
					String strNode[] = (String[])vecExpandedNodes.elementAt(i);
					// For the saved path [A, B] this loads and expands nodParent, finds A, loads
					// and expands it, and finds B; the block after the loop then loads and expands
					// B itself.
					for (int j = 0; j < strNode.length && nodTmp != null; j++) {
						getSubFolders(nodTmp);
						m_trePath.expandNode(nodTmp);
						nodTmp = findNode(nodTmp, strNode[j]);
					}
					if (nodTmp != null) {
						getSubFolders(nodTmp);
						m_trePath.expandNode(nodTmp);
					}
				}
			}

			// Selecting the root first leaves a selection even when the saved path no longer
			// resolves; index 0 of strSelectedPath is the root, so the walk starts at 1.
			m_trePath.selectNode(m_nodRoot);
			if (strSelectedPath != null) {
				BrowserTreeNode nodTmp = m_nodRoot;
				for (int i = 1; i < strSelectedPath.length && nodTmp != null; i++) {
					m_trePath.expandNode(nodTmp);
					m_trePath.selectNode(nodTmp);
					nodTmp = findNode(nodTmp, strSelectedPath[i]);
				}
				if (nodTmp != null) {
					m_trePath.selectNode(nodTmp);
				}
			}

		}
	} // resetSubFolders

	/**
	 * Builds the folder tree for one control id and returns null for every other id; the tree has
	 * to exist before init runs.
	 */
	public JComponent createCustomControl(RscDialog dia) {
		switch (dia.m_nID) {
			case 1073873122:
				m_nodRoot = new BrowserTreeNode(getRootFolder());
				m_datPath = new DefaultTreeModel(m_nodRoot);
				m_trePath = new BrowserTree(m_datPath);
				m_trePath.setVisibleRowCount(8);
				m_trePath.setRootVisible(true);
				m_trePath.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
				// The dialog listens for selection so valueChanged can update the label and
				// buttons.
				m_trePath.setCellRenderer(new BrowserRenderer(dia.m_rscBase));
				m_trePath.addTreeSelectionListener(this);
				m_pnePath = new JScrollPane(m_trePath);
				m_pnePath.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				return m_pnePath;
			default:
				return null;
		} // switch
	}

	protected void initLayout() {
		super.initLayout();
		m_lblFolder = getLabel(1073873121);
		m_btnCreate = getJButton(1073873124);
		m_btnRename = getJButton(1073873125);
		m_btnRefresh = getJButton(1073873126);

		// Keeps the label's preferred height but fixes its preferred and minimum width at 300.
		Dimension dm = m_lblFolder.getPreferredSize();
		dm.width = 300;
		m_lblFolder.setPreferredSize(dm);
		m_lblFolder.setMinimumSize(dm);

		m_strWorking = getImplString(1073742015);

	}

	/**
	 * Expands the root, then walks the incoming path and selects the deepest folder it finds. With
	 * root "Home" and path "Home/Reports/Sales", strArray is [Home, Reports, Sales]; Home matches
	 * the root, and Reports then Sales are found beneath it. If a name fails to match, the last
	 * matched ancestor stays selected.
	 */
	public void init() {
		m_trePath.expandNode(m_nodRoot);
		BrowserTreeNode nodSelect = m_nodRoot;
		if (m_strPath != null) {
			String[] strArray = getPathStrings(m_strPath, m_strRootName);
			if (strArray != null) {
				// if the root node name is empty, its path should not be considered
				String strRoot = m_nodRoot.toString();
				if (strRoot != null) {
					strRoot = remove(strRoot.trim());
				}
				// If the root's name is empty after trimming, the path has no root element, so
				// matching starts at index 0 without the root check.
				int nStart = StringHelpers.isNullOrEmpty(strRoot) ? 0 : 1;
				if (nStart == 0 || equalNode(m_nodRoot, strArray[0])) {
					BrowserTreeNode nodTmp = m_nodRoot;
					for (int i = nStart; nodTmp != null && i < strArray.length; i++) {
						getSubFolders(nodTmp);
						// since all sub nodes are rendered, find it!
						nodTmp = findNode(nodTmp, strArray[i]);
						if (nodTmp != null) {
							nodSelect = nodTmp;
						}
					} // for
				}
				// else: do nothing, use the tree as default
			} // path parsing == one string
			// getPath returns null from here on unless set() runs afterwards.
			m_strPath = null; // set to null to say that it is used!
		} // got a path from main dlg
		m_trePath.selectNode(nodSelect);
	}

	/**
	 * Compares names after each side loses one leading and one trailing separator.
	 */
	private boolean equalNode(BrowserTreeNode nodTmp, String strPath) {
		return StringHelpers.equals(remove(nodTmp.toString()), remove(strPath), true, false, true);
	}

	/**
	 * Returns the first child whose name matches, or null if the parent's children are not loaded
	 * or none match.
	 */
	private BrowserTreeNode findNode(BrowserTreeNode nodParent, String strPath) {

		strPath = remove(strPath);

		if (nodParent.hasGottenChildren()) {
			for (int i = 0; i < nodParent.getChildCount(); i++) {
				if (equalNode(nodParent.getNode(i), strPath)) return nodParent.getNode(i);
			}
		}

		return null;

	} // findNode

	private String m_strPath = null;

	/**
	 * Stores the selected folder's complete name, or "" when nothing is selected or the node has
	 * no folder.
	 */
	public void set() throws Throwable {
		// extract the path and store it
		m_strPath = getFullPath((BrowserTreeNode)m_trePath.getLastSelectedPathComponent());
	} // set

	String getPath() {
		return m_strPath;
	}

	/**
	 * Shows a resource image for the root node and standard folder icons for the rest.
	 */
	private class BrowserRenderer extends DefaultTreeCellRenderer {

		private ImageIcon m_imgRoot = null;

		private RscBase m_rscBase = null;

		private DefaultMutableTreeNode m_node;

		/**
		 * Loaded on first use and then cached.
		 */
		private ImageIcon getRootImageIcon() {
			if (m_imgRoot == null) {
				m_imgRoot = RscImageFactory.getImageIcon(m_rscBase, 1073741998);
			}
			return m_imgRoot;
		} // getRootImageIcon

		public BrowserRenderer(RscBase rscBase) {
			m_rscBase = rscBase;
		}

		public Icon getOpenIcon() {
			return (m_node == m_nodRoot ? getRootImageIcon() : super.getOpenIcon());
		}

		public Icon getClosedIcon() {
			return (m_node == m_nodRoot ? getRootImageIcon() : super.getClosedIcon());
		}

		/**
		 * Non-root leaves use the closed-folder icon, so empty folders still look like folders.
		 */
		public Icon getLeafIcon() {
			return (m_node == m_nodRoot ? getRootImageIcon() : super.getClosedIcon());
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
		        boolean leaf, int row, boolean hasFocus) {

			// The superclass picks its icon through the getters above during this call, so the
			// node being drawn is recorded first.
			m_node = (DefaultMutableTreeNode)value;

			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		}

	} // BrowserRenderer

	/**
	 * A tree node whose user object is a Folder; a null folder marks the error entry, which allows
	 * no children and counts as loaded.
	 */
	private class BrowserTreeNode extends DefaultMutableTreeNode {

		private boolean m_bGottenChildren = false;

		public BrowserTreeNode(FolderModel.Folder folder) {
			super(folder);
			setAllowsChildren(folder != null);
			m_bGottenChildren = (folder == null ? true : false);
		}

		public String toString() {
			return getFolder() == null ? getImplString(1073742014) : getFolder().getFolderName();
		}

		public FolderModel.Folder getFolder() {
			return (FolderModel.Folder)getUserObject();
		}

		/**
		 * Every new node gets a placeholder child, so the tree shows an expander before any fetch;
		 * adding a child also marks this node loaded.
		 */
		public void addNode(FolderModel.Folder folder) {

			BrowserTreeNode nod = new BrowserTreeNode(folder);
			setAllowsChildren(true);
			m_datPath.insertNodeInto(nod, this, this.getChildCount());
			// always add an empty node to know that is exists
			m_datPath.insertNodeInto(new DefaultMutableTreeNode(m_strWorking), nod, 0);
			m_bGottenChildren = true;
		}

		private void removeNode(final DefaultMutableTreeNode node) {
			m_datPath.removeNodeFromParent(node);
		}

		private BrowserTreeNode getNode(int nIndex) {
			return (BrowserTreeNode)this.getChildAt(nIndex);
		}

		private DefaultMutableTreeNode getDefaultNode(int nIndex) {
			return (DefaultMutableTreeNode)this.getChildAt(nIndex);
		}

		/**
		 * Removes children back to front so indexes stay valid and clears grandchildren first;
		 * removal goes through the model so the view is notified.
		 */
		public void removeAllNodes() {
			for (int i = this.getChildCount() - 1; i >= 0; i--) {
				if (this.getChildAt(i) instanceof BrowserTreeNode) {
					this.getNode(i).removeAllNodes();
				}
				m_datPath.removeNodeFromParent(this.getDefaultNode(i));
			} // for
			m_bGottenChildren = false;
		}

		public void setGottenChildren() {
			m_bGottenChildren = true;
			// A loaded folder with no sub folders is then drawn as a leaf.
			setAllowsChildren(getChildCount() > 0);
		} // setGottenChildren

		public boolean hasGottenChildren() {
			return m_bGottenChildren;
		} // hasGottenChildren

	} // BrowserTreeNode

	private class BrowserTree extends JTree {

		public BrowserTree(DefaultTreeModel datPath) {
			super(datPath);
		}

		/**
		 * Every expansion, by user click or by code, fetches sub folders before the superclass
		 * expands the path.
		 */
		public void expandPath(TreePath path) {
			DefaultMutableTreeNode nod = (DefaultMutableTreeNode)path.getLastPathComponent();
			// before expanding get all sub folder nodes
			getSubFolders((BrowserTreeNode)nod);
			super.expandPath(path);
		}

		// expand the path to this node only
		private void expandNodeNoRecurse(BrowserTreeNode nodParent) {
			expandPath(new TreePath(getNodes(nodParent)));
		}

		/**
		 * Expands each ancestor path from the top down, then the node: for root→A→B it expands
		 * [root], [root, A], then [root, A, B].
		 */
		public void expandNode(BrowserTreeNode nodParent) {
			if (!isExpanded(nodParent)) {

				BrowserTreeNode[] nodParentArray = getNodes(nodParent);
				// expand every ancestor first so that its sub folders are loaded
				for (int i = 0; i < nodParentArray.length - 1; i++) {
					expandNodeNoRecurse(nodParentArray[i]);
				}
				expandPath(new TreePath(nodParentArray));
			}
		}

		public boolean isExpanded(BrowserTreeNode nodParent) {
			return isExpanded(new TreePath(getNodes(nodParent)));
		}

		/**
		 * Counts levels up to m_nodRoot, then fills the array backward; for B under A under the
		 * root, nCount is 3 and the result is [root, A, B].
		 */
		public BrowserTreeNode[] getNodes(BrowserTreeNode nodParent) {
			if (nodParent == null) {
				return null;
			}
			int nCount = 0;
			BrowserTreeNode nodTmp = nodParent;
			while (nodTmp != null) {
				nCount++;
				nodTmp = (BrowserTreeNode)(nodTmp == m_nodRoot ? null : nodTmp.getParent());
			}
			BrowserTreeNode[] nodArray = new BrowserTreeNode[nCount];
			nodTmp = nodParent;
			for (int i = nCount - 1; i >= 0; i--) {
				nodArray[i] = nodTmp;
				nodTmp = (BrowserTreeNode)nodTmp.getParent();
			}
			return nodArray;
		}

		/**
		 * Selects by row and then sets the path itself as the selection.
		 */
		public void selectNode(BrowserTreeNode nodMatch) {
			TreePath path = new TreePath(getNodes(nodMatch));
			requestFocus();

			int nSelectedRow = getRowForPath(path);
			setSelectionInterval(nSelectedRow, nSelectedRow);
			setSelectionPath(path);
		}

	} // BrowserTree

	/**
	 * Every event goes on to the base class after the button handling.
	 */
	public void actionPerformed(ActionEvent ev) {

		BrowserTreeNode nodTmp = (BrowserTreeNode)m_trePath.getLastSelectedPathComponent();
		// since buttons are disabled when node is null
		// it will have no meaning to continue if null!
		if (nodTmp != null) {
			if (ev.getSource() == m_btnCreate) {
				DeployReportBrowserCreateRenameDlg dlg = new DeployReportBrowserCreateRenameDlg(this,
				        getJBook(), (FolderModel.Folder)nodTmp.getUserObject(), true);
				dlg.show();
				// A null result means the create dialog was canceled.
				String[] arrPaths = dlg.getPaths();
				if (arrPaths != null) {
					resetSubFolders(nodTmp);
					BrowserTreeNode nodFound = nodTmp;
					// For created paths [X, Y] under S, this expands S, finds X, expands X, finds
					// Y, and selects Y; a missing name selects the deepest node found.
					for (int i = 0; i < arrPaths.length && nodTmp != null; i++) {
						m_trePath.expandNode(nodTmp);
						nodFound = nodTmp;
						nodTmp = findNode(nodTmp, arrPaths[i]);
					}
					m_trePath.selectNode(nodTmp != null ? nodTmp : nodFound);
				}
			} else if (ev.getSource() == m_btnRename) {
				new DeployReportBrowserCreateRenameDlg(this, getJBook(), (FolderModel.Folder)nodTmp
				        .getUserObject(), false).show();
				// the folder object is renamed in place, so refresh its node
				m_datPath.nodeChanged(nodTmp);
				m_trePath.selectNode(nodTmp);
				m_lblFolder.setText(getFullPath(nodTmp));
			} else if (ev.getSource() == m_btnRefresh) {
				// Refresh rebuilds the whole tree from the root, keeping expansion and selection.
				resetSubFolders(m_nodRoot);
			}
		}

		super.actionPerformed(ev);

	} // actionPerformed

	/**
	 * The label shows the selected folder's complete name, and all three buttons are enabled only
	 * while a node is selected.
	 */
	public void valueChanged(TreeSelectionEvent tse) {
		if (tse.getSource() == m_pnePath || tse.getSource() == m_trePath) {
			BrowserTreeNode nodTmp = (BrowserTreeNode)m_trePath.getLastSelectedPathComponent();
			m_lblFolder.setText(getFullPath(nodTmp));
			m_btnCreate.setEnabled(nodTmp != null);
			m_btnRename.setEnabled(nodTmp != null);
			m_btnRefresh.setEnabled(nodTmp != null);
		}
	} // valueChanged

	/**
	 * Names from the root down to the node, with separators trimmed; index 0 is the root.
	 */
	private String[] getPathStrings(BrowserTreeNode nodTarget) {
		BrowserTreeNode[] nodArray = m_trePath.getNodes(nodTarget);
		if (nodArray == null) return null;
		String[] arrStr = new String[nodArray.length];
		for (int i = 0; i < nodArray.length; i++) {
			arrStr[i] = remove(nodArray[i].toString());
		}
		return arrStr;
	} // getPathStrings

	private String getFullPath(BrowserTreeNode nodTarget) {
		return (nodTarget == null || nodTarget.getFolder() == null ? "" : nodTarget.getFolder()
		        .getCompleteName());
	}

	/**
	 * The platform separator, backslash and slash all count, on any platform.
	 */
	private static boolean isSeparator(char ch) {
		return ch == File.separatorChar || ch == '\\' || ch == '/';
	}
	
	/**
	 * Trims whitespace, then strips at most one leading and one trailing separator: " /a/b/ "
	 * becomes "a/b", "//a" becomes "/a", "/" becomes "", and null is returned unchanged.
	 */
	static String remove(String str) {
		if (str != null) {
			str = str.trim();
			int len = str.length();
			if (len > 0 && isSeparator(str.charAt(0))) {
				str = str.substring(1);
				len--;
			}
			if (len > 0 && isSeparator(str.charAt(len-1))) {
				str = str.substring(0, len-1);
			}
		}
		return str;
	}


    /**
     * Get index of first separator
     * @param str the target string
     * @return index of first separator
     */
    private static int findSeparator(String str) {
        // Checks the separator kinds in a fixed order rather than taking the earliest overall:
        // where separatorChar is '/', "a\b/c" gives 3, not 1.
        int index = str.indexOf(File.separatorChar);
        if (index >= 0) return index;
        index = str.indexOf('/');
        if  (index >= 0) return index;
        return str.indexOf('\\');
    } // findSeparator

    /**
     * Get index of first separator but let start the search at the passed index
     * @param str the target string
     * @param nStart index at which should start search for separator
     * @return index of first separator
     */
    private static int findSeparator(String str, int nStart) {
        int index = str.indexOf(File.separatorChar, nStart);
        if (index >= 0) return index;
        index = str.indexOf('/', nStart);
        if  (index >= 0) return index;
        return str.indexOf('\\', nStart);
    } // findSeparator

	/**
	 * Splits a trimmed path into names, one more than the number of separators. "/Reports/Sales/"
	 * gives [Reports, Sales], "a//b" gives [a, "", b], and null, "" or "/" give [strRoot].
	 */
	static String[] getPathStrings(String strPath, final String strRoot) {
		// split the path into folder names; an empty path gives the root name
		int nEnd = 0;
		String strTrim = remove(strPath);
		if (strTrim != null) {
			nEnd = strTrim.length();
		}
		String[] arrPath = null;
		if (nEnd == 0) {
			arrPath = new String[1];
			try {
				arrPath[0] = strRoot;
			} catch (Throwable t) {
				assert(Debug.logException(t));
			}
		} else {
			int nCount = 1;
			int nPos = findSeparator(strTrim);
			while (nPos >= 0) {
				nCount++;
				nPos = findSeparator(strTrim, nPos + 1);
			} // while
			arrPath = new String[nCount];
			nPos = 0;
			for (int i = 0; i < arrPath.length; i++) {
				int nIndex = findSeparator(strTrim, nPos);
				if (nIndex <= -1) {
					nIndex = nEnd;
				}
				arrPath[i] = remove(strTrim.substring(nPos, nIndex));
				nPos = nIndex + 1;
			} // for
		} // if number of paths > 0

		return arrPath;

	} // getPathStrings

} // DeployReportBrowserDlg
