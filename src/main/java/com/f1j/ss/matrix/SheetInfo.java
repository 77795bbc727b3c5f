/*
 * Holds a sheet's matrix settings: its parsed command list, an optional parent sheet, an optional
 * grant-expression name, a filter-and-group definition and one record per data query name in the
 * book. isUsed reports whether any of these holds something beyond the defaults. Setting commands
 * parses and usually validates them, and drops the group definition when that definition no longer
 * generates matching commands. The parent sheet and grant expression are checked when read and
 * cleared once their target has left the book or the data cache. Copies follow the SharedObj
 * scheme, a copy constructor followed by sharedCopy.
 */
package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.Reader;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.SharedObj;

import java.util.Iterator;

public class SheetInfo extends SharedObj {
    private final SheetImpl m_sheet;
    /**
     * Holds one entry per data query name in the book; checkDataSetInfo brings it back in step
     * with the book's names.
     */
    private final IndexArray m_dataSetInfoList = new IndexArray<DataSetInfo>(DataSetInfo.class);

    private Commands m_commands;
    private SheetImpl m_parentSheet;

    private NameSpace.Name m_grantExpression;

    private GroupAndFilterModelDef m_groupDef;

    public SheetInfo(SheetImpl sheet) {
        m_sheet = sheet;
        m_commands = new Commands(getBook().getMatrixGroupImpl());
        initDataSetInfoList();
    }

    SheetInfo(SheetImpl sheet, Reader reader) {
        // Unlike the public constructor, this one does not fill the data set list from the book's
        // names.
        assert Reader.Auditor.verify(reader, SheetInfo.class);

        m_sheet = sheet;
        m_commands = new Commands(getBook().getMatrixGroupImpl());
    }

    protected SheetInfo(SheetInfo other, CopyInfo cinfo){
        super(other, cinfo);
        m_sheet = (SheetImpl)other.m_sheet.getDstCopy(cinfo);
        // Only the sheet and commands are set here; the data set list, parent, grant expression
        // and group definition are copied in sharedCopy.
        m_commands = Helpers.clone(other.m_commands, cinfo);
    }

    boolean isUsed() {
        // usesDataSetInfos first resyncs the data set list, so asking this also prunes that list.
        return (usesDataSetInfos() || m_commands.getCommandList().size() > 0 ) || m_parentSheet != null || m_grantExpression != null || isUsesFilterAndGroupModel();
    }

    public SheetImpl getParentSheet() {
        // A parent sheet is cleared once it is no longer one of its book's sheets (compared by
        // identity), so later calls return null.
        if (m_parentSheet != null) {
            boolean found = false;
            int sheets = m_parentSheet.getBook().getSheetCount();
            for (int i = 0; i < sheets; i++) {
                if (m_parentSheet.getBook().getSheet(i) == m_parentSheet) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                m_parentSheet = null;
            }
        }
        return m_parentSheet;
    }

    public void setParentSheet(SheetImpl parentSheet) throws F1Exception {
        if (parentSheet != null) {
            // The check throws if following parents up from parentSheet leads back to this sheet.
            // Passing null clears the parent without any check.
            isParentSheetValid(m_sheet, parentSheet);
        }
        m_parentSheet = parentSheet;
    }

    public Mutable sharedNewInstance(CopyInfo cinfo){
        return new SheetInfo(this,cinfo);
    }

    // perform shared copy
    public void sharedCopy(Const src, CopyInfo cinfo){
        SheetInfo other = (SheetInfo)src;

        m_dataSetInfoList.copy(other.m_dataSetInfoList, cinfo);
        super.sharedCopy(src, cinfo);
        m_parentSheet = Helpers.getDstCopy(other.m_parentSheet, cinfo);
        m_grantExpression = Helpers.getDstCopy(other.m_grantExpression, cinfo);
        // The group definition is given a new instance for the copy rather than shared with the
        // source.
        m_groupDef = other.m_groupDef != null ?
            (GroupAndFilterModelDef) other.m_groupDef.newInstance(cinfo) : null;
    }

    protected SheetImpl getSheet() {
        return m_sheet;
    }

    private BookImpl getBook() {
        return (BookImpl) getSheet().getBook();
    }

    public FilterAndGroupModel getFilterAndGroupModel(BasicLocaleInfo targetLocale) throws InvalidDataException {
        return new FilterAndGroupModelImpl(this, getGroupDef(), targetLocale);
    }

    public void setFilterAndGroupModel (FilterAndGroupModel model) throws MatrixException {
        String cmd = model.generateCommand();
        // The definition is stored before setCommands, which clears it again if the commands it
        // generates do not match.
        m_groupDef = ((FilterAndGroupModelImpl)model).getGroupDef();
        setCommands(cmd, getBook().getGroup().getBasicLocaleInfo());
    }

    private boolean isUsesFilterAndGroupModel() {
        return m_groupDef != null && !m_groupDef.isEmpty();
    }

    GroupAndFilterModelDef getGroupDef() {
        // With no definition stored, a new empty one is returned but not kept, so changes to it
        // are lost unless it is passed to setGroupDef.
        return m_groupDef != null ? m_groupDef : new GroupAndFilterModelDef(null, null);
    }

