/*
 * Adapts a report parameter to the QueryInput interface so a query can read its value as text,
 * number, boolean or date/time, and can write text back into it. Nearly every method forwards to
 * the wrapped ReportParameterImpl. getType and setValue are the exceptions: getType adjusts the
 * parameter's short type, and setValue turns failures into an unchecked exception. The export
 * methods expose the parameter's ODA name and value and its struct and table children, wrapping
 * each child in a fresh adapter.
 */
package com.f1j.data.query;

import com.obvivio.util.Debug;
import com.obvivio.util.Math;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;

import java.util.Date;

public class QueryInputRPImpl
	extends CopyableImpl<QueryInputRPImpl> implements QueryInput<QueryInputRPImpl>
{
// ---------------------------- Public ----------------------------

	public QueryInputRPImpl(ReportParameterImpl rpImpl)
	{
		// The parameter is stored without a null check, and every accessor dereferences it, so a
		// null here fails only on first use.
		m_rpImpl = rpImpl;
	}

// ---------------------------- CopyableImpl ----------------------------

	private QueryInputRPImpl(QueryInputRPImpl source, CopyInfo copyInfo)
	{
		// m_rpImpl is not assigned here; in the shown code only copy assigns it.
		super(source, copyInfo);
	}

	@Override
	public QueryInputRPImpl newInstance(CopyInfo copyInfo)
	{
		return new QueryInputRPImpl(this, copyInfo);
	}

	@Override
	public void copy(QueryInputRPImpl source, CopyInfo copyInfo)
	{
		super.copy(source, copyInfo);
		// The copy takes its parameter from Helpers.getDstCopy with the same CopyInfo, instead of
		// reusing the source's reference directly.
		m_rpImpl = Helpers.getDstCopy(source.m_rpImpl, copyInfo);
	}

// ---------------- QueryInput interface ----------------

	public String getString() throws F1Exception
	{
		return m_rpImpl.getQueryValue();
	}

	public boolean getBoolean() throws F1Exception
	{
		// True whenever getInteger is nonzero, so the result depends on the rounding done in
		// getInteger rather than on the raw double.
		return (0 != getInteger());
	}

	public double getDouble() throws F1Exception
	{
		return m_rpImpl.getValueNumber();
	}

	public int getInteger() throws F1Exception
	{
		// Math here is com.obvivio.util.Math, not java.lang.Math.
		return Math.roundInt(m_rpImpl.getValueNumber());
	}

	public Date getDate() throws F1Exception
	{
		return m_rpImpl.getDate();
	}

	public Date getTime() throws F1Exception
	{
		return m_rpImpl.getTime();
	}

	public Date getTimeStamp() throws F1Exception
	{
		return m_rpImpl.getTimeStamp();
	}

	public int getType()
	{
		try
		{
			short shtType = m_rpImpl.getType().getShortType();

			// Zero and negative types pass through unchanged, while positive types are shifted up:
			// for example, type 3 becomes 16387.
			if (shtType <= 0)
			{
				return shtType;
			}
			// positive types are offset by 16384 (0x4000)
			return shtType + 16384;
		}
		catch (Exception e)
		{
			// The debug dump runs only when assertions are enabled, and any failure yields type 0.
			assert(Debug.dumpDebugInfo(e, "Error getting type on Parameter Ref"));
			return 0;
		}
	}

	public void setValue(String value)
	{
		try
		{
			// Goes through the parameter's validating setter, so a rejected value ends up in the
			// catch below.
			m_rpImpl.setValueLocalValidated(value);
		}
		catch (Exception e)
		{
			// A failure to set the value is reported to the caller.
			assert(Debug.dumpDebugInfo(e, "Error setting value on Parameter Ref"));
			// The original exception is kept as the cause, and callers get an unchecked
			// IllegalArgumentException instead of a checked one.
			throw new IllegalArgumentException("Error setting value on Parameter Ref", e);
		}
	}

	public int getQbeType()
	{
		return m_rpImpl.getType().getQbeType();
	}

	public boolean hasValue()
	{
		return m_rpImpl.isValueSet();
	}

	public void release(DataQuery dataQuery)
	{
		// Releasing detaches this query from the parameter's set of associated queries.
		m_rpImpl.removeQueryAssociation(dataQuery);
	}

// ---------------- Export Methods ---------------------------------

	// return the ODA name of the parameter
	public String getODAName()
	{
		return m_rpImpl.getODAName();
	}
	public ReportParameter.EType getEType()
	{
		return m_rpImpl.getType();
	}

	// return the ODA value of the parameter
	public String getODAValue() throws F1Exception
	{
		return m_rpImpl.getODAValue();
	}
	public double getValueNumber() throws F1Exception
	{
		return m_rpImpl.getValueNumber();
	}
	public int getStructCount()
	{
		return m_rpImpl.getStructCount();
	}
	public QueryInputRPImpl getStructParameter(int row)
	{
		// Each call builds a new adapter around the child parameter, so two calls for the same row
		// return distinct objects.
		return new QueryInputRPImpl(m_rpImpl.getStructParameter(row));
	}
	public int getTableRowCount()
	{
		return m_rpImpl.getTableRowCount();
	}
	public int getTableColumnCount()
	{
		return m_rpImpl.getTableColumnCount();
	}
	public QueryInputRPImpl getTableParameter(int column)
	{
		// As with struct children, a new wrapper is made on every call.
		return new QueryInputRPImpl(m_rpImpl.getTableParameter(column));
	}
	public String getTableODAValue(int row, int column) throws F1Exception
	{
		return m_rpImpl.getTableODAValue(row, column);
	}
	public double getTableValueNumber(int row, int column) throws F1Exception
	{
		return m_rpImpl.getTableValueNumber(row, column);
	}
	public Date getTableValueDate(int row, int column) throws F1Exception
	{
		return m_rpImpl.getTableValueDate(row, column);
	}
	public Date getTableValueTime(int row, int column) throws F1Exception
	{
		return m_rpImpl.getTableValueTime(row, column);
	}
	public Date getTableValueTimeStamp(int row, int column) throws F1Exception
	{
		return m_rpImpl.getTableValueTimeStamp(row, column);
	}
	public String getReportParameterName()
	{
		return m_rpImpl.getName();
	}
	public boolean isExported()
	{
		// "Exported" is simply the parameter's isODA flag.
		return m_rpImpl.isODA();
	}

// ---------------------------- Private ----------------------------

	private ReportParameterImpl m_rpImpl;
}
