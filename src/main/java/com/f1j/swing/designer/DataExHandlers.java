package com.f1j.swing.designer;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.MergeIterator;
import com.f1j.data.DataSet;
import com.f1j.data.GrantExpression;
import com.f1j.data.OdaConnectionDesignModel;
import com.f1j.data.OdaDataSourceDesignModel;
import com.f1j.data.query.Alias;
import com.f1j.data.query.CalculatedField;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.Index;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.source.DataSetCache;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.Source;
import com.f1j.impl.data.oda3.DataSetModel;
import com.f1j.impl.data.oda3.DataSourceModel;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.Sheet;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.matrix.MacroImpl;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.ss.report.functions.DuplicateNameException;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.ss.report.functions.Macro;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.TreeDropListener;
import com.f1j.swing.ui.ss.matrix.CalculatedFieldDlg;
import com.f1j.swing.ui.ss.matrix.DataSetAliasDlg;
import com.f1j.swing.ui.ss.report.DataQueryDelimitedDlg;
import com.f1j.swing.ui.ss.report.DataQueryOdaDlg;
import com.f1j.swing.ui.ss.report.DataQueryPositionalDlg;
import com.f1j.swing.ui.ss.report.DataQueryXMLDlg;
import com.f1j.swing.ui.ss.report.DataSetPropertiesDlg;
import com.f1j.swing.ui.ss.report.DataSourceJDBCDlg;
import com.f1j.swing.ui.ss.report.FileDataSourceDlg;
import com.f1j.swing.ui.ss.report.GrantExpressionDlg;
import com.f1j.swing.ui.ss.report.IndexDlg;
import com.f1j.swing.ui.ss.report.ODAConnectionPropertiesDialog;
import com.f1j.swing.ui.ss.report.ParameterGroupDlg;
import com.f1j.swing.ui.ss.report.ReportParameterDlg;
import com.f1j.swing.ui.ss.report.SystemParameterDlg;
import com.f1j.swing.ui.ss.report.UsersACLDlg;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Note: There are two different definitions of "handler." They are
 * represented by <code>DataExplorerModel.DataExHandler</code> and
 * <code>DataExHandlers.DataHandler</code> in the classholder sense.
 * <code>DataExplorerModel.DataExHandler</code> is essentially a strategy
 * pattern interface that allows <code>DataExplorerModel.DataWrapper</code>
 * to act on user interactions. <code>DataExHandlers.DataHandler</code> is
 * an implementation of the <code>DataExplorerModel.DataExHandler</code>
 * which, by the nature of the data that is being handled (datasources,
 * datasets, etc.), is generally specific to a
 * <code>DataExplorerModel.DataWrapper</code>.
 */
class DataExHandlers {

    /**
     *
     * @return a new Logger instance.
     */
    private static Logger getLogger() {
        // A new Logger is created on each call; none is kept.
        return new Logger();
    }

    /**
     * Base handler; every action does nothing or reports that nothing was
     * done unless a subclass overrides it.
     */
    abstract class DataHandler implements DataExplorerModel.DataExHandler {

        @Override
        public boolean add() {
            return false;
        }

        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            return false;
        }

        @Override
        public boolean addOther(Object parent) {
            return false;
        }

        @Override
        public boolean createCascadingParameterGroup() {
            return false;
        }

        @Override
        public boolean delete(Object node) {
            return false;
        }