    void setGroupDef(GroupAndFilterModelDef groupDef) {
        m_groupDef = groupDef;
    }

    public SheetPropertiesImpl getSheetProperties() {
        checkDataSetInfo();
        SheetPropertiesImpl props = new SheetPropertiesImpl(getBook().getGroup());
        props.init(this);
        return props;
    }

    public void setSheetProperties(SheetPropertiesImpl props) throws F1Exception {
        props.setInto(this);

        // Fire matrixInfo notification
        m_sheet.m_book.notifyModified(4, 0, m_sheet.getSheetNumber(), 1073741823, Short.MAX_VALUE,
                m_sheet.getSheetNumber(), -2, -2);
        m_sheet.m_book.modified(false);

        // The data set list is resynced after the properties are applied and listeners notified.
        checkDataSetInfo();
    }

    public boolean hasCommands() {
        return m_commands.getCommandList().size() > 0;
    }

    protected Commands getCommands() {
        return m_commands;
    }

    public String getUnparsedCommands(BasicLocaleInfo targetLocale) {
        return m_commands.unparse(targetLocale);
    }

    public void setCommands(String commands, BasicLocaleInfo sourceLocale) throws MatrixException {
        MatrixGroupImpl group = getBook().getMatrixGroupImpl();
        Commands cmds = new Commands(group, commands, sourceLocale);
        // Commands from this UI locale id are not validated
        if (sourceLocale.m_lcidUI != 1073741824) {
            cmds.validateSheetCommands(this);
        }
        // If the filter and group model doesn't match the commands, drop the model
        try {
            // The group definition is kept only if its generated command parses to commands equal
            // to the new ones. A mismatch, or InvalidDataException while building the model, drops
            // it.
            String generatedCommand = this.getFilterAndGroupModel(sourceLocale).generateCommand();
            Commands ig = new Commands(group, generatedCommand, sourceLocale);

            if (!ig.equals(cmds)) {
                m_groupDef = null;
            }
        } catch (InvalidDataException  e) {
            m_groupDef = null;
        }
        // If parsing or validation throws earlier, neither the commands nor the group definition
        // change.
        m_commands = cmds;
    }

    public void setCommands(Token.TokenList tokens) {
        // Tokens replace the contents of the existing Commands with no validation and no check of
        // the group definition.
        m_commands.set(tokens);
    }

    ///////////////////
    // Data set info //
    ///////////////////
    private boolean usesDataSetInfos() {
        checkDataSetInfo();
        Iterator iter = m_dataSetInfoList.iterator();
        while(iter.hasNext()) {
            DataSetInfo info = (DataSetInfo)iter.next();
            // An entry counts as used only when it hides sections on empty results.
            if (info.isUsed()) {
                return true;
            }
        }
        return false;
    }

    private void initDataSetInfoList() {
        // Each data query name either flags its existing entry, matched case-insensitively, as
        // kept or adds a new entry.
        Iterator iter = getBook().getDataQueryNameSpace().getNames().iterator();
        while(iter.hasNext()) {
            NameSpace.Name name = (NameSpace.Name)iter.next();
            DataSetInfo info = findDataSetInfo(name.getName());
            if (info != null) {
                info.setUsed();
            } else {
                m_dataSetInfoList.add(new DataSetInfo(name));
            }
        }
    }

    ////////////////
    // Data sets  //
    ////////////////
    protected DataSetInfo addDataSet(NameSpace.Name dataName) {
        assert findDataSetInfo(dataName.getName()) == null : "Why are we reading this data set?";
        DataSetInfo info = new DataSetInfo(dataName);
        m_dataSetInfoList.add(info);
        return info;
    }

    protected void removeDataSet(NameSpace.Name dataName) {
        DataSetInfo info = findDataSetInfo(dataName);
        if (info != null) {
            m_dataSetInfoList.remove(info);
        }
    }

    private void checkDataSetInfo() {
        // The setUsed doc says flagged entries survive the next compact, so entries whose names
        // are still in the book stay, and initDataSetInfoList adds entries for new names.
        m_dataSetInfoList.prepareNewIndex(0);
        initDataSetInfoList();
        m_dataSetInfoList.compact(0);
    }

    protected DataSetInfo findDataSetInfo(String dataName) {
        Iterator iter = m_dataSetInfoList.iterator();
        while (iter.hasNext()){
            DataSetInfo info = (DataSetInfo)iter.next();
            // Names match regardless of case.
            if (info.isNamed(dataName)) {
                return info;
            }
        }
        return null;
    }

    protected DataSetInfo findDataSetInfo(NameSpace.Name dataName) {
        Iterator iter = m_dataSetInfoList.iterator();
        while (iter.hasNext()){
            DataSetInfo info = (DataSetInfo)iter.next();
            // This match is by reference, so a different Name object with the same text does not
            // match.
            if (info.getName()  == (dataName)) {
                return info;
            }
        }
        return null;
    }

    protected Iterator dataSetIterator() {
        return m_dataSetInfoList.iterator();
    }


