/*
 * Parses driver URL templates in two passes: parseVariableBlocks cuts the template into its
 * brace-delimited blocks, and parseVariable turns one block into a DriverParameter with a name,
 * type, default, required flag, prefix, suffix and prompt. Both passes are hand-written state
 * machines driven by small state objects compared by reference. getDriverParameters combines the
 * two passes, and DriverTemplateSplicer reuses both to fill in a template.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used to parse the database connection template strings that are retrieved from the DriverInfoReader.
 */
public class DatabaseURLTemplateParser
{
	/**
	 * Together these define the block syntax {prefix[#name=default*]suffix}: # or ! right after [
	 * selects integer or boolean, = starts a default, * just before ] marks the parameter
	 * required, and a backslash escapes the next character.
	 */
	private static final char ESCAPE_CHAR = '\\';

	private static final char VARIABLE_OPEN_CHAR = '{';
	private static final char VARIABLE_CLOSE_CHAR = '}';
	
	private static final char PARAMETER_OPEN_CHAR = '[';
	private static final char PARAMETER_CLOSE_CHAR = ']';

	private static final char INTEGER_VALUE_CHAR = '#';
	private static final char BOOLEAN_VALUE_CHAR = '!';

	private static final char DEFAULT_VALUE_CHAR = '=';

	private static final char REQUIRED_CHAR = '*';
	
	/**
	 * Yields one parameter per block, in template order; blocks that name the same parameter are
	 * not merged.
	 */
	static DriverParameter[] getDriverParameters(String template, Map prompts)
	{
		List parameters = new ArrayList();
		List blocks = parseVariableBlocks(template);
		for (Iterator it = blocks.iterator(); it.hasNext();)
		{
			String block = (String) it.next();
			parameters.add(parseVariable(block, prompts));
		}
		return (DriverParameter[]) parameters.toArray(new DriverParameter[blocks.size()]);
	}

	/**
	 * Returns each {...} block with its braces. Text outside blocks is dropped, and a block still
	 * open at the end of the template is not returned. Outside a block, a backslash drops itself
	 * and the next character, so \{ opens nothing. Inside a block the pair is kept as written, so
	 * \} does not close the block and parseVariable can still see the escape.
	 */
	static List parseVariableBlocks(String template)
	{
		List list = new ArrayList();
		VariableParseState state = VariableParseState.DEFAULT_STATE;
		VariableParseState returnState = VariableParseState.DEFAULT_STATE;
		char[] chars = template.toCharArray();
		StringBuffer buffer = new StringBuffer();
		for (int idx = 0; idx < chars.length; idx++)
		{
			char c = chars[idx];
			if (state == VariableParseState.VARIABLE_STATE)
			{
				if (c == ESCAPE_CHAR)
				{
					state = VariableParseState.ESCAPED_STATE;
					returnState = VariableParseState.VARIABLE_STATE;
				}
				else if (c == VARIABLE_CLOSE_CHAR)
				{
					list.add(buffer.append(VARIABLE_CLOSE_CHAR).toString());
					buffer.setLength(0);
					state = VariableParseState.DEFAULT_STATE;
				}
				else
				{
					buffer.append(c);
				}
			}
			else if (state == VariableParseState.ESCAPED_STATE)
			{
				// Goes back to the saved state. The escaped character, with its backslash, is kept
				// only when that state is inside a block.
				state = returnState;
				returnState = VariableParseState.ESCAPED_STATE;
				
				if (state == VariableParseState.VARIABLE_STATE)
				{
					buffer.append(ESCAPE_CHAR);
					buffer.append(c);
				}
			}
			else
			{
				if (c == ESCAPE_CHAR)
				{
					state = VariableParseState.ESCAPED_STATE;
					returnState = VariableParseState.DEFAULT_STATE;
				}
				else if (c == VARIABLE_OPEN_CHAR)
				{
					state = VariableParseState.VARIABLE_STATE;
					returnState = VariableParseState.DEFAULT_STATE;
					buffer.append(VARIABLE_OPEN_CHAR);
				}
			}
		}
		
		return list;
	}

