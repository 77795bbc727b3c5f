package com.f1j.impl.data.oda;

import com.obvivio.data.design.InputParameter;
import com.obvivio.data.oda.OdaParam;
import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParamImpl;
import com.obvivio.util.DataType;
import com.obvivio.util.NameValue;
import com.obvivio.util.NameValuePair;
import com.f1j.data.query.OdaDataSet;
import com.f1j.ss.DefinedName;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.DuplicateNameException;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

/**
 * This class is responsible for mapping input and output binder parameters to
 * spreadsheet report parameters.
 * 
 */
public class OdaParameterBinder
{
    // data set whose parameters are bound
    private OdaDataSet m_odaDataSet;
    
    /**
     * Binds parameters of this one data set. Every lookup and rename goes through the report
     * parameter collection of the data set's book, so it can touch parameters bound by other data
     * sets.
     */
    public OdaParameterBinder(OdaDataSet odaDataSet)
    {
        super();
        m_odaDataSet = odaDataSet;
    }
    
    /**
     * Set an output parameter binding for the given ODA parameter.
     */
    public ReportParameter setSpreadsheetOutputParam(OdaParam param)
            throws F1Exception
    {
        // get parameter name
        String paramName = getParameterName(param.getName());
        // find report parameter
        ReportParameterCollection paramCollection = m_odaDataSet.getBook()
                .getReportParameterCollection();
        // paramName may already carry a data set or data source prefix. A hit here means a
        // parameter with exactly that name exists.
        ReportParameter reportParam = paramCollection.findParameter(paramName);
        ReportParameterImpl reportParamImpl =
                (reportParam == null) ? null : reportParam.getImpl();
        // no ReportParameter with this name found
        if (reportParamImpl == null)
        {
            // create a parameter for the ODA parameter
            reportParam = paramCollection.factory(paramName, // name
                    null, // defined name
                    ReportParameter.EType.getETypeFromDataType(param.getDataType()),// type
                    null,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false);
            // Only an Oda1Param gets display texts, output flag, native type and sub-parameters
            // copied. A plain OdaParam keeps just what factory set above.
            reportParamImpl = reportParam.getImpl();
            if (param instanceof Oda1Param)
            {
                setSpreadsheetOutputParam((Oda1Param) param, reportParamImpl);
            }
        }
        // found a parameter of given name
        else
        {
            // A parameter that already exists is reused only if it matches the ODA definition in
            // type, flags, control type, value list and nested members. Any difference is reported
            // as a name clash, so the existing parameter is never overwritten.
            if (param instanceof Oda1Param)
            {
                // ensure found parameter is compatible with ODA parameter
                if (!isReportParameterCompatible((Oda1Param) param,
                        reportParamImpl))
                {
                    throw new DuplicateNameException();
                }
            }
            // A reused parameter is flagged as ODA-bound here even for a plain OdaParam, where no
            // compatibility check ran.
            reportParamImpl.setODA(true);
        }
        // add this as query association
        reportParamImpl.addQueryAssociation(m_odaDataSet);

        return reportParamImpl.getAPI();
    }

    /**
     * Set an input parameter binding for the given ODA parameter.
     * 
     */
    public ReportParameter setSpreadsheetInputParam(OdaParam param)
            throws F1Exception
    {
        // get parameter name
        ReportParameterCollection paramCollection = m_odaDataSet.getBook()
                .getReportParameterCollection();
        // Input names are resolved through OdaUtils with the data set and data source names. Like
        // getParameterName, this can rename existing parameters that share the ODA name.
        String paramName =
                OdaUtils.getParameterName(paramCollection,
                        param.getName(), 
                        m_odaDataSet.getName(),
                        m_odaDataSet.getDataSource().getName());
        
        // find report parameter
        ReportParameter reportParam = paramCollection.findParameter(paramName);
        // If nothing is found, the new parameter also gets a defined name of the same text, but
        // only when paramName is a valid defined name in the data set's group.
        ReportParameterImpl reportParamImpl =
                (reportParam == null) ? null : reportParam.getImpl();        
        // no parameter of given name found
        if (reportParamImpl == null)
        {
            // create a parameter for the ODA parameter
            reportParam = paramCollection.factory(paramName, // name
                    DefinedName.isValidName(m_odaDataSet.getGroup(), paramName)
                            ? paramName : null, // defined name
                    ReportParameter.EType.getETypeFromDataType(param.getDataType()),// type
                    null,
                    false,
                    false,
                    false,
                    param.isRequired(),
                    false,
                    false);
            reportParamImpl = reportParam.getImpl();
            if (param instanceof Oda1Param)
            {
                setSpreadsheetInputParam((Oda1Param) param, reportParamImpl);
            }
        }
        // found a parameter of given name
        else
        {
            if (param instanceof Oda1Param)
            {
                // ensure found parameter is compatible with ODA parameter
                if (!isReportParameterCompatible((Oda1Param) param,
                        reportParamImpl))
                {
                    throw new DuplicateNameException();
                }
            }
        }
        
        // Unlike the output path, both created and reused parameters are flagged as ODA-bound.
        reportParamImpl.setODA(true);
        // add this as query association
        reportParamImpl.addQueryAssociation(m_odaDataSet);

        // A differing name means a prefix was added, e.g. ODA name "id" in data set "Orders" bound
        // as "Orders_id".
        if ( !paramName.equals( param.getName() ) )
            reportParamImpl.setPrefix( true );

        return reportParamImpl.getAPI();
    }
    
