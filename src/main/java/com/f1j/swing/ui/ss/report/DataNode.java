/*
 * Builds one node of the data source manager tree, which DataModel shows as a tree table. Each
 * node has a Type and, depending on it, a source, query, range, plug-in or ODA driver; the
 * constructors set that payload before init derives the type label from DataModel. Children are
 * built lazily on the first getChildren call: the root lists fixed folders, ODA drivers and
 * plug-ins, folders list the book's matching sources, sources list queries or ranges, and queries
 * list ranges when the model wants them. The cached array is then edited in place by addNode,
 * removeNode and replaceExisting, while DataModel fires the structure events.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.OdaConnectionDesignModel;
import com.f1j.data.OdaDataSourceDesignModel;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.Helpers;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.util.CharBuffer;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Node of the data source manager tree.
 */
final class DataNode
{
	// types
	static final class Type
	{
		/**
		 * Each Type is a distinct singleton compared by identity, so every type check in this
		 * class uses ==.
		 */
		public static final Type DATASETCACHE_FOLDER    = new Type();
		public static final Type JDBC_FOLDER            = new Type();
		public static final Type FILE_FOLDER            = new Type();
		public static final Type DATABASE_SOURCE        = new Type();
		public static final Type FILE_SOURCE            = new Type();
		public static final Type PLUGIN_SOURCE          = new Type();
		public static final Type DATA_QUERY             = new Type();
		public static final Type DATA_RANGE             = new Type();
		public static final Type DATA_ROOT              = new Type();
		public static final Type PLUGIN_FOLDER          = new Type();
		public static final Type ODA_CONNECTION_FOLDER  = new Type();
		public static final Type ODA_CONNECTION_SOURCE  = new Type();

		public boolean isRoot()
		{
			return this == DATA_ROOT;
		}

		// isFolder
		public boolean isFolder()
		{            
			// DATASETCACHE_FOLDER is none of folder, source, query, range or root, so getChildren
			// gives such a node no children.
			return this == JDBC_FOLDER || this == FILE_FOLDER
					|| this == PLUGIN_FOLDER
					|| this == ODA_CONNECTION_FOLDER;
		}

		public boolean isSource()
		{            
			return this == DATABASE_SOURCE || this == FILE_SOURCE
					|| this == PLUGIN_SOURCE
					|| this == ODA_CONNECTION_SOURCE;
		}

		public boolean isQuery()
		{
			return this == DATA_QUERY;
		}

		public boolean isRange()
		{
			return this == DATA_RANGE;
		}

		public boolean isDatabaseFolder()
		{
			return this == JDBC_FOLDER;
		}
	}


	// features
	private Source      m_dataSource;
	private DataQuery   m_dataQuery;
	private DataRange   m_dataRange;
	private BookModel   m_bookModel;
	private Type        m_type;
	private String      m_name;
	private DataNode    m_parent;
	/**
	 * Replaced through setModel, because DataModel's constructor hands itself to a root node that
	 * was built before the model existed.
	 */
	private DataModel   m_dataModel;
	/**
	 * Set only for plug-in folders; getChildren compares its localized name with the plug-in of
	 * each plug-in source.
	 */
	private DataPlugIn  m_dataType;
	/**
	 * Set only for ODA connection folders; its name filters which ODA connections the folder
	 * lists.
	 */
	private OdaDriver   m_odaDriver;

	private String      m_typeString;
	/**
	 * Read by isVisible only for types whose visibility is not kept on a data object, and written
	 * by setVisible only for folders.
	 */
	private boolean     m_bVisible = true;

	/**
	 * Null until getChildren builds it, and again after removeNode drops the last child;
	 * DataModel.getChildCount reports 0 for null.
	 */
	Object[] m_children;



	// construction
	public DataNode( DataModel aDataModel, BookModel aBookModel, String aName, Type aType, DataNode aParent )
	{
		// Used for the root and the fixed folders, whose name is the caller's label.
		m_bookModel = aBookModel;
		m_name = aName;
		init( aDataModel, aParent, aType );
	}


	public DataNode( DataModel aDataModel, BookModel aBookModel, DataPlugIn aDataType, DataNode aParent )
	{
		// The folder is named by the plug-in's name in the model's locale, the same string
		// getChildren later matches plug-in sources against.
		m_name      = aDataType.getPlugInName( aDataModel.getLocale() );
		m_bookModel = aBookModel;
		m_dataType  = aDataType;
		init( aDataModel, aParent, Type.PLUGIN_FOLDER );
	}