	/**
	 * Example: {:[#port=1521*]/} gives prefix :, type INTEGER, name port, default 1521, required,
	 * and suffix /. If prompts is null the prompt is empty. Otherwise a name with no prompt yields
	 * null, which the DriverParameter constructor turns into the empty string.
	 */
	static DriverParameter parseVariable(String variableString, Map prompts)
	{
		String name = null;
		String defaultValue = "";
		String prefix = "";
		String suffix;
		boolean isRequired = false;
		DriverParameter.Type type = DriverParameter.Type.STRING;
		
		variableString = StringHelpers.stripStartAndEnd(variableString, VARIABLE_OPEN_CHAR, VARIABLE_CLOSE_CHAR);
		ParameterParseState state = ParameterParseState.PREFIX_STATE;
		ParameterParseState returnState = ParameterParseState.PREFIX_STATE;
		char[] chars = variableString.toCharArray();
		StringBuffer buffer = new StringBuffer();
		for (int idx = 0; idx < chars.length; idx++)
		{
			char c = chars[idx];
			if (state == ParameterParseState.PREFIX_STATE)
			{
				if (c == ESCAPE_CHAR)
				{
					returnState = ParameterParseState.PREFIX_STATE;
					state = ParameterParseState.ESCAPED_STATE;
				}
				else if (c == PARAMETER_OPEN_CHAR)
				{
					returnState = ParameterParseState.PREFIX_STATE;
					state = ParameterParseState.NAME_STATE;
					prefix = buffer.toString();
					buffer.setLength(0);
					
					// Peek to see if we have a numeric or boolean type
					if (idx < chars.length - 1 &&
					    (chars[idx + 1] == INTEGER_VALUE_CHAR || chars[idx + 1] == BOOLEAN_VALUE_CHAR))
					{
						type = chars[idx + 1] == INTEGER_VALUE_CHAR ? DriverParameter.Type.INTEGER : DriverParameter.Type.BOOLEAN;
						idx++;
					}
				}
				else
				{
					buffer.append(c);
				}
			}
			else if (state == ParameterParseState.NAME_STATE)
			{
				if (c == ESCAPE_CHAR)
				{
					returnState = ParameterParseState.NAME_STATE;
					state = ParameterParseState.ESCAPED_STATE;
				}
				else if (c == DEFAULT_VALUE_CHAR || c == REQUIRED_CHAR || c == PARAMETER_CLOSE_CHAR)
				{
					name = buffer.toString();
					buffer.setLength(0);
					returnState = ParameterParseState.NAME_STATE;
					state = (c == DEFAULT_VALUE_CHAR) ? ParameterParseState.DEFAULT_VALUE_STATE : ParameterParseState.SUFFIX_STATE;
					// Only *] marks the parameter required, and the ] is consumed here. A * not
					// followed by ] ends the name and sends the rest of the block to the suffix.
					if (c == REQUIRED_CHAR && idx + 1 < chars.length && chars[idx + 1] == PARAMETER_CLOSE_CHAR)
					{
						isRequired = true;
						idx++;
					}
				}
				else
				{
					buffer.append(c);
				}
			}
			else if (state == ParameterParseState.DEFAULT_VALUE_STATE)
			{
				if (c == ESCAPE_CHAR)
				{
					returnState = ParameterParseState.DEFAULT_VALUE_STATE;
					state = ParameterParseState.ESCAPED_STATE;
				}
				else
				{
					if (c == REQUIRED_CHAR)
					{
						// The ] is left in place here, so the next step still records the default
						// and moves to the suffix. A * anywhere else in a default is literal text.
						if (idx + 1 < chars.length && chars[idx + 1] == PARAMETER_CLOSE_CHAR)
							isRequired = true;
						else
							buffer.append(c);
					}
					else if (c == PARAMETER_CLOSE_CHAR)
					{
						defaultValue = buffer.toString();
						buffer.setLength(0);
						returnState = ParameterParseState.DEFAULT_VALUE_STATE;
						state = ParameterParseState.SUFFIX_STATE;
					}
					else
					{
						buffer.append(c);
					}
				}
			}
			else if (state == ParameterParseState.SUFFIX_STATE)
			{
				if (c == ESCAPE_CHAR)
				{
					returnState = ParameterParseState.SUFFIX_STATE;
					state = ParameterParseState.ESCAPED_STATE;
				}
				else
				{
					buffer.append(c);
				}
			}
			else if (state == ParameterParseState.ESCAPED_STATE)
			{
				// In the prefix and suffix the backslash is kept with the escaped character, so
				// the splicer's final pass can strip it. In the name and default only the
				// character is kept.
				if (returnState == ParameterParseState.PREFIX_STATE ||
					returnState == ParameterParseState.SUFFIX_STATE)
				{
					buffer.append(ESCAPE_CHAR);
				}
				state = returnState;
				returnState = ParameterParseState.ESCAPED_STATE;
				buffer.append(c);
			}
			else
			{
				assert false : "Undefined State";
			}
		}
		assert name != null : "There is no point in adding a parameter that does not have a name";
		// The suffix is taken only if parsing ended in the suffix state; a block that stops inside
		// the name or default gets an empty suffix.
		suffix = (state == ParameterParseState.SUFFIX_STATE ? buffer.toString() : "");
		return new DriverParameter(name, type, defaultValue, isRequired, prefix, suffix, prompts != null ? (String) prompts.get(name) : "");
	}

	/**
	 * Fixed instances compared by reference; the string only serves toString.
	 */
	private static class VariableParseState
	{
		static final VariableParseState DEFAULT_STATE = new VariableParseState("Default");
		static final VariableParseState ESCAPED_STATE = new VariableParseState("Escaped");
		static final VariableParseState VARIABLE_STATE = new VariableParseState("Variable");
		
		private final String m_s;

		private VariableParseState(String s)
		{
			m_s = s;
		}

		public String toString()
		{
			return m_s;
		}

	}
	
	private static class ParameterParseState
	{
		static final ParameterParseState PREFIX_STATE = new ParameterParseState("Prefix");
		static final ParameterParseState SUFFIX_STATE = new ParameterParseState("Suffix");
		static final ParameterParseState NAME_STATE = new ParameterParseState("Name");
		static final ParameterParseState DEFAULT_VALUE_STATE = new ParameterParseState("Default Value");
		static final ParameterParseState ESCAPED_STATE = new ParameterParseState("Escaped");
		
		private final String m_s;

		private ParameterParseState(String s)
		{
			m_s = s;
		}

		public String toString()
		{
			return m_s;
		}
	}
}