    /**
     * Create an ODA Parameter Definition from a Report Parameter
     */
    public Oda1Param createOda1ParamDefFromReportParameter(ReportParameter reportParam) throws F1Exception {
    	
    	// Input-output is tested first so it wins over the plain output flag.
    	OdaParam.Mode mode;
    	if (reportParam.isInputOutput()) mode = OdaParam.Mode.INOUT;
    	else if (reportParam.isOutput()) mode = OdaParam.Mode.OUT;
    	else mode = OdaParam.Mode.IN;
    	
    	Oda1ParamImpl.Builder b;
    	ReportParameterImpl reportParamImpl = ReportParameterImpl.fromAPI(reportParam);
    	// Uses the ODA name, not the report name, which may carry a data set or data source
    	// prefix.
    	b = new Oda1ParamImpl.Builder(reportParamImpl.getODAName(), mode);
    	
    	b.setDisplayName(reportParamImpl.getDisplayName());
    	b.setDescription(reportParamImpl.getDescription());
    	b.setType(reportParamImpl.getType().convertToDataType());
        Iterator iterator = reportParam.getMemberParameters();
        // Members are converted recursively in iteration order, so nested structures become nested
        // sub-parameters.
        while(iterator.hasNext()) {
        	ReportParameter memberParam = (ReportParameter) iterator.next();
            b.addSubParameter(createOda1ParamDefFromReportParameter(memberParam));
        }
        // Handle Parameter Group
    	ParameterDisplayModel displayModel = reportParam.getBookImpl().getReportParameterCollection().getParameterDisplayModel();
        // The group is found by the report parameter's name. A parameter outside any group gets a
        // null group.
        ParameterGroup group = displayModel.getParameterGroup(reportParam.getName());
        b.setGroup(group != null ? group.getName() : null);
    	// Required is the inverse of allow-blank, the reverse of setSpreadsheetInputParam, which
    	// sets allow-blank from !isRequired.
    	b.setRequired(!reportParam.getAllowBlankValue());
    	b.setPassword(reportParam.isPassword());
    	b.setHidden(reportParam.isHidden());
    	b.setDefaultValue(reportParam.getDefaultODAValue());
    	
    	// Null when the report parameter has no control type or one without an ODA counterpart.
    	InputParameter.ControlType odaControlType = convertToOdaParameterControlType(reportParam.getControlType());
    	b.setControlType(odaControlType);
    	
    	b.setStaticValues( reportParam.getODAListItems() );
    	
    	b.setOdaAdhocQueryColumnName(reportParam.getOdaAdhocQueryColumnName());
    	b.setOdaAdhocQueryColumnType(reportParam.getOdaAdhocQueryColumnType().convertToDataType());
    	
    	b.setDynamicValueList(reportParam.isOdaDynamicValueListEnabled());
    	
    	// the data set name of the dynamic value list is left empty
    	b.setOdaDynamicValueListDataSet("");
    	
    	b.setOdaDynamicValueListSQL(reportParam.getOdaDynamicValueListSQL());
    	
    	Oda1Param param = b.buildOdaParameterData();
		
    	return param;
  }
    