	public DataNode( DataModel aDataModel, BookModel aBookModel, OdaDriver aOdaDriver, DataNode aParent )
	{
		m_odaDriver   = aOdaDriver;
		m_name        = m_odaDriver.getConnectionDisplayName();
		m_bookModel   = aBookModel;
		init( aDataModel, aParent, Type.ODA_CONNECTION_FOLDER );
	}


	public DataNode( DataModel aDataModel, Source aSource, Type aType, DataNode aParent )
	{
		// Must be set before init, because init reads m_dataSource to label plug-in sources.
		m_name = aSource.getName();
		m_dataSource = aSource;
		init( aDataModel, aParent, aType );
	}


	public DataNode( DataModel aDataModel, DataQuery aDataQuery, DataNode aParent )
	{
		m_name      = aDataQuery.getName();
		m_dataQuery = aDataQuery;
		init( aDataModel, aParent, Type.DATA_QUERY );
	}


	public DataNode( DataModel aDataModel, DataRange aDataRange, DataNode aParent )
	{
		m_name      = aDataRange.getName();
		m_dataRange = aDataRange;
		init( aDataModel, aParent, Type.DATA_RANGE );
	}


	// init
	private void init( DataModel aDataModel, DataNode aParent, Type aType )
	{
		m_dataModel    = aDataModel;
		m_parent       = aParent;
		m_type         = aType;
		m_typeString   = "";

		if( m_type == Type.DATABASE_SOURCE )
			m_typeString = aDataModel.getTypeString( DataModel.TYPE_DATABASE );
		else if( m_type == Type.FILE_SOURCE )
			m_typeString = aDataModel.getTypeString( DataModel.TYPE_FILE );
		else if( m_type == Type.PLUGIN_SOURCE )
		{
			// Set typestring to plug-in type name. Use generic name if none specified.
			m_typeString = ((PlugInSourceHolder)m_dataSource).getPlugInSource().getTypeString();
			// A null plug-in type string falls back to the generic plug-in label; root and folder
			// types keep the empty string.
			if( m_typeString == null )
				m_typeString = aDataModel.getTypeString( DataModel.TYPE_PLUGIN );
		}
		else if( m_type == Type.ODA_CONNECTION_SOURCE )
			m_typeString = aDataModel.getTypeString( DataModel.TYPE_ODA_CONNECTION );

		if( m_type == Type.DATA_QUERY )
			m_typeString = aDataModel.getTypeString( DataModel.TYPE_QUERY );

		if( m_type == Type.DATA_RANGE )
			m_typeString = aDataModel.getTypeString( DataModel.TYPE_RANGE );
	}


	// getParent
	public DataNode getParent()
	{
		return m_parent;
	}


	// getType
	public Type getType()
	{
		return m_type;
	}


	// getTypeString
	public String getTypeString()
	{
		return m_typeString;
	}


	// setModel
	public void setModel( DataModel aDataModel )
	{
		m_dataModel = aDataModel;
	}


	private String getDSNName( String aDSN )
	{
		int ndx;
		if( StringHelpers.isNullOrEmpty( aDSN ) )
			return null;

		// Keeps the text after the last colon, so "a:b:sales" gives "sales"; a string with no
		// colon is returned whole, and null or empty gives null.
		ndx = aDSN.lastIndexOf( ':' );
		return ndx < 0 ? aDSN : aDSN.substring( ndx+1 );
	}

	// getDetail
	public String getDetail( RscBase aRSC )
	{
		String detail = null;

		if( m_type == Type.DATABASE_SOURCE )
		{
			detail = ( ( JDBC )m_dataSource).getDatabase();
		}
		else if( m_type == Type.FILE_SOURCE )
		{
			detail = ( ( File )m_dataSource).getFilePath();
		}
		else if( m_type == Type.PLUGIN_SOURCE )
		{
			// Call plug-in source to retreive desired information.
			detail = ((PlugInSourceHolder)m_dataSource).getPlugInSource().getDetailString();
		}
		else if( m_type == Type.DATA_QUERY )
		{
			// Tabs, line feeds and carriage returns each become one space so the detail fits one
			// table row; a line feed followed by a tab between two words leaves two spaces there.
			String value = m_dataQuery.getDetailString();
			if( StringHelpers.isNullOrEmpty( value ) )
				value= null;
			else
			{
				StringBuffer buffer = new StringBuffer();
				for( int i=0, len=value.length(); i < len; i++ )
					switch( value.charAt( i ) )
					{
						case '\t':
						case '\n':
						case '\r':
							buffer.append( ' ' );
							break;
						default:
							buffer.append( value.charAt( i ) );
							break;
					}
				detail = buffer.toString();
			}
		}
		else if( m_type == Type.DATA_RANGE )
		{
			CharBuffer cbBuf = new CharBuffer();
			CharBuffer cbSheet = new CharBuffer();
			// When getNewSheet returns 2 a resource label takes the place of the sheet name;
			// either way '!' and the row and column reference from Helpers.formatRCNr follow.
			if( ( ( DataRangeImpl )m_dataRange ).getNewSheet() == 2 )
			{
				cbSheet.append( aRSC.getString( 1073741875 ) );
			}
			else
			{
				cbSheet.append( m_dataRange.getSheet().getName() );
			}
			cbSheet.append( '!' );
			Helpers.formatRCNr( 
						m_dataRange.getRowNumber(), 
						m_dataRange.getColumnNumber(), 
						true, 
						true, 
						cbBuf
			);
			cbSheet.append( cbBuf );
			detail = cbSheet.toString();
		}
		else if( m_type == Type.ODA_CONNECTION_SOURCE )
		{
			// ODA connections show an empty detail, while root and folder nodes fall through with
			// null.
			detail = "";
		}

		return detail;
	}