    protected boolean hidesSectionsWhenNoResults(String dataName) {
        DataSetInfo dataSetInfo = findDataSetInfo(dataName);
        // An unknown data set name gives false.
        return dataSetInfo != null && dataSetInfo.hidesSections();
    }

    protected void setHidesSectionsWhenNoResults(String dataName, boolean hide) {
        DataSetInfo dataSetInfo = findDataSetInfo(dataName);
        // An unknown name is ignored and no entry is created.
        if (dataSetInfo != null) {
            dataSetInfo.setHidesSections(hide);
        }
    }

    // Helpers
    protected MatrixCommandBuilderImpl getCommandBuilder(BasicLocaleInfo localeInfo) {
        // The sheet's default data set is used when it has one, otherwise the book's.
        DataSet dataSet = m_sheet.getDefaultDataSet() != null ? m_sheet.getDefaultDataSet() : getBook().getDefaultDataSet();
        return new MatrixCommandBuilderImpl(getBook().getMatrixGroupImpl(), dataSet, localeInfo);
    }

    protected class DataSetInfo extends SharedIndexObj {
        private final NameSpace.Name m_name;

        private boolean m_hidesSectionsWhenNoResults;

        private DataSetInfo(NameSpace.Name name) {
            m_name = name;
        }

        protected DataSetInfo(DataSetInfo other, CopyInfo cinfo){
            super(other,cinfo);
            m_name = Helpers.getDstCopy(other.m_name, cinfo);
        }

        public Mutable sharedNewInstance(CopyInfo cinfo){
            // The copy is created as an inner object of the SheetInfo copy made under the same
            // CopyInfo, so it belongs to the copied sheet info.
            return ((SheetInfo)SheetInfo.this.getDstCopy(cinfo)).new DataSetInfo(this,cinfo);
        }

        // perform shared copy
        public void sharedCopy(Const src, CopyInfo cinfo){
            DataSetInfo other = (DataSetInfo)src;
            // m_name is set by the copy constructor; sharedCopy copies only the hide flag.
            m_hidesSectionsWhenNoResults = other.m_hidesSectionsWhenNoResults;
            super.sharedCopy(src, cinfo);
        }

        private boolean isUsed() {
            return m_hidesSectionsWhenNoResults;
        }

        /**
         * Keeps the entry through the next compact of the list.
         */
        private void setUsed() {
            setUsedIndexFlag();
        }

        private boolean isNamed(String dataName) {
            return m_name.getName().equalsIgnoreCase(dataName);
        }

        protected boolean hidesSections() {
            return m_hidesSectionsWhenNoResults;
        }

        protected void setHidesSections(boolean b) {
            m_hidesSectionsWhenNoResults = b;
        }

        protected NameSpace.Name getName() {
            return m_name;
        }
    }

    // Check for circular dependencies
    static boolean isParentSheetValid(Sheet sheet, Sheet parent) throws InvalidArgumentException {
        SheetImpl currentSheet = (SheetImpl) parent;
        // The check walks parents up from the proposed parent and throws if it reaches the sheet.
        // For example, if B's parent is A, giving A the parent B starts at B, whose parent A
        // equals the sheet, so it throws. getParentSheet drops removed sheets along the way.
        while (currentSheet != null) {
            if (currentSheet == sheet) {
                throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
            }
            currentSheet = currentSheet.getMatrixInfo().getParentSheet();
        }
        return true;
    }

    int getDataSetInfoCount() {
        return m_dataSetInfoList.getSize();
    }

    DataSetInfo getDataSetInfo(int i) {
        return (DataSetInfo)m_dataSetInfoList.getObject(i);
    }

    protected String getGrantExpressionName() {
        return  m_grantExpression == null ? "" : m_grantExpression.getName();
    }

    protected void setGrantExpression(GrantExpressionImpl grantExpressionImpl) {
        // Only the shareable name is stored; findGrantExpression resolves it by name each time.
        m_grantExpression = grantExpressionImpl == null ? null : grantExpressionImpl.getShareableName();
    }

    public boolean hasGrantExpression() {
        return findGrantExpression() != null;
    }

    protected GrantExpressionImpl findGrantExpression() {
        GrantExpressionImpl grantExpression;
        if (m_grantExpression != null) {
            // The expression is looked up by name in the book's data cache; if it is missing, the
            // stored name is cleared, so later calls report no grant expression.
            grantExpression = getBook().getDataSourceCollectionImpl().getDataCache().getGrantExpressions()
                    .find(m_grantExpression.getName());
            if (grantExpression == null) {
                // The expression was removed from somewhere
                m_grantExpression = null;
            }
        } else {
            grantExpression = null;
        }
        return grantExpression;
    }

    protected Token.TokenList getSecurityExpressions() {
        Token.TokenList securityExpressions = new Token.TokenList();
        GrantExpressionImpl grantExpression = findGrantExpression();
        if (grantExpression != null) {
            Iterator tokens = grantExpression.getTokens();
            while (tokens.hasNext()) {
                Token token = (Token)tokens.next();
                // Each token's copy() is added, so the returned list holds its own token objects.
                // With no expression, the list is empty.
                securityExpressions.add(token.copy());
            }
        }
        return securityExpressions;
    }
}