    /**
     * Set an output parameter binding for the given ODA parameter.
     * 
     */
    private void setSpreadsheetOutputParam(Oda1Param param,
            ReportParameterImpl reportParamImpl) 
    {
        // set output properties
        setSpreadsheetParameter(param, reportParamImpl);
        reportParamImpl.setOutput(true);
        reportParamImpl.setType(ReportParameter.EType.getETypeFromDataType(param.getDataType()));
        reportParamImpl.setNativeDataType(m_odaDataSet, param.getNativeDataType());
        
        // Struct members are added one at a time and null members are skipped. Table columns are
        // collected into one array below.
        if (reportParamImpl.getType().isStruct()) {
            for (Oda1Param subParam : param.getSubParameters()) {
                if (subParam != null) {
                    // Sub-parameters are new implementations with only the name set here. The
                    // recursive call fills the rest, and they are reachable only through their
                    // parent.
                    ReportParameterImpl subParamImpl =
                            new ReportParameterImpl(m_odaDataSet.getBook());
                    subParamImpl.setName(subParam.getName());
                    setSpreadsheetOutputParam(subParam, subParamImpl);
                    reportParamImpl.addStructParameter(subParamImpl);
                }
            }
        } 
        else if (reportParamImpl.getType().isTable()) {
            // Columns keep the order of getSubParameters in the array passed to
            // setTableParameters.
            List subParamImplList = new LinkedList();
            for (Oda1Param subParam : param.getSubParameters()) {
                ReportParameterImpl subParamImpl =
                        new ReportParameterImpl(m_odaDataSet.getBook());
                subParamImpl.setName(subParam.getName());
                setSpreadsheetOutputParam(subParam, subParamImpl);
                subParamImplList.add(subParamImpl);
            }
            ReportParameterImpl[] subParamImpls =
                    new ReportParameterImpl[subParamImplList.size()];
            subParamImplList.toArray(subParamImpls);
            reportParamImpl.setTableParameters(subParamImpls);
        }
    }
    
    /**
     * Get the name for the parameter of the given ODA name.
     * 
     * The name is loosely based on the used name. It gets a prefix with the
     * used data set's name if there is already a parameter of the
     * same name and a prefix with the used data source if that does not suffice
     * to make the name unique.
     * 
     * @param name -
     *            the name to bind to.
     * @return parameter name
     */
    private String getParameterName(String name)
    {
        // The bare ODA name is kept only if no parameter has it as its name or as its ODA name.
        if (findReportParameter(name) == null)
        {
            return name;
        }

        // Use:
        // - pref#2: DataSet name + '_' + Param Name
        // - pref#3: DataSource name + '_' + (DataSet Name + '_' + Param Name)
        String testName = m_odaDataSet.getName() + '_' + name;
        ReportParameterCollection rpc = m_odaDataSet.getBook()
                .getReportParameterCollection();
        
        // Consider existing parameter with same ODA name
        if (rpc.findParameter(testName) == null)
        {
            // Existing parameters bound to this ODA name are renamed first. testName is checked
            // again because that rename may have produced it.
            fixParameterNames(name, false, true);
            if (rpc.findParameter(testName) == null)
            {
                return testName;
            }
        }
        
        // Consider last resort
        testName = m_odaDataSet.getDataSource().getName() + '_' + testName;
        if (rpc.findParameter(testName) == null)
        {
            // Second attempt, e.g. "Orders_id" taken, so data source "Db" gives "Db_Orders_id",
            // again after renaming matching parameters.
            fixParameterNames(name, true, true);
            if (rpc.findParameter(testName) == null)
            {
                return testName;
            }
        }
        
        // When both prefixed names stay taken, the bare ODA name is returned. The caller then
        // looks that exact name up directly.
        return name;
    }

    /**
     * Find a report parameter that matches a given ODA name. If none is found,
     * null is returned.
     * 
     * @param odaName
     * @return reportParameter
     */
    private ReportParameter findReportParameter(String odaName)
    {
        // An exact name match wins over an ODA name match. Among ODA name matches, the first in
        // collection order wins.
        ReportParameterCollection paramCollection = m_odaDataSet.getBook()
                .getReportParameterCollection();
        
        // direct find the parameter via name
        ReportParameter reportParam = paramCollection.findParameter(odaName);
        if (reportParam != null)
        {
            return reportParam;
        }

        // search via ODA name attribute; only the first parameter
        // with a matching ODA name is returned
        for (ReportParameter rp : paramCollection.get())
        {
            if (rp.getImpl().isODAMatch(odaName))
            {
                return rp;
            }
        }

        return null;
    }

