package com.f1j.swing.ui.ss.report;

import com.obvivio.data.design.OdaDriver;
import com.obvivio.data.design.OdaDrivers;
import com.f1j.data.DataRange;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookModel;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.tools.AbstractTreeTableModel;
import com.f1j.swing.tools.TreeTableModel;
import com.f1j.util.RscBase;

import java.awt.FontMetrics;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JTable;

/**
 * Model for the data source manager.
 */
public class DataModel extends AbstractTreeTableModel implements TreeTableModel
{
	// features
	protected final String[] cNames;
	/**
	 * Column classes line up with cNames and with the columns getValueAt fills: node name, type
	 * label, detail.
	 */
	protected Class[] cTypes = { TreeTableModel.class, String.class, String.class };
	final private BookModel m_bookModel;
	final private RscBase m_rsc;
	private boolean m_bStructureLocked = false;
	final private boolean m_wantsDataRanges;
	/**
	 * These index into cTypeLabels, and NUM_TYPE_LABELS must stay one above the largest of them or
	 * the constructor writes past the array.
	 */
	static final int TYPE_DATABASE = 0, TYPE_FILE = 1, TYPE_QUERY = 2, TYPE_RANGE = 3, TYPE_PLUGIN = 4, TYPE_ODA_CONNECTION = 5;
	static final int NUM_TYPE_LABELS = 6;
	final private String[] cTypeLabels;
	private final DataPlugIn[] m_plugIns;


	// construction
	public DataModel( BookModel aBookmodel, RscBase aRSC, DataNode aNode, boolean aWantsDataRanges, DataPlugIn[] aPlugIns )
	{
		super( aNode );

		// The root needs its model before anything asks for its children, because
		// DataNode.getChildren reads the lock flag through it. The super call has to come first,
		// so this line follows it.
		aNode.setModel( this );
		m_bookModel       = aBookmodel;
		m_rsc             = aRSC;
		m_wantsDataRanges = aWantsDataRanges;

		cNames = new String[3];
		cNames[0] = aRSC.getString( 1073741865 );
		cNames[1] = aRSC.getString( 1073741866 );
		cNames[2] = aRSC.getString( 1073741867 );

		cTypeLabels = new String[NUM_TYPE_LABELS];
		cTypeLabels[TYPE_DATABASE] = aRSC.getString( 1073741868 );
		cTypeLabels[TYPE_FILE]     = aRSC.getString( 1073741869 );
		cTypeLabels[TYPE_QUERY]    = aRSC.getString( 1073741870 );
		cTypeLabels[TYPE_RANGE]    = aRSC.getString( 1073741871 );
		cTypeLabels[TYPE_PLUGIN]   = aRSC.getString( 1073741873 );
		cTypeLabels[TYPE_ODA_CONNECTION] = aRSC.getString( 1073741874 );

		// A null plug-in list becomes an empty array, so setWidths and DataNode.getChildren can
		// loop over getPlugIns without a null check.
		m_plugIns = aPlugIns == null ? new DataPlugIn[0] : aPlugIns;
	}


	// data type name string
	public String getTypeString( int aIndex )
	{
		return cTypeLabels[aIndex];
	}


	// plug-ins
	public DataPlugIn[] getPlugIns()
	{
		return m_plugIns;
	}


	protected Object[] getChildren( Object aObject )
	{
		DataNode node = (DataNode)aObject;
		return node.getChildren();
	}


	// structure locked
	public boolean isStructureLocked()
	{
		return m_bStructureLocked;
	}


	// setStructureLocked
	public void setStructureLocked( boolean aLocked )
	{
		m_bStructureLocked = aLocked;
	}


	protected boolean wantsDataRanges()
	{
		return m_wantsDataRanges;
	}


	/**
	*	Returns the number of children of node.  Returns 0 if the node
	*	is a leaf or if it has no children.  node is guaranteed to be
	*	an object previously obtained from getChild.
	*
	*	@return the number of children of the node node.
	*/
	public int getChildCount( Object aObject )
	{
		Object[] children;

		children = getChildren( aObject );
		// While the model is locked a node can hand back a null child array, and that counts as
		// zero children.
		return ( children == null ) ? 0 : children.length;
	}


	/**
	*	Returns the child of parent at index index in the parent's
	*	child array.  parent is guaranteed to be an object previously
	*	returned by this model's getChildren method, and index is
	*	guaranteed to be between zero and
	*	getChildCount( parent "in TreeTableModel" ).
	*
	*	@param aObject	a node in the tree, obtained from this model
	*
	*	@return the child of parent obtained from its getChildren method
	*/
	public Object getChild( Object aObject, int aIndex )
	{
		Object[] children;

		children = getChildren( aObject );
		// There is no null check here, so callers must stay below getChildCount, which is zero
		// when the array is null.
		return children[aIndex];
	}


	// Returns the number of columns we have.
	public int getColumnCount()
	{
		return cNames.length;
	}


	// Gets the title of a column.
	public String getColumnName( int aIndex )
	{
		return cNames[aIndex];
	}


	// Gets the type of a column.
	public Class getColumnClass( int aIndex )
	{
		return cTypes[aIndex];
	}


	// Adds a new node.
	public void addNode( DataNode aNewNode, DataNode aNewChild )
	{
		aNewNode.addNode( aNewChild );
		// Null child indices and children mark the whole subtree under the node's path as changed,
		// not single rows.
		fireTreeStructureChanged( this, getPathToRoot( aNewNode ), null, null);

	}


