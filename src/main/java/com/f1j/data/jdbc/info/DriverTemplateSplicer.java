package com.f1j.data.jdbc.info;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class DriverTemplateSplicer
{
	/**
	 * Replaces each {...} block with prefix + value + suffix. A missing or empty value removes the
	 * whole block, prefix and suffix included.
	 */
	public static String spliceTemplate(String url, Map m)
	{
		// When inserting strings into the url, we MUST escape all backslashes
		// (backslashes are special chars for regex's).
		String splicedUrl = url;
		List list = DatabaseURLTemplateParser.parseVariableBlocks(url);
		
		Iterator i = list.iterator();
		while (i.hasNext())
		{
			String key = (String) i.next();
			DriverParameter dp = DatabaseURLTemplateParser.parseVariable(key, null);
			String value = (String) m.get(dp.getName());
			String replace = "";
			if (value != null && value.length() > 0)
				replace = Matcher.quoteReplacement(dp.getPrefix() + value.replaceAll("\\\\","\\\\\\\\") + dp.getSuffix());
			// \Q...\E makes the braces and brackets of the block match literally.
			splicedUrl = splicedUrl.replaceFirst("\\Q" + key + "\\E", replace);
		}
		// Last step: every backslash pair such as "\x" becomes "x", which removes the template's
		// escapes.
		return splicedUrl.replaceAll("\\\\(.)", "$1");
	}
}
