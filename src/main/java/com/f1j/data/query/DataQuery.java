package com.f1j.data.query;

import com.f1j.data.BifWriter;
import com.f1j.data.DataRange;
import com.f1j.data.DataSet;
import com.f1j.data.GrantExpression;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.Source;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;

import java.util.Iterator;
import java.util.Properties;

//  A query of a data source: its name, data handler, metadata, cache, sorting,
//  grouping, aliases, indexes and calculated fields.
//
//  @see DataQueryImpl

public interface DataQuery extends Mutable, DataSet
{
// ---------------------------- Public ----------------------------

	// Gets the query behind the event source of a query.
	public static class Factory
	{
		public static DataQuery fromEventSource(EventSource source)
		{
			return (DataQuery)source;
		}
	}

	// Get and set the name of the query.
	public String getName();
	public void setName(String sName) throws F1Exception;

	// Get the data source of the query.
	public Source getDataSource();

	// Get the event source that sends the query's events.
	public EventSource getEventSource();

	// Get a text that describes the query, such as its SQL.
	public String getDetailString();

	// Get the kind of result the query gives.
	public ResultTypeInfo getResultType();

	// Is the query valid?
	public boolean isValid() throws Exception;

	// Was the query written by version 9 or later?
	public boolean is9xQueryOrLater();

	// Get the order in which queries are run.
	public short getPriority();

	// Get the index of the refresh.
	public int getRefreshIndex();

	// Is the query only refreshed at view time?
	public boolean getViewTime();

	// Get the data ranges that use the query.
	public DataRange[] getDataRanges();

	// Get and set the grant expression of the query.
	public GrantExpression getGrantExpression();
	public void setGrantExpression(GrantExpression grantExpression);

	// Data handler.
	public Handler getDataHandler();
	public int getDataHandlerType();
	public void setDataHandlerType(int iHandlerType) throws F1Exception;

	// Options of the intermediate XML.
	public String getIntermediateXmlOption(String sOption);
	public Properties getIntermediateXmlOptions();
	public void setIntermediateXmlOption(String sOption, String sValue) throws F1Exception;

	// Metadata and its mapping.
	public QueryMetaData getMetaData(boolean bUseCache) throws Exception;
	public QueryMetaData getRawMetaData(boolean bUseCache) throws Exception;
	public MetaDataMapper getMapper();
	public MetaDataMapper getMapper(int iIndex, boolean create) throws Exception;
	public MetaDataMappingInfo getMetaDataMappingInfo() throws Exception;
	public void setMetaDataMappingInfo(MetaDataMappingInfo mappingInfo) throws Exception;

	// Rows of the query.
	public RowSource getRowSource() throws Exception;

	// Sorting and grouping.
	public SortingModelInfoModifier getSortingModelInfoModifier();
	public GroupingModelInfoModifier getGroupingModelInfoModifier();

	// Cache.
	public boolean isCacheFilled() throws F1Exception;
	public void clearCache(CacheCloseCause cause);
	public void readCache(BifBookReader reader) throws Exception;
	public void writeCache(BifBookWriter writer) throws Exception;

	// Write the query to a book file: its record, then the records after it.
	public void write(BifWriter writer) throws Exception;
	public void writeExtended(BifWriter writer) throws Exception;

	// Update the query after a change.
	public void update();

	// Aliases.
	public Alias addAlias(String name) throws InvalidNameException;
	public Alias findAlias(String name);
	public Alias getAlias(int index);
	public int getAliasCount();
	public void removeAlias(String name);

	// Indexes.
	public Index addIndex(String name) throws InvalidNameException;
	public Index findIndex(String name);
	public void checkIndexName(String name) throws InvalidNameException;
	public void removeIndex(String name);

	// Calculated fields.
	public CalculatedField addCalculatedField(String sName) throws F1Exception;
	public Iterator getCalculatedFieldIterator();
	public void removeCalculatedField(String sName) throws F1Exception;
	public CalculatedField renameCalculatedField(String sOldName, String sNewName) throws InvalidArgumentException;
}