    /**
     * Set an input parameter binding for the given ODA parameter.
     * 
     */
    private void setSpreadsheetInputParam(Oda1Param param,
            ReportParameterImpl reportParamImpl) throws F1Exception {
        // set input properties
        setSpreadsheetParameter(param, reportParamImpl);
        // Cleared so isReportParameterCompatible, which rejects outputs, can accept this parameter
        // when the same ODA parameter is bound again.
        reportParamImpl.setOutput(false);

        // only when the ODA parameter names a group
        if( StringHelpers.isNotNullOrEmpty(param.getGroup()) ) {
        	putParameterInGroup( reportParamImpl.getAPI(), param.getGroup() );
        }
        
        // blank and null values are allowed unless the parameter is required
        reportParamImpl.setAllowBlankValue( !param.isRequired() );
        // A required parameter allows neither blank nor null values.
        reportParamImpl.setAllowNullValue( !param.isRequired() );
        reportParamImpl.setPassword(param.isPassword());
        reportParamImpl.setHidden(param.isHidden());
        // The type is set before getSSValue below, which validates values through this parameter.
        reportParamImpl.setType(ReportParameter.EType.getETypeFromDataType(param.getDataType()));
        
        // keeps the SS's external representation of the value
        reportParamImpl.setDefaultValue( getSSValue( 
                reportParamImpl, param.getDefaultValue() ) );
        
        
        reportParamImpl.setOdaAdhocQueryColumnName(param.getAdhocQueryColumnName());
        reportParamImpl.setOdaAdhocQueryColumnType(ReportParameter.EType.getETypeFromDataType(param.getAdhocQueryColumnType()));
    	// dynamic value list
    	if ( param.isDynamicValueListEnabled() )
    	{
    		// Enabling records this data set as the source of the list. The SQL below is copied
    		// whether or not the list is enabled.
    		reportParamImpl.setOdaDynamicValueList( true );
    		
    		// remember the data set providing the value list
            reportParamImpl.setDynamicSelListDataSet(m_odaDataSet.getName());
    	}
    	else
    	{
    		reportParamImpl.setOdaDynamicValueList( false );
    	}
    	
    	reportParamImpl.setOdaDynamicValueListSQL( param.getDynamicValueListSQL() );
    	
        // static value lists
        List selList = param.getSelectList();
        // A null select list leaves the static values unset. An empty list sets an empty one.
        if (selList != null) {
            List selListImpl = null;
            selListImpl = new ArrayList(selList.size());
            Iterator it = selList.iterator();
            while (it.hasNext()) {
                // Each value is converted like the default value, and the NameValue name becomes
                // the display text.
                NameValue nv = (NameValue) it.next();

                // create a value / display text entry
                selListImpl.add(
                        reportParamImpl.createValueDisplayText(
                        getSSValue( 
                                reportParamImpl, nv.getValue() ),
                                nv.getName())
                        );
            }
            reportParamImpl.setStaticSelListValues(selListImpl);
        }
        
        // Null or unknown ODA control types become a text field.
        reportParamImpl.setControlType(convertToReportParameterControlType(param.getControlType()));
        
        if (reportParamImpl.getType().isStruct()) {
            for (Oda1Param subParam : param.getSubParameters()) {
                ReportParameterImpl subParamImpl =
                        new ReportParameterImpl(m_odaDataSet.getBook());
                subParamImpl.setName(subParam.getName());
                setSpreadsheetInputParam(subParam, subParamImpl);
                reportParamImpl.addStructParameter(subParamImpl);
            }
        } 
        else if (reportParamImpl.getType().isTable()) {
            // The array is sized by getSubParameterCount. The loop must yield exactly that many
            // members, or it indexes past the end or leaves null slots.
            ReportParameterImpl[] subParamImpls =
                    new ReportParameterImpl[param.getSubParameterCount()];
            int columnIndex = 0;
            for (Oda1Param subParam : param.getSubParameters()) {
                subParamImpls[columnIndex] = new ReportParameterImpl(m_odaDataSet.getBook());
                subParamImpls[columnIndex].setName(subParam.getName());
                setSpreadsheetInputParam(subParam, subParamImpls[columnIndex]);
                columnIndex++;
            }

            reportParamImpl.setTableParameters(subParamImpls);
        }
    }
    