	// getDataSource
	public Source getDataSource()
	{
		return m_dataSource;
	}


	// getDataQuery
	public DataQuery getDataQuery()
	{
		return m_dataQuery;
	}


	// getDataRange
	public DataRange getDataRange()
	{
		return m_dataRange;
	}


	// getDataType
	public DataPlugIn getDataType()
	{
		return m_dataType;
	}


	// getOdaConnectionDesignModel
	public OdaConnectionDesignModel getOdaConnectionDesignModel()
	{
		if( m_type == Type.ODA_CONNECTION_FOLDER || m_type == Type.ODA_CONNECTION_SOURCE )
		{
			// A folder builds a design model from its driver and the book's source collection, and
			// an ODA source wraps its own connection; any other type throws IllegalStateException.
			return m_type == Type.ODA_CONNECTION_FOLDER
					?   new OdaConnectionDesignModel(
								m_odaDriver,
								m_bookModel.getDataSourceCollection()
						)
					:   new OdaConnectionDesignModel( (OdaConnection)m_dataSource );
		}
		else
		{
			throw new IllegalStateException();
		}
	}


	// getOdaDataSourceDesignModel
	public OdaDataSourceDesignModel getOdaDataSourceDesignModel( String aDataSetID )
	{
		if( m_type == Type.ODA_CONNECTION_SOURCE )
		{
			// Reaches the data source model through a fresh connection model, passing the book's
			// defined-name list.
			return getOdaConnectionDesignModel().getOdaDataSourceDesignModel(
					aDataSetID, ( (BookModelImpl)m_bookModel ).getDefinedNameList()
			);
		}
		else
		{
			throw new IllegalStateException();
		}
	}


	// getOdaDataSourceDesignModel
	public OdaDataSourceDesignModel getOdaDataSourceDesignModel()
	{
		// Accepted for query nodes or any node whose parent is an ODA source; the stored query is
		// cast to OdaDataSet.
		if( m_type == Type.DATA_QUERY || getParent().getType() == Type.ODA_CONNECTION_SOURCE )
		{
			return new OdaDataSourceDesignModel(
						(BookImpl)m_bookModel.getBook(),
						(OdaDataSet)m_dataQuery,
						( (BookModelImpl)m_bookModel ).getDefinedNameList()
			);
		}
		else
		{
			throw new IllegalStateException();
		}
	}


	// toString
	public String toString()
	{
		return m_name;
	}


	// isVisible
	public boolean isVisible()
	{
		// Database and file sources, queries and ranges report the flag kept on their data object;
		// every other type reports m_bVisible, which starts true.
		boolean visible = m_bVisible;

		if( m_type == Type.DATABASE_SOURCE || m_type == Type.FILE_SOURCE )
		{
			visible = ( ( SourceImpl )m_dataSource ).isVisibleInManager();
		}
		else if( m_type == Type.DATA_QUERY )
		{
			visible = ( ( DataQueryImpl )m_dataQuery ).isVisibleInManager();
		}
		else if( m_type == Type.DATA_RANGE )
		{
			visible = ( ( DataRangeImpl )m_dataRange ).isVisibleInManager();
		}

		return visible;
	}


