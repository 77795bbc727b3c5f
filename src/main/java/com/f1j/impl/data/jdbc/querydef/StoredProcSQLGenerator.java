/*
 * Builds the SQL text that calls the query definition's stored procedure, or returns the model's
 * custom SQL text as is when custom SQL is set. The call is assembled in a fixed order: opening
 * token, optional return assignment, optional CALL keyword, formatted procedure name, argument
 * list and closing token. Each piece is shaped by a driver flag from getJDBCInfo; with those flags
 * false the result looks like "{|ret = p(...)}", and with begin/end tags and ':=' it looks like
 * "begin |ret := p(...); end;". Arguments use the same "value|output" notation that
 * StoredProcParser reads.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.util.Group;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.sql.SQLException;

public class StoredProcSQLGenerator extends AbstractSQLGenerator
{


	public StoredProcSQLGenerator(JDBCQueryDefImpl model)
	{
		super(model);
	}

	@Override
	public String generateSQL(Group group)
	{
		if (m_model.isCustomSQL())
		{
			return m_model.getSQLText(group, false);
		}

		StringBuffer sql = new StringBuffer();

		ProcedureReferenceImpl sp = m_model.getStoredProcedure();
		// With no stored procedure set, the result is an empty string.
		if (sp != null)
		{
			sql.append(startProcedure());

			String returnParam = sp.getReturnParameterName();
			if (returnParam != null)
			{
				sql.append(formatReturnParameter(returnParam));
			}
			sql.append(getCallStatement());
			sql.append(getProcedureName());

			StringArray spParamList = getNonReturnParameters(group);
			sql.append(getParameterStart(spParamList));
			sql.append(getSQLForParameters(spParamList));
			sql.append(getParameterEnd(spParamList));
			sql.append(endProcedure());
		}

		return sql.toString();
	}


	private String startProcedure()
	{
		try
		{
			// When the flag cannot be read, this falls back to the brace form, which is also the
			// default endProcedure uses.
			if (!m_model.getJDBCInfo().usesBeginAndEndTagsInSQL())
			{
				return "{";
			}
			else
			{
				return "begin ";
			}
		}
		catch (SQLException e)
		{
			return "{";
		}
	}

	private String formatReturnParameter(String paramName)
	{
		// A leading '|' marks the name as an output-only target, so "ret" becomes "|ret = ".
		if (!paramName.startsWith("|"))
		{
			paramName = "|" + paramName;
		}
		try
		{
			if (m_model.getJDBCInfo().usesColonEqualsInSQL())
			{
				paramName += " := ";
			}
			else
			{
				paramName += " = ";
			}
		}
		catch (SQLException e)
		{
			paramName += " = ";
		}
		return paramName;
	}


	private String getCallStatement()
	{
		try
		{
			if (!m_model.getJDBCInfo().usesCallStatementInSQL())
			{
				return "";
			}
			else
			{
				return "CALL ";
			}
		}
		catch (SQLException e)
		{
			return "";
		}
	}

	private String getProcedureName()
	{
		return m_nameHelper.formatProcedure(m_model.getStoredProcedure());
	}

	private StringArray getNonReturnParameters(Group group)
	{
		ProcedureReferenceImpl proc = m_model.getStoredProcedure();
		StringArray parameters = new StringArray();
		for (int paramIndex = 0; paramIndex < proc.getParameterCount(); paramIndex++)
		{
			ParameterReferenceImpl param = proc.getParameter(paramIndex);
			if (!param.isReturn())
			{
				if (param.isResultSet())
				{
					// A result set parameter is written as a bare separator so that
					// its position in the procedure call is preserved.
					String paramSQL = "|";
					parameters.add(paramSQL);
				}
				else
				{
					// input value
					String paramSQL = "";
					// An input takes the external parameter's text when one is set, otherwise a
					// typed literal; with neither, the value part stays empty.
					if (param.isInput())
					{
						if (param.getExternalParameter() != null)
						{
							paramSQL += param.getExternalParameter().toString();
						}
						else if (param.getLiteralValue() != null)
						{
							String literalValue = ConditionParser.makeJDBCDates(group,
									param.getLiteralValue(), param.getAPI().getSQLType());
							paramSQL += m_nameHelper.formatTypedLiteral(literalValue,
									param.getAPI().getSQLType());
						}
					}
					// output name
					if (param.isOutput())
					{
						// Output parameters append '|' and their name if defined, so input text v
						// with output name out gives "v|out", and an unnamed pure output gives
						// just "|".
						paramSQL += '|';
						if (param.getDefinedName() != null)
						{
							paramSQL += param.getDefinedName();
						}
					}
					parameters.add(paramSQL);
				}
			}
		}
		return parameters;
	}

	private String getParameterStart(StringArray paramList)
	{
		try
		{
			// The parentheses are dropped only when the driver omits empty parens and there are no
			// arguments; a null list counts as empty.
			if (!m_model.getJDBCInfo().omitsEmptyParensInSQL() || (paramList != null && paramList.getSize() != 0))
			{
				return "(";
			}
			else
			{
				return "";
			}
		}
		catch (SQLException e)
		{
			return "(";
		}
	}

	private String getSQLForParameters(StringArray parameters)
	{
		return StringHelpers.asCsvString(parameters.iterator());
	}

	private String getParameterEnd(StringArray paramList)
	{
		try
		{
			// This must make the same choice as getParameterStart, or the parentheses would not be
			// balanced.
			if (!m_model.getJDBCInfo().omitsEmptyParensInSQL() || (paramList != null && paramList.getSize() != 0))
			{
				return ")";
			}
			else
			{
				return "";
			}
		}
		catch (SQLException e)
		{
			return ")";
		}
	}

	private String endProcedure()
	{
		try
		{
			if (!m_model.getJDBCInfo().usesBeginAndEndTagsInSQL())
			{
				return "}";
			}
			else
			{
				return "; end;";
			}
		}
		catch (SQLException e)
		{
			return "}";
		}
	}

}
