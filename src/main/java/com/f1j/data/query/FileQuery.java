package com.f1j.data.query;

//  A query of a file, read through a data handler such as the text handler.

public interface FileQuery extends DataQuery
{
	// What a blank value in the file becomes.
	public static final class BlankValuePolicy
	{
		// A blank value becomes an empty cell.
		public static final BlankValuePolicy EMPTY_CELL = new BlankValuePolicy("EMPTY_CELL");
		// A blank value becomes an empty string.
		public static final BlankValuePolicy EMPTY_STRING = new BlankValuePolicy("EMPTY_STRING");

		private static final BlankValuePolicy[] s_policies = { EMPTY_STRING, EMPTY_CELL };

		private final String m_name;

		private BlankValuePolicy(String name)
		{
			m_name = name;
		}

		// Get all the policies.
		public static BlankValuePolicy[] getPolicies()
		{
			return s_policies.clone();
		}

		public String toString()
		{
			return m_name;
		}
	}

	// Get and set what blank values become.
	public BlankValuePolicy getBlankValuePolicy();
	public void setBlankValuePolicy(BlankValuePolicy policy);

	// Does the first row hold the names of the fields?
	public boolean isFirstRowMetaData();
	public void setFirstRowMetaData(boolean bFirstRowMetaData);

	// Called when the data handler changes.
	public void onHandlerChange();

	// Make the mapper follow the fields of the data handler.
	public void syncMapperWithHandler() throws Exception;
}
