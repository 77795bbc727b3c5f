/*
 * Supplies meta-data behavior built only on the abstract accessors for field and group counts,
 * names, types and group indices, so subclasses provide the storage and inherit lookup, comparison
 * and debug output. Plain meta data reports itself as not being a mapper.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.SharedObj;

abstract public class QueryMetaDataBaseImpl extends SharedObj implements QueryMetaData
{
// ---------------- Creation ----------------

	protected QueryMetaDataBaseImpl()
	{

	}

// ---------------- SharedObj ----------------

	protected QueryMetaDataBaseImpl(QueryMetaDataBaseImpl source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	public void sharedCopy(Const source, CopyInfo copyInfo)
	{
		super.sharedCopy(source, copyInfo);
	}

	// Plain meta data is not a mapper.
	public boolean isMapper()
	{
		return false;
	}

	public int findFieldName(String name)
	{
		int i = getFieldCount();

		// Searches from the last field to the first, so a duplicate name resolves to its highest
		// index. When nothing matches, the loop ends at -1.
		while (--i >= 0)
			if (getFieldName(i).equals(name))
				break;
		return i;
	}

	public boolean isMetaDataSimilar(QueryMetaData queryMetaData)
	{
		boolean bRet =
			(queryMetaData != null)
				&& (getFieldCount() == queryMetaData.getFieldCount())
				&& (getGroupCount() == queryMetaData.getGroupCount());

		int i;

		if (bRet)
		{
			// The comparison is position by position, so identical fields in a different order are
			// not similar. Each loop stops at the first mismatch.
			for (i = getFieldCount(); bRet && 0 <= --i;)
				bRet =
					getFieldName(i).equals(queryMetaData.getFieldName(i))
						&& (getFieldType(i) == queryMetaData.getFieldType(i));

			for (i = getGroupCount(); bRet && 0 <= --i;)
				bRet =
					getGroupName(i).equals(queryMetaData.getGroupName(i))
						&& (getGroupIndex(i) == queryMetaData.getGroupIndex(i));
		}

		return bRet;
	}

	public String dumpDebugData()
	{
		StringBuffer stringBuffer = new StringBuffer();
		int          i, max;

		for (i = 0, max = getFieldCount(); i < max; ++i)
		{
			stringBuffer.append(getFieldName(i));
			stringBuffer.append(' ');
			// Types are printed in hex; for example, kTypeText prints as 400.
			stringBuffer.append(Integer.toHexString(getFieldType(i)));
			stringBuffer.append('\n');
		}

		return stringBuffer.toString();
	}
}