	// Updates a new node's name.
	public void updateNode( DataNode aNewNode, String aNewName )
	{
		aNewNode.updateName( aNewName );
		fireTreeStructureChanged( this, getPathToRoot( aNewNode ), null, null );


	}


	// Updates a new node's name and cached query.
	public void updateNode( DataNode aNewNode, DataQuery aNewQuery )
	{
		aNewNode.updateQuery( aNewQuery );
		// The node's label follows the query's own name.
		aNewNode.updateName( aNewQuery.getName() );
		fireTreeStructureChanged( this, getPathToRoot( aNewNode ), null, null );
	}


	// Updates a new node's name and cached range.
	public void updateNode( DataNode aNewNode, DataRange aNewRange )
	{
		// DataNode.updateRange also copies the range's name into the label.
		aNewNode.updateRange( aNewRange );
		fireTreeStructureChanged( this, getPathToRoot( aNewNode ), null, null );
	}


	// Removes a new node by parent.
	public void removeNodeFromParent( DataNode aNewNode )
	{
		DataNode newParentNode;
		if( aNewNode != null )
		{
			// The node must have a parent, and passing the root fails here.
			newParentNode = aNewNode.getParent();
			newParentNode.removeNode( aNewNode );
			// The event uses the parent's path because the removed node is no longer in the tree.
			fireTreeStructureChanged( this, getPathToRoot( newParentNode ), null, null );
		}
	}


	// Builds the path from the root down to a node.
	public DataNode[] getPathToRoot( DataNode aNewNode )
	{
		// Count, how large our new node path is.
		int newCount = 1;
		// The loop walks up once to count the depth and then again to fill the array from the end,
		// so index 0 is the root. For root, folder and source the count is 3 and the path is
		// [root, folder, source].
		DataNode newCurrentNode = aNewNode;
		while( newCurrentNode.getParent() != null )
		{
			newCount++;
			newCurrentNode = newCurrentNode.getParent();
		}

		// Fill the path.
		newCurrentNode = aNewNode;
		DataNode[] newPath = new DataNode[newCount];
		for( int idx = 0; idx < newCount; ++idx )
		{
			newPath[newCount-1-idx] = newCurrentNode;
			newCurrentNode = newCurrentNode.getParent();
		}

		return newPath;
	}


	/**
	*	Returns the value to be placed in the node column for the node
	*	represented by node.
	*/
	public Object getValueAt( Object   aObject,
							  int aColumn )
	{
		String   value = null;
		DataNode node = (DataNode)aObject;

		// Any column other than 0, 1 or 2 yields null.
		switch( aColumn )
		{

			case 0:
				value = node.toString();
			break;
			case 1:
				value = node.getTypeString();
			break;
			case 2:
				value = node.getDetail( m_rsc );
			break;

		}

		return value;
	}


	// Gets the locale of our data model.
	public Locale getLocale()
	{
		return m_bookModel.getBook().getGroup().getJavaUILocale();
	}


	// Sets the widths of our tree table.
	void setWidths( JTable aTable )
	{
		// Compute the minimum size of the columns.
		FontMetrics newMetrics = aTable.getFontMetrics( aTable.getFont() );
		// Each column is at least as wide as its header text plus 10 pixels.
		for( int idx = 0; idx < cNames.length; ++idx )
			aTable.getColumnModel().getColumn( idx ).setMinWidth(
					newMetrics.stringWidth( cNames[idx] ) + 10
			);

		// Largest width of the first column.
		Resources     newRES   = Resources.getResources( m_bookModel.getBook().getGroup() );
		int           newWidth = 0;
		// These two keys are the labels DataNode gives the database and file folders under the
		// root. Together with the driver and plug-in names below, this measures every label the
		// root shows in column 0.
		newWidth = Math.max( newWidth, newMetrics.stringWidth( newRES.getString( 1073741877 ) ) );
		newWidth = Math.max( newWidth, newMetrics.stringWidth( newRES.getString( 1073741878 ) ) );
		OdaDrivers newOdaDrivers = OdaDrivers.get();
		if( newOdaDrivers != null )
			for( Iterator newIter = newOdaDrivers.iterator(); newIter.hasNext(); )
			{
				OdaDriver newOdaDriver = ( OdaDriver )newIter.next();
				newWidth = Math.max( newWidth, newMetrics.stringWidth( newOdaDriver.getConnectionDisplayName() ) );
			}
		DataPlugIn[] newPlugIns = getPlugIns();
		for( int idx = 0; idx < newPlugIns.length; ++idx )
			newWidth = Math.max( newWidth, newMetrics.stringWidth( newPlugIns[idx].getPlugInName( getLocale() ) ) );
		aTable.getColumnModel().getColumn( 0 ).setPreferredWidth( newWidth + 30 );

		// Largest width of the second column.
		newWidth = newMetrics.stringWidth( cNames[1] );
		// The width starts at the header's width, so the column is never narrower than its title,
		// and then grows to the widest type label.
		for( int idx = 0; idx < cTypeLabels.length; ++idx )
			newWidth = Math.max( newWidth, newMetrics.stringWidth( cTypeLabels[idx] ) );
		newWidth += 10;
		aTable.getColumnModel().getColumn( 1 ).setPreferredWidth( newWidth );
		// Max width equals preferred width, so the type column does not widen when the table
		// grows.
		aTable.getColumnModel().getColumn( 1 ).setMaxWidth( newWidth );
	}

}
