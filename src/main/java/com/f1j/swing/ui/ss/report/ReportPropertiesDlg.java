/*
 * Report properties dialog with a single tab that edits the book's callback manager settings: a
 * callback class name and a directory. The tab loads current values in init and writes them back
 * in set. Applying is recorded as one non-cell undoable edit titled with the dialog title.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.CallbackManager;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.util.List;

import javax.swing.JTextField;

public class ReportPropertiesDlg
    extends TabDialog {

    public interface Model {
        void changed();

        List getPackagedUrls();

        List getVolumePaths();

        void setPackagedUrls(List list);

        void setVolumePaths(List list);

        boolean promptForVolumeRoot();

        boolean promptForVolumeLocation();

        void clearVolumeLocation();

        String getVolumeRootString();

        String getVolumeLocationString();

        void saveLocalVolumeSetup();

        void setAlwaysUpdatePackagedResources(boolean b);

        boolean getAlwaysUpdatePackagedResources();

        void updateResources();

    }

    public ReportPropertiesDlg(Component cParent, JBook jBook, Model model) {
        super(cParent, jBook, 1073742224);

        addTab(new CallbackTab(this));
        setSaveSize(true);
        setResizable(true);
    }

    protected UndoableEdit createUndoableEdit()
        throws F1Exception {

        UndoableEdit undoableEdit =
            com.f1j.ss.UndoableEdit.getNonCellEdit(getJBook().getSSView(), getTitle(), false);
        return undoableEdit;
    }

    private static class CallbackTab
        extends Tab {

        CallbackTab(TabDialog dlg) {
            super(dlg, 1073742231);
        }

        protected void initLayout() {
            super.initLayout();

            m_edtClass = getJTextField(1073873232);
            m_edtDir = getJTextField(1073873230);
        }

        public void init()
            throws Throwable {

            // update edits
            CallbackManager callbackManager = getJBook().getBook().getCallbackManager();

            // Saved before filling the fields and restored after, so loading the current values
            // does not leave the tab marked modified.
            final boolean modified = isModified();

            String callbackName = callbackManager.getCallbackName();
            // A null name or directory is shown as an empty field.
            m_edtClass.setText(callbackName == null ? "" : callbackName);

            String directory = callbackManager.getDirectory();
            m_edtDir.setText(directory == null ? "" : directory);

            setModified(modified);
        }

        public void set()
            throws Throwable {

            CallbackManager callbackHandler = getJBook().getBook().getCallbackManager();

            try {
                // Text passes through toNullIfPossible before it is stored. The directory is set
                // before the class name, and a failure in either is reported against the
                // class-name field.
                callbackHandler.setDirectory(StringHelpers.toNullIfPossible(m_edtDir.getText(), true));
                callbackHandler.setCallbackName(StringHelpers.toNullIfPossible(m_edtClass.getText(), true));
            } catch (Throwable e) {
                throw new DialogDataException(m_edtClass, e);
            }
        }

        private JTextField m_edtClass;
        private JTextField m_edtDir;
    }
}