    /**
     * Rename all parameters that have the given odaName.
     * 
     * @param odaName -
     *            the ODA parameters name
     * @param useDataSourceName -
     *            whether to inlcude the data source name on rename
     * @param useDataSetName -
     *            whether to include the data set name on rename
     */    
    private void fixParameterNames(String odaName, boolean useDataSourceName,
            boolean useDataSetName) {
        // Renames every matching parameter in the book, not only those of this data set.
        ReportParameter[] array = m_odaDataSet.getBook()
                .getReportParameterCollection().get();
        for (int i = 0; i < array.length; i++) {
            ReportParameterImpl parameter = array[i].getImpl();
            if (parameter.isODAMatch(odaName))
                parameter.changeODAName(useDataSourceName, useDataSetName);
        }
    }

    /**
     * Handle Group of ODAParameters
     */
    private void putParameterInGroup(ReportParameter parameter, String groupName) {
    	ParameterDisplayModel displayModel = parameter.getBookImpl().getReportParameterCollection().getParameterDisplayModel();
    	// A null iterator means no entry under groupName. An entry that is not a ParameterGroup
    	// leaves the parameter ungrouped.
    	ListIterator iterator = displayModel.iteratorAt(groupName);
    	if (iterator != null) {
    		Object object = iterator.next();
    		if (object instanceof ParameterGroup) {
    			ParameterGroup group = (ParameterGroup) object;
    	    	iterator = group.listIterator();
    	    	iterator.add(parameter);
	        }
        } else {
        	try {
        		// A vetoed group creation leaves the parameter outside any group.
        		ParameterGroup group = displayModel.createGroup(groupName, null, false);
        		iterator = group.listIterator();
            	iterator.add(parameter);
            	// The new group is added to the runtime display order only after it already holds
            	// the parameter.
            	iterator = displayModel.runTimeIterator();
            	iterator.add(group);
				
			} catch (PropertyVetoException e) {
			}
        }
    }
    /**
     * Set settings of the given ODA parameter definition.
     * 
     * @param param
     * @param reportParamImpl
     */
    private static void setSpreadsheetParameter(Oda1Param param,
            ReportParameterImpl reportParamImpl) {
        // Shared by input and output binding. It flags the parameter as ODA-bound and copies the
        // user-facing texts.
        reportParamImpl.setODA(true);
        
        reportParamImpl.setDisplayName(param.getDisplayName());
        reportParamImpl.setDescription(param.getDescription());
    }

    /**
     * Test whether the given ODA parameter is compatible with the given report
     * parameter.
     * 
     * @param param
     * @param reportParamImpl
     * @return compatible
     */
    private static boolean isReportParameterCompatible(Oda1Param param,
            ReportParameterImpl reportParamImpl) {
        // Rules: outputs are never reused. Type, hidden flag and control type must be equal. A
        // password ODA parameter needs a password report parameter, but not the reverse. A
        // required one needs blank values disallowed. Static lists must hold the same entries in
        // any order.
        boolean positive =
                !reportParamImpl.isOutput();
        positive = positive
                && (ReportParameter.EType.getETypeFromDataType(param
                        .getDataType()) == reportParamImpl.getType());
        positive = positive && (param.isHidden() == reportParamImpl.isHidden());
        positive = positive
                && (!param.isPassword() || reportParamImpl.isPassword());
        positive = positive
                && (!param.isRequired() 
                || !reportParamImpl.getAllowBlankValue());
        positive = positive
                && (convertToReportParameterControlType(param
                        .getControlType()) == reportParamImpl
                        .getControlType());
        
        // check static value list
        positive = positive
                && (equals(sort(param.getSelectList()),
                        sort(valueDisplayTextIterator2NameValuePairs(reportParamImpl
                                .getStaticSelListIterator()))));
        
        // recursive part
        if (positive)
        {
            // Members are compared by position, and only when the member counts agree. Otherwise
            // the top-level result stands.
            DataType paramType = param.getDataType();
            int subParamCount = param.getSubParameterCount();
            if (paramType.isStruct() &&
                    subParamCount == reportParamImpl.getStructCount()) {
                int structIndex = 0;
                for (Oda1Param structMember : param.getSubParameters()) {
                    positive = positive && isReportParameterCompatible(structMember,
                            reportParamImpl.getStructParameter(structIndex++));
                }
            } else if (paramType.isTable() &&
                    subParamCount == reportParamImpl.getTableColumnCount()) {
                int tableColumnIndex = 0;
                for (Oda1Param tableColumn : param.getSubParameters()) {
                    positive = positive && isReportParameterCompatible(tableColumn,
                            reportParamImpl.getTableParameter(tableColumnIndex++));
                }
            }
        }
        return positive;
    }