        @Override
        public boolean duplicate(Object node) {
            return false;
        }

        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            return false;
        }

        @Override
        public boolean rename(Object node, String newName) {
            return false;
        }

        @Override
        public void test(Object node) {
            // Default to no operation.
        }

        @Override
        public boolean editProperties(Object node) {
            return false;
        }

        @Override
        public String getTipText(Object node) {
            String tipText;

            // The default tooltip is the node's toString; a null node throws NullPointerException.
            tipText = node.toString();

            return tipText;
        }

        @Override
        public void preview(Object node, Editor.Listener listener, boolean runPreview) {
            // By default there's no preview to take care of.
        }

        @Override
        public Iterator getChildren(Object node, boolean force)
            throws Exception {
            // By default a node has no children and null is returned rather than an empty
            // iterator.
            return null;
        }

        @Override
        public boolean dragInto(TreeDropListener.DropPoint where, Object target, Object data,
                                Object dropParent) {
            return false;
        }

        @Override
        public void setDefault(Object node, DefaultSetting option) {
            // By default do nothing
        }

        @Override
        public boolean toggleCascading(Object node) {
            return false;
        }

        @Override
        public void setGrantExpression(Object node, int grantID) {
            // By default do nothing
        }

        /**
         * Gets an iterator over the bookparameters at the position specified.
         * 
         * @param isView true for the view time parameters, false for the run time ones
         * @param node the parameter or group to position at, otherwise the start
         * @return the positioned iterator
         */
        protected ListIterator getIteratorAt(boolean isView, Object node) {
            ListIterator iterator;
            String itl = null;
            // The name positions the iterator; any other node falls through to an iterator at the
            // start of the list.
            if (node instanceof ReportParameter) {
                itl = ((ReportParameter)node).getName();
            } else if (node instanceof ParameterGroup) {
                itl = ((ParameterGroup)node).getName();
            }
            if (isView) {
                if (itl != null) {
                    iterator = m_paramDisplayModel.viewTimeIteratorAt(itl);
                } else {
                    iterator = m_paramDisplayModel.viewTimeIterator();
                }
            } else {
                if (itl != null) {
                    iterator = m_paramDisplayModel.runTimeIteratorAt(itl);
                } else {
                    iterator = m_paramDisplayModel.runTimeIterator();
                }
            }
            return iterator;
        }

        protected boolean checkDeleteParameterGroup(ParameterGroup group, String typeMesage) {
            boolean canDelete = true;
            Iterator<ReportParameter> pi = group.listIterator();
            // Each parameter used by a query gets its own warning before false is returned, so
            // every blocker is reported, not just the first; the confirmation is only asked when
            // none is found.
            while (pi.hasNext())  {
                ReportParameterImpl rp = pi.next().getImpl();
                if (rp.hasAssociatedQueries()) {
                    OptionPane.showMessageDialog(m_frame, m_rsc.formatString(
                            1073742297,
                            typeMesage, rp.getName()),
                            m_rsc.getString(1073742303),
                            1);
                    canDelete = false;
                }
            }
            // A result of 0 from the confirmation dialog counts as yes; any other result gives
            // false.
            return canDelete ? OptionPane.showConfirmDialog(m_frame,
                    m_rsc.formatString(1073742294, typeMesage),
                    m_rsc.getString(1073742295), 0, 2) == 0 : false;
        }
        /**
         * Displays a warning message to the user if the parameter cannot be
         * deleted, and asks the user to confirm the deletion otherwise.
         * If the parameter cannot be deleted the method returns false
         * without asking for a confirmation.
         *
         * @param parameter the report parameter the user wnts to delete.
         * @param typeMesage the name of the parameter that will be included
         * in the messages.
         * @return true if the parameter can be deleted and the user confirms this,
         * false otherwise.
         * @throws NullPointerException if parameter is null.
         */
        protected boolean checkDeleteParameter(ReportParameter parameter, String typeMesage) {
            boolean canDelete = true;
            ReportParameterImpl rp = parameter.getImpl();
            if (rp.hasAssociatedQueries()) {
                OptionPane.showMessageDialog(m_frame, m_rsc.formatString(
                    1073742298, typeMesage),
                    m_rsc.getString(1073742303),
                    1);
                canDelete = false;
            }

            return canDelete ? checkDelete(typeMesage) : false;
        }

        /**
         * Displays a warning message to the user if the specified data source can't be
         * deleted, and asks the user to confirm the deletion otherwise.
         * If the data source cannot be deleted the method returns false
         * without asking for a confirmation.
         *
         * @param source the data source the user wants to delete.
         * @param typeMesage the name of the data source that will be included
         * in the messages.
         * @return true if the data source can be deleted an the user confirms this,
         * false otherwise.
         * @throws NullPointerException if source is null.
         */
        protected boolean checkDeleteDataSource(Source source, String typeMesage) {
            boolean canDelete = true;
            // Any query on the source blocks its deletion; their names are listed comma-separated
            // with no spaces, e.g. "orders,customers".
            DataQuery[] dqs = source.getDataQueryCollection().get();
            if (dqs != null && dqs.length > 0)  {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < dqs.length; i++)  {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(dqs[i].getName());
                }
                OptionPane.showMessageDialog(m_frame, m_rsc.formatString(
                    1073742299, typeMesage, sb.toString()),
                    m_rsc.getString(1073742303),
                    1);
                canDelete = false;
            }

            return canDelete ? checkDelete(typeMesage) : false;
        }

        /**
         * Displays a warning message to the user if the specified data set can't be
         * deleted, and asks the user to confirm the deletion otherwise.
         * If the data set cannot be deleted the method returns false
         * without asking for a confirmation.
         *
         * @param dataSet the data set the user wants to delete.
         * @param typeMesage the name of the data set that will be included
         * in the messages.
         * @return true if the data set can be deleted an the user confirms this,
         * false otherwise.
         */
        protected boolean checkDeleteDataSet(DataSet dataSet, String typeMesage) {
                boolean canDelete = true;
                // Only DataQueryImpl instances are checked for referencing queries; any other data
                // set goes straight to the confirmation.
                if (dataSet instanceof DataQueryImpl) {

                    Collection<String> qryNames =
                        ((DataQueryImpl)dataSet).getReferencingQueryNames();
                    if (!qryNames.isEmpty())  {
                        StringBuffer sb = new StringBuffer();
                        for (String name : qryNames) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(name);
                        }
                        OptionPane.showMessageDialog(m_frame, m_rsc.formatString(
                            1073742300, typeMesage, sb.toString()),
                            m_rsc.getString(1073742303),
                        1);
                        canDelete = false;
                    }
                }

                return canDelete ? checkDelete(typeMesage) : false;
        }

        /**
         * Displays a warning message to the user if the specified data set can't be
         * renamed because queries referencing it are open in editors.
         *
         * @param dataSet the data set the user wants to rename.
         * @return true if the data set can be renamed, false otherwise.
         */
        protected boolean checkRenameDataSet(DataSet dataSet) {
            boolean canRename = true;
            // Only DataQueryImpl instances are checked; any other data set may always be renamed.
            if (dataSet instanceof DataQueryImpl) {
                Collection<String> qryNames =
                        ((DataQueryImpl)dataSet).getReferencingQueryNames();
                StringBuffer sb = new StringBuffer();
                for (String name : qryNames) {
                    // A referencing name that no longer resolves to a query, or a query with no
                    // open editor, does not block the rename.
                    DataQuery dq = m_book.getDataQueryMasterCollection().find(name);
                    if (dq != null) {
                        Editor ed = m_frame.getWorkspace().findEditor(dq);
                        if (ed != null) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(name);
                            canRename = false;
                        }
                    }
                }
                if (!canRename) {
                    OptionPane.showMessageDialog(m_frame, m_rsc.formatString(
                            1073742301, dataSet.getName(),
                            sb.toString()),
                            m_rsc.getString(1073742304),
                            1);
                }
            }
            return canRename;
        }

        /**
         * Asks the user to confirm the deletion.
         *
         * @param typeMesage the name of the item to delete
         * @return true if the user confirmed the deletion
         */
        protected boolean checkDelete(String typeMesage) {
            // As in the other checks, only a result of 0 counts as confirmation.
            return OptionPane.showConfirmDialog(m_frame, m_rsc.formatString(
                    1073742302, typeMesage),
                    m_rsc.getString(1073742303),
                    0, 2) ==
                    0;
        }

    }

    // frame that contains all of the windows and editors.
    private final DesignFrame m_frame;
    // JBook instance of the Book that this frame displays.
    private final JBook m_jBook;
    // Book instance (JBook.getBook()) that this frame displays.
    private final Book m_book;
    // The following are the instances of the handlers for all the tree nodes
    // in the DataExplorer panel in the left panel.
    private final DataHandler m_reportFolderHandler;
    private final DataHandler m_dataSourceFolderHandler;
    private final DataHandler m_dataSourceHandler;
    private final DataHandler m_dataSetObjectsHandler;
    private final DataHandler m_dataSetFolderHandler;
    private final DataHandler m_dataSetHandler;
    private final DataHandler m_dataSetObjectHandler;
    private final DataHandler m_runParamFolderHandler;
    private final DataHandler m_viewParamFolderHandler;
    private final DataHandler m_systemParamFolderHandler;
    private final DataHandler m_systemReportParamHandler;
    private final DataHandler m_reportParamHandler;
    private final DataHandler m_dataSetFieldHandler;
    private final DataHandler m_dataSetAliasHandler;
    private final DataHandler m_dataSetIndexHandler;
    private final DataHandler m_parameterGroupHandler;
    private final DataHandler m_calcFieldHandler;
    private final DataHandler m_macroHandler;
    private final DataHandler m_macroFolderHandler;
    private final DataHandler m_securityHandler;
    private final DataHandler m_securityIdsHandler;
    private final DataHandler m_securityGrantExpressionHandler;

    // Localized resources for this locale.
    private final Resources m_rsc;

    private final ParameterDisplayModel m_paramDisplayModel;

    private final DataExplorerModel m_dataExModel;

    private final Macroater m_macroater;

    /**
     * Constructs this object. Only initialization work is done in this
     * contructor.
     *
     * @param frame the frame associated with the dataExModel.
     * @param dataExModel the DataExplorerModel this handler is associated with.
     */
    DataExHandlers(DesignFrame frame, DataExplorerModel dataExModel) {
        m_frame = frame;
        m_jBook = m_frame.getDesign().jBook();
        m_book = m_jBook.getBook();
        m_dataExModel = dataExModel;
        // Resources are locked for the book's group; m_rsc supplies every message and title used
        // below as well as the field type names.
        m_rsc = Resources.lockAndGetResources(m_book.getGroup());
        // The display model is read once here; the parameter handlers and getIteratorAt all work
        // on this same instance.
        m_paramDisplayModel = m_book.getReportParameterCollection(false).getParameterDisplayModel();
        m_reportFolderHandler = new ReportFolderHandler();
        m_dataSourceFolderHandler = new DataSourceFolderHandler();
        m_dataSourceHandler = new DataSourceHandler();
        m_dataSetObjectsHandler = new DataSetObjectsHandler();
        m_dataSetFolderHandler = new DataSetFolderHandler();
        m_dataSetHandler = new DataSetHandler();
        m_dataSetObjectHandler = new DataSetObjectHandler();
        m_runParamFolderHandler = new RunParamFolderHandler();
        m_viewParamFolderHandler = new ViewParamFolderHandler();
        m_systemParamFolderHandler = new SystemParamFolderHandler();
        m_reportParamHandler = new ReportParamHandler();
        m_systemReportParamHandler = new SystemReportParamHandler();
        m_dataSetFieldHandler = new DataSetFieldHandler();
        m_parameterGroupHandler = new ParameterGroupHandler();
        m_dataSetAliasHandler = new DataSetAliasHandler();
        m_dataSetIndexHandler = new DataSetIndexHandler();
        m_calcFieldHandler = new CalculatedFieldHandler();
        m_macroHandler = new MacroHandler();
        m_macroFolderHandler = new MacroFolderHandler();
        m_securityHandler = new SecurityHandler();
        m_securityIdsHandler = new SecurityIdsHandler();
        m_securityGrantExpressionHandler = new SecurityGrantExpressionHandler();
        // The localized type names are read once here, so typeToString does no resource lookup per
        // field.
        m_typeShort = m_rsc.getString(1073742271);
        m_typeInteger = m_rsc.getString(1073742272);
        m_typeLong = m_rsc.getString(1073742273);
        m_typeFloat = m_rsc.getString(1073742274);
        m_typeDouble = m_rsc.getString(1073742275);
        m_typeNumber = m_rsc.getString(1073742276);
        m_typeBoolean = m_rsc.getString(1073742277);
        m_typeText = m_rsc.getString(1073742278);
        m_typeLongText = m_rsc.getString(1073742279);
        m_typeDate = m_rsc.getString(1073742280);
        m_typeTime = m_rsc.getString(1073742281);
        m_typeTimeStamp = m_rsc.getString(1073742282);

        m_macroater = new Macroater() {
            // The name must start with a letter or underscore, because the intersection with
            // [^0-9] rules out a digit in first place; later characters may also be digits or
            // dots. Leading whitespace is allowed, but nothing may follow the closing parenthesis,
            // since matches() needs the whole string to match. For "  calc.sum1(a, b)" group 1 is
            // "calc.sum1" and group 2 is "a, b"; "1sum(a)" and "sum(a) " do not match at all.
            private final Pattern m_pattern =
                Pattern.compile("\\s*([\\p{L}_&&[^0-9]][\\p{L}_0-9\\.]*)\\((.*)\\)");

            @Override
            public String getMacro(String macroTemplate) {
                String rv = "";
                String[] clauses = parseTemplate(macroTemplate);

                // The macro is found by name only; the arguments parsed from the template are not
                // used here.
                Macro m = m_book.getReportFunctionsGroup().getMacro(clauses[0]);
                if (m != null) {
                    rv = m.getExpression();
                }
                return rv;
            }

            @Override
            public String getNameFromTemplate(String macroTemplate) {
                Matcher m = m_pattern.matcher(macroTemplate);
                String rv = null;
                // Returns null when the template does not match, e.g. with a missing closing
                // parenthesis or trailing text.
                if (m.matches() && m.groupCount() > 0) {
                    rv = m.group(1);
                }
                return rv;
            }

            @Override
            public String getArgListFromTemplate(String macroTemplate) {
                Matcher m = m_pattern.matcher(macroTemplate);
                // An unmatched template gives an empty argument list rather than null, so
                // parseTemplate can always split it.
                String rv = "";

                if (m.matches() && m.groupCount() > 1) {
                    rv = m.group(2);
                }

                return rv;
            }

            private String[] parseTemplate(String macroTemplate) {
                String[] retval;

                // Trimming must come first: the pattern tolerates leading whitespace but not
                // trailing, so "sum(a) " would otherwise give a null name.
                macroTemplate = macroTemplate.trim();
                String macroName = getNameFromTemplate(macroTemplate);
                String csvArglist = getArgListFromTemplate(macroTemplate);

                // The argument list is split on every comma and each piece is trimmed, so "sum(a,
                // b)" gives {"sum", "a", "b"}. An empty list such as "sum()" still yields one
                // empty argument, {"sum", ""}. A comma inside nested parentheses splits as well:
                // "f(g(x, y))" gives {"f", "g(x", "y)"}. A template that does not match gives
                // {null, ""}.
                String[] arglist = csvArglist.split("\\,");
                retval = new String[arglist.length + 1];
                retval[0] = macroName;
                for (int i = 0; i < arglist.length; i++) {
                    retval[i + 1] = arglist[i].trim();
                }

                return retval;
            }

            @Override
            public void addMacro(String macroTemplate, String expression)
                throws DuplicateNameException, InvalidArgumentException {
                
                m_book.getReportFunctionsGroup().
                    addMacro(macroTemplate, expression);
            }

            @Override
            public void replaceMacro(String oldMacroTemplate, String newMacroTemplate,
                    String newExpression) throws com.f1j.util.InvalidArgumentException {
                // The group's replaceMacro takes the new expression first and then the old and new
                // templates, which is a different order from this method's own parameters.
                m_book.getReportFunctionsGroup().
                    replaceMacro(newExpression, oldMacroTemplate,
                        newMacroTemplate);
            }

            @Override
            public void setMacro(String macroTemplate, String expression)
                    throws MatrixException, DuplicateNameException, InvalidArgumentException {
                //1. Parse out the macro name using regex
                String macroName = getNameFromTemplate(macroTemplate);
                //2. Check if that macro exists
                Macro m = m_book.getReportFunctionsGroup().getMacro(macroName);
                if (m != null) {
                    // 3.If macro exists then check the declaration for changes.
                    if (StringHelpers.equals(m.getDeclaration(), macroTemplate, true, true, true)) {
                        // 4. The declaration is unchanged, so only change the body
                        m_book.getReportFunctionsGroup().
                            changeMacroDefinition(macroName, expression);
                    } else {
                        // 4 If the declaration has changed, the macro is replaced
                        m_book.getReportFunctionsGroup().
                            setMacro(macroTemplate, expression);
                    }
                } else {
                    // 5. The macro doesn't exist in the reportGroup,
                    //    so add it.
                    m_book.getReportFunctionsGroup().
                        addMacro(macroTemplate, expression);
                }
            }

            @Override
            public Iterator iterator() {
                List lst = new ArrayList<>();
                // Checked first so that a book with no report functions group yields an empty
                // iterator.
                if (m_book.hasReportFunctionsGroup()) {
                    final Iterator itr = m_book.getReportFunctionsGroup().getMacroIterator();
                    while (itr.hasNext()) {
                        final MacroImpl mi = (MacroImpl)itr.next();
                        
                        // Each MacroImpl is exposed through its API object; the list is built on
                        // each call, so macros added or removed later are not reflected in an
                        // iterator already handed out.
                        lst.add(mi.getAPI());
                    }
                }
                return lst.iterator();
            }

            @Override
            public void renameMacro(String macroTemplate, String newName) throws InvalidArgumentException {
                m_book.getReportFunctionsGroup().
                    renameMacro(getNameFromTemplate(macroTemplate), newName);
            }

            @Override
            public void removeMacro(String macroTemplate) {
                m_book.getReportFunctionsGroup().
                    removeMacro(getNameFromTemplate(macroTemplate));
            }
        };

    }

    /**
     * Gets the handler for the data source folder in the DataExplorer panel
     * in the left window of the Designer.
     *
     * @return the data source folder handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSourceFolderHandler() {
        return m_dataSourceFolderHandler;
    }

    /**
     * Gets the handler for a single data source in the DataExplorer panel in
     * the left window of the Designer.
     *
     * @return the data source handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSourceHandler() {
        return m_dataSourceHandler;
    }

    /**
     * Gets the handler for the data set cache data source in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the data set objects handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSetObjectsHandler() {
        return m_dataSetObjectsHandler;
    }

    /**
     * Gets the handler for the data sets folder in the DataExplorer panel
     * in the left window of the Designer.
     *
     * @return the data set folder handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSetFolderHandler() {
        return m_dataSetFolderHandler;
    }

    /**
     * Gets the handler for a data set in the DataExplorer panel in the
     * left window of the Designer.
     *
     * @return the data set handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSetHandler() {
        return m_dataSetHandler;
    }

    /**
     * Gets the handler for data set objects in the DataExplorer panel in
     * the left window of the Designer. Its children are the indexes of the
     * data set.
     *
     * @return the data set object handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSetObjectHandler() {
        return m_dataSetObjectHandler;
    }

    /**
     * Gets the macro access of the book, which reads, renames and removes
     * the macros shown in the DataExplorer panel.
     *
     * @return the Macroater of this handler set.
     */
    Macroater getMacroater() {
        return m_macroater;
    }

    /**
     * Gets the handler for a data set alias in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the data set alias handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSetAliasHandler() {
        return m_dataSetAliasHandler;
    }

    /**
     * Gets the handler for a data set index in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the data set index handler instance, which is of type
     * DataHandler.
     */
    DataHandler getDataSetIndexHandler() {
        return m_dataSetIndexHandler;
    }

    /**
     * Gets the handler for the runtime parameters folder in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the report parameter handler instance, which is of type
     * DataHandler.
     */
    DataHandler getRunParamFolderHandler() {
        return m_runParamFolderHandler;
    }

    /**
     * Gets the handler for the view parameters folder in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the report parameter handler instance, which is of type
     * DataHandler.
     */
    DataHandler getViewParamFolderHandler() {
        return m_viewParamFolderHandler;
    }

    /**
     * Gets the handler for the system parameters folder in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the report parameter handler instance, which is of type
     * DataHandler.
     */
    DataHandler getSystemParamFolderHandler() {
        return m_systemParamFolderHandler;
    }

    /**
     * Gets the handler for a single parameter group in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the parameter group handler instance, which is of type
     * DataHandler.
     */
    DataHandler getParameterGroupHandler() {
        return m_parameterGroupHandler;
    }
    /**
     * Gets the handler for a calculated field in the DataExplorer
     * panel in the left window of the Designer.
     *
     * @return the calculated field handler instance, which is of typ
     * DataHandler.
     */
    DataHandler getCalculatedFieldHandler() {
        return m_calcFieldHandler;
    }

    /**
     * Gets the handler for a single macro in the DataExplorer panel in
     * the left window of the Designer.
     *
     * @return the macro handler instance, which is of type DataHandler.
     */
    DataHandler getMacroHandler() {
        return m_macroHandler;
    }

    /**
     * Gets the handler for the security folder in the DataExplorer panel in
     * the left window of the Designer.
     *
     * @return the security handler instance, which is of type DataHandler.
     */
    DataHandler getSecurityHandler() { return m_securityHandler; }

    /**
     * Gets the handler for the security IDs folder in the DataExplorer panel in
     * the left window of the Designer.
     *
     * @return the security IDs handler instance, which is of type DataHandler.
     */
    DataHandler getSecurityIdsHandler() { return m_securityIdsHandler; }

    /**
     * Gets the handler for a security grant expression in the DataExplorer panel in
     * the left window of the Designer.
     *
     * @return the security grant expresion handler instance, which is of type DataHandler.
     */
    DataHandler getSecurityGrantExpressionHandler() { return m_securityGrantExpressionHandler; }

    /**
     * Gets the handler for all non-system report parameters, where "report parameter in this
     * sense represents a parameter that uses a regular UI elements like a textbox
     * or listbox as opposed to a system parameter which is just display text.
     *
     * @return the report parameter handler instance, which is of type
     * DataHandler.
     */
    DataHandler getReportParamHandler() {
        return m_reportParamHandler;
    }

    /**
     * Gets the handler for all system report parameters, where "report parameter in this
     * sense represents a parameter that is just non-editable display text
     * such as the filename.
     *
     * @return the report parameter handler instance, which is of type
     * DataHandler.
     */
    DataHandler getSystemReportParamHandler() {
        return m_systemReportParamHandler;
    }

    /**
     * Gets the handler for a data set field in the DataExplorer panel in
     * the left window of the Designer. This handler gives the type of the
     * field as its tooltip.
     *
     * @return the data set field handler instance, which is of typ
     * DataHandler.
     */
    DataHandler getDataSetFieldHandler() {
        return m_dataSetFieldHandler;
    }

    public DataExplorerModel.DataExHandler getReportHandler() {
        return m_reportFolderHandler;
    }

    public DataExplorerModel.DataExHandler getMacroFolderHandler() {
        return m_macroFolderHandler;
    }

   /**
     * MacroFolderHandler adds a blank Macro Editor, and provides the Iterator
     * of all of the macros
     */
    class MacroFolderHandler  extends DataHandler {

        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            String newName = getMacroName();
            if (m_frame != null) {
                m_frame.ensureEditorIsCurrent(
                        MacroEditor.getMacroEditorFor(m_frame.getDesign(), newName + "()",
                            m_macroater, listener));
            }
            return true;
        }

        /**
         * Returns an iterator of the macros.
         * 
         * @param node The parent on which getChildren is being called.
         * @param lazy Whether the children list should be loaded lazily.
         * @return the macros of the book
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            return m_macroater.iterator();
        }
    }

    /**
     * MacroHandler edits, renames and deletes a single macro.
     */
    class MacroHandler extends DataHandler {

        /**
         * Provides the macro definition in the form of a tooltip.
         * @param node the macroTemplate in string form: "macro_name(arg1, arg2)"
         * @return  the expression of the macro, or an empty string if there
         * is no such macro
         */
        @Override
        public String getTipText(Object node) {
            // The node is the template string itself; a template with no matching macro gives an
            // empty tooltip.
            return m_macroater.getMacro((String)node);
        }

        /**
         * Opens a MacroEditor for the associated macroTemplate.
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            // Only a non-empty template opens an editor.
            String macroTemplate = (String)node;
            if (StringHelpers.isNotNullOrEmpty(macroTemplate)) {
                if (m_frame != null) {
                    m_frame.ensureEditorIsCurrent(MacroEditor.getMacroEditorFor(m_frame.getDesign(),
                            macroTemplate, m_macroater, listener));
                }
            }

            return false;
        }

        @Override
        public boolean rename(Object node, final String newName) {
            final String macroTemplate = (String)node;
            try {
                m_frame.getUndoManager().performGlobalUndoableAction(
                    new UndoManager.UndoableAction() {
                        @Override
                        public Object execute() throws Throwable {
                            // The macro name is extracted from the template before renaming.
                            m_macroater.renameMacro(macroTemplate, newName);
                            return null;
                        }
                    }, m_rsc.getString(1073742394));
            } catch (Throwable ex) {
                m_jBook.showError(ex);
            }

            return true;
        }

        /**
         * Deletes the selected macro from the list.
         */
        @Override
        public boolean delete(final Object node) {
            if (m_frame != null) {
                boolean delete = checkDelete((String)node);
                if (delete) {
                    m_frame.removeEditors(node);
                    try {
                        m_frame.getUndoManager().
                            performGlobalUndoableAction(
                                new UndoManager.UndoableAction() {
                                    @Override
                                    public Object execute() throws Throwable {
                                        // The macro is removed by the name extracted from the
                                        // template.
                                        m_macroater.removeMacro((String)node);
                                        return null;
                                    }
                                }, m_rsc.getString(1073742383));
                    } catch (Throwable e) {
                        assert false : "Should not be an exception here since removeMacro doesn't throw";
                    }
                }

                return delete;
            }
            return true;
        }

    }

    /**
     * ReportFolderHandler uses the default behaviour for all actions.
     */
    class ReportFolderHandler extends DataHandler {
    }

    /**
     * DataSourceFolderHandler adds a new data source and provides an
     * Iterator of the data sources.
     */
    class DataSourceFolderHandler extends DataHandler {

        private DataSourceFolderHandler() {
        }

        /**
         * Returns a filtered iterator of the data sources
         * @param node the parent on which getChildren is being called
         * @param lazy should the children list be loaded lazily?
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            return Collections.select(m_jBook.getDataSourceCollection().iterator(),
                new Collections.Selector() {
                    @Override
                    public boolean select(Object item) {
                        // The data set cache source is only shown when there are data sets.
                        return ((Source)item).getType() != 8 ||
                               !m_book.getDataQueryMasterCollection().isEmpty();
                    }
                });
        }

        /**
         * creates a new data source
         * @return true if successful, otherwise false
         */
        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            return addDataSource();
        }
    }

    /**
     * DataSourceHandler edits, tests, renames and deletes a data source,
     * and adds data sources and data sets.
     */
    private class DataSourceHandler extends DataHandler {

        /**
         * To delete a data source, all queries for the data source must
         * be deleted by the user.
         * @param node the data source being deleted
         * @return true if successful, otherwise false
         */
        @Override
        public boolean delete(Object node) {
            final Source src = (Source)node;
            // checkDeleteDataSource refuses while any query exists on the source, so deletion only
            // proceeds for a source with no queries.
            boolean okToDelete = checkDeleteDataSource(src, src.getName());
            if (okToDelete) {
                try {
                    // Editors are closed before the undoable deletion runs.
                    closeOpenQueryAndPreviewEditors(src);
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                m_jBook.getDataSourceCollection().delete(src);
                                return null;
                            }
                        }, m_rsc.getString(1073742384));
                } catch (Throwable ex) {
                    assert false : "Should not be an exception here since " +
                                   "DataSourceCollection.delete doesn't throw";
                }
            }

            return okToDelete;
        }

        /**
         * Get an identifier for the ToolTip
         */
        @Override
        public String getTipText(Object object) {
            Source source = (Source)object;
            String db = source.getName();

            // The type code decides the cast: 0 shows the JDBC database, 2 the file path, and any
            // other type falls back to the source name.
            if (source.getType() == 0) {
                db = ((JDBC)source).getDatabase();
            } else if (source.getType() == 2) {
                db = ((File)source).getFilePath();
            }
            return db;
        }

        /**
         * @return true if successful, otherwise false
         */
        @Override
        public boolean add() {
            return addDataSource();
        }

        /**
         * @return true if successful, otherwise false
         */
        @Override
        public boolean addChild(Object node, Editor.Listener listener) {
            return addDataSet((Source)node);
        }

        /**
         * Edit the properties for a data source
         * @param node the data source being edited
         * @return true if successful, otherwise false
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            Source source = (Source)node;
            // Types 0, 3, 2 and 4 each open their own editor; any other type opens nothing and
            // still returns true.
            if (source.getType() == 0) {
                DataSourceJDBCDlg jdbc =
                        new DataSourceJDBCDlg(m_frame.getContentPane(),
                                              m_jBook, source);
                jdbc.show();
            } else if (source.getType() == 3) {
                OdaConnectionDesignModel model =
                        new OdaConnectionDesignModel((OdaConnection) source);

                ODAConnectionPropertiesDialog propDlg =
                        new ODAConnectionPropertiesDialog(m_frame.
                                getContentPane(), m_jBook, model);
                propDlg.show();
            } else if (source.getType() == 2) {
                FileDataSourceDlg fileDataSource =
                        new FileDataSourceDlg(m_jBook, (File)source);
                fileDataSource.show();
            } else if (source.getType() == 4) {
                DataSourceModel model = new DataSourceModel(((Oda3Source)source).getDef(),
                                                            m_book.getGroup());
                try {
                    // The new definition is stored only when configuration reports success; an
                    // exception is logged and its message shown to the user.
                    if (model.configureDataSource()) {
                        ((Oda3Source)source).setDef(model.getDataSourceDef());
                    }
                } catch (Exception ex) {
                    getLogger().logException(ex);
                    OptionPane.showMessageDialog(m_frame.getContentPane(), ex.getLocalizedMessage(), 
                                                 m_jBook.getApplicationName(),
                                                 0);
                }
            }
            return true;
        }

        /**
         * Tests the validity of the connection.
         * @param node the data source being tested
         */
        @Override
        public void test(Object node) {
            Source source = (Source)node;
            try {
                if (source.isValid()) {
                    OptionPane.showMessageDialog(m_frame.getContentPane(),
                            m_rsc.getString(1073742360));
                } else {
                    m_jBook.showError(m_rsc.getString(1073742359));
                }
            } catch (Exception ex) {
                Debug.logException(ex);
                String msg = ex.getLocalizedMessage();
                // Some exceptions carry no message of their own, so the cause's message is used;
                // if both are null the text "null" follows the failure message.
                if (msg == null && ex.getCause() != null) {
                    msg = ex.getCause().getLocalizedMessage();
                }
                m_jBook.showError(StringHelpers.wrapString(m_rsc.getString(1073742359) + "\n\n" + msg, 80, 20));
            }
        }

        /**
         * Gives the data source a new name
         * @param node the data source being edited
         * @param name the new name to give the data source
         * @return true if successful, otherwise false
         */
        @Override
        public boolean rename(Object node, final String name) {
            final Source source = (Source)node;
            boolean renamed = false;
            try {
                m_frame.getUndoManager().performGlobalUndoableAction(
                    new UndoManager.UndoableAction() {
                        @Override
                        public Object execute() throws Throwable {
                            // The name is trimmed before it is set; null is passed on as null.
                            source.setName((name == null) ? null : name.trim());
                            return null;
                        }
                    }, m_rsc.getString(1073742390));
                renamed = true;
            } catch (Throwable ex) {
                m_jBook.showError(ex);
            }
            return renamed;
        }
    }

    /**
     * Handles the DataSetCacheDataSource under which all cached DataSets
     * are organized.
     * 
     */
    class DataSetObjectsHandler extends DataHandler {

        /**
         * Returns me the iterator of datasets, without aliases.
         * 
         * @param node The parent on which getChildren is being called.
         * @param lazy Whether the children list should be loaded lazily.
         * @return the data sets of the book
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            return getDataSets(false);
        }

        /**
         * Creates a new DataSet
         * 
         * @param parent
         * @param listener
         * @return true if successful, otherwise false
         */
        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            // Data sets created from this node always go to the data set cache source.
            return addDataSet(
                m_jBook.getDataSourceCollection().getDataSetCacheDataSource());
        }

        /**
         * Comp in case the tooltip would ever need to be more than just the
         * name of the DataSetCacheDataSource.
         * 
         * @param node
         * @return the name of the data source
         */
        public String getTipText(Object node) {
            // The node here is the data set cache source itself.
            return ((Source)node).getName();
        }

    }

    /**
     * DataSetObjectHandler handles a data set object of the data set cache:
     * its children are its indexes, and adding a child adds an index.
     */
    class DataSetObjectHandler extends DataHandler {

        /**
         * Adds an index to the data set object through the index dialog.
         * 
         * @param parent the data set object
         * @param listener
         * @return true
         */
        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            IndexDlg dialog = null;
            try {
                dialog = new IndexDlg(m_jBook, (DataQuery)parent, null);
                dialog.setModal(true);
                dialog.setVisible(true);
            } finally {
                if (dialog != null) {
                    dialog.dispose();
                }
            }
            return true;
        }

        /**
         * @param node the data set object
         * @return the name of the data set object
         */
        @Override
        public String getTipText(Object node) {
            return ((DataQuery)node).getName();
        }

    }

    /**
     * DataSetFolderHandler adds a new data set and provides an Iterator of
     * the data sets and their aliases.
     */
    class DataSetFolderHandler extends DataHandler {

        /**
         * Returns me the iterator of datasets and aliases
         * 
         * @param node The parent on which getChildren is being called.
         * @param lazy Whether the children list should be loaded lazily.
         * @return the data sets and aliases of the book
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            return getDataSets(true);
        }

        /**
         * Creates a new DataSet
         * 
         * @param parent
         * @param listener
         * @return true if successful, otherwise false
         */
        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            return addDataSet(null);
        }

    }

    /**
     * @param dataSet the data set or null
     * @return the name of the data set or null if null input is passed.
     */
    private String getDataSetName(DataSet dataSet) {
        return dataSet != null ? dataSet.getName() : null;
    }

    /**
     * Toggles the default data set for the whole design, the current sheet
     * or the selected range. If the data set already is the default, the
     * default is cleared.
     *
     * @param dataSet the dataSet to set the default to.
     * @param defaultSetting whether this is the default for the Book/sheet/range
     */
    private void setDefaultDataSet(DataSet dataSet, DefaultSetting defaultSetting) {
        try {
            if (defaultSetting == DefaultSetting.BOOK) {
                // The default is toggled by name, not by identity: choosing the data set that
                // already is the default clears it to null, and any other choice replaces it. The
                // same rule applies at sheet and range level below. A null dataSet throws
                // NullPointerException on getName.
                m_book.setDefaultDataSet(dataSet.getName().equals(getDataSetName(m_book.getDefaultDataSet())) ? null : dataSet);
            } else if (defaultSetting == DefaultSetting.SHEET) {
                Sheet sheet = m_book.getSheet(m_jBook.getSheet());
                sheet.setDefaultDataSet(dataSet.getName().equals(getDataSetName(sheet.getDefaultDataSet())) ? null : dataSet);
            } else if (defaultSetting == DefaultSetting.RANGE) {
                DataRange range = m_jBook.getSelectedDataRange();
                // RANGE requires a selected data range; with assertions disabled a null range
                // throws NullPointerException on the next line.
                assert range != null : "Shouldn't be able to select a range for default if a range isn't selected";
                range.setDefaultDataSet(dataSet.getName().equals(
                        getDataSetName(range.getDefaultDataSet())) ? null : dataSet);
            }

            // Runs after any of the three settings, including a toggle back to null.
            m_dataExModel.clearDefaultDataSet();
        } catch (F1Exception ignore) {
            assert false : "There should not be an exception here the UI shouldn't allow it";
            Debug.logException(ignore);
        }
    }

    /**
     * This provides a common way for an alias or a data set to get retrieve 
     * the children that are DataSetFieldNodes
     * 
     * @param dataSet   the data set to get the children from
     * @param force     whether the query may be run to get the field metadata
     * @return the fields followed by the calculated fields
     * @throws Exception
     */
    private Iterator getDataSetChildren(DataQuery dataSet, boolean force)
            throws Exception {
        Iterator i = Collections.EmptyIterator.getInstance();
        QueryMetaData meta = dataSet.getMapper();
        // The mapper takes precedence when present. Otherwise metadata is fetched, and the query
        // may be run only when force is true; without force only cached metadata is used, and a
        // null result leaves the node with no children at all, not even calculated fields.
        if (meta == null) {
            meta = ((DataQueryImpl)dataSet).
                getMetaData(true, force
                    ? DataQueryImpl.MetaDataMode.RUN_QUERY_IF_NECESSARY
                    : DataQueryImpl.MetaDataMode.USE_CACHE_ONLY);
        }
        if (meta != null) {
            int n = meta.getFieldCount();
            List<FieldDescriptor> fields = new ArrayList<>(n);

            QueryField[] ffs = meta.getFields();

            // Field j of the metadata is paired with ffs[j], so getFields() must return at least
            // getFieldCount() entries in the same order.
            for (int j = 0; j < n; ++j) {
                fields.add(
                    new FieldDescriptor(
                        meta.getFieldName(j),
                        typeToString(meta.getFieldType(j)),
                        ffs[j]));
            }

            Iterator calcFields = dataSet.getCalculatedFieldIterator();
            // Only the metadata fields are sorted, case-insensitively by name, and only when the
            // explorer model marks this data set as sorted; the calculated fields always follow in
            // their own order.
            i = new MergeIterator<>(
                m_dataExModel.isDataSetSorted(dataSet.getName())
                ? new Collections.SortedIterator(fields.iterator(),
                        new FieldComparator())
                : fields.iterator(),
                calcFields);
        }
        return i;
    }

    /**
     * Converts the field type from a number to a string.
     * @param jdbcType the field type to convert
     * @return a string representation of the type or null if jdbcType isn't one
     * of the known field types
     */
    private String typeToString(int jdbcType) {
        String fieldType;

        switch (jdbcType) {
            case 1:
                fieldType = m_typeShort;
                break;
            case 2:
                fieldType = m_typeInteger;
                break;
            case 3:
                fieldType = m_typeLong;
                break;
            case 16:
                fieldType = m_typeFloat;
                break;
            case 32:
                fieldType = m_typeDouble;
                break;
            case 255:
                fieldType = m_typeNumber;
                break;
            case 256:
                fieldType = m_typeBoolean;
                break;
            case 1024:
                fieldType = m_typeText;
                break;
            case 2048:
                fieldType = m_typeLongText;
                break;
            case 16384:
                fieldType = m_typeDate;
                break;
            case 32768:
                fieldType = m_typeTime;
                break;
            // 49152 is 16384 + 32768, the date and time codes together. Any code not listed here,
            // including other combinations, gives null, and the field handler then shows no type
            // in the tooltip.
            case 49152:
                fieldType = m_typeTimeStamp;
                break;
            default:
                fieldType = null;
                break;
        }
        return fieldType;
    }

    /**
     * Represents a field from the results of a DataSet query. It has
     * a name, a type and an underlying QueryField. The type is stored as a
     * string so that the getTipText() method doesn't have to do anything fancy.
     * 
     */
    public static class FieldDescriptor {

        /**
         * The name is what toString returns, so it is both the tree label and the key
         * FieldComparator sorts by; the type is the localized name from typeToString and is null
         * for an unknown code.
         */
        private final String m_name;
        private final String m_type;
        private final QueryField m_field;

        private FieldDescriptor(String name, String type, QueryField field) {
            m_name = name;
            m_type = type;
            m_field = field;
        }

        public QueryField getQueryField() {
            return m_field;
        }

        @Override
        public String toString() {
            return m_name;
        }

        public String getType() {
            return m_type;
        }
    }

    /**
     * FieldComparator - used when displaying Fields in alphabetical order.
     * This is just for MetaData fields and not CalculatedField instances.
     * 
     */
    public static class FieldComparator implements java.util.Comparator {

        /**
         * FieldComparator does a case insensitive string comparison of two
         * FieldDescriptors
         * 
         * @param left  first FieldDescriptor object to compare
         * @param right second FieldDescriptor object to compare
         * @return      0 if the Fields are lexically the same, a negative value
         * if left is less than right and a positive value otherwise.
         */
        @Override
        public int compare(Object left, Object right) {
            // With assertions disabled a null argument throws NullPointerException at toString,
            // and non-FieldDescriptor objects are compared by their toString.
            assert left != null && right != null : "Tried to compare a null Field";
            assert left instanceof FieldDescriptor && right instanceof FieldDescriptor : 
                         "Tried to compare something that wasn't a FieldDescriptor";

            return StringHelpers.compareTo(left.toString(), right.toString(), true);
        }
    }

    /**
     * DataSetIndexHandler edits, renames and deletes an index of a data
     * set.
     */
    class DataSetIndexHandler extends DataHandler {

        /**
         * Gets the tip text for an index. It basically just provides the
         * name of the index Node Object.
         * 
         * @param node
         * @return  name of the index
         */
        @Override
        public String getTipText(Object node) {
            return ((com.f1j.data.query.Index)node).getName();
        }
        
        /**
         * Lets you edit the index of the node
         * 
         * @param node  index being edited
         * @return      true
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            IndexDlg dialog = null;
            DataExplorerModel.DataSetIndexNode dsIndex =
                    (DataExplorerModel.DataSetIndexNode)node;
            DataQuery query = dsIndex.getQuery();
            Index index = dsIndex.getIndex();
            try {
                // The dialog is modal, so setVisible blocks until it closes; dispose in finally
                // releases it even if showing it throws.
                dialog = new IndexDlg(m_jBook, query, index);
                dialog.setModal(true);
                dialog.setVisible(true);
            } finally {
                if (dialog != null) {
                    dialog.dispose();
                }
            }
            return true;
        }

        @Override
        public boolean rename(Object node, final String newName) {
            final Index index =
                ((DataExplorerModel.DataSetIndexNode)node).getIndex();
            boolean renamed = false;
            try {
                m_frame.getUndoManager().performGlobalUndoableAction(
                    new UndoManager.UndoableAction() {
                        @Override
                        public Object execute() throws Throwable {
                            index.setName(newName);
                            return null;
                        }
                    }, m_rsc.getString(1073742393));
                renamed = true;
            } catch (Throwable ex) {
                m_jBook.showError(ex);
            }
            return renamed;
        }

        /**
         * Deletes an index from the collection.
         * 
         * @param node  the index being deleted
         * @return      true if successful, otherwise false 
         */
        @Override
        public boolean delete(Object node) {
            DataExplorerModel.DataSetIndexNode dsIndex =
                    (DataExplorerModel.DataSetIndexNode)node;
            final DataQuery query = dsIndex.getQuery();
            final Index index = dsIndex.getIndex();

            boolean delete = checkDelete(index.getName());
            if (delete) {
                try {
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                // The index is removed from its query by name, not by object.
                                query.removeIndex(index.getName());
                                return null;
                            }
                        }, m_rsc.getString(1073742386));
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                    assert false : 
                        "What's up?  Just trying to delete an index.";
                }
            }
            return delete;
        }
    }
    
    /**
     * DataSetAliasHandler edits, renames and deletes a data set alias,
     * and provides an Iterator of the fields of its data set.
     */
    class DataSetAliasHandler extends DataHandler {

        @Override
        public void setDefault(Object node, DefaultSetting option) {
            setDefaultDataSet((DataSet)node, option);
        }
        
        /**
         * Edits the alias
         * 
         * @param node  the alias
         * @return      true
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            DataSetAliasDlg aliasDlg = null;
            final Alias alias = (Alias)node;

            DataQuery query =
                m_book.getDataQueryMasterCollection().find(alias.getQuery());
            // With assertions disabled a missing query is passed on to the dialog as null.
            assert query != null : "Could not get query from Alias";
            try {
                aliasDlg = new DataSetAliasDlg(m_jBook, query, alias.getName());
                aliasDlg.setModal(true);
                aliasDlg.setVisible(true);
            } finally {
                if (aliasDlg != null) {
                    aliasDlg.dispose();
                }
            }
            return true;
        }

        @Override
        public boolean rename(Object node, final String newName) {
            boolean renamed = false;
            final Alias alias = (Alias)node;
            // Renaming to the same name does nothing and returns false.
            if (!StringHelpers.equals(newName, alias.getName())) {
                final DataQuery dataQuery =
                    m_book.getDataQueryMasterCollection().
                        find(alias.getQuery());
                final DataExplorerModel.DataSetAliasNode aliasNode = 
                    (DataExplorerModel.DataSetAliasNode)
                    m_dataExModel.findNodeForDataObject(alias);
                assert dataQuery != null : "Could not qet query from Alias";
                try {
                    // The node is looked up before the alias is replaced and is pointed at the new
                    // Alias afterwards; refreshes are suppressed in between and re-enabled in
                    // finally even when the rename fails.
                    m_dataExModel.setSuppressRefresh(true);
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                // The alias is renamed by removing it and adding one under the new
                                // name, so it becomes a different Alias object; anything holding
                                // the old object must be updated, as the tree node is below.
                                dataQuery.removeAlias(alias.getName());
                                dataQuery.addAlias(newName);
                                return null;
                            }
                        }, m_rsc.getString(1073742392));
                    aliasNode.resetAlias(dataQuery.findAlias(newName));
                    renamed = true;
                } catch (Throwable ex) {
                    m_jBook.showError(ex);
                } finally {
                    m_dataExModel.setSuppressRefresh(false);
                }
            }
            return renamed;
        }

        /**
         * Deletes an alias from the collection.
         * 
         * @param node  the alias being deleted
         * @return      true if successful, otherwise false 
         */
        @Override
        public boolean delete(Object node) {
            final Alias alias = (Alias)node;
            final DataQuery query = 
                m_book.getDataQueryMasterCollection().find(alias.getQuery());
            assert query != null : "Alias with no query when trying to delete the Alias";
            boolean delete = checkDelete(alias.getName());
            if (delete) {
                try {
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                query.removeAlias(alias.getName());
                                return null;
                            }
                        }, m_rsc.getString(1073742385));
                } catch (Throwable ignore) {
                    assert false : "Should not be an exception here since removeMacro doesn't throw";
                }
            }
            return delete;
        }

        /**
         * Returns the fields of the alias
         * 
         * @param node The parent on which getChildren is being called.
         * @param force Whether the query may be run to get the fields.
         * @return the fields followed by the calculated fields
         */
        @Override
        public Iterator getChildren(Object node, boolean force) throws Exception {
            return getDataSetChildren((DataQuery)node, force);
        }
    }

    /**
     * Handles the data sets themselves: previewing, editing, renaming and
     * deleting them, and adding calculated fields and aliases.
     */
    class DataSetHandler  extends DataHandler {

        @Override
        public void setDefault(Object node, DefaultSetting option) {
            setDefaultDataSet((DataSet)node, option);
        }
        
        /**
         * @param node - the data set to get the tip for
         * @return a string representing the tip to show to the user
         */
        @Override
        public String getTipText(Object node) {
            final DataQuery dataSet = (DataQuery)node;
            String desc = dataSet.getName();
            if (dataSet instanceof JdbcQuery) {
                desc = ((JdbcQuery)dataSet).getQuery();
                if (desc != null) {
                    // Tab, newline, vertical tab, form feed and carriage return each become a
                    // space so the query text shows on one tooltip line: "SELECT a\nFROM t"
                    // becomes "SELECT a FROM t". A JDBC query with no text returns null rather
                    // than falling back to the data set name.
                    desc = desc.replaceAll("[\\t\\n\\x0B\\f\\r]", " ");
                }
            }
            return desc;
        }

        /**
         * Opens a window of results for the data set selected.
         * @param node The data set being previewed
         */
        @Override
        public void preview(Object node, Editor.Listener listener, boolean execute) {
            // Tree refreshes are held off while the preview editor is looked up or created and
            // run, and are re-enabled in finally even if that fails.
            m_dataExModel.setSuppressRefresh(true);
            try {
                DataSetPreviewEditor previewEditor = DataSetPreviewEditor.
                    get(m_frame.getDesign(), m_jBook, (DataQuery)node, listener, execute);
                if (previewEditor != null) {
                    previewEditor.setSorted(
                        m_dataExModel.isDataSetSorted(((DataQuery)node).getName()));
                    // Without execute the editor is only obtained and marked sorted; it is neither
                    // made current nor run.
                    if (execute) {
                        m_frame.ensureEditorIsCurrent(previewEditor);
                        previewEditor.run();
                    }
                }
            } finally {
                m_dataExModel.setSuppressRefresh(false);
            }
        }

        /**
         * Gives the data set a new name.
         * @param node  the data set being edited
         * @param newName  the new name to give the data set
         * @return      true if successful, otherwise false
         */
        @Override
        public boolean rename(Object node, final String newName) {
            final DataQuery dataSet = (DataQuery) node;
            final String oldName = dataSet.getName();
            boolean renamed = false;
            // Renaming is refused only when a query referring to this data set is open in an
            // editor; merely being referenced does not block it.
            if (checkRenameDataSet(dataSet)) {
                try {
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                // As for data sources, the name is trimmed and null is passed on
                                // as null.
                                dataSet.setName((newName == null) ? null : newName.trim());
                                return null;
                            }
                        }, m_rsc.getString(1073742391));
                    renamed = true;
                } catch (Throwable ex) {
                    m_jBook.showError(ex);
                }
                // Runs whether or not the rename succeeded; it reads the current name, so after a
                // failure the old and new names passed are the same.
                m_dataExModel.fixupSortedDataSet(oldName, dataSet.getName());
            }
            return renamed;
        }

        /**
         * Shows the properties dialog of the data set.
         */
        @Override
        public boolean editProperties(Object node) {
            if (node instanceof DataQuery) {
                DataQuery dataQuery = (DataQuery)node;
                String oldName = dataQuery.getName();
                DataSetPropertiesDlg propertiesDlg =
                        new DataSetPropertiesDlg(m_jBook, dataQuery);
                propertiesDlg.show();
                // The properties dialog can rename the data set, so the sorted state is carried
                // from the name read before the dialog to the name read after it.
                m_dataExModel.fixupSortedDataSet(oldName, dataQuery.getName());
            }
            return true;
        }

        /**
         * Edits the data set properties
         * @param node the data set being edited
         * @return true
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            final DataQuery dq = (DataQuery)node;
            // Read before the dialogs open, because any of them may rename the data set.
            String oldDqName = dq.getName();

            // The handler type picks the dialog; types without a case, such as 3 or anything above
            // 5, open nothing, but the sorted state is still fixed up below.
            switch (dq.getDataHandlerType()) {
                case 0:
                    try {
                        QueryEditorTab qedit = 
                            QueryEditorTab.getOpenOrNewEditor(m_frame.getDesign(), 
                                m_jBook, (JdbcQuery)dq);

                        if (qedit != null) {
                            m_frame.ensureEditorIsCurrent(qedit);
                        }
                    } catch (Exception e) {
                        getLogger().logException(e);
                        OptionPane.showMessageDialog(m_frame.getContentPane(), e.getLocalizedMessage(), 
                                                     m_jBook.getApplicationName(),
                                                     0);
                    }
                    break;
                case 1: {
                    // Within type 1 the dialog depends on the source type being 4 and on the query
                    // being an OdaDataSet, each checked on its own; a query meeting neither opens
                    // no dialog.
                    if (dq.getDataSource().getType() == 4) {
                        Oda3DataSet oda3DataSet = (Oda3DataSet) dq;
                        DataSetModel model = new DataSetModel(oda3DataSet, 
                                                              (BookImpl)m_book, 
                                                              ((BookModelImpl)m_jBook.getBookModelImpl()).getDefinedNameList());
                        DataQueryOdaDlg dialog = new DataQueryOdaDlg(m_jBook, m_jBook, model);
                        dialog.show();
                    }
                    if (dq instanceof OdaDataSet) {
                        OdaDataSourceDesignModel model = new OdaDataSourceDesignModel((BookImpl)m_book, (OdaDataSet)dq,
                                                                                      ((BookModelImpl)m_jBook.getBookModelImpl()).getDefinedNameList());
                        DataQueryOdaDlg dialog = new DataQueryOdaDlg(m_jBook, m_jBook, model);
                        dialog.show();
                    }
                    break;
                }
                case 2: {
                    DataQueryDelimitedDlg dialog = new DataQueryDelimitedDlg(m_jBook, m_jBook, dq.getDataSource(), dq);
                    dialog.show();
                    break;
                }
                case 4: {
                    DataQueryPositionalDlg dialog = new DataQueryPositionalDlg(m_jBook, m_jBook, dq.getDataSource(), dq);
                    dialog.show();
                    break;
                }
                case 5: {
                    DataQueryXMLDlg dialog = new DataQueryXMLDlg(m_jBook, m_jBook, dq.getDataSource(), dq);
                    dialog.show();
                    break;
                }
            }
            
            // If the name has changed then we need to fix up the sorted status.
            m_dataExModel.fixupSortedDataSet(oldDqName, dq.getName());

            return true;
        }

        /**
         * Handles the children of the Dataset Itself, which just delegates
         * most of the functionality to getDataSetChildren.
         * 
         * @param node The parent on which getChildren is being called.
         * @param lazy Whether the query may be run to get the fields.
         * @return the fields followed by the calculated fields
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) throws Exception {
            return getDataSetChildren((DataQuery)node, lazy);
        }

        /**
         * Adds a new data set
         * 
         * @return true if successful, otherwise false
         */
        @Override
        public boolean add() {
            // Like the cache folder, adding from a data set node creates the new data set under
            // the data set cache source.
            return addDataSet(
                m_jBook.getDataSourceCollection().getDataSetCacheDataSource());
        }

        @Override
        public boolean addChild(Object node, Editor.Listener listener) {
            CalculatedFieldDlg addFieldDialog = null;

            try {
                addFieldDialog = new CalculatedFieldDlg(m_jBook, (DataQuery)node);
                addFieldDialog.setModal(true);
                addFieldDialog.setVisible(true);
            } finally {
                if (addFieldDialog != null) {
                    addFieldDialog.dispose();
                }
            }
            return true;
        }

        /**
         * Adds an alias to the current data set.
         * 
         * @param parent
         * @return true
         */
        @Override
        public boolean addOther(Object parent) {
            DataSetAliasDlg aliasDlg = null;

            try {
                aliasDlg = new DataSetAliasDlg(m_jBook, (DataQuery)parent, null);
                aliasDlg.setModal(true);
                aliasDlg.setVisible(true);
            } finally {
                if (aliasDlg != null) {
                    aliasDlg.dispose();
                }
            }

            return true;
        }

        @Override
        public boolean delete(Object node) {
            final DataQuery dq = (DataQuery)node;
            boolean delete = checkDeleteDataSet(dq, dq.getName());
            if (delete) {
                // The name is read before deletion so the sorted entry can be dropped under it
                // afterwards.
                String oldName = dq.getName();
                try {
                    // Editors on this data set are closed before the undoable deletion runs,
                    // outside the undo action itself.
                    closeOpenQueryAndPreviewEditors(dq);
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                dq.getDataSource().getDataQueryCollection().delete(dq);
                                return null;
                            }
                        }, m_rsc.getString(1073742387));
                } catch (Throwable ignore) {
                    assert false : 
                        "Should not be an exception here since deleting a query doesn't throw";
                }

                // This should remove the sorted entry.
                m_dataExModel.fixupSortedDataSet(oldName, null);
            }
            return delete;
        }

        public boolean dragInto(TreeDropListener.DropPoint where, Object target, Object data,
                                Object dropParent) {
            // Only grant expressions dropped directly onto a data set node are expected here.
            assert data instanceof GrantExpression;
            assert where == TreeDropListener.DropPoint.ON_NODE;

            DataQuery dq = (DataQuery)target;
            GrantExpression ge = (GrantExpression)data;

            // Dropping the expression the data set already has changes nothing.
            if (ge != dq.getGrantExpression()) {
                dq.setGrantExpression(ge);
            }

            return true;
        }

        @Override
        public void setGrantExpression(Object node, int grantID) {
            final DataQuery dq = (DataQuery)node;

            GrantExpression grant = null;

            // grantID is a position in the iteration order of the grant expressions: 0 is the
            // first, 2 the third. A negative id, or one at or past the number of expressions,
            // leaves grant null and so clears the data set's grant expression.
            if (grantID >= 0) {
                int i = 0;
                for (GrantExpression ge : m_jBook.getBook().getDataSourceCollection().getGrantExpressions()) {
                    if (i == grantID) {
                        grant = ge;
                        break;
                    }
                    i++;
                }
            }

            dq.setGrantExpression(grant);
        }
    }

    /**
     * Closes QueryEditorTabs and DataSetPreviewEditorTabs that are based on the
     * specified data source.
     *
     * @param source the data source whose query and preview editors, if any,
     * will be removed from the collection of open editors in the workspace. Any
     * unsaved changes or modifications in the editors will be lost.
     */
    private void closeOpenQueryAndPreviewEditors(Source source) {
        DataQuery[] queries = source.getDataQueryCollection().get();
        // A null query array is treated as no queries.
        if (queries != null) {
            for (int i = 0; i < queries.length; i++) {
                closeOpenQueryAndPreviewEditors(queries[i]);
            }
        }
    }

    /**
     * Closes the query and data set preview editors that are open for the
     * specified data query.
     *
     * @param dataQuery the data query whose query and preview editors, if any,
     * will be removed from the collection of open editors in the workspace. Any
     * unsaved changes or modifications in the editors will be lost.
     */
    private void closeOpenQueryAndPreviewEditors(DataQuery dataQuery) {
        // Editors are found by the query object itself.
        m_frame.removeEditors(dataQuery);
    }

    /**
     * Handles a data set's CalculatedFields. It can edit, rename and delete the fields.
     * 
     */
    class CalculatedFieldHandler extends DataHandler {

        /**
         * @param node the CalculatedField to get the tool tip formula text for
         * @return formula
         */
        @Override
        public String getTipText(Object node) {
            return ((CalculatedField)node).getExpression();
        }

        /**
         * Edit the selected calculated field.
         * 
         * @param node The calculated field
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            DataExplorerModel.CalculatedFieldNode fieldNode = (DataExplorerModel.CalculatedFieldNode)node;
            CalculatedFieldDlg calcFieldDlg = null;
        
            try {
                calcFieldDlg = new CalculatedFieldDlg(m_jBook, fieldNode.getField());
                calcFieldDlg.setModal(true);
                calcFieldDlg.setVisible(true);
            } finally {
                if (calcFieldDlg != null) {
                    calcFieldDlg.dispose();
                }
            }
            return true;
        }

        /**
         * Deletes the calculated field.
         * 
         * @param node  The calculated field
         * @return      true if the user confirmed, otherwise false
         */
        @Override
        public boolean delete(Object node) {
            DataExplorerModel.CalculatedFieldNode fieldNode = (DataExplorerModel.CalculatedFieldNode)node;
            CalculatedField field = fieldNode.getField();
            // The user is asked with messages specific to calculated fields, and the field is then
            // removed directly from its data set; a failure is printed and false is returned.
            boolean confirmed = OptionPane.showConfirmDialog(m_frame, 
                m_rsc.formatString(1073742292,
                    field.getName()), 
                m_rsc.getString(1073742293), 
                0, 2
                ) == 0;

            if (confirmed) {
                DataQuery dataSet = (DataQuery)fieldNode.getDataSet();
                try {
                    dataSet.removeCalculatedField(field.getName());
                    confirmed = true;
                } catch (F1Exception ex) {
                    ex.printStackTrace();
                    confirmed = false;
                }
            }
            return confirmed;
        }

        @Override
        public boolean rename(Object node, final String newName) {
            final DataExplorerModel.CalculatedFieldNode fieldNode =
                (DataExplorerModel.CalculatedFieldNode)node;
            final DataQuery dataQuery = (DataQuery)fieldNode.getDataSet();
            boolean renamed = false;
            try {
                m_frame.getUndoManager().performGlobalUndoableAction(
                    new UndoManager.UndoableAction() {
                        @Override
                        public Object execute() throws Throwable {
                            // The field is renamed through its data set, identified by its current
                            // name.
                            dataQuery.
                                renameCalculatedField(fieldNode.getField().getName(),
                                    newName);
                            return null;
                        }
                    }, m_rsc.getString(1073742391));
                renamed = true;
            } catch (Throwable ex) {
                m_jBook.showError(ex);
            }
            return renamed;
        }
    }

    /**
     * Handler for a parameter group.  Handles adding a new parameter, editing,
     * renaming and deleting the group, and providing an iterator of parameters
     */
    class ParameterGroupHandler extends DataHandler {

        /**
         * Returns an iterator of the report parameters of the group.
         *
         * @param node the parent on which getChildren is being called.
         * @param lazy whether the children list should be loaded lazily.
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            // The group's own list iterator is returned, so the children follow the group's order.
            return ((ParameterGroup)node).listIterator();
        }

        /**
         * Creates a new parameter.
         * 
         * @param parent
         * @param listener
         * @return true
         */
        @Override
        public boolean addChild(Object parent, Editor.Listener listener) {
            ParameterGroup group = (ParameterGroup)parent;
            ReportParameterDlg paramDlg =
                    new ReportParameterDlg(m_jBook, m_paramDisplayModel.isViewTimeGroup(group.getName()), group.getName());
            paramDlg.show();
            return true;
        }

        /**
         * Current allowed is just on the group itself.
         *
         * @param node
         * @return true
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            ParameterGroupDlg paramDlg = null;
            
            try {
                ParameterGroup group = (ParameterGroup)node;
                paramDlg = new ParameterGroupDlg(m_jBook, group, false, group.getCascading());
                paramDlg.setModal(true);
                paramDlg.setVisible(true);
            } finally {
                if (paramDlg != null) {
                    paramDlg.dispose();
                }
            }
            return true;
        }

        /**
         * param Object target - the parameter next to which it is dropped
         * param Object data - the report parameter being dropped
         * param Object dropParent - the group to drop it into
         */
        @Override
        public boolean dragInto(TreeDropListener.DropPoint where, Object target, Object data,
                                Object dropParent) {
            ReportParameter param = (ReportParameter)data;
            ParameterGroup group = (ParameterGroup)dropParent;
            // The dropped parameter takes the view-time or run-time setting of the group it lands
            // in.
            param.setView(m_paramDisplayModel.isViewTimeGroup(group.getName()));
            if (where == TreeDropListener.DropPoint.ON_NODE) {
                // Dropped onto the group node itself, the parameter is added to the group through
                // the display model.
                m_paramDisplayModel.addParameterToGroup(group.getName(), param);
            } else {
                ListIterator itr = group.listIteratorAt(((ReportParameter)target).getName());
                if (where == TreeDropListener.DropPoint.INSERT_AFTER_NODE) {
                    // add inserts at the cursor; for INSERT_AFTER_NODE the cursor is first moved
                    // past one element so the parameter lands after the target rather than before
                    // it.
                    itr.next();
                }
                itr.add(param);
            }
            return true;
        }
        
        @Override
        public boolean toggleCascading(Object node) {
            ParameterGroup pg = (ParameterGroup) node;
            try {
                // A vetoed change only trips the assertion; with assertions disabled the cascading
                // flag stays as it was and true is still returned.
                pg.setCascading(!pg.getCascading());
            } catch (PropertyVetoException pve) {
                assert false : pve.getMessage();
            }
            return true;
        }

        /**
         * Deletes the selected ParameterGroup, unless one of its parameters is used by a query.
         */
        @Override
        public boolean delete(final Object node) {
            final ParameterGroup group = (ParameterGroup)node;
            boolean delete = checkDeleteParameterGroup(group, group.getName());
            if (delete)  {
                try {
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                m_paramDisplayModel.deleteGroup(group.getName());
                                return null;
                            }
                        }, m_rsc.getString(1073742388));
                } catch (Throwable ex) {
                    assert false : ex.getMessage();
                }
            }
            return delete;
        }

        @Override
        public boolean rename(Object node, final String name) {
            final ParameterGroup group = (ParameterGroup)node;
            try {
                // Group names go through the same name check as parameters before the undoable
                // rename; a rejected name is shown as an error.
                m_jBook.getReportParameterCollection().checkParameterName(name, null, true);

                m_frame.getUndoManager().performGlobalUndoableAction(
                    new UndoManager.UndoableAction() {
                        @Override
                        public Object execute() throws Throwable {
                            group.setName(name);
                            return null;
                        }
                    }, m_rsc.getString(1073742395));
            } catch (Throwable ex) {
                m_jBook.showError(ex);
            }
            return true;
        }
    }

    /**
     * ReportParamFolderHandler is the root class of the report parameter folder handlers
     * - Provides an Iterator of report parameters.
     * - Creates new report parameters and parameterGroups
     * - Handles a drag and drop of a parameter or parameterGroup
     */
    abstract class ReportParamFolderHandler extends DataHandler {

        ReportParamFolderHandler() {
        }

        /**
         * Returns the parameters of the folder.
         * @param lazy whether the children list should be loaded lazily
         * @return Iterator
         */
        @Override
        public abstract Iterator getChildren(Object node, boolean lazy);

        @Override
        public boolean addChild(Object node, Editor.Listener listener) {
            // Whether the new parameter is view-time follows from which folder subclass this
            // handler is.
            return CommandReports.
                createParameter(m_jBook, this instanceof ViewParamFolderHandler);
        }

        @Override
        public boolean addOther(Object node) {
            return createParameterGroupDialog(false);
        }

        @Override
        public boolean createCascadingParameterGroup() {
            return createParameterGroupDialog(true);
        }

        private boolean createParameterGroupDialog(boolean cascading) {
             ParameterGroupDlg paramDlg = null;

             try {
                 // No group is passed here, and the group is view-time when this is the view
                 // folder.
                 paramDlg = new ParameterGroupDlg(m_jBook, null, this instanceof ViewParamFolderHandler, cascading);
                 paramDlg.setModal(true);
                 paramDlg.setVisible(true);
             } finally {
                 if (paramDlg != null) {
                     paramDlg.dispose();
                 }
             }
             return true;
        }

        @Override
        public boolean dragInto(TreeDropListener.DropPoint where, Object target, Object data,
                                Object dropParent) {
            boolean isview = this instanceof ViewParamFolderHandler;
            if (data instanceof ReportParameter) {
                ReportParameter p = (ReportParameter)data;
                // A dropped parameter, or every parameter of a dropped group, takes this folder's
                // view-time or run-time setting before it is inserted.
                p.setView(isview);
            } else if (data instanceof ParameterGroup) {
                ParameterGroup pg = (ParameterGroup)data;
                Iterator i = pg.listIterator();
                while (i.hasNext()) {
                    ((ReportParameter)i.next()).setView(isview);
                }

            }
            

            // With a target that is neither a parameter nor a group the iterator starts at the
            // beginning, so the item is inserted first, or after the first item for
            // INSERT_AFTER_NODE.
            ListIterator iterator = getIteratorAt(isview, target);
            if (where == TreeDropListener.DropPoint.INSERT_AFTER_NODE) {
                iterator.next();
            }

            iterator.add(data);
            return true;
        }
    }

    /**
     * Handles all runtime parameters.  Provides an Iterator of the runtime
     * parameters.
     */
    class RunParamFolderHandler extends ReportParamFolderHandler {
        /**
         * The handler just returns the runtime parameters.
         * @param lazy whether the children list should be loaded lazily
         * @return Iterator
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            return m_paramDisplayModel.runTimeIterator();
        }
    }

    /**
     * Handles all view parameters. Provides an Iterator of the view parameters.
     */
    class ViewParamFolderHandler extends ReportParamFolderHandler {
        /**
         * The handler just returns the view parameters.
         * @param lazy whether the children list should be loaded lazily
         * @return Iterator
         */
        @Override
        public Iterator getChildren(Object node, boolean lazy) {
            return m_paramDisplayModel.viewTimeIterator();
        }
    }

    /**
     * SystemParamFolderHandler handles all the system parameters.  It
     * provides an Iterator of the system parameters and doesn't deal
     * with deleting, editing or adding or anything else to the parameters.
     */
    class SystemParamFolderHandler extends DataHandler {
        /**
         * The handler just returns the system book parameters.
         * @return Iterator of system report parameters, sorted by name
         */
        @Override
        public Iterator getChildren(Object node, boolean force) {
            // System parameters are always listed sorted by name, whatever the order in the
            // display model.
            return new Collections.SortedIterator<>(m_paramDisplayModel.systemIterator(),
                new ReportParameterImpl.ReportParameterNameComparator());
        }

    }

    /**
     * BaseReportParamHandler handles the majority of the work between regular parameters
     * and system parameters such as providing the tooltip.
     */
    class BaseReportParamHandler  extends DataHandler {
        /**
         * @return a formatted version of the current localized value if it's set,
         * or the current localized default value if it isn't.
         * @param node Report parameter
         */
        @Override
        public String getTipText(Object node) {
            ReportParameter param = (ReportParameter)node;
            return param.isValueSet() ? param.getFormattedValueLocal() : param.getFormattedDefaultValueLocal();
        }
    }

    /**
     * ReportParamHandler handles editing, renaming and deleting ReportParameters.
     */
    class ReportParamHandler extends BaseReportParamHandler {

        /**
         * @param node Report parameter
         * @return true
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            ReportParameter param = (ReportParameter)node;
            ReportParameterDlg paramDlg =
                    new ReportParameterDlg(m_jBook, param);
            paramDlg.show();
            return true;
        }

        /**
         * @param node Report parameter that will be deleted
         * @return true if the parameter was deleted otherwise false
         */
        @Override
        public boolean delete(Object node) {
            final ReportParameter rp = (ReportParameter)node;
            boolean delete = checkDeleteParameter(rp, rp.getName());
            if (delete) {
                try {
                    m_frame.getUndoManager().performGlobalUndoableAction(
                        new UndoManager.UndoableAction() {
                            @Override
                            public Object execute() throws Throwable {
                                m_jBook.getReportParameterCollection().delete(rp);
                                return null;
                            }
                        }, m_rsc.getString(1073742389));
                } catch (Throwable ignore) {
                    assert false : "Should not be an exception here";
                }
            }
            return delete;
        }

        @Override
        public boolean rename(Object node, final String newName) {
            final ReportParameter rp = (ReportParameter) node;
            try {
                // The name check runs only when the new name differs from the current one by this
                // comparison.
                if (!StringHelpers.equals(rp.getName(), newName, true, true)) {
                    m_jBook.getReportParameterCollection().
                        checkParameterName(newName, rp.getDefinedName(), true);
                }

                m_frame.getUndoManager().performGlobalUndoableAction(
                    new UndoManager.UndoableAction() {
                        @Override
                        public Object execute() throws Throwable {
                            rp.setName(newName);
                            return null;
                        }
                    }, m_rsc.getString(1073742394));
            } catch (Throwable ex) {
                m_jBook.showError(ex);
            }
            return true;
       }
    }

    /**
     * SystemReportParameterHandler handles all system parameters.  Edits system report parameters.
     */
    class SystemReportParamHandler extends BaseReportParamHandler {
        /**
           * @param node Report parameter
         * @return true
         */
        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            ReportParameter param = (ReportParameter)node;
            SystemParameterDlg paramDlg =
                    new SystemParameterDlg(m_jBook, param);
            paramDlg.show();
            return true;
        }
    }

    /**
     * DataSetFieldHandler provides the Type of the Field in the form of a tooltip.
     */
    class DataSetFieldHandler extends DataHandler {

        /**
         * @param node the FieldDescriptor to get the tool tip text for
         * @return the type of the field, or null if the type is unknown
         */
        @Override
        public String getTipText(Object node) {
            return ((FieldDescriptor)node).getType();
        }

    }

    public class SecurityHandler extends DataHandler {

        private SecurityHandler() {
        }

        @Override
        public boolean addChild(Object param, Editor.Listener listener) {
            GrantExpressionDlg grantExpressionDlg =
                    new GrantExpressionDlg(m_jBook, null);
            grantExpressionDlg.show();
            return true;
        }
    }

    public class SecurityIdsHandler extends DataHandler {

        @Override
        public String getTipText(Object obj) {
            Properties props = m_dataExModel.getProperties();
            // The current user index comes from "UsersACL_CurrentUser", defaulting to 0, and
            // selects the key "UsersACL_<index>": an index of 3 reads "UsersACL_3". A missing
            // entry gives an empty tooltip, and a non-numeric index throws NumberFormatException.
            int current = Integer.parseInt(props.getProperty("UsersACL_CurrentUser", Integer.toString(0)));

            return props.getProperty("UsersACL_" + current, "");
        }

        @Override
        public boolean edit(Object node, Editor.Listener listener) {
            UsersACLDlg acl = new UsersACLDlg(m_jBook, m_dataExModel.getProperties());
            acl.show();
            return true;
        }
    }

    public class SecurityGrantExpressionHandler extends DataHandler {

        @Override
        public String getTipText(Object obj) {
            return ((GrantExpression)obj).getExpression();
        }

        @Override
        public boolean rename(Object node, final String newName) {
            boolean renamed = false;
            GrantExpression grantExpression = (GrantExpression) node;
            try {
                // The lookup is by the new name, so a name used by any grant expression is
                // rejected before setName is called, including the expression's own current name.
                if (m_jBook.getDataSourceCollection().getGrantExpressions().get(newName) != null) {
                    throw new com.f1j.util.DuplicateNameException();
                } else {
                    grantExpression.setName(newName);
                    renamed = true;
                }
            } catch (F1Exception ex) {
                m_frame.showMessageAndError(m_rsc.formatString(1073742289,
                                                               grantExpression.getName(), newName), ex);
            }
            return renamed;
        }

        @Override
        public boolean delete(Object obj) {
            GrantExpression grantExpression = (GrantExpression) obj;
            boolean confirmed = OptionPane.showConfirmDialog(m_frame,
                    m_rsc.formatString(1073742287, grantExpression.getName()),
                    m_rsc.getString(1073742288),
                    0, 2)
                    == 0;
            if (confirmed) {
                // The expression is removed by name from the collection after the user confirms.
                m_jBook.getBook().getDataSourceCollection().getGrantExpressions().remove(grantExpression.getName());
                confirmed = true;
            }
            return confirmed;
        }

        @Override
        public boolean edit(Object obj, Editor.Listener listener) {
            GrantExpression grantExpression = (GrantExpression) obj;
            GrantExpressionDlg grantExpressionDlg =
                    new GrantExpressionDlg(m_jBook, grantExpression);
            grantExpressionDlg.show();
            return true;
        }
    }

    private String getMacroName() {
        // The base name is read from the designer's resource group, not from m_rsc.
        Resources resources =
            Resources.lockAndGetResources(Designer.getInstance().ensureGroup());
        String baseName = resources.getString(1073742381);

        int i = 1;
        // Counts upward from 1 and skips any candidate already used either by a macro or by an
        // open editor; an unsaved new macro has an editor but no macro yet, so both checks are
        // needed to avoid handing out its name again. With baseName+1 and baseName+2 taken,
        // baseName+3 is returned.
        while (null != m_jBook.getBook().getReportFunctionsGroup().
                getMacro(baseName + i) ||
                m_frame.getWorkspace().findEditor(baseName + i) != null) {
            ++i;
        }
        return baseName + i;
    }

    private boolean addDataSource() {
        return CommandReports.createDataSource(m_jBook);
    }

    private boolean addDataSet(Source dataSource) {
        return CommandReports.createDataSet(m_frame, dataSource);
    }

    private Iterator getDataSets(boolean includeAliases) {
        List l = new ArrayList<>();
        Iterator it = m_book.getDataQueryMasterCollection().iterator();
        while (it.hasNext()) {
            final DataQuery q = (DataQuery)it.next();
            // Data sets of the data set cache come first.
            if (q.getDataSource() instanceof DataSetCache) {
                // Data sets of the data set cache are inserted at index 0, so they end up ahead of
                // all others and in reverse order of the master collection. Aliases are appended
                // to the end of the list as it stands when their data set is visited. With master
                // order A (other source), B (cache, alias b1), C (cache) the result is C, B, A,
                // b1.
                l.add(0, q);
            } else {
                l.add(q);
            }

            if (includeAliases) {
                int n = q.getAliasCount();
                for (int i = 0; i < n; ++i) {
                    l.add(q.getAlias(i));
                }
            }
        }
        return l.iterator();
    }

    /**
     * This interface provides an extension point for different classes to 
     * resolve macro names into defined expressions.
     */
    interface Macroater {

        /**
         * Gets the macro for the macro Template passed in. 
         * @param macroTemplate
         * @return the expression of the macro
         */
        String getMacro(String macroTemplate);

        /**
         *
         * @param macroTemplate
         * @param expression
         * @throws com.f1j.ss.report.functions.DuplicateNameException
         * @throws com.f1j.ss.report.functions.InvalidArgumentException
         */
        void addMacro(String macroTemplate, String expression)
                throws com.f1j.util.InvalidArgumentException;

        /**
         * The parameter order here is old template, new template, then expression.
         */
        void replaceMacro(String macroTemplate, String newMacroTemplate, String newExpression)
            throws com.f1j.util.InvalidArgumentException;
        /**
         * Adds the template to the macro collection or replaces it
         * @param macroTemplate
         * @param expression
         * @throws com.f1j.ss.matrix.MatrixException
         * @throws com.f1j.ss.report.functions.DuplicateNameException
         * @throws com.f1j.ss.report.functions.InvalidArgumentException
         */
        void setMacro(String macroTemplate, String expression) 
                throws com.f1j.util.InvalidArgumentException,
                MatrixException;

        /**
         * Iterator of Macros
         * @return the macros
         */
        Iterator iterator();

        /**
         * Extracts the function name from the template that is used
         * to construct this interface.
         */
        String getNameFromTemplate(String template);

        /**
         * Returns just the arglist of the template
         * 
         * @param template  the template to extract the arglist from
         * @return          the arglist of the template
         */
        String getArgListFromTemplate(String template);

        /**
         * @param name
         * @param newName
         * @throws com.f1j.ss.report.functions.InvalidArgumentException
         */
        void renameMacro(String name, String newName) throws InvalidArgumentException;

        /**
         * @param name
         */
        void removeMacro(String name);
    }

    /**
     * This object is really just a name to group together what's essentially
     * the enum class.
     */
    static class DefaultSetting {
        /**
         * Identity-compared constants: the private constructor keeps these three the only
         * instances, so the == tests in setDefaultDataSet are sufficient.
         */
        static final DefaultSetting BOOK = new DefaultSetting();
        static final DefaultSetting SHEET = new DefaultSetting();
        static final DefaultSetting RANGE = new DefaultSetting();

        private DefaultSetting() {

        }
    };

    // Localized names of the field types.
    private final String m_typeShort;
    private final String m_typeInteger;
    private final String m_typeLong;
    private final String m_typeFloat;
    private final String m_typeDouble;
    private final String m_typeNumber;
    private final String m_typeBoolean;
    private final String m_typeText;
    private final String m_typeLongText;
    private final String m_typeDate;
    private final String m_typeTime;
    private final String m_typeTimeStamp;
}
