/*
 * Holds one procedure's metadata, including the list of parameter type names with the return type
 * first when there is one. toString and getSignature both return the text built by getDisplayText,
 * and getParameterCount counts the return entry as well.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

import java.util.ArrayList;

final class ProcedureInfoImpl implements ProcedureInfo
{
	private final PackageInfo m_packageInfo;
	private final String      m_name;
	private final String      m_remarks;
	private final short       m_type;
	private final int         m_overloadVersion;
	private final ArrayList<String> m_paramTypes;
	private final boolean m_hasReturnType;

	ProcedureInfoImpl(
			final PackageInfo packageInfo,
			final String      name,
			final String      remarks,
			final short       type,
			final int         overloadVersion,
			final ArrayList<String> paramTypes,
			final boolean     hasReturnType)
	{
		m_packageInfo = packageInfo;
		m_name = StringHelpers.toEmptyIfPossible(name);
		m_remarks = StringHelpers.toEmptyIfPossible(remarks);
		m_type = type; 
		m_overloadVersion = overloadVersion;
		// The list is stored as passed, not copied.
		m_paramTypes = paramTypes;
		m_hasReturnType = hasReturnType;
	}
	
	public PackageInfo getPackage()
	{
		return m_packageInfo;
	}

	public String getName()
	{
		return m_name;
	}
	
	public String getQualifiedName()
	{
		// A dot is added only when the package name is non-empty: with PackageInfoImpl, an unnamed
		// package in schema HR qualifies as HR., so procedure CALC becomes HR.CALC.
		return m_packageInfo.getQualifiedName() + (m_packageInfo.getName().length() > 0 ? "." : "") + m_name;
	}
	
	public short getType()
	{
		 return m_type;
	}

	public String getRemarks()
	{
		return m_remarks;
	}

	public String toString()
	{
		return getDisplayText();
	}

	public int getOverloadVersion()
	{
		return m_overloadVersion;
	}

	public boolean hasReturnType()
	{
		return m_hasReturnType;
	}

	public int getParameterCount()
	{
		return m_paramTypes.size();
	}

	public String getSignature()
	{
		return getDisplayText();
	}

	String getParameterTypesAsString()
	{
		final String[] types = m_paramTypes.toArray(new String[0]);

		return StringHelpers.joinWithEscape(types, ',', '\\');
	}

	private String getDisplayText()
	{
		final StringBuffer displayText = new StringBuffer(this.getName());

		// Types [NUMBER, VARCHAR] give CALC: NUMBER = (VARCHAR) with a return type and
		// CALC(NUMBER, VARCHAR) without; an empty list gives just CALC.
		if (m_paramTypes.size() > 0)
		{
			int index = 0;

			// A return type will always be first in the parameter type list if a return type exists
			if (m_hasReturnType)
			{
				displayText.append(": ");
				displayText.append(m_paramTypes.get(index++));
				displayText.append(" = ");
			}

			displayText.append('(');
			for (; index < m_paramTypes.size(); index++)
			{
				displayText.append(m_paramTypes.get(index));
				if (index < m_paramTypes.size() - 1)
				{
					displayText.append(", ");
				}
			}

			displayText.append(')');
		}

		return displayText.toString();
	}
}
