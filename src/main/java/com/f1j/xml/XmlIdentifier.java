package com.f1j.xml;

/**
 * XML names, as for elements and XSL variables.
 */
public final class XmlIdentifier
{
	private XmlIdentifier()
	{
	}

	/**
	 * A valid name made from s: each character that a name may not hold becomes '_', and a name
	 * that would start with a digit, '-' or '.' gets a '_' in front. "2nd Group" gives
	 * "_2nd_Group". Colons are replaced too, so the name needs no namespace.
	 */
	public static String makeValid(String s)
	{
		if (s == null || s.length() == 0)
			return "_";
		final StringBuilder sb = new StringBuilder(s.length() + 1);
		final char first = s.charAt(0);
		if (!isNameStart(first) && isNameChar(first))
			sb.append('_');
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			sb.append(isNameChar(c) ? c : '_');
		}
		return sb.toString();
	}

	private static boolean isNameStart(char c)
	{
		return c == '_' || Character.isLetter(c);
	}

	private static boolean isNameChar(char c)
	{
		return isNameStart(c) || Character.isDigit(c) || c == '-' || c == '.';
	}
}
