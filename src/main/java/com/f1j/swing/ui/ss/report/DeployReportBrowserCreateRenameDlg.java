package com.f1j.swing.ui.ss.report;

import com.f1j.deploy.FolderModel;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.StringHelpers;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Dialog that either creates a chain of nested folders under m_folder or renames m_folder itself,
 * depending on bCreate.
 */
class DeployReportBrowserCreateRenameDlg extends DeployReportDlgBase {

	private JTextField m_edtName;

	private Label m_lblFolder;

	private boolean m_bCreate;

	private FolderModel.Folder m_folder;

	/**
	 * @param parent parent of dialog
	 * @param book instance of <CODE>JBook</CODE>
	 * @param folder Folder in which new folder will be created, or the folder to rename
	 * @param bCreate true if a new folder is being created, false if the
	 * folder is renamed.
	 */
	DeployReportBrowserCreateRenameDlg(Component parent, JBook book, FolderModel.Folder folder, boolean bCreate) {
		super(parent, book, 1073741999, bCreate ? 1073741999 : 1073742000);
		m_folder = folder;
		m_bCreate = bCreate;
	}

	protected void initLayout() {
		super.initLayout();

		m_lblFolder = getLabel(1073873121);
		m_edtName = getJTextField(1073872902);
		m_edtName.requestFocus();
		m_edtName.selectAll();
	}

	public void init() {
		m_lblFolder.setText(m_folder.getCompleteName());
		// Create mode starts with an empty field; rename mode pre-fills the folder's current name.
		m_edtName.setText(m_bCreate ? "" : m_folder.getFolderName());
		m_edtName.requestFocus();
		m_edtName.selectAll();
	}

	protected JComponent getFocusControl() {
		return m_edtName;
	}

	// allow multiple create folder
	private String[] m_strPaths = null;

	public void set() throws Throwable {

		String str = TabDialog.getText(m_edtName);
		if (str == null) {
			throw new DialogDataException(m_edtName, Resources.class, 1073742001);
		}
		str = DeployReportBrowserDlg.remove(str);
		if (StringHelpers.isNullOrEmpty(str, true)) {
			throw new DialogDataException(m_edtName, Resources.class, 1073742001);
		}
		m_strPaths = DeployReportBrowserDlg.getPathStrings(str, "");
		// A lone empty component means the input held only separators, e.g. "///" shrinks to "/"
		// and then splits to [""].
		if (m_strPaths.length == 1 && StringHelpers.isNullOrEmpty(m_strPaths[0])) {
			throw new DialogDataException(m_edtName, Resources.class, 1073742001);
		}
		if (m_strPaths != null) {
			if (m_bCreate) {
				FolderModel.Folder folderTmp = m_folder;
				for (int nIndex = 0; nIndex < m_strPaths.length; nIndex++) {
					// Empty components such as the middle of "a//b" are skipped, not created.
					if (!StringHelpers.isNullOrEmpty(m_strPaths[nIndex])) {
						if (folderTmp.findChild(m_strPaths[nIndex]) == null) {
							folderTmp.addChild(m_strPaths[nIndex]);
						}
						// Looked up again so the next name goes under this child, whether it
						// already existed or was just added.
						folderTmp = folderTmp.findChild(m_strPaths[nIndex]);
					}
				}
			} else {
				// Rename takes a single name, so "a/b" is rejected here.
				if (m_strPaths.length > 1) {
					throw new DialogDataException(m_edtName, Resources.class, 1073742016);
				}
				m_folder.rename(m_strPaths[0]);
			}
		}
	}

	/**
	 * Get the path entered, <CODE>null</CODE> if canceled
	 * @return the path entered
	 */
	String[] getPaths() {
		return wasCanceled() ? null : m_strPaths;
	}

} // DeployReportBrowserCreateRenameDlg
