/*
 * Keeps the parameters of one data query in a Hashtable, keyed by String name for parameters with
 * the named bit (0x04) and by Integer index for the rest. The addInputParameter overloads,
 * addReportParameter and setOutputParameterInfo each build a flag word and pass it to
 * addOrChangeParameter. That method trims the name, asks getQueryOutput for a defined-name output
 * when the output bit is set, and asks getQueryInputInfo for an input tied to a report parameter
 * when the input bit is set. It then replaces any entry under the same key. Removal goes through
 * the private removeParameter, so each parameter's input and output are released. Lookups and
 * counts scan the table in Hashtable order; only get() sorts by index.
 */
package com.f1j.data.query;

import com.obvivio.util.Collections;
import com.f1j.impl.data.query.QueryInputReportParamFactory;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.sql.Types;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class DatabaseQueryParamCollectionImpl extends Obj implements DatabaseQueryParamCollection
{
    // ===========================================================================
    // Attributes
    // ===========================================================================
    protected Hashtable<Object, DatabaseQueryParameterImpl> m_parameters = new Hashtable<Object, DatabaseQueryParameterImpl>();
    /**
     * The query whose book supplies the report parameter collection and the defined names used to
     * build inputs and outputs; it is also handed to every parameter created here.
     */
    protected final DataQueryImpl m_query;

    // ===========================================================================
    // Constructors
    // ===========================================================================
    DatabaseQueryParamCollectionImpl(DataQueryImpl query)
    {
        m_query = query;
    }

    protected DatabaseQueryParamCollectionImpl(DatabaseQueryParamCollectionImpl src, CopyInfo info)
    {
        super(src, info);
        // The copy points at the destination copy of the source query, resolved through CopyInfo;
        // the parameter table is left empty here and copy() fills it.
        m_query = Helpers.getDstCopy(src.m_query, info);
    }

    // ===========================================================================
    // DatabaseQueryParamCollection Implementation
    // ===========================================================================
    // Parameter flags: 0x01 input, 0x02 output, 0x04 named, 0x08 nullable, 0x40 required, 0x80 hidden
    @Override
    public void addInputParameter(int nIndex, int nType, String sValue) throws F1Exception
    {
        // Unnamed input: flags 0x21 send it down the index-keyed path of addOrChangeParameter,
        // where it receives the collection's next unnamed report parameter name.
        addInputParameterInternal(nIndex, 0x01 | 0x20, nType, sValue, null, null, null,
                true, true);
    }

    @Override
    public void addInputParameter(int nIndex, int nType, String sValue, String sParamName) throws F1Exception
    {
        // Starts as input plus 0x20, and 0x20 stops getQueryInputInfo from looking up a report
        // parameter by the value string.
        int nFlag = 0x01 | 0x20;
        // A non-empty name makes it named (0x25). A name that
        // ParamHelper.isInputOutputParameterName accepts also gets the output bit (0x27).
        // getQueryOutput then takes the output defined name from the text after the last '|', so
        // "in|out" gives input "in" and output "out".
        if (sParamName != null && sParamName.length() > 0)
        {
            nFlag |= 0x04;
            if (ParamHelper.isInputOutputParameterName(sParamName))
            {
                nFlag |= 0x02;
            }
        }

        addInputParameterInternal(nIndex, nFlag, nType, sValue, null, sParamName, sParamName, true, true);
    }

    @Override
    public void addInputParameter(int nIndex, int nParamFlags, int nType, String sValue, String sColumn)
            throws F1Exception
    {
        // The column argument serves as both parameter name and defined name, and the stored
        // column is null. If the caller's flags include 0x04 and sColumn is empty, nothing is
        // added.
        addInputParameterInternal(nIndex, nParamFlags | 0x20, nType, sValue, null, sColumn, sColumn,
                true, true);
    }

    @Override
    public void addInputParameter(int nIndex, int nParamFlags, int nType, String sValue, String sColumn,
            String sParamDefinedName) throws F1Exception
    {
        // Unlike the overload above, sColumn is kept as the column and sParamDefinedName becomes
        // the name.
        addInputParameterInternal(nIndex, nParamFlags | 0x20, nType, sValue, sColumn, sParamDefinedName,
                sParamDefinedName, true, true);
    }

    public DatabaseQueryParameterImpl addInputParameterInternal(int nIndex, int nParamFlags, int nType, String sValue,
            String sColumn, String sParamName, String sParamDefinedName, boolean bSetOnDate, boolean bEnableLock)
            throws F1Exception
    {
        // Forces the input bit, so whatever flags the caller passes still produce an input.
        // Returns null when a named parameter has no name.
        return addOrChangeParameter(nIndex, nParamFlags | 0x01, nType, sValue, sColumn, sParamName,
                sParamDefinedName, bSetOnDate, bEnableLock);
    }

    public void addReportParameter(int nIndex, ReportParameter rp) throws F1Exception
    {
        // Report parameters are always keyed by name and skip the value lookup. The output bit
        // replaces the input bit: a hidden input gives 0x04|0x20|0x01|0x80 = 0xA5, and a visible
        // output gives 0x26.
        int nParamFlags = 0x04 | 0x20;
        if (rp.isOutput())
        {
            nParamFlags |= 0x02;
            assert rp.isDefinedName();
        }
        else
        {
            nParamFlags |= 0x01;
        }

        if (rp.isHidden())
        {
            nParamFlags |= 0x80;
        }

        // report parameter types are stored above 16384
        int sqlType = rp.getType().getSQLType();
        // Only positive types are shifted, which lets convertToSqlType map them back from the
        // offset range. For example, 4 is stored as 16388, which becomes Types.TIMESTAMP. A type
        // of 0 stays 0 and passes through unchanged.
        if (sqlType > 0)
        {
            sqlType += 16384;
        }

        // The formatted value becomes the input value, rp.isDefinedName() supplies bSetOnDate, and
        // bEnableLock is false for these inputs.
        addOrChangeParameter(nIndex, nParamFlags, sqlType, rp.getFormattedValueLocal(), null, rp.getName(),
                rp.getDefinedName(), rp.isDefinedName(), false);
    }

    /**
     * Removes all of the parameters from this collection.
     */
    @Override
    public void clear()
    {
        // Goes through removeParameter for each key so every parameter's input and output are
        // released before the table is emptied.
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameterImpl parameter = m_parameters.get(key);
            // Each entry is removed by its own key, whether an Integer index or a String name.
            removeParameter(key); // this trigers removeParameter(Object parameterKey)
        }
        m_parameters.clear();
    }

    /**
     * Count number of input parameters within the collection
     *
     * @return integer containing the number of input parameters within the collection
     */

    @Override
    public int getInputParameterCount()
    {
        // A parameter flagged both input and output is counted here and also in
        // getOutputParameterCount.
        int inputCount = 0;
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameterImpl parameter = m_parameters.get(key);
            if (parameter.isInputParameter())
            {
                inputCount++;
            }
        }
        return inputCount;
    }

    /**
     * Count number of output parameters within the collection
     *
     * @return integer containing the number of output parameters within the collection
     */

    @Override
    public int getOutputParameterCount()
    {
        int outputCount = 0;
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameterImpl parameter = m_parameters.get(key);
            if (parameter.isOutputParameter())
            {
                outputCount++;
            }
        }
        return outputCount;
    }

    /**
     * getNamedParameter, retrieves a parameter from the collection by name (case insensitive).
     *
     * @return The matching parameter or null if not found.
     */
    @Override
    public DatabaseQueryParameter getNamedParameter(final String sName)
    {
        // A linear, case-insensitive scan of String keys only. Index-keyed parameters are never
        // matched, even when their name equals sName. If two keys differ only in case, the one met
        // first in Hashtable order wins.
        Iterator<Object> iterator = m_parameters.keySet().iterator();
        while (iterator.hasNext())
        {
            final Object key = iterator.next();
            if ((key instanceof String) && (0 == ((String) key).compareToIgnoreCase(sName)))
            {
                return m_parameters.get(key);
            }
        }
        return null;
    }

    /**
     * getParameter, retrieves a parameter from the collection by index.
     * 
     * @index - The index of the parameter to retrieve
     * @return The matching parameter or null if not found.
     */

    @Override
    public DatabaseQueryParameter getParameter(final int nIndex)
    {
        // Only Integer keys are searched, so a named parameter, or one moved by
        // convertToNamedParameter, is not found by index.
        final Integer IndexKey = new Integer(nIndex);
        return m_parameters.get(IndexKey);
    }

    public void convertToNamedParameter(final int nIndex)
    {
        // Autoboxing gives the same Integer key that is removed below; a missing index does
        // nothing.
        DatabaseQueryParameterImpl parameter = m_parameters.get(nIndex);
        // Convert to named parameter
        if (parameter != null)
        {
            parameter.convertToNamed();
            // Remove And Re-insert into HashTable with String Key
            m_parameters.remove(new Integer(nIndex));
            // The parameter's name becomes the new key, so it must be non-null, since Hashtable
            // rejects null keys. Any entry already stored under that name is replaced.
            m_parameters.put(parameter.getName(), parameter);
        }
    }

    /**
     * Remove a specific parameter from the collection.
     *
     * @param Index the index of the parameter to be removed.
     */
    @Override
    public void removeParameter(int Index)
    {
        // Reaches only index-keyed parameters; named ones have to be removed by name.
        final Integer IndexKey = new Integer(Index);
        removeParameter(IndexKey);
    }

    /**
     * Remove a specific parameter from the collection.
     *
     * @param Name the name of the parameter to be removed
     */
    @Override
    public void removeParameter(final String Name)
    {
        // The cast selects the private Object overload. The match here is exact and
        // case-sensitive, unlike getNamedParameter.
        removeParameter((Object) Name);
    }

    /**
     * Remove a specific parameter from the collection.
     *
     * @param parameterKey the Integer index or String name the parameter is keyed on.
     */
    private void removeParameter(Object parameterKey)
    {
        assert (parameterKey instanceof Integer || parameterKey instanceof String) : "The parameter must be keyed on a String or Integer"; //$NON-NLS-1$

        // An unknown key does nothing; a found parameter is released before its entry is removed.
        DatabaseQueryParameterImpl parameter = m_parameters.get(parameterKey);

        if (parameter != null)
        {
            parameter.release(); // Release the input and output associated with this parameter.

            m_parameters.remove(parameterKey);

        }
    }

    @Override
    public void setOutputParameterInfo(final int nIndex, final int actionType)
    {
        setOutputParameterInfo(nIndex, actionType, null);
    }

    /**
     * Set up output parameter information
     * 
     * @param nIndex - The index of the parameter
     * @param actionType - The type of the parameter
     * @param name - The name of the parameter
     */
    @Override
    public void setOutputParameterInfo(final int nIndex, final int actionType, String name)
    {
        // set up flags
        int nParamFlags = 0x02;

        // actionType travels on as the SQL type, and without the input bit no input is created. A
        // non-empty name keys the parameter by that name and uses the whole name as the output
        // defined name, because getQueryOutput splits on '|' only for input/output parameters.
        // With no name, the index path is taken and getQueryOutput receives null, so no output is
        // made.
        if (name != null && name.length() > 0)
        {
            nParamFlags |= 0x04;
        }

        // Add the parameter to the collection
        addParameterInternal(nIndex, nParamFlags, actionType, name);
    }

    public DatabaseQueryParameterImpl addParameterInternal(int nIndex, int nParamFlags, int actionType, String sName)
    {
        DatabaseQueryParameterImpl parameter = null;

        // Any F1Exception is swallowed and null is returned. The debug dump runs only when
        // assertions are enabled, because it sits inside an assert.
        try
        {
            parameter = addOrChangeParameter(nIndex, nParamFlags, actionType, null, null, sName, sName, true, true);
        }
        catch (F1Exception e)
        {
            assert Debug
                    .dumpDebugInfo(e,
                            "An Exception is thrown for defined name stuff which doesn't apply to output parameters"); //$NON-NLS-1$
        }
        return parameter;
    }

    @Override
    public DatabaseQueryParameter getOutputParameter()
    {
        DatabaseQueryParameter outputParameter = null;
        // Returns the first output parameter in Hashtable enumeration order, not the lowest index,
        // or null when there is none.
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameter parameter = m_parameters.get(key);
            if (parameter.isOutputParameter())
            {
                outputParameter = parameter;
                break;
            }
        }
        return outputParameter;
    }

    public DatabaseQueryParameter[] getOutputParameters()
    {
        DatabaseQueryParameter[] outputParameters = null;
        // Returns null rather than an empty array when there are no outputs. The array is sized
        // from getOutputParameterCount and filled in Hashtable order, and the length check ends
        // the loop once it is full.
        int sz = getOutputParameterCount();
        if (sz > 0)
        {
            outputParameters = new DatabaseQueryParameter[sz];
            int iNdx = 0;
            Enumeration<Object> keys = m_parameters.keys();
            while (keys.hasMoreElements() && iNdx < outputParameters.length)
            {
                final Object key = keys.nextElement();
                DatabaseQueryParameter parameter = m_parameters.get(key);
                if (parameter.isOutputParameter())
                {
                    outputParameters[iNdx++] = parameter;
                }
            }
        }
        return outputParameters;
    }

    @Override
    public void clearOutputParameterInfo()
    {
        // Each output parameter, including input/output ones, is released and removed; input-only
        // parameters stay.
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameter parameter = m_parameters.get(key);
            if (parameter.isOutputParameter())
            {
                removeParameter(key);
            }
        }
    }

    @Override
    public DatabaseQueryParameter[] get()
    {
        DatabaseQueryParameter[] copyParams = new DatabaseQueryParameter[m_parameters.size()];
        // SortedIterator orders the parameters by ascending getIndex, so indexes 3, 1, 2 come back
        // as 1, 2, 3. The array holds the collection's own parameter objects.
        Iterator<DatabaseQueryParameterImpl> iter = new Collections.SortedIterator<DatabaseQueryParameterImpl>(
                m_parameters.elements(), new Comparator()
                {
                    @Override
                    public int compare(Object a, Object b)
                    {
                        assert a != null && b != null : "Tried to compare a null Field";//$NON-NLS-1$
                        assert a instanceof DatabaseQueryParameter && b instanceof DatabaseQueryParameter : "Tried to compare something that wasn't a QueryField";//$NON-NLS-1$
                        return ((DatabaseQueryParameter) a).getIndex() >= ((DatabaseQueryParameter) b).getIndex() ? 1
                                : -1;
                    }
                });

        // copy the sorted parameters
        int indx = 0;
        // An empty collection leaves the array at length 0, and null is returned in that case
        // instead of the array.
        while (iter.hasNext())
        {
            DatabaseQueryParameter param = (DatabaseQueryParameter) iter.next();
            copyParams[indx++] = param;
        }

        // Return a reference to the sorted parameter list.
        return (copyParams.length > 0) ? copyParams : null;
    }

    @Override
    public boolean isContainsInputParameters()
    {
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameter parameter = m_parameters.get(key);
            if (parameter.isInputParameter())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContainsOutputParameters()
    {
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameter parameter = m_parameters.get(key);
            if (parameter.isOutputParameter())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContainsOutputParameter()
    {
        return isContainsOutputParameters();
    }

    @Override
    public boolean isParameterUsed(String sParamName)
    {
        // Compares getName exactly and case-sensitively across every parameter, whichever key it
        // is stored under. A null name gives false.
        if (sParamName == null)
        {
            return false;
        }
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameter parameter = m_parameters.get(key);
            if (sParamName.equals(parameter.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.f1j.data.query.DatabaseQueryParamCollection#isParameterRequired(java.lang.String)
     */
    @Override
    public boolean isParameterRequired(String sParamName)
    {
        // Returns the required flag of the first parameter, in Hashtable order, whose name equals
        // sParamName exactly. Returns false when nothing matches or the name is null.
        if (sParamName == null)
        {
            return false;
        }
        Enumeration<Object> keys = m_parameters.keys();
        while (keys.hasMoreElements())
        {
            final Object key = keys.nextElement();
            DatabaseQueryParameterImpl parameter = m_parameters.get(key);
            if (sParamName.equals(parameter.getName()))
            {
                return parameter.isRequired();
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.f1j.util.Obj#newInstance(com.f1j.util.CopyInfo)
     */
    @Override
    public Mutable newInstance(CopyInfo info)
    {
        // The copy constructor maps the query but leaves the parameter table empty; copy() is what
        // supplies the parameters.
        return new DatabaseQueryParamCollectionImpl(this, info);
    }

    /*
     * (non-Javadoc)
     * @see com.f1j.util.Obj#copy(com.f1j.util.Const, com.f1j.util.CopyInfo)
     */
    @Override
    public void copy(Const src, CopyInfo info)
    {
        DatabaseQueryParamCollectionImpl dbqpci = ((DatabaseQueryParamCollectionImpl) src);
        // Replaces the table with a clone made under the same CopyInfo, before the base class
        // copies its own state.
        m_parameters = Helpers.clone(dbqpci.m_parameters, info);

        super.copy(src, info);
    }

    // ===========================================================================
    // Other
    // ===========================================================================
    /**
     * Adds a parameter, replacing any parameter already stored under the same name (named parameters) or index.
     */

    private DatabaseQueryParameterImpl addOrChangeParameter(int nIndex, int nParamFlags, int sqlType, String sValue,
            String sColumn, String sParamName, String sParamDefinedName, boolean bSetOnDate, boolean bEnableLock)
            throws F1Exception
    {
        DatabaseQueryParameterImpl parameter = null;

        // A named flag with a null or blank name adds nothing and returns null. Otherwise the name
        // is trimmed and a blank one becomes null, so "  p1 " becomes "p1".
        if ((nParamFlags & 0x04) > 0 && (sParamName == null || sParamName.trim().length() == 0))
        {
            // Named parameter without a name
            return parameter;
        }
        else if (sParamName != null)
        {
            sParamName = sParamName.trim();
            if (sParamName.length() == 0)
            {
                sParamName = null;
            }
        }

        // The output is built before the index path assigns a generated name, so a parameter
        // reaching that path without a name gets no output.
        QueryOutput queryOuput = getQueryOutput(nParamFlags, sParamName);

        if ((nParamFlags & 0x04) > 0)
        {
            // check if we have a previous parameter at this key
            DatabaseQueryParameterImpl oldParam = m_parameters.get(sParamName);

            // True when the ad hoc kind of the previous parameter differs from the new one
            boolean bChangeToinput = oldParam != null && oldParam.isAdHocParameter() != ((nParamFlags
                    & 0x18) > 0);

            // The new flags count as ad hoc when either bit of 0x18 is set. bChangeToinput makes
            // getQueryInputInfo clear the value of any matched report parameter, and it is also
            // handed to the input factory.
            QueryInputInfo queryInputInfo = getQueryInputInfo(sParamName, nParamFlags, bSetOnDate, sqlType, sValue,
                    bEnableLock, bChangeToinput);

            // The SQL type and name come from getQueryInputInfo, which may take them from a report
            // parameter matched by value. 0x20 is always added to the stored flags.
            parameter = new DatabaseQueryParameterImpl(m_query, nIndex, queryInputInfo.getSQLType(), nParamFlags
                    | 0x20, queryInputInfo.getName(), sColumn, queryInputInfo.getQueryInput(),
                    queryOuput);

            if (oldParam != null)
            {
                m_parameters.remove(sParamName);
            }

            // Named parameters are keyed by the trimmed name and replace any earlier entry with
            // exactly that name.
            m_parameters.put(sParamName, parameter);
        }
        else
        {
            if (sParamName == null)
            {
                // When no name was given, one is taken from the book's report parameter
                // collection, but the parameter is still keyed by its index below.
                ReportParameterCollection rpc = m_query.getBook().getReportParameterCollection();
                sParamName = rpc.getNextUnnamedParameter();
            }

            // bChangeToinput is always false on this path.
            QueryInputInfo queryInputInfo = getQueryInputInfo(sParamName, nParamFlags, bSetOnDate, sqlType, sValue,
                    bEnableLock, false);

            parameter = new DatabaseQueryParameterImpl(m_query, nIndex, queryInputInfo.getSQLType(), nParamFlags
                    | 0x20, queryInputInfo.getName(), sColumn, queryInputInfo.getQueryInput(),
                    queryOuput);
            // Keyed by the autoboxed Integer index, so a later parameter with the same index
            // replaces this one.
            if (m_parameters.containsKey(nIndex))
            {
                m_parameters.remove(new Integer(nIndex));
            }
            m_parameters.put(nIndex, parameter);
        }
        return parameter;
    }

    private QueryOutput getQueryOutput(int nParamFlags, String sParamName) throws F1Exception
    {
        QueryOutput queryOuput = null;
        String sParamOutputName = sParamName;
        // Only the output bit creates an output. An input/output parameter uses the text after the
        // last '|'. A name without '|', or ending in '|', gives null and no output. A pure output
        // uses the whole name.
        if ((nParamFlags & 0x02) != 0)
        {
            if ((nParamFlags & 0x01) != 0)
            {
                sParamOutputName = getOutputName(sParamName);
            }

            if (sParamOutputName != null && sParamOutputName.length() > 0)
            {
                queryOuput = new QueryOutputDefNameImpl(sParamOutputName, m_query.getBook());

                // Create the defined name in the book if it doesn't exist yet
                if (m_query.getBook().findDefinedName(sParamOutputName) == null)
                {
                    // A missing defined name is created by applying an empty string, but only once
                    // the book is initialised; otherwise the output is returned without creating
                    // it.
                    if (m_query.getBook().isInited())
                    {
                        queryOuput.setString(""); // by default, just set empty string //$NON-NLS-1$
                        queryOuput.apply();
                    }
                }
            }
        }
        return queryOuput;
    }

    private QueryInputInfo getQueryInputInfo(final String sParamName, int nParamFlags, boolean bSetOnDate, int sqlType,
            String sValue, boolean bEnableLock, boolean bChangeToinput) throws F1Exception
    {
        QueryInput queryInput = null;
        String name = sParamName;
        // Offset report parameter types are mapped back to JDBC types, while plain JDBC types pass
        // unchanged.
        int convertedSqlType = convertToSqlType(sqlType);

        if ((nParamFlags & 0x01) != 0)
        {
            boolean bNullable = (nParamFlags & 0x08) != 0;
            // The input name keeps only the text before the last '|', so "in|out" gives "in". The
            // report parameter lookups below use the full name instead.
            String sParamInputName = getInputName(sParamName);
            ReportParameterCollection rpc = m_query.getBook().getReportParameterCollection();

            // look up a report parameter named by the value unless flag 0x20 is set
            if ((nParamFlags & 0x20) == 0)
            {
                // Reached only when 0x20 is clear, and every addInputParameter overload and
                // addReportParameter sets it. A match by value renames the parameter to the value
                // and takes that report parameter's own SQL type without conversion.
                ReportParameter parameter = rpc.findParameter(sValue);

                // Make an input based on the report parameter
                if (parameter != null)
                {
                    name = sValue;
                    convertedSqlType = parameter.getType().getSQLType();
                    queryInput = new QueryInputRPImpl(parameter.getImpl());
                    if (bChangeToinput)
                    {
                        parameter.clearValue();
                    }
                }
            }

            if (queryInput == null)
            {
                // Second attempt: a report parameter whose name is the full parameter name. This
                // keeps the converted SQL type.
                ReportParameter parameter = rpc.findParameter(sParamName);
                if (parameter != null)
                {
                    // Make an input based on our string
                    queryInput = new QueryInputRPImpl(parameter.getImpl());
                    if (bChangeToinput)
                    {
                        parameter.clearValue();
                    }
                }
            }

            if (queryInput == null)
            {
                // With no matching report parameter, the factory makes a new input under the input
                // name. The type passes through DatabaseQueryParameterImpl.convertType, so 16386
                // becomes 2 and Types.VARCHAR becomes 1. The nullable argument comes from 0x08,
                // and the next argument is nullable or 0x40.
                queryInput = (QueryInputReportParamFactory.getInstance()).createQueryInputRPImpl(m_query,
                        sParamInputName, DatabaseQueryParameterImpl.convertType(sqlType), bNullable,
                        bNullable || ((nParamFlags & 0x40) != 0), false, sValue, bSetOnDate,
                        bEnableLock, bChangeToinput);
            }
        }

        // Without the input bit, the input is null and the name and converted type pass straight
        // through.
        return new QueryInputInfo(name, queryInput, convertedSqlType);
    }

    private String getOutputName(String sParamName)
    {
        String sParamOutputName = null;
        // Needs a '|' that is not the last character; "a|b|c" gives "c", otherwise the result is
        // null.
        if (sParamName != null && sParamName.contains("|") && !sParamName.endsWith("|")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            sParamOutputName = sParamName.substring(sParamName.lastIndexOf('|') + 1);
        }
        return sParamOutputName;
    }

    private String getInputName(String sParamName)
    {
        String sParamInputName = sParamName;
        // A name that starts with '|' or has no '|' is returned unchanged; "a|b|c" gives "a|b".
        if (sParamName != null && sParamName.contains("|") && !sParamName.startsWith("|")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            sParamInputName = sParamName.substring(0, sParamName.lastIndexOf('|'));
        }
        return sParamInputName;
    }

    static int convertToSqlType(int sqlType)
    {
        // Only values above 16384 are report parameter types, stored with that offset by
        // addReportParameter. For example, 16386 becomes Types.INTEGER, 16391 becomes
        // Types.BOOLEAN, and any unlisted code becomes Types.VARCHAR. Values up to and including
        // 16384 are returned as they are.
        if (sqlType > 16384) // Convert from report parameter type
        {
            switch (sqlType - 16384)
            {
                case 2:
                {
                    sqlType = Types.INTEGER;
                    break;
                }
                case 3:
                case 5:
                {
                    sqlType = Types.DOUBLE;
                    break;
                }
                case 4:
                {
                    sqlType = Types.TIMESTAMP;
                    break;
                }
                case 7:
                {
                    sqlType = Types.BOOLEAN;
                    break;
                }
                default:
                {
                    sqlType = Types.VARCHAR;
                    break;
                }
            }
        }

        return sqlType;
    }

    /**
     * Immutable holder that carries the name, input and SQL type chosen by getQueryInputInfo back
     * to addOrChangeParameter.
     */
    private static class QueryInputInfo
    {
        private final String m_name;
        private final QueryInput m_queryInput;
        private final int m_sqlType;

        private QueryInputInfo(String name, QueryInput queryInput, int sqlType)
        {
            super();
            m_name = name;
            m_queryInput = queryInput;
            m_sqlType = sqlType;
        }

        private String getName()
        {
            return m_name;
        }

        private QueryInput getQueryInput()
        {
            return m_queryInput;
        }

        private int getSQLType()
        {
            return m_sqlType;
        }
    }
}