	// setVisible
	public void setVisible( boolean aVisible )
	{
		// Folders keep the flag on the node, sources, queries and ranges write it to their data
		// object, and the root and other types ignore the call.
		if ( m_type.isFolder() )
			m_bVisible = aVisible;
		else if ( m_type.isSource() )
			((SourceImpl)m_dataSource).setVisibleInManager( aVisible );
		else if ( m_type.isQuery() )
			((DataQueryImpl)m_dataQuery).setVisibleInManager( aVisible );
		else if ( m_type.isRange() )
			((DataRangeImpl)m_dataRange).setVisibleInManager( aVisible );
	}


	// getChildren
	public Object[] getChildren()
	{
		// While the structure is locked the cached array is returned as is, even when null, so
		// nothing is built from the book.
		if( m_dataModel.isStructureLocked() )
			return m_children;

		// Once built, the array is not rebuilt here; later changes come only through addNode,
		// removeNode and replaceExisting.
		if( m_children != null )
			return m_children;

		// Set before building, so a call that reaches this node again during the build gets an
		// empty array instead of starting another build.
		m_children = new DataNode[0];
		List list  = new LinkedList();

		if( m_type.isRoot() )
		{
			// Fill root.
			Resources     newRES     = Resources.getResources( m_bookModel.getBook().getGroup() );
			// Root children come in a fixed order: database folder, file folder, one folder per
			// ODA driver, then one per plug-in. DataModel.setWidths measures the same names to
			// size the first column.
			list.add(
					new DataNode(
							m_dataModel, m_bookModel,
							newRES.getString( 1073741877 ),
							Type.JDBC_FOLDER,
							this
			));
			list.add(
					new DataNode(
							m_dataModel, m_bookModel,
							newRES.getString( 1073741878 ),
							Type.FILE_FOLDER,
							this
			));
			OdaDrivers newOdaDrivers;
			newOdaDrivers = OdaDrivers.get();
			if( newOdaDrivers != null )
				for( Iterator newIter = newOdaDrivers.iterator(); newIter.hasNext(); )
					list.add(
							new DataNode(
									m_dataModel, m_bookModel,
									( OdaDriver )newIter.next(),
									this
					));
			// add entries, one for each plug-in
			DataPlugIn[] newPlugIns = m_dataModel.getPlugIns();
			for( int idx = 0; idx < newPlugIns.length; ++idx )
					list.add(
							new DataNode(
									m_dataModel, m_bookModel,
									newPlugIns[idx],
									this
					));
		}
		else if( m_type.isFolder() )
		{
			// Each source goes to at most one folder kind: codes 0 and 8 to the database folder, 2
			// to the file folder, 3 to the ODA folder whose driver name matches, and 7 to the
			// plug-in folder whose localized plug-in name matches; other codes are left out.
			Source[] list2 = m_bookModel.getBook().getDataSourceCollection().get();

			// fill the folder with the sources of its kind
			for( int i=0; i < ( list2 == null ? 0 : list2.length ); i++ )
			{
				Source   source = list2[i];

				if( m_type.isDatabaseFolder() &&
					source.getType() == 0 )
					list.add( new DataNode( m_dataModel, source,
											Type.DATABASE_SOURCE, this ));
				else if( m_type.isDatabaseFolder() &&
							source.getType() == 8 )
					list.add( new DataNode( m_dataModel, source,
											Type.DATABASE_SOURCE, this ));
				else
				if( m_type == Type.FILE_FOLDER  &&
					source.getType() == 2 )
					list.add( new DataNode( m_dataModel, source,
											Type.FILE_SOURCE, this ));
				else
				if( m_type == Type.ODA_CONNECTION_FOLDER &&
					source.getType() == 3 &&
					( (OdaConnection)source ).getDriverName().
													equals( m_odaDriver.getName() ) )
					list.add( new DataNode( m_dataModel, source,
											Type.ODA_CONNECTION_SOURCE, this ));
				else
					if( m_type == Type.PLUGIN_FOLDER  &&
							source.getType() == 7 &&
							((PlugInSourceHolder)source).getDataPlugIn().getPlugInName( m_dataModel.getLocale() ).
							equals(m_dataType.getPlugInName(m_dataModel.getLocale())) )
					list.add( new DataNode( m_dataModel, source,
											Type.PLUGIN_SOURCE, this ));
			}
		}
		else if( m_type.isSource() )
		{
			// A source that allows queries lists its queries; otherwise it lists its data ranges
			// directly.
			if( m_dataSource.allowQuery() )
			{
				DataQuery   list2[] = m_dataSource.getDataQueryCollection().get();
				for( int i=0; i < ( list2 == null ? 0 : list2.length ); i++ )
					list.add( new DataNode( m_dataModel, list2[i], this ));
			}
			else
			{
				DataRange   list2[] = m_dataSource.getDataRanges();
				for( int j=0; j < ( list2 == null ? 0 : list2.length ); j++ )
					list.add( new DataNode( m_dataModel, list2[j], this ));
			}
		}
		else if( m_dataModel.wantsDataRanges() && m_type.isQuery() )
		{
			// Range children under a query appear only when the model was built wanting data
			// ranges.
			DataRange   list2[] = m_dataQuery.getDataRanges();
			for( int j=0; j < ( list2 == null ? 0 : list2.length ); j++ )
				list.add( new DataNode( m_dataModel, list2[j], this ));
		}

		m_children = list.toArray( new DataNode[list.size()] );
		return m_children;
	}