    /**
     * Get the Report parameter control Type from an ODA parameter Control Type.
     * 
     * @param odaParamType
     * @return reportParamType
     */
    private static ReportParameter.EControlType convertToReportParameterControlType(
            InputParameter.ControlType odaParamType) {
        ReportParameter.EControlType reportParamType = null;
        if (odaParamType == InputParameter.ControlType.RADIO_BUTTON) {
            reportParamType = ReportParameter.EControlType.ERadioButtons;
        } 
        else if (odaParamType == InputParameter.ControlType.LIST) {
            reportParamType = ReportParameter.EControlType.EComboBox;
        }
        else if (odaParamType == InputParameter.ControlType.EDITABLE_LIST) {
            reportParamType = ReportParameter.EControlType.EEditableComboBox;
        }
        else if (odaParamType == InputParameter.ControlType.CHECKBOX) {
            reportParamType = ReportParameter.EControlType.ECheckBox;
        }
        else {
            // Any other value, including null, maps to a text field.
            reportParamType = ReportParameter.EControlType.ETextField;
        }

        return reportParamType;
    }
    
    private static InputParameter.ControlType convertToOdaParameterControlType(ReportParameter.EControlType reportParamType) {
        InputParameter.ControlType odaParamType = null;
        // Returns null for a null type or one with no ODA counterpart.
        if (reportParamType != null) {        
           if (reportParamType.isRadioButtons()) odaParamType = InputParameter.ControlType.RADIO_BUTTON;
           else if (reportParamType.isComboBox()) odaParamType = InputParameter.ControlType.LIST;
           else if (reportParamType.isEditableComboBox()) odaParamType = InputParameter.ControlType.EDITABLE_LIST;
           else if (reportParamType.isCheckBox()) odaParamType = InputParameter.ControlType.CHECKBOX;
           else if (reportParamType.isTextField()) odaParamType = InputParameter.ControlType.TEXT;
        }
        return odaParamType;
    }

    /**
     * Sort the given list of parameters.
     * 
     * @param entries
     * @return Treeset
     */
    private static TreeSet<NameValue> sort(List<NameValue> entries) {
        // A TreeSet needs NameValue to be Comparable, or building it throws ClassCastException.
        // Duplicates collapse, so lists that differ only in repeats compare equal.
        if (entries != null) {
            return new TreeSet<NameValue>(entries);
        }
        return null;
    }

    /**
     * Whether the given two sets are equal.
     */
    private static boolean equals(TreeSet<NameValue> one, TreeSet<NameValue> two) {
        // Null and empty count as equal, e.g. no ODA select list against an empty static list.
        if (one == two)
        {
            return true;
        }
        if (one == null)
        {
            return two.size() == 0;
        }
        if (two == null)
        {
            return one.size() == 0;
        }
        return one.equals(two);

    }
    
    /**
     * Convert an iterator of ValueDisplayText into a list of NameValuePairs.
     * @param iterator
     * @return list
     */
    private static List<NameValue> valueDisplayTextIterator2NameValuePairs(Iterator iterator) {
        List<NameValue> nameValuePairs = new ArrayList<NameValue>();
        while (iterator.hasNext()) {
            ReportParameter.ValueDisplayText vdt = (ReportParameter.ValueDisplayText) iterator.next();
            // Display text becomes the name and the value stays the value, matching the NameValue
            // layout of the ODA select list.
            nameValuePairs.add(new NameValuePair(StringHelpers.toEmptyIfPossible(vdt.getDisplayText()),vdt.getValue()));
        }
        return nameValuePairs;
    }

    /**
     * Transform an ODA value to a value in the spreadsheet external
     * representation
     * 
     * @param target - input parameter
     * @param value - value in ODA external representation
     * @return value - value in the spreadsheet external representation
     */
    private static String getSSValue( 
            ReportParameterImpl target, String value )
    {
        String ret = null;
        
        // The stored value is what validateValue returns for the normalised input, not the raw ODA
        // string.
        value = StringHelpers.toNullIfPossible( value );

        ret = target.validateValue( value );
        
        return ret;
    }

}