	// replace
	private boolean replaceExisting( DataNode aNewNode )
	{
		// With no built children there is nothing to replace, and addNode then appends.
		if( m_children == null )
			return false;
		// A child is replaced in place, keeping its position, only when name and type match and,
		// for database or file sources, queries and ranges, the underlying objects are equal;
		// other types are never replaced.
		for( int idx = 0; idx < m_children.length; ++idx )
			if( ( ( DataNode )m_children[idx] ).toString().equals( aNewNode.toString() ) )
			{
				DataNode newNode = ( DataNode )m_children[idx];
				if( newNode.getType() == aNewNode.getType() )
				{
					if( newNode.getType() == Type.DATABASE_SOURCE ||
						newNode.getType() == Type.FILE_SOURCE     )
					{
						if( newNode.getDataSource().equals( aNewNode.getDataSource() ) )
						{
							m_children[idx] = aNewNode;
							return true;
						}
					}
					else if( newNode.getType() == Type.DATA_QUERY )
					{
						if( newNode.getDataQuery().equals( aNewNode.getDataQuery() ) )
						{
							m_children[idx] = aNewNode;
							return true;
						}
					}
					else if( newNode.getType() == Type.DATA_RANGE )
					{
						if( newNode.getDataRange().equals( aNewNode.getDataRange() ) )
						{
							m_children[idx] = aNewNode;
							return true;
						}
					}
				}
			}
		return false;
	}


	// add
	public void addNode( DataNode aNewNode )
	{
		// Replace instead of adding twice.
		if( replaceExisting( aNewNode ) )
			return;

		Object[]  objs;

		// Appends at the end: children [A, B] become [A, B, N], and none become [N], which
		// getChildren then keeps instead of building from the book.
		objs = new Object[( m_children != null ? m_children.length : 0 ) + 1];
		if( m_children != null )
		{
			for( int i=0; i < m_children.length; i++ )
				objs[i] = m_children[i];

			objs[m_children.length] = aNewNode;
		}
		else
		{
			objs[0] = aNewNode;
		}

		m_children = objs;
	}


	// update
	public void updateName( String aNewName )
	{
		m_name = aNewName;
	}


	// update
	public void updateQuery( DataQuery aNewQuery )
	{
		m_dataQuery = aNewQuery;
	}


	// update
	public void updateRange( DataRange aNewRange )
	{
		m_dataRange = aNewRange;
		// Unlike updateQuery, this also renames the node from the new range, so DataModel's range
		// update needs no separate updateName call.
		m_name      = m_dataRange.getName();
	}


	// getDataRanges
	public DataRange[] getDataRanges()
	{
		Object[]  children;
		DataRange ranges[];

		children = getChildren();
		// Entries follow the child order and are null for children that carry no range.
		ranges   = new DataRange[children.length];
		for( int i=0; i < children.length; i++ )
			ranges[i] = ( ( DataNode )children[i] ).getDataRange();

		return ranges;
	}

	// remove
	public void removeNode( DataNode aNewNode )
	{
		if( m_children == null )
			return;

		// Search for node to be removed.
		int index = -1;
		// DataNode does not override equals, so the match is by identity and stops at the first
		// hit.
		for( int idx = 0; ( index == -1 ) && ( idx < m_children.length ); ++idx )
			if( m_children[idx].equals( aNewNode ) )
				index = idx;

		if( index == -1 )
			return;

		// Drop the child array if the only child is removed.
		if( m_children.length == 1 )
		{
			// Removing the only child leaves null rather than an empty array, so the next unlocked
			// getChildren call builds the list from the book again.
			m_children = null;
			return;
		}

		// Copy the remaining children.
		Object[] newObjects = new Object[m_children.length - 1];
		int      newIndex   = 0;
		for( int idx = 0; idx < m_children.length; ++idx )
			if( idx != index )
				newObjects[newIndex++] = m_children[idx];
		m_children = newObjects;
	}
}
